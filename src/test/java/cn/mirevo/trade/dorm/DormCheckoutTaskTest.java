/*
 * Tests dormitory checkout tasks on top of DormTestBase, which supplies the signed-in staff user,
 * the mappers and helpers that add rooms and students, pay deposits, check students in and sign
 * people in. A task filed by staff is handled at once. The bed is set to status 2, the resident's
 * real checkout time is stamped, and a deposit refund reaches WeixinPayServiceStandIn in the
 * background. A task filed by a student goes to the block's checkout manager. Only that follower
 * can handle it, so it must be transferred before the signed-in staff user can set it to status 3.
 * The second test shows that a user who does not follow a task cannot transfer it, and the
 * follower stays unchanged.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.dorm.entity.DormCheckoutTask;
import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormCheckoutTaskMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dto.DormCheckoutListReq;
import cn.mirevo.trade.dto.DormCheckoutTaskResp;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.CheckoutTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.CheckoutTaskDelReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;
import cn.mirevo.trade.sal.dorm.service.DormCheckoutTaskService;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.wechat.pay.standin.WeixinPayServiceStandIn;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class DormCheckoutTaskTest extends DormTestBase {

    @Resource
    private DormCheckoutTaskService dormCheckoutTaskService;
    @Resource
    private DormCheckoutTaskMapper dormCheckoutTaskMapper;
    @Resource
    private DormBedMapper dormBedMapper;

    @Test
    void checksOutResidentsAndRefundsTheirDeposits() throws InterruptedException {
        // The room is in block 1, the block whose setting is saved further down to name the
        // checkout manager.
        DormRoomResp room = addRoom(1, "101", 5);
        Student first = addStudent("庚同学", 1);
        DormDepositRecord firstDeposit = payDeposit(first);
        DormStudent firstResident = checkin(room.getId(), first, null);
        Student second = addStudent("辛同学", 1);
        DormDepositRecord secondDeposit = payDeposit(second);
        DormStudent secondResident = checkin(room.getId(), second, null);

        // 员工办理退房：任务即已处理，床位成脏铺，后台发起退押金
        CheckoutTaskAddReq staff = new CheckoutTaskAddReq();
        staff.setReporterType(2);
        staff.setDormStudentIds(Collections.singletonList(firstResident.getId()));
        dormCheckoutTaskService.add(staff);
        // Staff checkout sets the bed to status 2.
        assertEquals(2, dormBedMapper.queryById(firstResident.getBedId()).getStatus());
        assertNotNull(dormStudentMapper.selectByPrimaryKey(firstResident.getId()).getRealCheckoutTime());
        DormDepositRecord refunding = dormDepositRecordMapper.queryById(firstDeposit.getId());
        // The refund is started in the background, so this polls up to 50 times at 100 ms for
        // outRefundNo to be set.
        for (int i = 0; i < 50 && refunding.getOutRefundNo() == null; i++) {
            Thread.sleep(100);
            refunding = dormDepositRecordMapper.queryById(firstDeposit.getId());
        }
        assertNotNull(WeixinPayServiceStandIn.getRefund(refunding.getOutRefundNo()));
        List<DormCheckoutTaskResp> tasks = dormCheckoutTaskService.list(listReq());
        assertEquals("庚同学", tasks.get(0).getStudentName());
        assertEquals("已处理", tasks.get(0).getStatusDesc());
        assertEquals(user.getName(), tasks.get(0).getReporterName());
        // Submitting the same resident again is refused once that resident is checked out.
        assertThrows(BusinessException.class, () -> dormCheckoutTaskService.add(staff));

        // 学员申请退房（楼栋设置了退房跟进人），跟进人转给员工后处理
        CurrentUserInfo manager = staff("退房管理员");
        DormSettingReq block = new DormSettingReq();
        // The manager is named by num, while the task stores the manager's id as its follower.
        block.setCheckoutManagerIds(Sets.newHashSet(manager.getNum()));
        saveBlockSetting(1, block);
        signInStudent(second);
        CheckoutTaskAddReq apply = new CheckoutTaskAddReq();
        apply.setReporterType(1);
        apply.setDormStudentId(secondResident.getId());
        // Once signInStudent has run, reporter type 1 takes a single dormStudentId instead of a
        // list.
        dormCheckoutTaskService.add(apply);
        // queryByDormStudentId uses user's bizId, so signing in the student must not have replaced
        // the user field.
        DormCheckoutTask task = dormCheckoutTaskMapper.queryByDormStudentId(user.getBizId(), secondResident.getId());
        assertEquals(1, task.getStatus());
        assertEquals(manager.getId(), task.getFollowUserId());

        TaskStatusModReq handled = new TaskStatusModReq();
        handled.setTaskIds(Collections.singletonList(task.getId()));
        handled.setStatus(3);
        // The signed-in staff user is not the follower yet, so the status change is refused with
        // this message prefix.
        BusinessException notMine = assertThrows(BusinessException.class, () -> dormCheckoutTaskService.modStatus(handled));
        assertTrue(notMine.getMessage().startsWith("您不是任务的跟进人"));
        TransferTaskReq transfer = new TransferTaskReq();
        transfer.setTaskIds(Collections.singletonList(task.getId()));
        transfer.setNewFollowUserId(user.getId());
        // Only the current follower may hand over the task, so the transfer runs as the manager,
        // and the staff user is restored before handling.
        LoginUtils.setCurrentUser(manager);
        dormCheckoutTaskService.transferTask(transfer);
        LoginUtils.setCurrentUser(user);
        dormCheckoutTaskService.modStatus(handled);
        // Setting status 3 triggers the deposit refund and sets the bed to status 2, as the staff
        // checkout did.
        assertNotNull(dormDepositRecordMapper.queryById(secondDeposit.getId()).getOutRefundNo());
        assertEquals(2, dormBedMapper.queryById(secondResident.getBedId()).getStatus());
        assertEquals(2, dormCheckoutTaskService.list(listReq()).size());

        TaskStatusModReq back = new TaskStatusModReq();
        back.setTaskIds(handled.getTaskIds());
        back.setStatus(1);
        // A handled task cannot go back to status 1.
        assertThrows(BusinessException.class, () -> dormCheckoutTaskService.modStatus(back));

        CheckoutTaskDelReq del = new CheckoutTaskDelReq();
        del.setTaskId(task.getId());
        dormCheckoutTaskService.del(del);
        // Deleting the student's task leaves only the one filed by staff.
        assertEquals(1, dormCheckoutTaskService.list(listReq()).size());
    }

    /** A staff user who neither follows nor manages a checkout task cannot hand it over. */
    @Test
    void refusesTransferOfTaskFollowedByAnotherUser() {
        CurrentUserInfo manager = staff("退房管理员");
        DormCheckoutTask task = new DormCheckoutTask();
        // The task is written straight through the mapper with a manager as follower, so the
        // signed-in user is neither its follower nor the block's manager.
        task.setNum("CO" + nextId());
        task.setBizId(user.getBizId());
        task.setStatus(1);
        task.setReporterType(1);
        task.setFollowUserId(manager.getId());
        dormCheckoutTaskMapper.insertSelective(task);

        TransferTaskReq transfer = new TransferTaskReq();
        transfer.setTaskIds(Collections.singletonList(task.getId()));
        transfer.setNewFollowUserId(user.getId());
        assertThrows(BusinessException.class, () -> dormCheckoutTaskService.transferTask(transfer));
        assertEquals(manager.getId(), dormCheckoutTaskMapper.selectByPrimaryKey(task.getId()).getFollowUserId());
    }

    private static DormCheckoutListReq listReq() {
        DormCheckoutListReq req = new DormCheckoutListReq();
        req.setPageDto(page());
        return req;
    }
}
