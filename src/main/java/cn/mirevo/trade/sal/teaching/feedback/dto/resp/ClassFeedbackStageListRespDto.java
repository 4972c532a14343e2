/*
 * Response holder for a class's feedback stages, returned as a list of stage sub-objects.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackStageSubDto;

import java.util.List;

import lombok.Data;

@Data
public class ClassFeedbackStageListRespDto {
    /**
     * 阶段列表
     */
    private List<ClassFeedbackStageSubDto> classFeedbackStageSubDtoList;
}
