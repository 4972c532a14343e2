/*
 * Implements the dorm maintenance task service: staff list tasks, students and staff create them,
 * the assigned follower changes their status, tasks are handed to another follower, and a student
 * sees the tasks they reported. Each entry point first reads the logged-in identity, either a
 * staff user from LoginUtils or a student from StudentLoginUtils, and takes the business id from
 * it. Listing builds a DormMaintainTaskQuery through convert2MaintainTaskQuery, then batches the
 * room, bed and name lookups so each related source is queried once per page rather than once per
 * task. When a student creates a task, add resolves the bed from the room's block and room number,
 * picks a follower from the block's dorm setting and notifies them through addNotice before the
 * row is inserted.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.trade.common.enums.DormTaskStatusEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.StudentLoginUtils;
import cn.mirevo.trade.dal.dorm.dto.DormMaintainTaskQuery;
import cn.mirevo.trade.dal.dorm.entity.DormBed;
import cn.mirevo.trade.dal.dorm.entity.DormMaintainTask;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormMaintainTaskMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dto.DormMaintainTaskListReq;
import cn.mirevo.trade.dto.DormMaintainTaskResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormMaintainTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;
import cn.mirevo.trade.sal.dorm.dto.resp.MaintainTaskSimpleResp;
import cn.mirevo.trade.sal.dorm.enums.ReporterTypeEnum;
import cn.mirevo.trade.sal.dorm.service.DormMaintainTaskService;
import cn.mirevo.trade.sal.dorm.service.DormSettingService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.enums.NoticeType;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NoticeService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.AddNoticeReq;
import com.kuaike.scrm.common.service.dto.resp.UserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description 维修任务 service impl
 */
@Service
public class DormMaintainTaskServiceImpl implements DormMaintainTaskService {
    private static final Logger log = LoggerFactory.getLogger(DormMaintainTaskServiceImpl.class);

    /**
     * Reads, inserts and updates task rows; it is the only mapper whose write methods this class
     * calls.
     */
    @Autowired
    private DormMaintainTaskMapper dormMaintainTaskMapper;

    @Autowired
    private StudentMapper studentMapper;

    @Autowired
    private DormBedMapper dormBedMapper;

    @Autowired
    private DormStudentMapper dormStudentMapper;

    @Autowired
    private DormRoomMapper dormRoomMapper;

    /**
     * Consulted in add for the block's configured maintenance managers.
     */
    @Autowired
    private DormSettingService dormSettingService;

    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * Supplies the ids of users the caller manages, which scope list (when not exporting) and
     * transferTask.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private NoticeService noticeService;

    /**
     * Issues the task number stored in num for each new task.
     */
    @Autowired
    private IdGen idGen;

    /**
     * Sends the follower a remind message in add when they have a wework user id.
     */
    @Autowired
    private ScrmRemindService scrmRemindService;

