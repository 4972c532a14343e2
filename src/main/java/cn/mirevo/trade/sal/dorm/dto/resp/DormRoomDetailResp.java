/*
 * Returns a room's location, type, bed count, remark and status for a detail view.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;

/**
 * 房间详情
 */
@Data
public class DormRoomDetailResp {

    private Long id;

    /**
     * 基地id
     */
    private Long baseId;

    /**
     * 基地名称
     */
    private String baseName;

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
     * 房型
     */
    private Integer type;

    /**
     * A readable label that matches the numeric type; this class does not derive it.
     */
    private String typeDesc;

    /**
     * 总床位数
     */
    private Integer bedCount;

    /**
     * 备注
     */
    private String remark;

    /**
     * 房间状态
     */
    private Integer status;
}
