/*
 * Lombok @Data response bean carrying a student's identifying and contact fields, with no
 * persistence mapping.
 */
package cn.mirevo.trade.dal.teaching.dto;

import lombok.Data;

@Data
public class ClassStuRespDto {
    private Long stuId;

    private String stuName;

    private String stuMobile;

    private String stuUnionId;

    private String stuNum;
}
