/*
 * Declares listing, status change and transfer of cleaning tasks, reusing the status and transfer
 * request types of the checkout and maintenance task services.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.dto.DormCleanTaskListReq;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;

import java.util.List;

public interface DormCleanTaskService {

    List<DormCleanTaskResp> list(DormCleanTaskListReq req);

    void modStatus(TaskStatusModReq req);

    void transferTask(TransferTaskReq req);

}
