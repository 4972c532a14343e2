/*
 * Holds the optional filters and paging settings for a dorm room list query; every field is a
 * nullable wrapper type, so an unset filter stays null instead of zero or false.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class DormRoomListReq implements Serializable {
    /**
     * 宿舍号
     */
    private String roomNo;
    /**
     * 距下次清扫天数
     */
    private Integer daysNextCleaning;
    /**
     * 空床位数
     */
    private Integer canAllocateBedCount;
    /**
     * 区块
     */
    private Integer block;
    /**
     * 楼层
     */
    private Integer floor;
    /**
     * 是否包含污床
     */
    private Boolean containDirtyBed;
    /**
     * 是否空房
     */
    private Integer type;
    /**
     * 最近清扫
     */
    private Date lastCleanTimeBegin;
    /**
     * Upper bound that pairs with lastCleanTimeBegin to give the last-cleaning time range.
     */
    private Date lastCleanTimeEnd;
    /**
     * 性别
     */
    private Integer gender;
    /**
     * 离店时间
     */
    private Date checkoutTimeBegin;
    /**
     * Upper bound that pairs with checkoutTimeBegin to give the checkout time range.
     */
    private Date checkoutTimeEnd;
    /**
     * 状态
     */
    private Integer status;
    /**
     * 归属
     */
    private Integer residentType;
    /**
     * 分页参数
     */
    private PageDto pageDto;
}
