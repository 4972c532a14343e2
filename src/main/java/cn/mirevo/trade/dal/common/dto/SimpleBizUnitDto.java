/*
 * Carries a biz unit's id, code and name, with Lombok-generated accessors and equality.
 */
package cn.mirevo.trade.dal.common.dto;

import lombok.Data;

@Data
public class SimpleBizUnitDto {
    private Long id;

    private String bizUnitCode;

    private String bizUnitName;
}
