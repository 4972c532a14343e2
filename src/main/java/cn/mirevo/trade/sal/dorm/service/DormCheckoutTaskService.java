/*
 * Declares checkout task operations: listing, adding and deleting tasks, changing a task's status
 * and transferring a task. The status-change and transfer requests are the same types that the
 * cleaning and maintenance task services use.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.dto.DormCheckoutListReq;
import cn.mirevo.trade.dto.DormCheckoutTaskResp;
import cn.mirevo.trade.sal.dorm.dto.req.CheckoutTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.CheckoutTaskDelReq;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;

import java.util.List;

public interface DormCheckoutTaskService {

    /**
     * 任务列表
     */
    List<DormCheckoutTaskResp> list(DormCheckoutListReq req);

    void add(CheckoutTaskAddReq req);

    void modStatus(TaskStatusModReq req);

    void del(CheckoutTaskDelReq req);

    void transferTask(TransferTaskReq req);
}
