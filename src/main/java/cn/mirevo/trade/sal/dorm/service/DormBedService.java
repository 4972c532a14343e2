/*
 * Declares bed operations: listing beds, changing a bed's status, and summarizing beds for the
 * building, floor and room type chosen in a room-tree request.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.dto.DormBedListReq;
import cn.mirevo.trade.dto.DormBedResp;
import cn.mirevo.trade.dto.DormBedSummaryResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormBedModStatusReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomTreeReq;

import java.util.List;

public interface DormBedService {

    /**
     * 床位列表
     */
    List<DormBedResp> list(DormBedListReq req);

    /**
     * 床位状态修改
     */
    void modStatus(DormBedModStatusReq req);

    /**
     * 对应楼栋、楼层、房间类型的床位汇总
     */
    DormBedSummaryResp summary(DormRoomTreeReq req);
}
