/*
 * Holds room-tree filter criteria. validateParams requires a block, then convert2RoomTreeQuery
 * copies each filter into a RoomTreeQuery.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import cn.mirevo.trade.dal.dorm.dto.RoomTreeQuery;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class DormRoomTreeReq {

    /**
     * 楼栋不能为空
     */
    private Integer block;

    private Integer floor;

    private String roomNo;

    private Integer canAllocateBedCount;

    private Integer roomType;

    private Integer status;

    private Integer gender;

    private Integer residentType;

    public void validateParams() {
        Preconditions.checkArgument(this.block != null, "请选择楼栋");
    }


    /**
     * bizId comes from the caller, not the request. The other fields are copied unchanged, so
     * filters left null stay null in the query.
     */
    public RoomTreeQuery convert2RoomTreeQuery(Long bizId) {
        RoomTreeQuery roomTreeQuery = new RoomTreeQuery();
        roomTreeQuery.setBizId(bizId);
        roomTreeQuery.setBlock(this.block);
        roomTreeQuery.setFloor(this.floor);
        roomTreeQuery.setRoomNo(this.roomNo);
        roomTreeQuery.setCanAllocateBedCount(this.canAllocateBedCount);
        roomTreeQuery.setRoomType(this.roomType);
        roomTreeQuery.setStatus(this.status);
        roomTreeQuery.setGender(this.gender);
        roomTreeQuery.setResidentType(this.residentType);
        return roomTreeQuery;
    }
}
