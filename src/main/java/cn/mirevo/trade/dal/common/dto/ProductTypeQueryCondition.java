/*
 * Product type filter with name, code, status, corp scope and offset/limit paging; each field is
 * an optional nullable wrapper.
 */
package cn.mirevo.trade.dal.common.dto;

import lombok.Data;

@Data
public class ProductTypeQueryCondition {
    private String productTypeName;

    private String productTypeCode;

    private Integer status;

    private Integer offset;

    private Integer limit;

    private String corpId;
}