    /**
     * Returns one page of tasks in the staff user's scope, with room, bed and person names filled
     * in. As a side effect it writes the total row count into req's page object, but only when the
     * page has rows, so an empty result leaves the count untouched.
     */
    @Override
    public List<DormMaintainTaskResp> list(DormMaintainTaskListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("maintainTask list,req:{}, operatorId:{}", req, userInfo.getId());
        Set<Long> manageUserIds;
        // An export request carries its own set of managed user ids, while an interactive request
        // derives them from the caller's role.
        if (req.getIsExport()) {
            manageUserIds = req.getManageUserIds();
        } else {
            manageUserIds = userRoleCommonService.getManageUserIds();
        }

        // With no managed users nothing can be visible, so the method returns before any query
        // runs.
        if (CollectionUtils.isEmpty(manageUserIds)) {
            log.info("当前用户userId:{}没有管辖的用户", userInfo.getId());
            return Collections.emptyList();
        }

        // Room and bed filters arrive as readable numbers and are turned into id lists within the
        // business. A number that matches nothing returns an empty list at once instead of running
        // the main query, and the id lists stay null when no number was given.
        List<Long> queryRoomIds = null;
        if (StringUtils.isNotBlank(req.getRoomNo())) {
            queryRoomIds = dormRoomMapper.queryIdsByRoomNo(userInfo.getBizId(), req.getRoomNo());
            if (CollectionUtils.isEmpty(queryRoomIds)) {
                log.info("根据房号:{}未查询到记录", req.getRoomNo());
                return Collections.emptyList();
            }
        }
        List<Long> queryBedIds = null;
        if (StringUtils.isNotBlank(req.getBedNo())) {
            queryBedIds = dormBedMapper.queryIdsByBedNo(userInfo.getBizId(), req.getBedNo());
            if (CollectionUtils.isEmpty(queryBedIds)) {
                log.info("根据床号:{}未查询到记录", req.getBedNo());
                return Collections.emptyList();
            }
        }

        DormMaintainTaskQuery query = convert2MaintainTaskQuery(userInfo.getBizId(),
                manageUserIds, queryRoomIds, queryBedIds, req);
        // The page is fetched before the count, so the count query runs only when the page has at
        // least one row.
        List<DormMaintainTask> maintainTasks = dormMaintainTaskMapper.selectListByCondition(query);
        if (CollectionUtils.isEmpty(maintainTasks)) {
            return Collections.emptyList();
        }
        int count = dormMaintainTaskMapper.selectCountByCondition(query);
        req.getPageDto().setCount(count);
        // Gathers every id the page refers to so that names, beds and rooms can each be loaded in
        // a single batch call. A reporter id goes to studentIds or userIds depending on reporter
        // type, and follower ids join userIds because both are staff users resolved by
        // scrmUserService.
        Set<Long> studentIds = Sets.newHashSet();
        Set<Long> userIds = Sets.newHashSet();
        Set<Long> bedIds = Sets.newHashSet();
        Set<Long> roomIds = Sets.newHashSet();
        maintainTasks.forEach(maintainTask1 -> {
            if (maintainTask1.getReporterType() == ReporterTypeEnum.STUDENT.getValue()) {
                studentIds.add(maintainTask1.getReporterId());
            } else {
                userIds.add(maintainTask1.getReporterId());
            }
            if (Objects.nonNull(maintainTask1.getFollowUserId())) {
                userIds.add(maintainTask1.getFollowUserId());
            }

            if (Objects.nonNull(maintainTask1.getBedId())) {
                bedIds.add(maintainTask1.getBedId());
            }

            if (Objects.nonNull(maintainTask1.getRoomId())) {
                roomIds.add(maintainTask1.getRoomId());
            }
        });

        // The name maps start empty so that later get calls return null instead of failing when no
        // ids of that kind were collected; otherwise they are replaced by the mapper or service
        // result.
        Map<Long, String> studentId2NameMap = Maps.newHashMap();
        Map<Long, String> userId2NameMap = Maps.newHashMap();

        List<DormBed> dormBeds = dormBedMapper.queryByIds(bedIds);
        Map<Long, DormBed> bedId2BedMap = dormBeds.stream().collect(Collectors.toMap(DormBed::getId, Functions.identity()));

        if (CollectionUtils.isNotEmpty(studentIds)) {
            studentId2NameMap = studentMapper.queryStudentNamesByIds(studentIds);
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            userId2NameMap = scrmUserService.getNameByIds(userIds);
        }

        List<DormRoom> dormRooms = dormRoomMapper.queryByIds(roomIds);
        Map<Long, DormRoom> roomId2RoomMap = dormRooms.stream().collect(Collectors.toMap(DormRoom::getId, Functions.identity()));

        List<DormMaintainTaskResp> maintainTaskResps = Lists.newArrayList();
        for (DormMaintainTask maintainTask : maintainTasks) {
            DormMaintainTaskResp maintainTaskResp = new DormMaintainTaskResp();
            maintainTaskResps.add(maintainTaskResp);
            maintainTaskResp.setId(maintainTask.getId());
            maintainTaskResp.setNum(maintainTask.getNum());
            maintainTaskResp.setRemark(maintainTask.getRemark());

            DormRoom dormRoom = roomId2RoomMap.get(maintainTask.getRoomId());
            if (Objects.nonNull(dormRoom)) {
                maintainTaskResp.setBlock(dormRoom.getBlock());
                maintainTaskResp.setRoomNo(dormRoom.getRoomNo());
            }

            // The bed lookup runs after the room lookup and overwrites roomNo with the bed's own
            // roomNo, so a task with both a room and a bed shows the bed's value, while block
            // still comes from the room.
            DormBed dormBed = bedId2BedMap.get(maintainTask.getBedId());
            if (Objects.nonNull(dormBed)) {
                maintainTaskResp.setRoomNo(dormBed.getRoomNo());
                maintainTaskResp.setBedNo(dormBed.getBedNo());
            }

            // Picks the name map by reporter type, matching how the ids were split above; a
            // missing name leaves reporterName null.
            if (maintainTask.getReporterType() == ReporterTypeEnum.STUDENT.getValue()) {
                maintainTaskResp.setReporterName(studentId2NameMap.get(maintainTask.getReporterId()));
            } else {
                maintainTaskResp.setReporterName(userId2NameMap.get(maintainTask.getReporterId()));
            }
            maintainTaskResp.setReporterMobile(maintainTask.getReporterMobile());
            maintainTaskResp.setReportTime(maintainTask.getCreateTime());
            if (Objects.nonNull(maintainTask.getFollowUserId())) {
                maintainTaskResp.setFollowUserName(userId2NameMap.get(maintainTask.getFollowUserId()));
            }
            maintainTaskResp.setStatus(maintainTask.getStatus());
            // DormTaskStatusEnum.get maps the stored status to its entry, and its result is
            // dereferenced directly for the description.
            maintainTaskResp.setStatusDesc(DormTaskStatusEnum.get(maintainTask.getStatus()).getDesc());
            maintainTaskResp.setQuestionDesc(maintainTask.getQuestionDesc());
            maintainTaskResp.setUrls(maintainTask.getUrls());
        }
        return maintainTaskResps;
    }

