/*
 * Carries an exam type's id, name and code, with Lombok-generated accessors and equality.
 */
package cn.mirevo.trade.dal.common.dto;

import lombok.Data;

@Data
public class SimpleExamTypeDto {
    private Long id;

    private String examTypeName;

    private String examTypeCode;
}
