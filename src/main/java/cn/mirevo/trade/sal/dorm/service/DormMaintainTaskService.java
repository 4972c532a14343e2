/*
 * Declares maintenance task operations: listing, adding, changing status, transferring, and
 * listing the tasks the caller has reported. That last method takes no parameters, so whose tasks
 * it returns is not passed in.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.dto.DormMaintainTaskListReq;
import cn.mirevo.trade.dto.DormMaintainTaskResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormMaintainTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;
import cn.mirevo.trade.sal.dorm.dto.resp.MaintainTaskSimpleResp;

import java.util.List;

public interface DormMaintainTaskService {

    /**
     * 任务列表
     */
    List<DormMaintainTaskResp> list(DormMaintainTaskListReq req);

    /**
     * 添加任务
     */
    void add(DormMaintainTaskAddReq req);

    /**
     * 修改任务状态
     */
    void modStatus(TaskStatusModReq req);

    /**
     * 任务转单
     */
    void transferTask(TransferTaskReq req);

    /**
     * 我上报的维修任务
     */
    List<MaintainTaskSimpleResp> myReportMaintainTasks();
}
