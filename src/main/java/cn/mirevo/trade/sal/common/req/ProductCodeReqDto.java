/*
 * Lookup keys for a product code: the biz and corp ids inherited from BizIdAndCorpIdDto plus
 * project, exam type, product type and exam period codes.
 */
package cn.mirevo.trade.sal.common.req;

import lombok.Data;

@Data
public class ProductCodeReqDto extends BizIdAndCorpIdDto {

    /**
     * 项目编码
     */
    private String bizUnitCode;

    /**
     * 考试类型编码
     */
    private String examTypeCode;

    /**
     * 产品类型编码
     */
    private String productTypeCode;

    /**
     * 考期
     */
    private String examPeriod;
}
