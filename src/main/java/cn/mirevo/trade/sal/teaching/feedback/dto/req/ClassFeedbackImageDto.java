package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import java.util.List;

import lombok.Data;

/**
 * 教学反馈图片
 */
@Data
public class ClassFeedbackImageDto {

    /**
     * 图片地址列表
     */
    private List<String> images;
}