    /**
     * Creates one task. Both paths start from the same defaults: a new num from idGen,
     * WAIT_HANDLE, not deleted, and create and update time set to now. They differ in where room,
     * bed, reporter and follower come from. The row is inserted only after the branch completes,
     * so an exception thrown by the check-in or bed checks leaves nothing saved.
     */
    @Override
    public void add(DormMaintainTaskAddReq req) {
        log.info("add,req:{}", req);
        req.validateParams();
        Date now = new Date();
        DormMaintainTask dormMaintainTask = new DormMaintainTask();
        dormMaintainTask.setNum(idGen.getNum());
        dormMaintainTask.setReporterType(req.getReporterType());
        dormMaintainTask.setQuestionDesc(req.getQuestionDesc());
        dormMaintainTask.setUrls(req.getUrls());
        dormMaintainTask.setStatus(DormTaskStatusEnum.WAIT_HANDLE.getValue());
        dormMaintainTask.setIsDeleted(NumberUtils.INTEGER_ZERO);
        dormMaintainTask.setCreateTime(now);
        dormMaintainTask.setUpdateTime(now);
        // Student reports take the reporter's identity from the logged-in student, and the Student
        // row is read only to put the student's name in the notice text.
        if (req.getReporterType() == ReporterTypeEnum.STUDENT.getValue()) {
            CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
            Student student = studentMapper.selectByPrimaryKey(studentInfo.getId());
            DormStudent dormStudent = dormStudentMapper.selectByPrimaryKey(req.getDormStudentId());
            // A missing dorm-stay record means the student has not checked in, and the report is
            // rejected before anything is written.
            if (Objects.isNull(dormStudent)) {
                log.info("学员studentId:{}还未办理入住", studentInfo.getId());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "还未办理入住，暂不支持保修!");
            }
            DormRoom dormRoom = dormRoomMapper.selectByPrimaryKey(dormStudent.getRoomId());
            // The bed is looked up within the student's room by a full bed number built by
            // concatenating the room's block, the room number and the reported bed number. For
            // example, block "A", room "101" and reported bed "2" give "A1012". If nothing
            // matches, the report is rejected.
            Long reportBedId = dormBedMapper.queryIdByRoomIdAndBedNo(dormStudent.getRoomId(),
                    dormRoom.getBlock() + dormRoom.getRoomNo() + req.getReportBedNo());
            if (Objects.isNull(reportBedId)) {
                log.info("未找到床铺");
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上报床铺编号不正确");
            }

            dormMaintainTask.setBizId(studentInfo.getBizId());
            dormMaintainTask.setRoomId(dormStudent.getRoomId());
            dormMaintainTask.setBedId(reportBedId);
            dormMaintainTask.setReporterId(studentInfo.getId());
            dormMaintainTask.setReporterMobile(studentInfo.getMobile());
            dormMaintainTask.setReporterType(ReporterTypeEnum.STUDENT.getValue());
            dormMaintainTask.setCreateBy(studentInfo.getId());
            dormMaintainTask.setUpdateBy(studentInfo.getId());
            UserInfo userInfo = null;
            // The follower is the first entry yielded by the block's maintainManagerIds iterator,
            // and that entry is a user number resolved to a user through scrmUserService. If no
            // managers are configured, the task is saved without a follower and userInfo stays
            // null.
            DormSettingReq dormSetting = dormSettingService.getDormSettingByBlock(studentInfo.getBizId(), dormRoom.getBlock());
            if (CollectionUtils.isEmpty(dormSetting.getMaintainManagerIds())) {
                log.info("宿舍设置中未配置维修跟进人员");
            } else {
                String followUserNum = dormSetting.getMaintainManagerIds().iterator().next();
                userInfo = scrmUserService.getUserInfoByNum(followUserNum);
                dormMaintainTask.setFollowUserId(userInfo.getId());
            }

            // Notification failures are caught and logged so they cannot stop the insert below.
            // The in-app notice is sent even when no follower was found, with a null receiver, and
            // the remind message goes out only when the follower has a wework user id. Both are
            // sent before the task row exists.
            try {
                String msg = String.format("住宿人：%s，新增了一个维修任务,任务编号：%s, 请及时跟进!",
                        StringUtils.isNotBlank(student.getStudentName()) ? student.getStudentName() : "", dormMaintainTask.getNum());
                addNotice(now, studentInfo.getBizId(), dormMaintainTask.getFollowUserId(), msg);
                if (userInfo != null && StringUtils.isNotBlank(userInfo.getWeworkUserId())) {
                    scrmRemindService.sendMsg(userInfo.getCorpId(), userInfo.getWeworkUserId(), msg);
                }
            } catch (Exception e) {
                log.error("发送维修任务通知失败", e);
            }
        } else {
            // Staff reports may set an initial status in req; otherwise WAIT_HANDLE stays. Room
            // and bed ids are taken from req as given, and the staff reporter becomes the
            // follower.
            if (Objects.nonNull(req.getStatus())) {
                dormMaintainTask.setStatus(req.getStatus());
            }
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            dormMaintainTask.setBizId(userInfo.getBizId());
            dormMaintainTask.setRoomId(req.getRoomId());
            dormMaintainTask.setBedId(req.getBedId());
            dormMaintainTask.setReporterId(userInfo.getId());
            dormMaintainTask.setReporterMobile(userInfo.getMobile());
            dormMaintainTask.setReporterType(ReporterTypeEnum.STAFF.getValue());
            dormMaintainTask.setFollowUserId(userInfo.getId());
            dormMaintainTask.setCreateBy(userInfo.getId());
            dormMaintainTask.setUpdateBy(userInfo.getId());
        }
        dormMaintainTaskMapper.insertSelective(dormMaintainTask);
    }

    /**
     * Changes the status of a batch of tasks in one update. The batch is all-or-nothing: every
     * task must be followed by the caller and none may move out of HANDLED, otherwise a
     * BusinessException is thrown before any row changes.
     */
    @Override
    public void modStatus(TaskStatusModReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("maintainTask modStatus,req:{},operatorId:{}", req, userInfo.getId());

        req.validateParams();
        // An empty result means none of the requested ids exist; when only some are missing, the
        // ones found are processed.
        List<DormMaintainTask> dormMaintainTasks = dormMaintainTaskMapper.queryByIds(req.getTaskIds());
        if (CollectionUtils.isEmpty(dormMaintainTasks)) {
            log.info("根据taskIds:{}未查询到维修任务记录", req.getTaskIds());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // A single task followed by someone else rejects the whole request rather than being
        // skipped.
        List<DormMaintainTask> notCurrentUserTasks = dormMaintainTasks.stream().filter(task ->
                !Objects.equals(task.getFollowUserId(), userInfo.getId())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notCurrentUserTasks)) {
            log.info("当前用户:{}，不允许修改跟进人不是当前用户的任务", userInfo.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "您不是任务的跟进人，无法处理该任务。请联系系统管理员以获取帮助");
        }

        List<Long> needUpdateTaskIds = Lists.newArrayList();
        // Tasks already at the target status are skipped, and that check comes first, so marking a
        // HANDLED task as HANDLED again does nothing rather than raising an error. Example: tasks
        // in WAIT_HANDLE and HANDLED with target HANDLED update only the first; with target
        // WAIT_HANDLE the first is skipped, the second throws, and neither changes.
        for (DormMaintainTask dormMaintainTask : dormMaintainTasks) {
            if (Objects.equals(dormMaintainTask.getStatus(), req.getStatus())) {
                log.info("taskId:{}修改前后的状态相同，不需要重复处理", dormMaintainTask.getId());
                continue;
            } else if (DormTaskStatusEnum.HANDLED.getValue() == dormMaintainTask.getStatus()) {
                log.info("任务id:{}的状态已为【已处理】，不能再修改为其他状态", dormMaintainTask.getId());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "编号为【" + dormMaintainTask.getNum() + "】的任务状态为已处理，不能修改为"
                        + DormTaskStatusEnum.get(req.getStatus()).getDesc());
            }
            needUpdateTaskIds.add(dormMaintainTask.getId());
        }
        // If every task was already at the target status, no update is issued; the remark is
        // stored only on tasks whose status actually changes.
        if (CollectionUtils.isNotEmpty(needUpdateTaskIds)) {
            dormMaintainTaskMapper.modStatus(needUpdateTaskIds, req.getStatus(), req.getRemark(), userInfo.getId());
        }
    }

    /**
     * Reassigns the follower of the requested tasks. DormTaskTransfers.checkTransferable receives
     * the caller, the ids the caller manages, the requested ids, the loaded tasks, and accessors
     * for each task's business id and follower. The update runs only if that call returns without
     * throwing. It then covers every requested id, not only the loaded ones, and records the
     * caller as operator.
     */
    @Override
    public void transferTask(TransferTaskReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("transferTask,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        DormTaskTransfers.checkTransferable(userInfo, userRoleCommonService.getManageUserIds(), req.getTaskIds(),
                dormMaintainTaskMapper.queryByIds(req.getTaskIds()), DormMaintainTask::getBizId, DormMaintainTask::getFollowUserId);
        dormMaintainTaskMapper.updateFollowUserIdByIds(req.getTaskIds(), req.getNewFollowUserId(),
                userInfo.getId());
    }

    /**
     * Lists every task the logged-in student reported in their business, with room, bed and
     * picture details, without paging.
     */
    @Override
    public List<MaintainTaskSimpleResp> myReportMaintainTasks() {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("myReportMaintainTasks,studentId:{}", studentInfo.getId());
        List<DormMaintainTask> dormMaintainTasks = dormMaintainTaskMapper.queryByBizIdAndReportIdAndType(
                studentInfo.getBizId(), studentInfo.getId(), ReporterTypeEnum.STUDENT.getValue());
        if (CollectionUtils.isEmpty(dormMaintainTasks)) {
            return Collections.emptyList();
        }
        Set<Long> roomIds = Sets.newHashSet();
        Set<Long> bedIds = Sets.newHashSet();

        // Room and bed ids of zero or below are treated like null and left out of the batch
        // lookups. The same test decides later whether a task shows room or bed details.
        for (DormMaintainTask dormMaintainTask : dormMaintainTasks) {
            if (Objects.nonNull(dormMaintainTask.getRoomId()) && dormMaintainTask.getRoomId() > 0) {
                roomIds.add(dormMaintainTask.getRoomId());
            }
            if (Objects.nonNull(dormMaintainTask.getBedId()) && dormMaintainTask.getBedId() > 0) {
                bedIds.add(dormMaintainTask.getBedId());
            }
        }
        Map<Long, DormRoom> roomId2RoomMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(roomIds)) {
            List<DormRoom> dormRooms = dormRoomMapper.queryByIds(roomIds);
            roomId2RoomMap = dormRooms.stream().collect(Collectors.toMap(DormRoom::getId,
                    Functions.identity()));
        }

        Map<Long, String> bedId2BedNoMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(bedIds)) {
            bedId2BedNoMap = dormBedMapper.queryBedNosByIds(bedIds);
        }
        List<MaintainTaskSimpleResp> maintainTaskSimpleResps = Lists.newArrayList();
        for (DormMaintainTask dormMaintainTask : dormMaintainTasks) {
            MaintainTaskSimpleResp maintainTaskSimpleResp = new MaintainTaskSimpleResp();
            maintainTaskSimpleResps.add(maintainTaskSimpleResp);
            maintainTaskSimpleResp.setNum(dormMaintainTask.getNum());
            if (Objects.nonNull(dormMaintainTask.getRoomId()) && dormMaintainTask.getRoomId() > 0) {
                maintainTaskSimpleResp.setBlock(roomId2RoomMap.get(dormMaintainTask.getRoomId()).getBlock());
                maintainTaskSimpleResp.setRoomNo(roomId2RoomMap.get(dormMaintainTask.getRoomId()).getRoomNo());
            }
            if (Objects.nonNull(dormMaintainTask.getBedId()) && dormMaintainTask.getBedId() > 0) {
                maintainTaskSimpleResp.setBedNo(bedId2BedNoMap.get(dormMaintainTask.getBedId()));
            }
            maintainTaskSimpleResp.setStatus(dormMaintainTask.getStatus());
            maintainTaskSimpleResp.setRemark(dormMaintainTask.getRemark());
            maintainTaskSimpleResp.setStatusDesc(DormTaskStatusEnum.get(dormMaintainTask.getStatus()).getDesc());
            maintainTaskSimpleResp.setQuestionDesc(dormMaintainTask.getQuestionDesc());
            // Urls are stored as one comma-separated string, and StringUtils.split drops empty
            // tokens, so "a.jpg,,b.jpg" yields two entries. Blank urls leave picUrls unset rather
            // than an empty list.
            if (StringUtils.isNotBlank(dormMaintainTask.getUrls())) {
                maintainTaskSimpleResp.setPicUrls(Arrays.asList(StringUtils.split(dormMaintainTask.getUrls(), ",")));
            }
            maintainTaskSimpleResp.setCreateTime(dormMaintainTask.getCreateTime());

        }
        return maintainTaskSimpleResps;
    }

    /**
     * Builds an in-app notice of the maintenance-task type for one receiver at the given time and
     * passes it to noticeService. add passes the follower id, which is null when the block has no
     * maintenance manager configured.
     */
    private void addNotice(Date noticeTime, Long bizId, Long receiveUserId, String msg) {
        AddNoticeReq addNoticeReq = new AddNoticeReq();
        addNoticeReq.setNoticeTime(noticeTime);
        addNoticeReq.setBizId(bizId);
        addNoticeReq.setMessage(msg);
        addNoticeReq.setType(NoticeType.MAINTAIN_TASK_NOTICE.getType());
        addNoticeReq.setReceiveUserId(receiveUserId);
        addNoticeReq.setCustomerNum("");
        noticeService.addNotice(addNoticeReq);
    }

    /**
     * Copies the list filters into the mapper query. bizId and manageUserIds come from the caller.
     * roomIds and bedIds are the ids resolved from room and bed numbers in list, and are null when
     * those filters were absent.
     */
    public DormMaintainTaskQuery convert2MaintainTaskQuery(Long bizId, Set<Long> manageUserIds, List<Long> roomIds,
                                                           List<Long> bedIds, DormMaintainTaskListReq req) {
        DormMaintainTaskQuery query = new DormMaintainTaskQuery();
        query.setNum(req.getNum());
        query.setBizId(bizId);
        query.setStatus(req.getStatus());
        query.setReportTimeBegin(req.getReportTimeBegin());
        query.setReportTimeEnd(req.getReportTimeEnd());
        query.setFollowUserId(req.getFollowUserId());
        query.setManagerUserIds(manageUserIds);
        query.setRoomIds(roomIds);
        query.setBedIds(bedIds);
        query.setReporterMobile(req.getReporterMobile());
        query.setPageDto(req.getPageDto());
        return query;
    }
}
