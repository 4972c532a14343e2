package cn.mirevo.trade.dal.dorm.dto;

import lombok.Data;

/**
 * A plain Lombok holder for optional room filters such as block, floor, room number, status and
 * gender, scoped by bizId.
 */
@Data
public class RoomTreeQuery {
    private Integer block;

    private Integer floor;

    private String roomNo;

    private Integer canAllocateBedCount;

    private Integer roomType;

    private Integer status;

    private Integer gender;

    private Integer residentType;

    private Long bizId;
}
