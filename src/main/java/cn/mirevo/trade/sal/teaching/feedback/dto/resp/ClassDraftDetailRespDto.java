package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import lombok.Data;

/**
 * @Description: 班级回流详情Dto
 */
@Data
public class ClassDraftDetailRespDto {
    /**
     * 班级回流草稿内容
     */
    private String draft;

}
