/*
 * Gives the dorm export interface one entry point per kind of dorm data. Each export hands its
 * request to the list method of the matching dorm service and returns that list unchanged.
 * Filtering, paging and access rules are left to those services.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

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
import cn.mirevo.trade.sal.dorm.service.DormBedService;
import cn.mirevo.trade.sal.dorm.service.DormCheckoutTaskService;
import cn.mirevo.trade.sal.dorm.service.DormCleanTaskService;
import cn.mirevo.trade.sal.dorm.service.DormMaintainTaskService;
import cn.mirevo.trade.sal.dorm.service.DormRoomService;
import cn.mirevo.trade.sal.dorm.service.DormStudentService;
import cn.mirevo.trade.service.TradeDormExportService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DormExportServiceImpl implements TradeDormExportService {
    @Autowired
    private DormBedService dormBedService;
    @Autowired
    private DormRoomService dormRoomService;
    @Autowired
    private DormStudentService dormStudentService;
    @Autowired
    private DormCheckoutTaskService dormCheckoutTaskService;
    @Autowired
    private DormCleanTaskService dormCleanTaskService;
    @Autowired
    private DormMaintainTaskService dormMaintainTaskService;

    @Override
    public List<DormRoomResp> exportDormRoom(DormRoomListReq req) {
        return dormRoomService.list(req);
    }

    @Override
    public List<DormBedResp> exportDormBed(DormBedListReq req) {
        return dormBedService.list(req);
    }

    @Override
    public List<DormResideStudentResp> exportDormStudent(DormResideStudentReq req) {
        return dormStudentService.list(req);
    }

    @Override
    public List<DormCheckoutTaskResp> exportDormCheckoutTask(DormCheckoutListReq req) {
        return dormCheckoutTaskService.list(req);
    }

    /**
     * The clean task list checks the request's export flag; when it is set, the managed user ids
     * must come in this request, or an empty list is returned.
     */
    @Override
    public List<DormCleanTaskResp> exportDormCleanTask(DormCleanTaskListReq req) {
        return dormCleanTaskService.list(req);
    }

    @Override
    public List<DormMaintainTaskResp> exportDormMaintainTask(DormMaintainTaskListReq req) {
        return dormMaintainTaskService.list(req);
    }
}
