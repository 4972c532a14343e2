/*
 * Top level of a class feedback draft: the stage list plus free-text refund reason, advice, remark
 * and image id list.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import lombok.Data;

import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for these fields.
 */
@Data
public class ClassFeedbackDraftStageDtoList {

    /**
     * 阶段列表
     */
    private List<ClassFeedbackDraftRespDto> classFeedbackStageDtoList;

    /**
     * 退费原因
     */
    private String quitReason;

    /**
     * 建议
     */
    private String advice;

    /**
     * 备注
     */
    private String remark;

    /**
     * 图片id列表
     */
    private String classFeedbackImageDto;
}
