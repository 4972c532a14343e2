/*
 * Handles dormitory checkout tasks: paged listing with student, class and follower filters,
 * creation either by a student applying for their own bed or by staff checking out several
 * residents at once, status changes, soft deletion and reassignment to another follower. Finishing
 * a checkout, either through a staff add or by moving a task to HANDLED in modStatus, runs one set
 * of steps for each resident: stamp the real checkout time, mark the bed dirty and clear its
 * student, decrement room occupancy, delete the room password, refund the deposit through
 * applyRefund for STUDENT residents, and recompute room statistics. A student application instead
 * stores a pending task, assigns it to the first checkout manager configured for the building
 * block, and notifies that user. All reads and writes go through the injected mappers and
 * services, scoped by the caller's bizId or corpId.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.trade.common.enums.DormBedStatusEnum;
import cn.mirevo.trade.common.enums.DormDepositStatusEnum;
import cn.mirevo.trade.common.enums.DormResidentTypeEnum;
import cn.mirevo.trade.common.enums.DormTaskStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.StudentLoginUtils;
import cn.mirevo.trade.dal.dorm.dto.CheckoutTaskQuery;
import cn.mirevo.trade.dal.dorm.entity.DormCheckoutTask;
import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormCheckoutTaskMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormDepositRecordMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dto.DormCheckoutListReq;
import cn.mirevo.trade.dto.DormCheckoutTaskResp;
import cn.mirevo.trade.sal.dorm.dto.req.CheckoutTaskAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.CheckoutTaskDelReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.req.TaskStatusModReq;
import cn.mirevo.trade.sal.dorm.dto.req.TransferTaskReq;
import cn.mirevo.trade.sal.dorm.enums.ReporterTypeEnum;
import cn.mirevo.trade.sal.dorm.service.DormCheckoutTaskService;
import cn.mirevo.trade.sal.dorm.service.DormRoomPasswordService;
import cn.mirevo.trade.sal.dorm.service.DormRoomService;
import cn.mirevo.trade.sal.dorm.service.DormSettingService;
import cn.mirevo.trade.sal.dorm.service.WeixinPayService;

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
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.Refund;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service bean with stateless, field-injected collaborators. The mappers persist tasks,
 * residents, beds, rooms and deposits; the services supply settings, permissions, user lookups,
 * door passwords, payment and notifications.
 */
@Service
public class DormCheckoutTaskServiceImpl implements DormCheckoutTaskService {

    private static final Logger log = LoggerFactory.getLogger(DormCheckoutTaskServiceImpl.class);

    @Autowired
    private DormCheckoutTaskMapper dormCheckoutTaskMapper;
    @Autowired
    private DormStudentMapper dormStudentMapper;
    @Autowired
    private StudentMapper studentMapper;
    @Autowired
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private DormRoomMapper dormRoomMapper;
    @Autowired
    private DormBedMapper dormBedMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private DormDepositRecordMapper dormDepositRecordMapper;

    @Autowired
    private DormSettingService dormSettingService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private DormRoomPasswordService dormRoomPasswordService;
    @Autowired
    private WeixinPayService weixinPayService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private DormRoomService dormRoomService;
    @Autowired
    private NoticeService noticeService;
    @Autowired
    private ScrmRemindService scrmRemindService;

    /**
     * Built from the callback protocol property, then the callback domain property, then a fixed
     * path. applyRefund sets it as the notify URL on every refund request, so the payment service
     * sends the refund result there.
     */
    @Value("${trade.callback.protocol}${trade.domain.callback}/trade/dorm/weixin/refundCallback.json")
    private String refundNotifyUrl;

    /**
     * Works out which follower ids the caller may see, optionally narrows by student ids, loads
     * one page of tasks, writes the total count into the request's page object, then joins in the
     * display data through buildCheckoutTaskResp.
     */
    @Override
    public List<DormCheckoutTaskResp> list(DormCheckoutListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("checkoutTask list,req:{},operatorId:{}", req, userInfo.getId());
        //管辖的账号id：导出时取请求中的，否则取当前用户管辖的
        Set<Long> manageUserIds;
        // Exports take the managed-user set carried in the request; every other call asks the role
        // service for the current user's set. A null or empty set ends the call with an empty list
        // before any task query.
        if (req.getIsExport()) {
            manageUserIds = req.getManageUserIds();
        } else {
            manageUserIds = userRoleCommonService.getManageUserIds();
        }
        if (CollectionUtils.isEmpty(manageUserIds)) {
            log.info("当前用户userId:{}没有管辖的用户", userInfo.getId());
            return Collections.emptyList();
        }
        //按学员、班级条件查出学员id，作为新的查询条件
        Set<Long> queryStudentIds = null;
        // A null queryStudentIds means no student filter. An empty result means no student
        // matched, so the call returns at once rather than building a query that would drop the
        // filter.
        if (req.isNeedQueryStudentIds()) {
            queryStudentIds = getQueryStudentIds(req, userInfo.getCorpId());
            if (CollectionUtils.isEmpty(queryStudentIds)) {
                return Collections.emptyList();
            }
        }
        // The bizId always comes from the logged-in user, not from the request, so results stay
        // within the caller's business.
        CheckoutTaskQuery checkoutTaskQuery = buildCheckoutTaskQuery(userInfo.getBizId(), queryStudentIds, manageUserIds, req);
        List<DormCheckoutTask> dormCheckoutTasks = dormCheckoutTaskMapper.selectListByCondition(checkoutTaskQuery);
        // The count is queried only when the page has rows. For a page past the end, the method
        // returns early and pageDto keeps whatever count it already held.
        if (CollectionUtils.isEmpty(dormCheckoutTasks)) {
            log.info("根据查询条件checkoutTaskQuery:{}未查询到记录", checkoutTaskQuery);
            return Collections.emptyList();
        }
        int count = dormCheckoutTaskMapper.selectCountByCondition(checkoutTaskQuery);
        req.getPageDto().setCount(count);
        return buildCheckoutTaskResp(dormCheckoutTasks, userInfo.getCorpId());
    }

