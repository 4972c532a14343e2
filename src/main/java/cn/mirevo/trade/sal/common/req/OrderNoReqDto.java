/*
 * Request carrying a course number alongside the inherited identifier fields.
 */
package cn.mirevo.trade.sal.common.req;

import lombok.Data;

@Data
public class OrderNoReqDto extends BizIdAndCorpIdDto {

    /**
     * 课程编号
     */
    private String courseNo;
}
