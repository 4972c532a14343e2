/*
 * Holds the input for adding a class charge-man feedback record. Lombok @Data generates accessors.
 * Callers run validate() before use to reject a request with no class code.
 */
package cn.mirevo.trade.sal.teaching.chargeManFeedback.dto.req;

import com.google.common.base.Preconditions;
import lombok.Data;

@Data
public class ClassChargeManFeedbackAddReq {
    /**
     * 班级编号
     */
    private String classCode;

    /**
     * 建议
     */
    private String advice;

    /**
     * 备注
     */
    private String remark;

    /**
     * 实际人数
     */
    private Integer realCount;

    /**
     * 职责
     */
    private String duty;

    /**
     * 教务平均分
     */
    private Float jwAvgScore;

    /**
     * 督学平均分
     */
    private Float dxAvgScore;

    /**
     * 反馈人数
     */
    private Integer feedbackCount;

    /**
     * 图片
     */
    private String images;

    /**
     * Checks only classCode, so every other field may stay null; a failed check throws
     * IllegalArgumentException with the given message.
     */
    public void validate () {
        Preconditions.checkArgument(classCode != null, "班级编号必填");
    }
}
