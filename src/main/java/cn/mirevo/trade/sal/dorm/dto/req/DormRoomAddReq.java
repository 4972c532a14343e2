/*
 * Carries the fields for creating a dorm room and turns them into a DormRoom entity. validateParam
 * must run before convert2DormRoom, because the conversion looks up the room type and reads its
 * bed count without a null check.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import cn.mirevo.trade.common.enums.DormResidentTypeEnum;
import cn.mirevo.trade.common.enums.DormRoomTypeEnum;
import cn.mirevo.trade.common.enums.SexEnum;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 新增房间请求
 */
@Data
public class DormRoomAddReq {

    /**
     * 基地id
     */
    private Long baseId;

    /**
     * 楼栋
     */
    private Integer block;

    /**
     * 楼层
     */
    private Integer floor;

    /**
     * 房间号
     */
    private String roomNo;

    /**
     * 房型 {@link DormRoomTypeEnum#getValue()}
     */
    private Integer type;

    /**
     * 备注
     */
    private String remark;

    public void validateParam() {
        Preconditions.checkArgument(baseId != null, "基地不能为空");
        Preconditions.checkArgument(block != null, "楼栋不能为空");
        Preconditions.checkArgument(floor != null, "楼层不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(roomNo), "房间号不能为空");
        // Rejects a type the enum cannot resolve, and this is what keeps the lookup in
        // convert2DormRoom from returning null.
        Preconditions.checkArgument(type != null && DormRoomTypeEnum.get(type) != null, "房型不合法");
    }

    public DormRoom convert2DormRoom(Long bizId, Long userId) {
        // The bed count comes from the room type, not from the request. For example, a type whose
        // enum entry has 4 beds yields bedCount 4, canAllocateBedCount 4 and occupiedBedCount 0.
        int bedCount = DormRoomTypeEnum.get(this.type).getBedCount();
        DormRoom dormRoom = new DormRoom();
        dormRoom.setBizId(bizId);
        dormRoom.setBaseId(this.baseId);
        dormRoom.setBlock(this.block);
        dormRoom.setFloor(this.floor);
        dormRoom.setRoomNo(this.roomNo);
        dormRoom.setType(this.type);
        dormRoom.setBedCount(bedCount);
        dormRoom.setCanAllocateBedCount(bedCount);
        dormRoom.setOccupiedBedCount(NumberUtils.INTEGER_ZERO);
        // 新房间默认可用
        dormRoom.setStatus(NumberUtils.INTEGER_ONE);
        // Gender and resident type start as UNKNOWN because the request carries neither.
        dormRoom.setGender(SexEnum.UNKNOWN.getValue());
        dormRoom.setResidentType(DormResidentTypeEnum.UNKNOWN.getValue());
        dormRoom.setRemark(this.remark);
        return dormRoom;
    }
}
