/*
 * Serializable set of dorm bed counts by state: occupied, awaiting cleaning, under repair, empty
 * and reserved, each held as a nullable Integer.
 */
package cn.mirevo.trade.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class DormBedSummaryResp implements Serializable {
    /**
     * 已入住人数
     */
    private Integer occupiedCount;
    /**
     * 待清洁床位数
     */
    private Integer dirtyCount;
    /**
     * 报修中床位数
     */
    private Integer underRepairCount;
    /**
     * 空床位数
     */
    private Integer emptyCount;

    /**
     * 已预约床位数
     */
    private Integer reservedCount;
}
