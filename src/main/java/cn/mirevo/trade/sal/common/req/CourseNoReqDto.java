/*
 * Request adding product and branch school codes to the inherited fields.
 */
package cn.mirevo.trade.sal.common.req;

import lombok.Data;

@Data
public class CourseNoReqDto extends BizIdAndCorpIdDto {

    /**
     * 产品码
     */
    private String productCode;

    /**
     * 分校码
     */
    private String branchSchoolCode;
}
