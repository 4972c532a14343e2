/*
 * Request carrying only the class code whose feedback detail is fetched.
 */
package cn.mirevo.trade.sal.teaching.chargeManFeedback.dto.req;

import lombok.Data;

@Data
public class ClassChargeManFeedbackDetailReq {
    /**
     * 班级编号
     */
    private String classCode;
}
