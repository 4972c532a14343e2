/*
 * Carries a product type's id, code and name, with Lombok-generated accessors and equality.
 */
package cn.mirevo.trade.dal.common.dto;

import lombok.Data;

@Data
public class SimpleProductTypeDto {
    private Long id;

    private String productTypeCode;

    private String productTypeName;
}
