/*
 * Request holding a student's mobile number, exam type code and exam period, used for history
 * lookup.
 */
package cn.mirevo.trade.sal.common.req;

import lombok.Data;

@Data
public class StudentHistoryPositionReqDto {
    /**
     * 手机号
     */
    private String mobile;
    /**
     * 考试类型Code
     */
    private String examTypeCode;
    /**
     * 考试期次
     */
    private String examPeriod;
}
