/*
 * Export contract for dormitory data. Each method takes the filter request for one data set,
 * namely rooms, beds, resident students, or checkout, cleaning or maintenance tasks. It returns
 * the rows as a plain List, with no paging object in any request or result signature.
 */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.DormBedListReq;
import cn.mirevo.trade.dto.DormBedResp;
import cn.mirevo.trade.dto.DormCheckoutListReq;
import cn.mirevo.trade.dto.DormCheckoutTaskResp;
import cn.mirevo.trade.dto.DormCleanTaskListReq;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.dto.DormMaintainTaskListReq;
import cn.mirevo.trade.dto.DormMaintainTaskResp;
import cn.mirevo.trade.dto.DormResideStudentReq;
import cn.mirevo.trade.dto.DormResideStudentResp;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;

import java.util.List;

/**
 * 住宿数据导出
 */
public interface TradeDormExportService {

    List<DormRoomResp> exportDormRoom(DormRoomListReq req);

    List<DormBedResp> exportDormBed(DormBedListReq req);

    List<DormResideStudentResp> exportDormStudent(DormResideStudentReq req);

    List<DormCheckoutTaskResp> exportDormCheckoutTask(DormCheckoutListReq req);

    List<DormCleanTaskResp> exportDormCleanTask(DormCleanTaskListReq req);

    List<DormMaintainTaskResp> exportDormMaintainTask(DormMaintainTaskListReq req);
}