    /**
     * Branches on reporter type. A student applies for a single resident record; any other type is
     * a staff batch that checks all given residents out at once.
     */
    @Override
    public void add(CheckoutTaskAddReq req) {
        log.info("add checkout task,req:{}", req);
        req.validateParams();
        if (req.getReporterType() == ReporterTypeEnum.STUDENT.getValue()) {
            handleStudentApplyCheckout(req);
        } else {
            CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
            log.info("员工userId:{},req:{}操作批量退房", userInfo.getId(), req);
            // Staff path. An empty lookup, whether from no ids or unknown ids, is rejected as a
            // parameter error.
            List<DormStudent> dormStudents = dormStudentMapper.queryByIds(req.getDormStudentIds());
            if (CollectionUtils.isEmpty(dormStudents)) {
                log.info("根据dormStudentIds:{}未查询到住宿学员信息", req.getDormStudentIds());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请选择要退房的住宿学员");
            }
            // Every loaded resident must share the caller's bizId. One mismatch aborts the whole
            // batch before anything is written.
            for (DormStudent dormStudent : dormStudents) {
                if (!Objects.equals(dormStudent.getBizId(), userInfo.getBizId())) {
                    log.info("当前用户:{}，不允许操作其他商户的住宿学员:{}", userInfo.getId(), dormStudent.getId());
                    throw new BusinessException(CommonErrorCode.PARAM_ERROR, "无权限操作该住宿学员");
                }
            }
            List<Long> dormStudentIds = dormStudents.stream().map(DormStudent::getId).collect(Collectors.toList());
            // If the mapper returned two tasks with the same dormStudentId, Collectors.toMap would
            // throw IllegalStateException. The map starts as an empty HashMap so the containsKey
            // check below also works when no tasks exist.
            List<DormCheckoutTask> dormCheckoutTasks = dormCheckoutTaskMapper.queryByDormStudentIds(dormStudentIds);
            Map<Long, DormCheckoutTask> dormStudentId2DormCheckoutTaskMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(dormCheckoutTasks)) {
                dormStudentId2DormCheckoutTaskMap = dormCheckoutTasks.stream()
                        .collect(Collectors.toMap(DormCheckoutTask::getDormStudentId, Function.identity()));
            }
            Date now = new Date();
            List<Long> bedIds = Lists.newArrayList();
            List<DormCheckoutTask> needAddDormCheckoutTasks = Lists.newArrayList();
            // Builds all tasks in memory first. Because the duplicate check throws inside this
            // loop before batchInsert, one resident that already has a task stops the whole batch
            // and nothing is saved. The error names that student by name and mobile.
            for (DormStudent dormStudent : dormStudents) {
                if (dormStudentId2DormCheckoutTaskMap.containsKey(dormStudent.getId())) {
                    log.info("dormStudentId:{}已办理过退房任务", dormStudent.getId());
                    Student student = studentMapper.selectByPrimaryKey(dormStudent.getStudentId());
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员：" + student.getStudentName() + "(" +
                            student.getMobile() + ")已办理过退房任务，请勿重复办理");
                }
                bedIds.add(dormStudent.getBedId());
                DormCheckoutTask dormCheckoutTask = new DormCheckoutTask();
                needAddDormCheckoutTasks.add(dormCheckoutTask);
                //编号
                dormCheckoutTask.setNum(idGen.getNum());
                dormCheckoutTask.setBizId(userInfo.getBizId());
                dormCheckoutTask.setDormStudentId(dormStudent.getId());
                // Staff-created tasks start as HANDLED and are followed by the staff member who
                // made them, so no later modStatus call is needed to finish the checkout.
                dormCheckoutTask.setStatus(DormTaskStatusEnum.HANDLED.getValue());
                dormCheckoutTask.setReporterType(ReporterTypeEnum.STAFF.getValue());
                dormCheckoutTask.setFollowUserId(userInfo.getId());
                dormCheckoutTask.setIsDeleted(NumberUtils.INTEGER_ZERO);
                dormCheckoutTask.setCreateBy(userInfo.getId());
                dormCheckoutTask.setCreateTime(now);
                dormCheckoutTask.setUpdateBy(userInfo.getId());
                dormCheckoutTask.setUpdateTime(now);
            }
            // These three writes run on the calling thread in this order: insert the tasks, mark
            // each bed dirty and clear its student, then stamp the real checkout time on each
            // resident record.
            dormCheckoutTaskMapper.batchInsert(needAddDormCheckoutTasks);
            dormBedMapper.update2DirtyBedAndClearStudentIdByBedIds(DormBedStatusEnum.DIRTY_BED.getValue(), bedIds);
            dormStudentMapper.updateRealCheckoutTimeByIds(dormStudentIds);
            // Room, password, refund and statistics work runs on a new thread. The method returns
            // without waiting for it, so the caller never sees these failures. Each resident sits
            // in its own try/catch, so one failure is logged and the loop moves on to the next
            // resident.
            new Thread(
                    () -> {
                        for (DormStudent dormStudent : dormStudents) {
                            try {
                                //所住房间入住人数-1，更新所住房间性别
                                dormRoomMapper.updateOccupiedBedCountAndGenderById(NumberUtils.INTEGER_MINUS_ONE, dormStudent.getRoomId());
                                dormRoomPasswordService.delPassword(dormStudent.getRoomPasswordId());
                                // Only STUDENT resident types carry a deposit record to refund;
                                // other resident types skip applyRefund.
                                if (DormResidentTypeEnum.STUDENT.getValue() == dormStudent.getResidentType()) {
                                    applyRefund(dormStudent.getDormDepositRecordId());
                                }
                                //重新计算房间统计信息
                                dormRoomService.calculateRoomStatisticInfo(dormStudent.getRoomId());
                            } catch (Exception e) {
                                log.error("退房后续处理失败,dormStudentId:{}", dormStudent.getId(), e);
                            }
                        }
                    }
            ).start();
        }
    }

    /**
     * Checks run in this order: the record exists, belongs to the logged-in student, is not
     * checked out, is not flagged abandoned, and has no checkout task yet. Only then is a pending
     * task saved and the follower notified.
     */
    private void handleStudentApplyCheckout(CheckoutTaskAddReq req) {
        DormStudent dormStudent = dormStudentMapper.selectByPrimaryKey(req.getDormStudentId());
        if (dormStudent == null) {
            log.info("根据dormStudentId:{}未查询到记录", req.getDormStudentId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员不存在");
        }
        CurrentStudentInfo currentStudent = StudentLoginUtils.getCurrentStudent();
        // A null current student and a resident owned by another student both give the same
        // permission error.
        if (currentStudent == null || !Objects.equals(dormStudent.getStudentId(), currentStudent.getId())) {
            log.info("dormStudentId:{}不属于当前学员", req.getDormStudentId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "无权限为该学员申请退房");
        }
        // A non-null real checkout time means the resident has already left, whether through a
        // staff add or a HANDLED status change.
        if (dormStudent.getRealCheckoutTime() != null) {
            log.info("该学员:{}已退房", dormStudent.getStudentId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已退房，请勿重复申请退房");
        }
        // An abandoned flag of 1 blocks the application.
        if (dormStudent.getIsAbandoned() == 1) {
            log.info("该学员:{}已换房", dormStudent.getStudentId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已换房，请勿申请退房");
        }
        //查询班级，为了发通知
        Long classId = dormStudent.getClassId();
        // The class name is used only in the notification text and falls back to "-" when the
        // resident has no class or the class cannot be found.
        String className = "-";
        if (classId != null) {
            ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classId);
            if (classInfo != null) {
                className = classInfo.getClassName();
            }
        }
        // This duplicate check is scoped by the resident's bizId, while the staff batch path
        // checks by resident ids alone.
        DormCheckoutTask dormCheckoutTask = dormCheckoutTaskMapper.queryByDormStudentId(dormStudent.getBizId(), req.getDormStudentId());
        if (dormCheckoutTask != null) {
            log.info("根据dormStudentId:{}查询到记录,已办理过退房", req.getDormStudentId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已办理过退房,请勿重复办理");
        }
        DormRoom dormRoom = dormRoomMapper.queryById(dormStudent.getRoomId());
        //保存退房记录
        dormCheckoutTask = addSaveCheckoutTask(req.getReporterType(), dormStudent.getBizId(), req.getDormStudentId(), dormRoom.getBlock());
        Student student = studentMapper.selectByPrimaryKey(dormStudent.getStudentId());
        // Notification failures are caught and logged only. By this point the task is already
        // saved, so a failed notice or reminder still leaves a valid pending task.
        try {
            String msg = String.format("住宿人：%s，房号：%s，班级：%s，申请退房,任务编号：%s, 请及时跟进!",
                    StringUtils.isNotBlank(student.getStudentName()) ? student.getStudentName() : "",
                    dormRoom.getBlock() + "栋" + dormRoom.getRoomNo(),
                    className, dormCheckoutTask.getNum());
            //发送系统通知
            addNotice(dormStudent.getBizId(), dormCheckoutTask.getFollowUserId(), msg);
            //发送企业微信提醒
            UserSimpleInfo userSimpleInfo = scrmUserService.getById(dormCheckoutTask.getFollowUserId());
            // The system notice above is always attempted, but the WeCom reminder is sent only
            // when the follower has a non-blank weworkUserId. It uses that user's own corpId.
            if (StringUtils.isNotBlank(userSimpleInfo.getWeworkUserId())) {
                scrmRemindService.sendMsg(userSimpleInfo.getCorpId(), userSimpleInfo.getWeworkUserId(), msg);
            } else {
                log.info("userId:{}对应的weworkUserId不存在", userSimpleInfo.getId());
            }
        } catch (Exception e) {
            log.error("发送维修任务通知失败", e);
        }
    }

    /**
     * Changes the status of several tasks the caller follows. A move into HANDLED also performs
     * the full checkout for those residents, synchronously and without a catch, so any failure
     * reaches the caller.
     */
    @Override
    public void modStatus(TaskStatusModReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("checkoutTask modStatus,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        // Unknown ids are dropped by the lookup, and an error is raised only when none of the ids
        // match.
        List<DormCheckoutTask> dormCheckoutTasks = dormCheckoutTaskMapper.queryByIds(req.getTaskIds());
        if (CollectionUtils.isEmpty(dormCheckoutTasks)) {
            log.info("根据taskIds:{}未查询到记录", req.getTaskIds());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "记录不存在");
        }
        // 只能修改自己名下的任务状态
        List<DormCheckoutTask> notCurrentUserTasks = dormCheckoutTasks.stream()
                .filter(task -> !Objects.equals(task.getFollowUserId(), userInfo.getId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(notCurrentUserTasks)) {
            log.info("当前用户:{}，不允许修改跟进人不是当前用户的任务", userInfo.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "您不是任务的跟进人，无法处理该任务。请联系系统管理员以获取帮助");
        }
        List<Long> needUpdateTaskIds = Lists.newArrayList();
        List<Long> dormStudentIds = Lists.newArrayList();
        // Tasks already at the target status are skipped. HANDLED is final: any HANDLED task asked
        // to move elsewhere throws mid-loop, before modStatusByIds runs. Example: with target
        // WAIT_HANDLE, task A at WAIT_HANDLE is skipped and task B at HANDLED throws, so neither
        // is written.
        for (DormCheckoutTask dormCheckoutTask : dormCheckoutTasks) {
            if (Objects.equals(dormCheckoutTask.getStatus(), req.getStatus())) {
                log.info("taskId:{}修改前后的状态相同，不需要重复处理", dormCheckoutTask.getId());
                continue;
            }
            if (DormTaskStatusEnum.HANDLED.getValue() == dormCheckoutTask.getStatus()) {
                log.info("任务id:{}的状态已为【已处理】，不能再修改为其他状态", dormCheckoutTask.getId());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "编号为【" + dormCheckoutTask.getNum() +
                        "】的任务状态为已处理，不能修改为" + DormTaskStatusEnum.get(req.getStatus()).getDesc());
            }
            needUpdateTaskIds.add(dormCheckoutTask.getId());
            //有存在修改成已处理状态的退房记录
            if (DormTaskStatusEnum.HANDLED.getValue() == req.getStatus()) {
                dormStudentIds.add(dormCheckoutTask.getDormStudentId());
            }
        }
        if (CollectionUtils.isNotEmpty(needUpdateTaskIds)) {
            dormCheckoutTaskMapper.modStatusByIds(userInfo.getId(), req.getStatus(), needUpdateTaskIds);
        }
        // Status changes that do not reach HANDLED stop here, with no bed, room, password or
        // deposit side effects.
        if (CollectionUtils.isEmpty(dormStudentIds)) {
            log.info("没有需要去掉门禁权限 + 退押金+ 床铺标记脏铺的记录");
            return;
        }
        //退房 + 房间入住人数-1，更新所住房间性别 + 退押金
        List<DormStudent> dormStudents = dormStudentMapper.queryByIds(dormStudentIds);
        dormStudentMapper.updateRealCheckoutTimeByIds(dormStudentIds);
        for (DormStudent dormStudent : dormStudents) {
            dormBedMapper.update2DirtyBedAndClearStudentIdByBedIds(DormBedStatusEnum.DIRTY_BED.getValue(), Collections.singletonList(dormStudent.getBedId()));
            dormRoomMapper.updateOccupiedBedCountAndGenderById(NumberUtils.INTEGER_MINUS_ONE, dormStudent.getRoomId());
            dormRoomPasswordService.delPassword(dormStudent.getRoomPasswordId());
            if (DormResidentTypeEnum.STUDENT.getValue() == dormStudent.getResidentType()) {
                applyRefund(dormStudent.getDormDepositRecordId());
            }
            //重新计算房间统计信息
            dormRoomService.calculateRoomStatisticInfo(dormStudent.getRoomId());
        }

    }

    /**
     * Soft-deletes one task after checking it exists and belongs to the caller's bizId. Unlike
     * modStatus, it does not require the caller to be the follower and does not touch the
     * resident, bed or deposit.
     */
    @Override
    public void del(CheckoutTaskDelReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("delTask,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        DormCheckoutTask dormCheckoutTask = dormCheckoutTaskMapper.selectByPrimaryKey(req.getTaskId());
        if (dormCheckoutTask == null) {
            log.info("根据taskId:{}未查询到记录", req.getTaskId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "任务id不存在");
        }
        if (!dormCheckoutTask.getBizId().equals(userInfo.getBizId())) {
            log.info("当前用户:{}，不允许删除其他商户的任务", userInfo.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "无权限删除该任务");
        }
        // Only the deleted flag and update time change on the loaded entity before it is written
        // back. updateBy keeps its old value.
        dormCheckoutTask.setIsDeleted(NumberUtils.INTEGER_ONE);
        dormCheckoutTask.setUpdateTime(new Date());
        dormCheckoutTaskMapper.updateByPrimaryKeySelective(dormCheckoutTask);
    }

    /**
     * Reassigns tasks to a new follower. The permission rules live in
     * DormTaskTransfers.checkTransferable, which gets the caller, the caller's managed user ids,
     * the requested ids, the loaded tasks and accessors for bizId and follower. The bulk update
     * runs only if that call returns normally, and it records the caller as updater.
     */
    @Override
    public void transferTask(TransferTaskReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("transferTask,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        DormTaskTransfers.checkTransferable(userInfo, userRoleCommonService.getManageUserIds(), req.getTaskIds(),
                dormCheckoutTaskMapper.queryByIds(req.getTaskIds()), DormCheckoutTask::getBizId, DormCheckoutTask::getFollowUserId);
        dormCheckoutTaskMapper.updateFollowUserIdByIds(userInfo.getId(), req.getNewFollowUserId(), req.getTaskIds());
    }

    /**
     * Creates and inserts one task. A STUDENT reporter gets a WAIT_HANDLE task created by the
     * logged-in student and followed by the first checkout manager in the block's settings; that
     * manager's number is converted to a user id. Any other reporter gets a HANDLED task with the
     * logged-in user as both creator and follower.
     */
    private DormCheckoutTask addSaveCheckoutTask(int reporterType, Long bizId, Long dormStudentId, Integer block) {
        int status = DormTaskStatusEnum.WAIT_HANDLE.getValue();
        Long operatorId;
        Long followUserId;
        if (ReporterTypeEnum.STUDENT.getValue() == reporterType) {
            CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
            operatorId = studentInfo.getId();
            DormSettingReq dormSetting = dormSettingService.getDormSettingByBlock(bizId, block);
            if (dormSetting == null || CollectionUtils.isEmpty(dormSetting.getCheckoutManagerIds())) {
                log.info("商户bizId:{}还未配置退房跟进人", bizId);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户还未配置退房跟进人，请联系宿舍管理人员!");
            }
            // Takes the first element in the collection's iteration order, so which manager is
            // chosen depends on how the settings store that collection.
            String followUserNum = dormSetting.getCheckoutManagerIds().iterator().next();
            followUserId = scrmUserService.getIdByNum(followUserNum);
        } else {
            followUserId = LoginUtils.getCurrentUserId();
            operatorId = LoginUtils.getCurrentUserId();
            status = DormTaskStatusEnum.HANDLED.getValue();
        }
        Date now = new Date();
        DormCheckoutTask dormCheckoutTask = new DormCheckoutTask();
        dormCheckoutTask.setNum(idGen.getNum());
        dormCheckoutTask.setBizId(bizId);
        dormCheckoutTask.setDormStudentId(dormStudentId);
        dormCheckoutTask.setStatus(status);
        dormCheckoutTask.setReporterType(reporterType);
        dormCheckoutTask.setFollowUserId(followUserId);
        dormCheckoutTask.setIsDeleted(NumberUtils.INTEGER_ZERO);
        dormCheckoutTask.setCreateTime(now);
        dormCheckoutTask.setCreateBy(operatorId);
        dormCheckoutTask.setUpdateBy(operatorId);
        dormCheckoutTask.setUpdateTime(now);
        dormCheckoutTaskMapper.insertSelective(dormCheckoutTask);
        return dormCheckoutTask;
    }

    /**
     * Copies the request filters together with the bizId, the managed-user set and the optional
     * student ids into the mapper query. A null studentIds leaves the student filter unset.
     */
    private CheckoutTaskQuery buildCheckoutTaskQuery(Long bizId, Set<Long> studentIds, Set<Long> manageUserIds,
                                                     DormCheckoutListReq req) {
        CheckoutTaskQuery checkoutTaskQuery = new CheckoutTaskQuery();
        checkoutTaskQuery.setBizId(bizId);
        checkoutTaskQuery.setNum(req.getNum());
        checkoutTaskQuery.setStudentIds(studentIds);
        checkoutTaskQuery.setReportTimeBegin(req.getReportTimeBegin());
        checkoutTaskQuery.setReportTimeEnd(req.getReportTimeEnd());
        checkoutTaskQuery.setStatus(req.getStatus());
        checkoutTaskQuery.setManageUserIds(manageUserIds);
        checkoutTaskQuery.setFollowUserId(req.getFollowUserId());
        checkoutTaskQuery.setPageDto(req.getPageDto());
        return checkoutTaskQuery;
    }

    /**
     * Turns the free-text and class filters into student ids. A query made only of digits is
     * matched as a mobile number, anything else as a name. Class name, code or charge person first
     * find class ids, then the students enrolled in them.
     */
    private Set<Long> getQueryStudentIds(DormCheckoutListReq req, String corpId) {
        Set<Long> queryStudentIds = Sets.newHashSet();
        if (StringUtils.isNotBlank(req.getStudentQuery())) {
            List<Long> studentIds;
            if (StringUtils.isNumeric(req.getStudentQuery())) {
                studentIds = studentMapper.queryIdsByMobile(corpId, req.getStudentQuery());
            } else {
                studentIds = studentMapper.queryIdsByName(corpId, req.getStudentQuery());
            }
            // Any stage that finds nothing returns an empty set, which makes list return an empty
            // page.
            if (CollectionUtils.isEmpty(studentIds)) {
                log.info("根据学员信息:{}未查询到学员", req.getStudentQuery());
                return Collections.emptySet();
            }
            // Results from the two stages are added together, not intersected. Example: a name
            // matching students 1 and 2 plus a class holding student 3 gives {1, 2, 3}.
            queryStudentIds.addAll(studentIds);
        }
        if (StringUtils.isNotBlank(req.getClassName()) || StringUtils.isNotBlank(req.getClassCode()) || Objects.nonNull(req.getChargeManId())) {
            ClassQueryParam classQueryParam = new ClassQueryParam();
            classQueryParam.setCorpId(corpId);
            classQueryParam.setClassCode(req.getClassCode());
            classQueryParam.setClassName(req.getClassName());
            classQueryParam.setChargeManId(req.getChargeManId());
            Set<Long> queryClassIds = classInfoMapper.queryIdsByParams(classQueryParam);
            if (CollectionUtils.isEmpty(queryClassIds)) {
                return Collections.emptySet();
            }
            // The third argument is left null.
            Set<Long> classStudentIds = classCourseOrderMapper.selectStudentIdsByClassIds(corpId, queryClassIds, null);
            if (CollectionUtils.isEmpty(classStudentIds)) {
                log.info("根据班级ids:{}未查询到学员", queryClassIds);
                return Collections.emptySet();
            }
            queryStudentIds.addAll(classStudentIds);
        }
        return queryStudentIds;
    }

    /**
     * Collects every needed id in one pass, loads each kind of data with one batch query, then
     * assembles each response row from in-memory maps. The rows keep the order of the task list.
     */
    private List<DormCheckoutTaskResp> buildCheckoutTaskResp(List<DormCheckoutTask> dormCheckoutTasks, String corpId) {
        Set<Long> roomIds = Sets.newHashSet();
        Set<Long> bedIds = Sets.newHashSet();
        Set<Long> studentIds = Sets.newHashSet();
        Set<Long> userIds = Sets.newHashSet();
        List<Long> dormStudentIds = Lists.newArrayList();
        dormCheckoutTasks.forEach(dormCheckoutTask -> {
            dormStudentIds.add(dormCheckoutTask.getDormStudentId());
            userIds.add(dormCheckoutTask.getFollowUserId());
            // createBy holds a student id for student-reported tasks and a staff user id
            // otherwise, so it is sent to different lookup sets.
            if (ReporterTypeEnum.STUDENT.getValue() == dormCheckoutTask.getReporterType()) {
                studentIds.add(dormCheckoutTask.getCreateBy());
            } else {
                userIds.add(dormCheckoutTask.getCreateBy());
            }
        });
        List<DormStudent> dormStudents = dormStudentMapper.queryByIds(dormStudentIds);
        Map<Long, DormStudent> dormStudentId2DormStudentMap = Maps.newHashMap();
        dormStudents.forEach(dormStudent -> {
            dormStudentId2DormStudentMap.put(dormStudent.getId(), dormStudent);
            roomIds.add(dormStudent.getRoomId());
            bedIds.add(dormStudent.getBedId());
            studentIds.add(dormStudent.getStudentId());
        });
        List<DormRoom> dormRooms = dormRoomMapper.queryByIds(roomIds);
        Map<Long, DormRoom> roomId2RoomMap = dormRooms.stream().collect(Collectors.toMap(DormRoom::getId, Functions.identity()));
        Map<Long, String> bedId2BedNoMap = dormBedMapper.queryBedNosByIds(bedIds);
        //学员
        List<Student> students = studentMapper.queryByIds(studentIds);
        Map<Long, Student> studentId2StudentMap = students.stream().collect(Collectors.toMap(Student::getId, Functions.identity()));
        //班级
        List<ClassCourseOrder> classCourseOrders = classCourseOrderMapper.queryByStudentIdsAndOnClassStatus(corpId, studentIds, null);
        // When a student has several course orders, the merge keeps the one with the larger id.
        // Example: orders 10 and 12 for one student keep order 12, and its class is shown.
        Map<Long, ClassCourseOrder> studentId2ClassInfoMap = classCourseOrders.stream()
                .collect(Collectors.toMap(ClassCourseOrder::getStudentId, Functions.identity(),
                        (v1, v2) -> v1.getId().compareTo(v2.getId()) > 0 ? v1 : v2));
        Set<Long> classIds = studentId2ClassInfoMap.values().stream().map(ClassCourseOrder::getClassId).collect(Collectors.toSet());
        List<ClassInfo> classInfos = classInfoMapper.querySimpleInfoByIds(classIds);
        Map<Long, ClassInfo> classId2ClassInfoMap = Maps.newHashMap();
        for (ClassInfo classInfo : classInfos) {
            classId2ClassInfoMap.put(classInfo.getId(), classInfo);
            // Adding each class's charge person here lets one getNameByIds call resolve followers,
            // staff reporters and teachers together.
            userIds.add(classInfo.getChargeManId());
        }
        //查询用户信息，把关联数据的名称查询出来
        Map<Long, String> userId2UserNameMap = scrmUserService.getNameByIds(userIds);
        List<DormCheckoutTaskResp> dormCheckoutTaskResps = Lists.newArrayList();
        for (DormCheckoutTask dormCheckoutTask : dormCheckoutTasks) {
            DormCheckoutTaskResp dormCheckoutTaskResp = new DormCheckoutTaskResp();
            dormCheckoutTaskResps.add(dormCheckoutTaskResp);
            dormCheckoutTaskResp.setId(dormCheckoutTask.getId());
            dormCheckoutTaskResp.setNum(dormCheckoutTask.getNum());
            // Each task is expected to have its resident record among the loaded ones, since the
            // room, bed, student and class lookups below all go through it.
            DormStudent dormStudent = dormStudentId2DormStudentMap.get(dormCheckoutTask.getDormStudentId());
            DormRoom dormRoom = roomId2RoomMap.get(dormStudent.getRoomId());
            if (dormRoom != null) {
                dormCheckoutTaskResp.setRoomNo(dormRoom.getRoomNo());
                dormCheckoutTaskResp.setBlock(dormRoom.getBlock());
            }
            dormCheckoutTaskResp.setBedNo(bedId2BedNoMap.get(dormStudent.getBedId()));
            dormCheckoutTaskResp.setStatus(dormCheckoutTask.getStatus());
            dormCheckoutTaskResp.setStatusDesc(DormTaskStatusEnum.get(dormCheckoutTask.getStatus()).getDesc());
            // Deposit status is filled only for student-reported tasks. For staff-reported tasks
            // the reporter name comes from the user-name map.
            if (ReporterTypeEnum.STUDENT.getValue() == dormCheckoutTask.getReporterType()) {
                dormCheckoutTaskResp.setReporterName(studentId2StudentMap.get(dormCheckoutTask.getCreateBy()).getStudentName());
                dormCheckoutTaskResp.setDepositStatus(dormStudent.getDepositStatus());
                dormCheckoutTaskResp.setDepositStatusDesc(DormDepositStatusEnum.get(dormStudent.getDepositStatus()).getDesc());
            } else {
                dormCheckoutTaskResp.setReporterName(userId2UserNameMap.get(dormCheckoutTask.getCreateBy()));
            }
            dormCheckoutTaskResp.setFollowerUserName(userId2UserNameMap.get(dormCheckoutTask.getFollowUserId()));
            dormCheckoutTaskResp.setStudentName(studentId2StudentMap.get(dormStudent.getStudentId()).getStudentName());
            dormCheckoutTaskResp.setStudentMobile(studentId2StudentMap.get(dormStudent.getStudentId()).getMobile());
            dormCheckoutTaskResp.setCheckinTime(dormStudent.getCheckinTime());
            // Shows the planned checkout time unless a real checkout time exists, which then
            // replaces it.
            dormCheckoutTaskResp.setCheckoutTime(dormStudent.getCheckoutTime());
            if (Objects.nonNull(dormStudent.getRealCheckoutTime())) {
                dormCheckoutTaskResp.setCheckoutTime(dormStudent.getRealCheckoutTime());
            }
            // Class, teacher and on-class status are left empty when the student has no course
            // order. A missing class row still leaves the on-class status filled.
            ClassCourseOrder classCourseOrder = studentId2ClassInfoMap.get(dormStudent.getStudentId());
            if (Objects.nonNull(classCourseOrder)) {
                ClassInfo classInfo = classId2ClassInfoMap.get(classCourseOrder.getClassId());
                if (classInfo != null) {
                    dormCheckoutTaskResp.setTeacherName(userId2UserNameMap.get(classInfo.getChargeManId()));
                    dormCheckoutTaskResp.setClassName(classInfo.getClassName());
                    dormCheckoutTaskResp.setClassCode(classInfo.getClassCode());
                }
                dormCheckoutTaskResp.setOnClassStatus(classCourseOrder.getOnClassStatus());
                dormCheckoutTaskResp.setOnClassStatusDesc(OnClassStatusEnum.get(classCourseOrder.getOnClassStatus()).getDesc());
            }
            dormCheckoutTaskResp.setReportTime(dormCheckoutTask.getCreateTime());
        }
        return dormCheckoutTaskResps;
    }

    /**
     * Requests a full refund of one deposit record and stores the outcome on it. A missing record
     * or a refunded flag of 1 returns without calling the payment service or writing anything.
     */
    private void applyRefund(Long dormDepositRecordId) {
        DormDepositRecord dormDepositRecord = dormDepositRecordMapper.queryById(dormDepositRecordId);
        if (dormDepositRecord == null) {
            log.info("根据id:{}未查询到押金记录", dormDepositRecordId);
            return;
        }
        if (NumberUtils.INTEGER_ONE.equals(dormDepositRecord.getRefunded())) {
            log.info("押金id:{}已退款", dormDepositRecordId);
            return;
        }
        // A fresh refund number is generated on every call, so each retry of a refund that is not
        // flagged refunded sends a new refund request.
        String outRefundNo = idGen.getNum();
        CreateRequest createRequest = new CreateRequest();
        createRequest.setNotifyUrl(refundNotifyUrl);
        createRequest.setOutTradeNo(dormDepositRecord.getOutTradeNo());
        createRequest.setOutRefundNo(outRefundNo);
        AmountReq amountReq = new AmountReq();
        // Total and refund are both the recorded amount divided by 100 with integer division, so
        // the refund always equals the total. Example: 5000 becomes 50, and 5050 also becomes 50.
        amountReq.setTotal(dormDepositRecord.getAmount() / 100L);
        amountReq.setRefund(dormDepositRecord.getAmount() / 100L);
        amountReq.setCurrency("CNY");
        createRequest.setAmount(amountReq);
        // On success, the refund number, the payment service's refund id and the request time are
        // stored. On any exception, the message is cut to 500 characters by abbreviate, or
        // replaced by a fixed text when null. The record is written back in both cases.
        try {
            Refund refund = weixinPayService.applyRefund(createRequest);
            log.info("发起退押金成功,dormDepositRecordId:{},outRefundNo:{},refund:{}",
                    dormDepositRecord.getId(), outRefundNo, refund);
            dormDepositRecord.setOutRefundNo(outRefundNo);
            dormDepositRecord.setRefundId(refund.getRefundId());
            dormDepositRecord.setApplyRefundTime(new Date());
        } catch (Exception ex) {
            log.error("退押金失败,dormDepositRecordId:{},outRefundNo:{},异常信息",
                    dormDepositRecord.getId(), outRefundNo, ex);
            dormDepositRecord.setRefundFailReason(ex.getMessage() != null ? StringUtils.abbreviate(ex.getMessage(), 500) : "发起退款申请失败");
        }
        dormDepositRecordMapper.updateByPrimaryKey(dormDepositRecord);
    }

    /**
     * Builds a CHECKOUT_TASK_NOTICE system notice for one receiving user, stamped with the current
     * time and with an empty customer number, and passes it to the notice service.
     */
    private void addNotice(Long bizId, Long receiveUserId, String msg) {
        AddNoticeReq addNoticeReq = new AddNoticeReq();
        addNoticeReq.setNoticeTime(new Date());
        addNoticeReq.setBizId(bizId);
        addNoticeReq.setMessage(msg);
        addNoticeReq.setType(NoticeType.CHECKOUT_TASK_NOTICE.getType());
        addNoticeReq.setReceiveUserId(receiveUserId);
        addNoticeReq.setCustomerNum("");
        noticeService.addNotice(addNoticeReq);
    }
}
