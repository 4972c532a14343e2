/*
 * Runs the dorm cleaning-task flow against the real services and mappers: a room is added, one of
 * its beds gets a status, and cleaning tasks are inserted straight through the mapper as a cleaner
 * would submit them. The first test then lists, handles, counts down, transfers and re-lists those
 * tasks, reading bed and room rows back after each step. cleanTask gives every task the logged-in
 * base-class user as business and follower, so ownership checks pass for that user until the task
 * is transferred. The second test replaces the current user with one of another business and
 * checks that a transfer is refused and leaves the row unchanged.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.dorm.entity.DormCleanTask;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormCleanTaskMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dto.DormCleanTaskListReq;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormBedModStatusReq;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;
import cn.mirevo.trade.sal.dorm.service.DormBedService;
import cn.mirevo.trade.sal.dorm.service.DormCleanTaskService;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class DormCleanTaskTest extends DormTestBase {

    @Resource
    private DormCleanTaskService dormCleanTaskService;
    @Resource
    private DormBedService dormBedService;
    @Resource
    private DormCleanTaskMapper dormCleanTaskMapper;
    @Resource
    private DormBedMapper dormBedMapper;
    @Resource
    private DormRoomMapper dormRoomMapper;

    @Test
    void handledCleaningMakesBedsEmptyAndResetsTheRoomsCountdown() {
        DormRoomResp room = addRoom(1, "101", 5);
        // The lookup expects addRoom to have created a bed numbered 11011 in room 101; the status
        // change and the handled check both use this id.
        Long bedId = dormBedMapper.queryIdByRoomIdAndBedNo(room.getId(), "11011");
        DormBedModStatusReq dirty = new DormBedModStatusReq();
        dirty.setId(bedId);
        // The bed starts at status 2, so the later assertion of status 4 can only pass if handling
        // the tasks changed it.
        dirty.setStatus(2);
        dormBedService.modStatus(dirty);

        // 保洁提交的打扫任务：一张床位、一整间，昨天打扫
        Date yesterday = DateUtils.truncate(DateUtils.addDays(new Date(), -1), Calendar.SECOND);
        DormCleanTask bedTask = cleanTask(room.getId(), bedId, yesterday);
        // A bedId of 0 makes this task cover the whole room rather than one bed.
        DormCleanTask roomTask = cleanTask(room.getId(), 0L, yesterday);
        DormCleanTaskListReq listReq = new DormCleanTaskListReq();
        listReq.setPageDto(page());
        List<DormCleanTaskResp> tasks = dormCleanTaskService.list(listReq);
        // The assertions expect the room task, which was inserted second, at index 0 and the bed
        // task at index 1.
        assertEquals(2, tasks.size());
        assertEquals("11011", tasks.get(1).getBedNo());
        assertEquals("101", tasks.get(0).getRoomNo());

        TaskStatusModReq handled = new TaskStatusModReq();
        handled.setTaskIds(Arrays.asList(bedTask.getId(), roomTask.getId()));
        handled.setStatus(3);
        // Both tasks are handled in one call, which updates the bed and the room, so one of them
        // carrying bedId 0 is expected to be harmless.
        dormCleanTaskService.modStatus(handled);
        assertEquals(4, dormBedMapper.queryById(bedId).getStatus());
        // The room's last clean time is taken from the task's cleanTime, not from the moment of
        // handling. That value was truncated to whole seconds, so it still compares equal after
        // the round trip through the database.
        assertEquals(yesterday, dormRoomMapper.queryById(room.getId()).getLastCleanTime());
        // A clean done one day ago leaves one day less than the interval; with an interval of 7
        // the countdown reads 6.
        assertEquals(dormRoomService.getCleanIntervalDays() - 1, dormRoomMapper.queryById(room.getId()).getDaysNextCleaning());
        TaskStatusModReq back = new TaskStatusModReq();
        back.setTaskIds(Collections.singletonList(bedTask.getId()));
        back.setStatus(2);
        // Once a task is handled it cannot be moved back to status 2.
        assertThrows(BusinessException.class, () -> dormCleanTaskService.modStatus(back));

        // 每天的定时任务：距下次打扫少一天
        dormRoomService.updateRoomDaysNextCleaning();
        // The daily job takes one more day off, so an interval of 7 now reads 5.
        assertEquals(dormRoomService.getCleanIntervalDays() - 2, dormRoomMapper.queryById(room.getId()).getDaysNextCleaning());

        TransferTaskReq transfer = new TransferTaskReq();
        transfer.setTaskIds(Collections.singletonList(roomTask.getId()));
        // Hands the room task to a different user id, so the current user stops being its
        // follower.
        transfer.setNewFollowUserId(user.getId() + 1);
        dormCleanTaskService.transferTask(transfer);
        assertEquals(user.getId() + 1, dormCleanTaskMapper.selectByPrimaryKey(roomTask.getId()).getFollowUserId());
        TaskStatusModReq notMine = new TaskStatusModReq();
        notMine.setTaskIds(transfer.getTaskIds());
        notMine.setStatus(2);
        // The current user no longer follows the task, so changing its status is refused.
        assertThrows(BusinessException.class, () -> dormCleanTaskService.modStatus(notMine));
        // The list shows only tasks followed by the current user, so the transferred task drops
        // out of it.
        assertTrue(dormCleanTaskService.list(listReq).stream().noneMatch(task -> task.getId().equals(roomTask.getId())));
    }

    /** A staff user of another business cannot hand over a cleaning task of this business. */
    @Test
    void refusesTransferOfTaskOfAnotherBusiness() {
        // Room and bed ids of 0 are enough here, because only the task's business and follower
        // matter to the transfer check.
        DormCleanTask task = cleanTask(0L, 0L, new Date());
        CurrentUserInfo stranger = new CurrentUserInfo();
        stranger.setId(nextId());
        stranger.setBizId(nextId());
        // Later service calls in this test run as this user, whose business id differs from the
        // task's.
        LoginUtils.setCurrentUser(stranger);

        TransferTaskReq transfer = new TransferTaskReq();
        transfer.setTaskIds(Collections.singletonList(task.getId()));
        transfer.setNewFollowUserId(stranger.getId());
        assertThrows(BusinessException.class, () -> dormCleanTaskService.transferTask(transfer));
        // The refused transfer left the original follower in place.
        assertEquals(user.getId(), dormCleanTaskMapper.selectByPrimaryKey(task.getId()).getFollowUserId());
    }

    /** A task as the cleaner's WeChat page submits it, followed by the block's cleaning manager. */
    private DormCleanTask cleanTask(Long roomId, Long bedId, Date cleanTime) {
        DormCleanTask task = new DormCleanTask();
        task.setNum("CT" + nextId());
        task.setBizId(user.getBizId());
        task.setRoomId(roomId);
        task.setBedId(bedId);
        task.setReportMobile("13700000000");
        task.setReporterName("保洁");
        // The reporter type and the initial status 1 are fixed for every task this helper creates.
        task.setReporterType(3);
        task.setCleanTime(cleanTime);
        task.setStatus(1);
        task.setFollowUserId(user.getId());
        task.setCreateTime(new Date());
        // The tests read task.getId() afterwards, so this relies on insertSelective writing the
        // generated key back into the object.
        dormCleanTaskMapper.insertSelective(task);
        return task;
    }
}
