/*
 * Serves dormitory cleaning tasks in three ways: a paged list enriched with room, bed and follower
 * details; a batch status change that, on reaching the handled state, marks beds and rooms clean;
 * and a batch hand-over of tasks to another follower. Each public method first reads the logged-in
 * user from LoginUtils and logs the request with that user's id. Listing and transfer scope their
 * work by the users the caller manages, while status changes require the caller to follow every
 * task. All data goes through the mappers, and follower names come from ScrmUserService.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.common.enums.DormTaskStatusEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.dorm.dto.DormCleanTaskQuery;
import cn.mirevo.trade.dal.dorm.entity.DormCleanTask;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormCleanTaskMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dto.DormCleanTaskListReq;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;
import cn.mirevo.trade.sal.dorm.service.DormCleanTaskService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DormCleanTaskServiceImpl implements DormCleanTaskService {
    private static final Logger log = LoggerFactory.getLogger(DormCleanTaskServiceImpl.class);
    @Autowired
    private DormCleanTaskMapper dormCleanTaskMapper;
    @Autowired
    private DormRoomMapper dormRoomMapper;
    @Autowired
    private DormBedMapper dormBedMapper;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * Interval in days between room cleanings, read from configuration; modStatus uses it to work
     * out how many days remain until a room's next cleaning.
     */
    @Value("${dorm.cleaning.interval.days}")
    private Integer cleaningIntervalDays;

    @Override
    public List<DormCleanTaskResp> list(DormCleanTaskListReq req) {
        final CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("cleanTask list,req:{}, operatorId:{}", req, userInfo.getId());

        Set<Long> manageUserIds;
        // For export the managed user ids come from the request itself; otherwise they come from
        // the caller's role.
        if (req.getIsExport()) {
            manageUserIds = req.getManageUserIds();
        } else {
            manageUserIds = userRoleCommonService.getManageUserIds();
        }
        // An empty set of managed users yields an empty list before any task query runs.
        if (CollectionUtils.isEmpty(manageUserIds)) {
            log.info("当前用户userId:{}没有管辖的用户", userInfo.getId());
            return Collections.emptyList();
        }

        DormCleanTaskQuery taskQuery = convert2DormCleanTaskQuery(userInfo.getBizId(), req);
        taskQuery.setManageUserIds(manageUserIds);
        List<DormCleanTask> cleanTasks = dormCleanTaskMapper.selectListByCondition(taskQuery);
        if (CollectionUtils.isEmpty(cleanTasks)) {
            log.info("根据查询条件taskQuery:{}未查询到记录", taskQuery);
            return Collections.emptyList();
        }
        // The count query runs only when the page has rows, so an empty result returns without
        // touching the page count.
        int count = dormCleanTaskMapper.selectCountByCondition(taskQuery);
        req.getPageDto().setCount(count);

        // Only positive ids are gathered, and sets drop repeats, so each lookup below gets
        // distinct ids.
        Set<Long> roomIds = Sets.newHashSet();
        Set<Long> bedIds = Sets.newHashSet();
        Set<Long> followUserIds = Sets.newHashSet();
        for (DormCleanTask cleanTask : cleanTasks) {
            if (Objects.nonNull(cleanTask.getRoomId()) && cleanTask.getRoomId() > 0L) {
                roomIds.add(cleanTask.getRoomId());
            }
            if (Objects.nonNull(cleanTask.getBedId()) && cleanTask.getBedId() > 0L) {
                bedIds.add(cleanTask.getBedId());
            }
            if (Objects.nonNull(cleanTask.getFollowUserId()) && cleanTask.getFollowUserId() > 0L) {
                followUserIds.add(cleanTask.getFollowUserId());
            }
        }

        Map<Long, DormRoom> roomId2RoomMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(roomIds)) {
            List<DormRoom> dormRooms = dormRoomMapper.queryByIds(roomIds);
            // Keyed by room id so each task finds its room with a single map read in the loop
            // below.
            roomId2RoomMap = dormRooms.stream().collect(Collectors.toMap(DormRoom::getId, Functions.identity()));
        }

        Map<Long, String> bedId2BedNoMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(bedIds)) {
            bedId2BedNoMap = dormBedMapper.queryBedNosByIds(bedIds);
        }

        Map<Long, String> userId2NameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(followUserIds)) {
            userId2NameMap = scrmUserService.getNameByIds(followUserIds);
        }

        List<DormCleanTaskResp> cleanTaskResps = Lists.newArrayList();
        for (DormCleanTask cleanTask : cleanTasks) {
            DormCleanTaskResp cleanTaskResp = new DormCleanTaskResp();
            // The response is added before it is filled, so the output keeps the same order as the
            // tasks returned by the query.
            cleanTaskResps.add(cleanTaskResp);
            cleanTaskResp.setId(cleanTask.getId());
            cleanTaskResp.setNum(cleanTask.getNum());

            // A room id that is missing or not positive leaves block, floor and room number unset,
            // as does a room id with no matching room.
            if (Objects.nonNull(cleanTask.getRoomId()) && cleanTask.getRoomId() > 0L) {
                DormRoom dormRoom = roomId2RoomMap.get(cleanTask.getRoomId());
                if (Objects.nonNull(dormRoom)) {
                    cleanTaskResp.setBlock(dormRoom.getBlock());
                    cleanTaskResp.setFloor(dormRoom.getFloor());
                    cleanTaskResp.setRoomNo(dormRoom.getRoomNo());
                }
            }

            if (Objects.nonNull(cleanTask.getBedId())) {
                cleanTaskResp.setBedNo(bedId2BedNoMap.get(cleanTask.getBedId()));
            }
            cleanTaskResp.setReportMobile(cleanTask.getReportMobile());
            cleanTaskResp.setReporterName(cleanTask.getReporterName());
            cleanTaskResp.setCleanTime(cleanTask.getCleanTime());
            cleanTaskResp.setStatus(cleanTask.getStatus());
            cleanTaskResp.setStatusDesc(DormTaskStatusEnum.get(cleanTask.getStatus()).getDesc());
            if (Objects.nonNull(cleanTask.getFollowUserId())) {
                cleanTaskResp.setFollowUserName(userId2NameMap.get(cleanTask.getFollowUserId()));
            }
            // The report time shown to callers is the task's creation time.
            cleanTaskResp.setReportTime(cleanTask.getCreateTime());
        }
        return cleanTaskResps;
    }

    @Override
    public void modStatus(TaskStatusModReq req) {
        final CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("maintainTask modStatus,req:{},operatorId:{}", req, userInfo.getId());

        // Parameters are checked before any query runs.
        req.validateParams();
        List<DormCleanTask> dormCleanTasks = dormCleanTaskMapper.queryByIds(req.getTaskIds());
        if (CollectionUtils.isEmpty(dormCleanTasks)) {
            log.info("根据taskIds:{}未查询到打扫任务记录", req.getTaskIds());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // If even one task is followed by someone other than the caller, the whole batch is
        // rejected and nothing is written.
        List<DormCleanTask> notCurrentUserTasks = dormCleanTasks.stream().filter(task -> !Objects.equals(task.getFollowUserId(), userInfo.getId())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notCurrentUserTasks)) {
            log.info("当前用户:{}，不允许修改跟进人不是当前用户的任务", userInfo.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "您不是任务的跟进人，无法处理该任务。请联系系统管理员以获取帮助");
        }

        List<Long> needUpdateTaskIds = Lists.newArrayList();
        List<Long> needUpdateBedIds = Lists.newArrayList();
        List<Long> needUpdateRoomIds = Lists.newArrayList();
        for (DormCleanTask dormCleanTask : dormCleanTasks) {
            // Tasks already at the target status are skipped and are not counted as needing an
            // update.
            if (Objects.equals(dormCleanTask.getStatus(), req.getStatus())) {
                log.info("taskId:{}修改前后的状态相同，不需要重复处理", dormCleanTask.getId());
                continue;
            }

            // Handled is final, so one handled task being moved elsewhere throws and stops the
            // batch before any write, even when other tasks would have changed.
            if (DormTaskStatusEnum.HANDLED.getValue() == dormCleanTask.getStatus()) {
                log.info("任务id:{}的状态已为【已处理】，不能再修改为其他状态", dormCleanTask.getId());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "编号为【" + dormCleanTask.getNum() + "】的任务状态为已处理，不能修改为" + DormTaskStatusEnum.get(req.getStatus()).getDesc());
            }

            needUpdateTaskIds.add(dormCleanTask.getId());
            // Only a change to handled queues follow-up work. A task with a positive bed id queues
            // that bed, and any other task queues its room for room-wide cleanup.
            if (DormTaskStatusEnum.HANDLED.getValue() == req.getStatus()) {
                if (Objects.nonNull(dormCleanTask.getBedId()) && dormCleanTask.getBedId() > 0L) {
                    needUpdateBedIds.add(dormCleanTask.getBedId());
                } else {
                    needUpdateRoomIds.add(dormCleanTask.getRoomId());
                }
            }
        }

        // If every task already had the target status, nothing is written.
        if (CollectionUtils.isEmpty(needUpdateTaskIds)) {
            log.info("需要更新的任务ids集合为空");
            return;
        }
        dormCleanTaskMapper.modStatus(req.getTaskIds(), req.getStatus(), userInfo.getId());

        if (CollectionUtils.isNotEmpty(needUpdateBedIds)) {
            dormBedMapper.updateDirtyBed2EmptyBedByIds(needUpdateBedIds);
        }

        if (CollectionUtils.isNotEmpty(needUpdateRoomIds)) {
            // This lookup runs after the status write above, so what it reads reflects the updated
            // tasks.
            Map<Long, Date> roomId2LastCleanTimeMap = dormCleanTaskMapper.queryRoomLastCleanTime(needUpdateRoomIds);
            List<DormRoom> dormRooms = dormRoomMapper.queryByIds(needUpdateRoomIds);

            // Both dates are cut to the start of their day, so the difference counts whole
            // calendar days and not partial ones.
            Date now = DateUtil.theBeginOfDate(new Date());
            for (DormRoom dormRoom : dormRooms) {
                Date lastCleanTime = roomId2LastCleanTimeMap.get(dormRoom.getId());
                int diff = DateUtil.getDateDiff(DateUtil.theBeginOfDate(lastCleanTime), now);
                // With an interval of 7, a difference of 3 gives 7 - 3 = 4 days. A difference of 7
                // gives 0, and a difference of 10 exceeds 7, so it also gives 0 and the result
                // never goes negative.
                int daysNextCleaning = diff > cleaningIntervalDays ? 0 : (cleaningIntervalDays - diff);

                dormRoom.setLastCleanTime(roomId2LastCleanTimeMap.get(dormRoom.getId()));
                dormRoom.setDaysNextCleaning(daysNextCleaning);
            }
            // Room dates are saved in one batch, and then all dirty beds in those rooms are reset
            // to empty.
            dormRoomMapper.updateCleanInfo(dormRooms);
            dormBedMapper.updateDirtyBed2EmptyBedByRoomIds(needUpdateRoomIds);
        }
    }

    @Override
    public void transferTask(TransferTaskReq req) {
        final CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("transferTask,req:{},operatorId:{}", req, userInfo.getId());

        req.validateParams();
        // The check gets the caller, the users the caller manages, the requested ids, the loaded
        // tasks and accessors for business id and follower. The follower update below runs only
        // when this call returns without throwing.
        DormTaskTransfers.checkTransferable(userInfo, userRoleCommonService.getManageUserIds(), req.getTaskIds(),
                dormCleanTaskMapper.queryByIds(req.getTaskIds()), DormCleanTask::getBizId, DormCleanTask::getFollowUserId);
        dormCleanTaskMapper.updateFollowUserIdByIds(req.getTaskIds(), req.getNewFollowUserId(), userInfo.getId());
    }

    /**
     * Copies the request's filters and page object into a query. The business id comes from the
     * caller rather than the request, so results stay within the caller's business.
     */
    public DormCleanTaskQuery convert2DormCleanTaskQuery(Long bizId, DormCleanTaskListReq req) {
        DormCleanTaskQuery query = new DormCleanTaskQuery();
        query.setNum(req.getNum());
        query.setBizId(bizId);
        query.setStatus(req.getStatus());
        query.setCleanTimeBegin(req.getCleanTimeBegin());
        query.setCleanTimeEnd(req.getCleanTimeEnd());
        query.setFollowUserId(req.getFollowUserId());
        query.setRoomNo(req.getRoomNo());
        query.setBedNo(req.getBedNo());
        query.setReportMobile(req.getReportMobile());
        query.setPageDto(req.getPageDto());

        return query;
    }
}
