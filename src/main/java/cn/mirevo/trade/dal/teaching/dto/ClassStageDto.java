/*
 * Pairs a class id with an approval status in a Lombok-generated bean.
 */
package cn.mirevo.trade.dal.teaching.dto;

import lombok.Data;

@Data
public class ClassStageDto {
    /**
     * 班级id
     */
    private Long classId;

    /**
     * 审核状态
     */
    private Integer approveStatus;
}
