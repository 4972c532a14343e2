/*
 * Covers repair tasks from two kinds of reporter. A checked-in, signed-in student reports against
 * a bed number, and an invalid bed number is rejected with a message. An accepted report appears
 * in the student's own list with its room, bed and split picture urls, and the maintenance manager
 * from the block setting follows it. A staff report on a room is then listed, moved to status 2
 * with a remark and transferred. After that, the same status change is refused.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.dorm.entity.DormMaintainTask;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormMaintainTaskMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dto.DormMaintainTaskListReq;
import cn.mirevo.trade.dto.DormMaintainTaskResp;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormMaintainTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;
import cn.mirevo.trade.sal.dorm.dto.resp.MaintainTaskSimpleResp;
import cn.mirevo.trade.sal.dorm.service.DormMaintainTaskService;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class DormMaintainTaskTest extends DormTestBase {

    @Resource
    private DormMaintainTaskService dormMaintainTaskService;
    @Resource
    private DormMaintainTaskMapper dormMaintainTaskMapper;

    @Test
    void reportsHandlesAndTransfersRepairs() {
        DormRoomResp room = addRoom(1, "101", 5);
        Student student = addStudent("壬同学", 2);
        payDeposit(student);
        DormStudent resident = checkin(room.getId(), student, null);

        // 学员在小程序上报自己床位的维修，跟进人为楼栋设置的维修管理员
        CurrentUserInfo manager = staff("维修管理员");
        DormSettingReq block = new DormSettingReq();
        // The setting holds the manager's num, but the task's follower is compared with the
        // manager's id, so the service must map one to the other.
        block.setMaintainManagerIds(Collections.singleton(manager.getNum()));
        saveBlockSetting(1, block);
        // myReportMaintainTasks takes no argument, so it can find the report only through the
        // signed-in student.
        signInStudent(student);
        DormMaintainTaskAddReq report = new DormMaintainTaskAddReq();
        report.setReporterType(1);
        report.setDormStudentId(resident.getId());
        // Bed number 9 is refused for this room, while bed 1 is accepted and then shows as bed no
        // "11011".
        report.setReportBedNo(9);
        report.setQuestionDesc("灯坏了");
        // The comma-separated urls come back from getPicUrls as a list of two, in the same order.
        report.setUrls("a.jpg,b.jpg");
        BusinessException wrongBed = assertThrows(BusinessException.class, () -> dormMaintainTaskService.add(report));
        assertEquals("上报床铺编号不正确", wrongBed.getMessage());
        report.setReportBedNo(1);
        dormMaintainTaskService.add(report);
        List<MaintainTaskSimpleResp> mine = dormMaintainTaskService.myReportMaintainTasks();
        assertEquals("11011", mine.get(0).getBedNo());
        assertEquals("101", mine.get(0).getRoomNo());
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), mine.get(0).getPicUrls());
        DormMaintainTask reported = new DormMaintainTask();
        // selectOne with a probe that sets only num finds the task by that field.
        reported.setNum(mine.get(0).getNum());
        assertEquals(manager.getId(), dormMaintainTaskMapper.selectOne(reported).getFollowUserId());

        // 员工上报、跟进并转单
        DormMaintainTaskAddReq staff = new DormMaintainTaskAddReq();
        staff.setReporterType(2);
        staff.setRoomId(room.getId());
        // A staff report (reporter type 2) carries a room id but no student or bed number.
        staff.setQuestionDesc("门锁没电");
        dormMaintainTaskService.add(staff);
        DormMaintainTaskListReq listReq = new DormMaintainTaskListReq();
        listReq.setPageDto(page());
        DormMaintainTaskResp task = dormMaintainTaskService.list(listReq).get(0);
        // The test expects the first listed task to be the staff report, with the staff user's
        // name as reporter.
        assertEquals(user.getName(), task.getReporterName());
        assertEquals("101", task.getRoomNo());

        TaskStatusModReq handling = new TaskStatusModReq();
        handling.setTaskIds(Collections.singletonList(task.getId()));
        handling.setStatus(2);
        handling.setRemark("已派人");
        dormMaintainTaskService.modStatus(handling);
        assertEquals("已派人", dormMaintainTaskService.list(listReq).get(0).getRemark());
        // Status 2 reads as 处理中 in statusDesc, and the remark is saved together with the status
        // change.
        assertEquals("处理中", dormMaintainTaskService.list(listReq).get(0).getStatusDesc());

        TransferTaskReq transfer = new TransferTaskReq();
        transfer.setTaskIds(handling.getTaskIds());
        transfer.setNewFollowUserId(user.getId() + 1);
        dormMaintainTaskService.transferTask(transfer);
        assertEquals(user.getId() + 1, dormMaintainTaskMapper.selectByPrimaryKey(task.getId()).getFollowUserId());
        // The same request that just succeeded must throw once the task has another follower.
        assertThrows(BusinessException.class, () -> dormMaintainTaskService.modStatus(handling));
    }
}
