/*
 * Handles dormitory residence for two kinds of caller. For the current student it covers room
 * info, the deposit payment through WeChat Pay JSAPI, and lock passwords. For the current staff
 * user it covers listing, detail, check-in, checkout-date changes and room changes. It also holds
 * the payment and refund notification handlers. Deposit records go from PAYING to PAID through
 * getPayParams or handleDepositPaySuccess, and handleRefundEvent marks them refunded; that flag
 * decides what myRoomInfo shows and whether getPayParams may start a new payment. A residence
 * record links a student to a room, a bed, an optional deposit record and an optional password
 * record; check-in and room change keep bed status and room statistics in step with it.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.common.enums.DormBedStatusEnum;
import cn.mirevo.trade.common.enums.DormDepositStatusEnum;
import cn.mirevo.trade.common.enums.DormResideStatusEnum;
import cn.mirevo.trade.common.enums.DormResidentTypeEnum;
import cn.mirevo.trade.common.enums.DormTaskStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.SexEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.StudentLoginUtils;
import cn.mirevo.trade.dal.dorm.dto.DormStudentQuery;
import cn.mirevo.trade.dal.dorm.entity.DormBed;
import cn.mirevo.trade.dal.dorm.entity.DormCheckoutTask;
import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;
import cn.mirevo.trade.dal.dorm.entity.DormRoomPassword;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormAccessTokenMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormCheckoutTaskMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormDepositRecordMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormLockMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomPasswordMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dto.DormResideStudentReq;
import cn.mirevo.trade.dto.DormResideStudentResp;
import cn.mirevo.trade.sal.dorm.dto.req.ChangeRoomReq;
import cn.mirevo.trade.sal.dorm.dto.req.CheckinReq;
import cn.mirevo.trade.sal.dorm.dto.req.GeneratePwdReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModCheckoutTimeReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModPwdExpirationDateReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormResideStudentDetailResp;
import cn.mirevo.trade.sal.dorm.dto.resp.PayParamsResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerBaseResp;
import cn.mirevo.trade.sal.dorm.dto.resp.StuRoomInfoDto;
import cn.mirevo.trade.sal.dorm.dto.resp.StudentClassInfoResp;
import cn.mirevo.trade.sal.dorm.service.DormRoomPasswordService;
import cn.mirevo.trade.sal.dorm.service.DormRoomService;
import cn.mirevo.trade.sal.dorm.service.DormStudentService;
import cn.mirevo.trade.sal.dorm.service.ScienerService;
import cn.mirevo.trade.sal.dorm.service.WeixinPayService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.wechat.pay.java.service.payments.jsapi.model.Amount;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayResponse;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.refund.model.RefundNotification;
import com.wechat.pay.java.service.refund.model.Status;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton with no per-request state; each public method reads its caller from
 * StudentLoginUtils or LoginUtils and works only through the injected mappers and services.
 */
@Service
public class DormStudentServiceImpl implements DormStudentService {
    private static final Logger log = LoggerFactory.getLogger(DormStudentServiceImpl.class);
    @Autowired
    private DormStudentMapper dormStudentMapper;
    @Autowired
    private DormRoomMapper dormRoomMapper;
    @Autowired
    private DormBedMapper dormBedMapper;
    @Autowired
    private DormDepositRecordMapper dormDepositRecordMapper;
    @Autowired
    private DormRoomPasswordMapper dormRoomPasswordMapper;
    @Autowired
    private StudentMapper studentMapper;
    @Autowired
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private DormLockMapper dormLockMapper;
    @Autowired
    private DormAccessTokenMapper dormAccessTokenMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private DormCheckoutTaskMapper dormCheckoutTaskMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private WeixinPayService weixinPayService;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private ScienerService scienerService;
    @Autowired
    private DormRoomService dormRoomService;
    @Autowired
    private DormRoomPasswordService dormRoomPasswordService;
    @Autowired
    private OrderMapper orderMapper;

    /**
     * Notify URL put into every prepay request: the two configured properties joined with nothing
     * between them, then the fixed callback path, so any scheme separator has to be part of one of
     * the two properties.
     */
    @Value("${trade.callback.protocol}${trade.domain.callback}/trade/dorm/weixin/payCallback.json")
    private String paySuccessNotifyUrl;
    /**
     * Configured deposit amount; it is stored unchanged on each new deposit record and divided by
     * 100 for the prepay amount in buildPrepayRequest.
     */
    @Value("${dorm.deposit.amount}")
    private Long depositAmount;

    /**
     * Builds the current student's dorm view from the residence record the mapper returns, with
     * three cases: no record, a checked-out record, or an active stay. Only an active stay yields
     * the room, lock password, lock data and checkout task. In the other two cases the deposit
     * state comes from the newest deposit record. The record variable is cleared so both cases
     * share the deposit-only branch further down.
     */
    @Override
    public StuRoomInfoDto myRoomInfo() {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("myRoomInfo,studentId:{}", studentInfo.getId());
        // 查询学员是否有订单
        boolean hasOrder = orderMapper.checkHasOrderByStudentId(studentInfo.getId());
        // hasOrder is filled for every student, whatever the residence state.
        StuRoomInfoDto stuRoomInfoDto = new StuRoomInfoDto();
        stuRoomInfoDto.setHasOrder(hasOrder);
        DormRoom dormRoom = null;
        DormDepositRecord dormDepositRecord = null;
        String lockPwd = null;
        // 查询当前在住记录
        DormStudent dormStudent = dormStudentMapper.queryByBizIdAndStudentId(studentInfo.getBizId(), studentInfo.getId());
        if (dormStudent == null) {
            log.info("学员studentId:{}还未办理入住", studentInfo.getId());
            // 查询押金记录
            dormDepositRecord = dormDepositRecordMapper.queryLastByBizIdAndStudentId(studentInfo.getBizId(), studentInfo.getId());
            if (dormDepositRecord == null) {
                log.info("学员studentId:{}还未交押金", studentInfo.getId());
            }
        } else if (dormStudent.getRealCheckoutTime() != null) {
            // A checkout has already happened, so the task status starts as HANDLED; the deposit
            // check just below may clear it again.
            stuRoomInfoDto.setCheckoutTaskStatus(DormTaskStatusEnum.HANDLED.getValue());
            // 查询最近一次的押金记录
            dormDepositRecord = dormDepositRecordMapper.queryLastByBizIdAndStudentId(studentInfo.getBizId(), studentInfo.getId());
            // When the newest deposit record is the one this stay used, it belongs to the finished
            // stay. It is dropped, so the student shows as unpaid and HANDLED stays.
            if (dormDepositRecord != null && dormStudent.getDormDepositRecordId() != null
                    && dormStudent.getDormDepositRecordId().equals(dormDepositRecord.getId())) {
                dormDepositRecord = null;
            } else if (dormDepositRecord != null && dormDepositRecord.getRefunded() == 0 &&
                    dormDepositRecord.getStatus() == PayStatusEnum.PAID.getValue()) {
                // 退房后又重新支付了押金，则展示押金记录，不展示退房任务状态
                stuRoomInfoDto.setCheckoutTaskStatus(null);
            }
            // Clearing the record sends the checked-out case into the deposit-only branch below
            // and skips the room, password and lock lookups.
            dormStudent = null;
        } else {
            dormRoom = dormRoomMapper.queryById(dormStudent.getRoomId());
            if (dormStudent.getRoomPasswordId() != null) {
                // Only the password string is read here, not the password row.
                lockPwd = dormRoomPasswordMapper.queryPwdById(dormStudent.getRoomPasswordId());
            }
        }

        if (dormStudent != null) {
            stuRoomInfoDto.setDormStudentId(dormStudent.getId());
            stuRoomInfoDto.setDepositStatus(dormStudent.getDepositStatus());
            stuRoomInfoDto.setDepositStatusDesc(DormDepositStatusEnum.get(dormStudent.getDepositStatus()).getDesc());
            stuRoomInfoDto.setCheckInDate(dormStudent.getCheckinTime());
            stuRoomInfoDto.setCheckOutDate(dormStudent.getCheckoutTime());
            stuRoomInfoDto.setResidentType(dormStudent.getResidentType());
            if (dormStudent.getRealCheckoutTime() != null) {
                stuRoomInfoDto.setCheckOutDate(dormStudent.getRealCheckoutTime());
            }
            if (dormRoom != null) {
                stuRoomInfoDto.setBlock(dormRoom.getBlock());
                stuRoomInfoDto.setFloor(dormRoom.getFloor());
                stuRoomInfoDto.setRoomId(dormRoom.getId());
                stuRoomInfoDto.setRoomNo(dormRoom.getRoomNo());
            }
            // The checkout task is read only for an active stay; for a checked-out stay the status
            // was already decided above.
            DormCheckoutTask dormCheckoutTask = dormCheckoutTaskMapper.queryByDormStudentId(studentInfo.getBizId(), dormStudent.getId());
            if (dormCheckoutTask != null) {
                stuRoomInfoDto.setCheckoutTaskStatus(dormCheckoutTask.getStatus());
            }
        } else if (dormDepositRecord != null) {
            // Refunded is tested before status, so a record that was PAID and later refunded still
            // shows as unpaid, which is also when getPayParams allows a new deposit.
            if (dormDepositRecord.getRefunded() == 1) {
                stuRoomInfoDto.setDepositStatus(DormDepositStatusEnum.UNPAID.getValue());
                stuRoomInfoDto.setDepositStatusDesc(DormDepositStatusEnum.UNPAID.getDesc());
            } else if (dormDepositRecord.getStatus() == PayStatusEnum.PAID.getValue()) {
                stuRoomInfoDto.setDepositStatus(DormDepositStatusEnum.PAID.getValue());
                stuRoomInfoDto.setDepositStatusDesc(DormDepositStatusEnum.PAID.getDesc());
            } else {
                // 待支付视为未支付
                stuRoomInfoDto.setDepositStatus(DormDepositStatusEnum.UNPAID.getValue());
                stuRoomInfoDto.setDepositStatusDesc(DormDepositStatusEnum.UNPAID.getDesc());
            }
        } else {
            // No residence record and no deposit record at all: unpaid.
            stuRoomInfoDto.setDepositStatus(DormDepositStatusEnum.UNPAID.getValue());
            stuRoomInfoDto.setDepositStatusDesc(DormDepositStatusEnum.UNPAID.getDesc());
        }
        if (lockPwd != null) {
            stuRoomInfoDto.setLockPwd(lockPwd);
        }
        if (dormRoom != null) {
            // 查询锁数据
            String lockData = dormLockMapper.queryLockDataByBizIdAndLockId(dormRoom.getBizId(), dormRoom.getLockId());
            stuRoomInfoDto.setLockData(lockData);
            stuRoomInfoDto.setBedCount(dormRoom.getBedCount());
        }

        return stuRoomInfoDto;
    }

    /**
     * Returns JSAPI payment parameters for the deposit, chosen by the student's newest deposit
     * record. No record, CANCELED or refunded starts a fresh payment, and PAID refuses. PAYING
     * first asks WeChat Pay about the order: if it was paid, the record is settled and the call
     * refused; otherwise the order is closed and a fresh one started. A student without an openId
     * is refused before anything is read, since the payer needs it.
     */
    @Override
    public PayParamsResp getPayParams() {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("getPrepayId,studentId:{}", studentInfo.getId());
        if (StringUtils.isBlank(studentInfo.getOpenId())) {
            log.info("当前学员studentId:{}对应的openId为空", studentInfo.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前学员openId为空，暂不支持微信支付!");
        }
        String prepayId = null;
        // One timestamp is shared by every record written in this call.
        Date now = new Date();

        DormDepositRecord dormDepositRecord = dormDepositRecordMapper.queryLastByBizIdAndStudentId(studentInfo.getBizId(), studentInfo.getId());
        // NumberUtils.INTEGER_ONE.equals(...) treats a null refunded flag as not refunded instead
        // of failing on unboxing.
        if (dormDepositRecord == null || PayStatusEnum.CANCELED.getValue() == dormDepositRecord.getStatus()
                || NumberUtils.INTEGER_ONE.equals(dormDepositRecord.getRefunded())) {
            // 若没有支付记录或支付记录为已关闭或已退款，则新建支付记录
            dormDepositRecord = buildDormDepositRecord(studentInfo, now);

            // The prepay call comes before the insert, so the stored row already carries prepayId;
            // if prepay throws, no row is inserted.
            PrepayRequest prepayRequest = buildPrepayRequest(studentInfo, dormDepositRecord);
            PrepayResponse prepayResponse = weixinPayService.prepay(prepayRequest);
            prepayId = prepayResponse.getPrepayId();
            dormDepositRecord.setPrepayId(prepayId);

            dormDepositRecordMapper.insertSelective(dormDepositRecord);
        } else if (dormDepositRecord.getStatus() == PayStatusEnum.PAID.getValue()) {
            log.info("学员studentId:{}已交押金,dormDepositRecordId:{}", studentInfo.getId(), dormDepositRecord.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已交押金，暂不支持重复交押金!");
        } else if (dormDepositRecord.getStatus() == PayStatusEnum.PAYING.getValue()) {
            // 查询微信支付订单状态，若为已支付，则更新支付记录为已支付，若未支付，则关闭支付记录，重新生成支付记录
            Transaction transaction = weixinPayService.queryOrderByOutTradeNo(dormDepositRecord.getOutTradeNo());
            // The record is still PAYING although WeChat Pay reports the order paid, so it is
            // brought in line from the queried transaction before the call is refused like the
            // PAID branch.
            if (transaction.getTradeState() == Transaction.TradeStateEnum.SUCCESS) {
                log.info("outTradeNo:{}对应的订单支付状态为已支付", dormDepositRecord.getOutTradeNo());
                dormDepositRecord.setStatus(PayStatusEnum.PAID.getValue());
                Date paySuccessTime = now;
                // A blank success time falls back to the current time; otherwise Hutool's
                // DateUtil.parse reads the returned string.
                if (StringUtils.isNotBlank(transaction.getSuccessTime())) {
                    paySuccessTime = DateUtil.parse(transaction.getSuccessTime());
                }
                dormDepositRecord.setPayCompleteTime(paySuccessTime);
                dormDepositRecord.setTransactionId(transaction.getTransactionId());
                dormDepositRecord.setUpdateTime(now);
                dormDepositRecordMapper.updateByPrimaryKey(dormDepositRecord);

                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已交押金，暂不支持重复交押金!");
            }
            log.info("outTradeNo:{}对应的订单支付状态为{}", dormDepositRecord.getOutTradeNo(), transaction.getTradeState());
            // 关闭订单，重新生成prepay
            weixinPayService.closeOrder(dormDepositRecord.getOutTradeNo());
            dormDepositRecord.setStatus(PayStatusEnum.CANCELED.getValue());
            dormDepositRecord.setUpdateTime(now);
            dormDepositRecordMapper.updateByPrimaryKey(dormDepositRecord);

            DormDepositRecord newDormDepositRecord = buildDormDepositRecord(studentInfo, now);
            PrepayRequest prepayRequest = buildPrepayRequest(studentInfo, newDormDepositRecord);
            PrepayResponse prepayResponse = weixinPayService.prepay(prepayRequest);
            prepayId = prepayResponse.getPrepayId();
            newDormDepositRecord.setPrepayId(prepayId);

            dormDepositRecordMapper.insertSelective(newDormDepositRecord);
        }
        // The prepayId from whichever branch ran is passed to buildJspApiPayParams to form the
        // response.
        return weixinPayService.buildJspApiPayParams(prepayId);
    }

    /**
     * Payment notification handler: finds the deposit record by outTradeNo and marks it PAID with
     * the transaction id and success time. An unknown outTradeNo is logged and ignored, not
     * raised. The current status is not read, so a repeated notification writes the same fields
     * again and only updateTime moves.
     */
    @Override
    public void handleDepositPaySuccess(Transaction transaction) {
        DormDepositRecord dormDepositRecord = dormDepositRecordMapper.queryByOutTradeNo(transaction.getOutTradeNo());
        if (dormDepositRecord == null) {
            log.info("outTradeNo:{}对应的押金记录不存在", transaction.getOutTradeNo());
            return;
        }
        Date now = new Date();
        Date payCompleteTime = now;
        // Falls back to the handling time when the notification carries no success time.
        if (StringUtils.isNotBlank(transaction.getSuccessTime())) {
            payCompleteTime = DateUtil.parse(transaction.getSuccessTime());
        }
        dormDepositRecord.setPayCompleteTime(payCompleteTime);
        dormDepositRecord.setTransactionId(transaction.getTransactionId());
        dormDepositRecord.setStatus(PayStatusEnum.PAID.getValue());
        dormDepositRecord.setUpdateTime(now);
        dormDepositRecordMapper.updateByPrimaryKey(dormDepositRecord);
    }

    /**
     * Staff list of residence records. The free-text filters are first turned into id lists for
     * students, classes and rooms. Any filter that matches nothing ends the call with an empty
     * list, so a null id list always means that filter was not given. The page is then filled from
     * batch lookups keyed by id, one query per related table rather than one per row.
     */
    @Override
    public List<DormResideStudentResp> list(DormResideStudentReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormResideStudent list,req:{}, operatorId:{}", req, userInfo.getId());

        List<Long> queryStudentIds = null;
        // An all-digit query is searched as a mobile number and anything else as a name; for
        // example "1380" searches mobiles and "Li" searches names.
        if (StringUtils.isNotBlank(req.getStudentQuery())) {
            if (StringUtils.isNumeric(req.getStudentQuery())) {
                queryStudentIds = studentMapper.queryIdsByMobile(userInfo.getCorpId(), req.getStudentQuery());
            } else {
                queryStudentIds = studentMapper.queryIdsByName(userInfo.getCorpId(), req.getStudentQuery());
            }
            if (CollectionUtils.isEmpty(queryStudentIds)) {
                log.info("根据学员信息:{}未查询到学员", req.getStudentQuery());
                return Collections.emptyList();
            }
        }

        List<Long> queryClassIds = null;
        // Class name and code go into one lookup, and either one alone is enough to run it.
        if (StringUtils.isNotBlank(req.getClassName()) || StringUtils.isNotBlank(req.getClassCode())) {
            queryClassIds = classInfoMapper.queryIdsByNameOrCode(userInfo.getCorpId(), req.getClassName(), req.getClassCode());
            if (CollectionUtils.isEmpty(queryClassIds)) {
                log.info("根据班级名称:{}未查询到班级", req.getClassName());
                return Collections.emptyList();
            }
        }

        List<Long> queryRoomIds = null;
        if (StringUtils.isNotBlank(req.getRoomNo())) {
            // Room numbers are searched within bizId, while the student and class lookups above
            // use corpId.
            queryRoomIds = dormRoomMapper.queryIdsByRoomNo(userInfo.getBizId(), req.getRoomNo());
            if (CollectionUtils.isEmpty(queryRoomIds)) {
                log.info("根据房号:{}未查询到记录", req.getRoomNo());
                return Collections.emptyList();
            }
        }

        DormStudentQuery dormStudentQuery = buildDormStudentQuery(userInfo.getBizId(), queryStudentIds, queryClassIds, queryRoomIds, req);
        List<DormStudent> dormStudents = dormStudentMapper.selectListByCondition(dormStudentQuery);
        if (CollectionUtils.isEmpty(dormStudents)) {
            log.info("根据查询条件:{}未查询到记录", dormStudentQuery);
            return Collections.emptyList();
        }

        // The total is counted only after a non-empty page. It is written into the request's page
        // object, the same object the query carries.
        Integer count = dormStudentMapper.selectCountByCondition(dormStudentQuery);
        req.getPageDto().setCount(count);

        // Sets collect each related id once, however many records share it.
        Set<Long> classIds = Sets.newHashSet();
        Set<Long> studentIds = Sets.newHashSet();
        Set<Long> roomIds = Sets.newHashSet();
        Set<Long> bedIds = Sets.newHashSet();
        Set<Long> roomPasswordIds = Sets.newHashSet();
        dormStudents.forEach(dormStudent -> {
            classIds.add(dormStudent.getClassId());
            studentIds.add(dormStudent.getStudentId());
            roomIds.add(dormStudent.getRoomId());
            bedIds.add(dormStudent.getBedId());
            // Records without a password are skipped here, so the password query is not run when
            // none has one.
            if (Objects.nonNull(dormStudent.getRoomPasswordId())) {
                roomPasswordIds.add(dormStudent.getRoomPasswordId());
            }
        });

        List<ClassInfo> classInfos = classInfoMapper.queryClassNameAndChargeManIdByIds(classIds);
        Map<Long, ClassInfo> classId2ClassInfoMap = classInfos.stream()
                .collect(Collectors.toMap(ClassInfo::getId, Functions.identity()));

        Set<Long> chargeManIds = classInfos.stream()
                .map(ClassInfo::getChargeManId)
                .collect(Collectors.toSet());
        Map<Long, String> chargeManId2NameMap = scrmUserService.getNameByIds(chargeManIds);

        List<Student> students = studentMapper.queryByIds(studentIds);
        Map<Long, Student> studentId2StudentMap = students.stream()
                .collect(Collectors.toMap(Student::getId, Functions.identity()));

        List<DormBed> dormBeds = dormBedMapper.queryByIds(bedIds);
        Map<Long, DormBed> bedId2BedMap = dormBeds.stream()
                .collect(Collectors.toMap(DormBed::getId, Functions.identity()));

        List<DormRoom> dormRooms = dormRoomMapper.queryByIds(roomIds);
        Map<Long, DormRoom> roomId2RoomMap = dormRooms.stream()
                .collect(Collectors.toMap(DormRoom::getId, Functions.identity()));

        // Keyed by room password id, the same id each record supplies when lockPwd is filled
        // below; it stays an empty map when no record has a password.
        Map<Long, String> dormStudentId2LockPwdMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(roomPasswordIds)) {
            dormStudentId2LockPwdMap = dormRoomPasswordMapper.queryPwdsByIds(roomPasswordIds);
        }

        Date now = new Date();
        // Start and end of the current day bound the reside-status test below.
        Date todayBeginTime = DateUtil.beginOfDay(now);
        Date todayEndTime = DateUtil.endOfDay(now);
        List<DormResideStudentResp> dormResideStudentResps = Lists.newArrayList();
        for (DormStudent dormStudent : dormStudents) {
            DormResideStudentResp dormResideStudentResp = new DormResideStudentResp();
            dormResideStudentResps.add(dormResideStudentResp);
            dormResideStudentResp.setId(dormStudent.getId());
            // Each record's student, room and bed must be among the rows loaded above, because the
            // maps are read without a null check.
            Student student = studentId2StudentMap.get(dormStudent.getStudentId());
            dormResideStudentResp.setStudentName(student.getStudentName());
            dormResideStudentResp.setMobile(student.getMobile());
            dormResideStudentResp.setGender(dormStudent.getGender());
            dormResideStudentResp.setGenderDesc(SexEnum.get(dormStudent.getGender()).getDesc());
            // 填充班级信息
            if (dormStudent.getClassId() != null && dormStudent.getClassId() > 0) {
                ClassInfo classInfo = classId2ClassInfoMap.get(dormStudent.getClassId());
                dormResideStudentResp.setClassCode(classInfo.getClassCode());
                dormResideStudentResp.setClassName(classInfo.getClassName());
                dormResideStudentResp.setTeacherName(chargeManId2NameMap.get(classInfo.getChargeManId()));
            }
            DormRoom dormRoom = roomId2RoomMap.get(dormStudent.getRoomId());
            dormResideStudentResp.setRoomId(dormRoom.getId());
            dormResideStudentResp.setBlock(dormRoom.getBlock());
            dormResideStudentResp.setRoomNo(dormRoom.getRoomNo());
            DormBed dormBed = bedId2BedMap.get(dormStudent.getBedId());
            dormResideStudentResp.setBedNo(dormBed.getBedNo());
            dormResideStudentResp.setBedStatus(dormBed.getStatus());
            dormResideStudentResp.setBedStatusDesc(DormBedStatusEnum.get(dormBed.getStatus()).getDesc());
            // Deposit status is optional here, while detail always decodes it.
            if (dormStudent.getDepositStatus() != null) {
                dormResideStudentResp.setDepositStatus(dormStudent.getDepositStatus());
                dormResideStudentResp.setDepositStatusDesc(DormDepositStatusEnum.get(dormStudent.getDepositStatus()).getDesc());
            }
            dormResideStudentResp.setResidentType(dormStudent.getResidentType());
            dormResideStudentResp.setResidentTypeDesc(DormResidentTypeEnum.get(dormStudent.getResidentType()).getDesc());
            dormResideStudentResp.setCheckinTime(dormStudent.getCheckinTime());
            dormResideStudentResp.setCheckoutTime(dormStudent.getCheckoutTime());
            dormResideStudentResp.setRealCheckoutTime(dormStudent.getRealCheckoutTime());
            DormResideStatusEnum dormResideStatusEnum;
            // Checked in this order: an abandoned record gives ALREADY_CHANGE_ROOM, a real
            // checkout gives CHECKED_OUT, and a planned checkout before today's start gives
            // OVERTIME. A planned checkout after today's end gives IN_HOUSE, and anything else, a
            // checkout within today, gives PRE_DEPARTURE. For example, a planned checkout at noon
            // today is neither before the start nor after the end, so it gives PRE_DEPARTURE.
            if (dormStudent.getIsAbandoned() == 1) {
                dormResideStatusEnum = DormResideStatusEnum.ALREADY_CHANGE_ROOM;
            } else if (Objects.nonNull(dormStudent.getRealCheckoutTime())) {
                dormResideStatusEnum = DormResideStatusEnum.CHECKED_OUT;
            } else if (dormStudent.getCheckoutTime().before(todayBeginTime)) {
                dormResideStatusEnum = DormResideStatusEnum.OVERTIME;
            } else if (dormStudent.getCheckoutTime().after(todayEndTime)) {
                dormResideStatusEnum = DormResideStatusEnum.IN_HOUSE;
            } else {
                dormResideStatusEnum = DormResideStatusEnum.PRE_DEPARTURE;
            }
            dormResideStudentResp.setResideStatus(dormResideStatusEnum.getValue());
            dormResideStudentResp.setResideStatusDesc(dormResideStatusEnum.getDesc());
            if (Objects.nonNull(dormStudent.getRoomPasswordId())) {
                dormResideStudentResp.setLockPwd(dormStudentId2LockPwdMap.get(dormStudent.getRoomPasswordId()));
            }
        }
        return dormResideStudentResps;
    }

    /**
     * Replaces the current student's existing lock password with the one in the request. The
     * record must belong to the caller, still be checked in, and already have a password;
     * generatePwd covers the first password.
     */
    @Override
    public void changePwd(GeneratePwdReq req) {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("changePwd, req:{}, operatorId:{}", req, studentInfo.getId());

        req.validateParams();
        DormStudent dormStudent = dormStudentMapper.selectByPrimaryKey(req.getDormStudentId());
        // The record is looked up by an id the client sends, so its studentId is compared with the
        // logged-in student; another student's record is reported the same way as a missing one.
        if (dormStudent == null || !Objects.equals(dormStudent.getStudentId(), studentInfo.getId())) {
            log.info("根据学员:{}未查询到该学员在房间:{}的记录", studentInfo.getId(), req.getRoomId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您还未办理入住，暂不能生成锁密码");
        }
        if (Objects.nonNull(dormStudent.getRealCheckoutTime())) {
            log.info("该学员:{}已退房，不能生成密码", studentInfo.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您已退房，不能生成锁密码");
        }
        if (Objects.isNull(dormStudent.getRoomPasswordId())) {
            log.info("该学员:{}锁密码不存在,dormRoomPasswordId:{}，不能修改密码", studentInfo.getId(), dormStudent.getRoomPasswordId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您还未生成锁密码，不能修改密码");
        }

        // The room comes from the residence record, not from the request's roomId, which appears
        // only in log lines.
        DormRoom dormRoom = dormRoomMapper.queryById(dormStudent.getRoomId());
        if (dormRoom == null) {
            log.info("根据房间id:{}未查询到房间信息", req.getRoomId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "房间不存在");
        }

        // The new password is checked against existing ones on the same lock before the old one is
        // deleted, so a rejected password leaves the current one in place.
        boolean checkLockPwdExist = dormRoomPasswordMapper.checkLockPwdExist(dormRoom.getBizId(), dormRoom.getLockId(), req.getPassword());
        if (checkLockPwdExist) {
            log.info("该锁lockId:{}密码已存在", dormRoom.getLockId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该密码不可用，请更换密码");
        }

        dormRoomPasswordService.delPassword(dormStudent.getRoomPasswordId());
        // Validity starts at the beginning of the check-in day. The end value is endOfDay of the
        // checkout day, 23:59:59.999, plus 86,400,000 ms, which is the same time on the following
        // day.
        Date startDate = DateUtil.beginOfDay(dormStudent.getCheckinTime());
        // 退房日期+1 23:59:59
        Date endDate = new Date(DateUtil.endOfDay(dormStudent.getCheckoutTime()).getTime() + 24 * 60 * 60 * 1000);
        // -1L fills the last argument, where checkin and changeRoom pass the operator's user id.
        Long roomPasswordId = dormRoomPasswordService.addSaveCustomerPassword(dormRoom.getBizId(), dormRoom.getLockId(), req.getPassword(),
                startDate, endDate, -1L);
        // The record then points at the new password row; the old id is not kept anywhere.
        dormStudentMapper.updateRoomPasswordIdById(roomPasswordId, dormStudent.getId());
    }

    /**
     * First-time version of changePwd: it has the same ownership, checked-in and duplicate-code
     * checks, but it refuses when a password already exists and deletes nothing.
     */
    @Override
    public void generatePwd(GeneratePwdReq req) {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("generatePwd, req:{}, operatorId:{}", req, studentInfo.getId());

        req.validateParams();
        DormStudent dormStudent = dormStudentMapper.selectByPrimaryKey(req.getDormStudentId());
        if (dormStudent == null || !Objects.equals(dormStudent.getStudentId(), studentInfo.getId())) {
            log.info("根据学员:{}未查询到该学员在房间:{}的记录", studentInfo.getId(), req.getRoomId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您还未办理入住，暂不能生成锁密码");
        }
        if (Objects.nonNull(dormStudent.getRealCheckoutTime())) {
            log.info("该学员:{}已退房，不能生成密码", studentInfo.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您已退房，不能生成锁密码");
        }
        // The reverse of changePwd's check, so this method sets a password only on a record that
        // has none.
        if (Objects.nonNull(dormStudent.getRoomPasswordId())) {
            log.info("该学员:{}已生成锁密码,dormRoomPasswordId:{}，不能重复生成", studentInfo.getId(), dormStudent.getRoomPasswordId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您已生成锁密码，请勿重复生成");
        }

        DormRoom dormRoom = dormRoomMapper.queryById(dormStudent.getRoomId());
        if (dormRoom == null) {
            log.info("根据房间id:{}未查询到房间信息", req.getRoomId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "房间不存在");
        }

        boolean checkLockPwdExist = dormRoomPasswordMapper.checkLockPwdExist(dormRoom.getBizId(), dormRoom.getLockId(), req.getPassword());
        if (checkLockPwdExist) {
            log.info("该锁lockId:{}密码已存在", dormRoom.getLockId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该密码不可用，请更换密码");
        }

        Date startDate = DateUtil.beginOfDay(dormStudent.getCheckinTime());
        // 退房日期+1 23:59:59
        Date endDate = new Date(DateUtil.endOfDay(dormStudent.getCheckoutTime()).getTime() + 24 * 60 * 60 * 1000);
        // Same validity window and -1L argument as changePwd.
        Long roomPasswordId = dormRoomPasswordService.addSaveCustomerPassword(dormRoom.getBizId(), dormRoom.getLockId(), req.getPassword(),
                startDate, endDate, -1L);
        dormStudentMapper.updateRoomPasswordIdById(roomPasswordId, dormStudent.getId());
    }

    /**
     * Refund notification handler, keyed by outRefundNo. PROCESSING changes nothing. SUCCESS sets
     * refunded to 1, which myRoomInfo reads as unpaid and getPayParams reads as leave to start a
     * new deposit. Any other status stores its name as the failure reason and leaves refunded
     * alone.
     */
    @Override
    public void handleRefundEvent(RefundNotification refundNotification) {
        log.info("handleRefundEvent, refundNotification:{}", refundNotification);

        DormDepositRecord dormDepositRecord = dormDepositRecordMapper.queryByOutRefundNo(refundNotification.getOutRefundNo());
        if (dormDepositRecord == null) {
            log.info("根据outRefundNo:{}未查询到押金记录", refundNotification.getOutRefundNo());
            return;
        }
        log.info("退款单outRefundNo退款状态为:{}", refundNotification.getRefundStatus());
        // Returns before the shared update below, so nothing is written while the refund is in
        // progress.
        if (Status.PROCESSING == refundNotification.getRefundStatus()) {
            log.info("处理微信支付回调，退款处理中，忽略");
            return;
        } else if (Status.SUCCESS == refundNotification.getRefundStatus()) {
            dormDepositRecord.setRefunded(NumberUtils.INTEGER_ONE);
            // The completion time is the notification's success time string, parsed by Hutool's
            // DateUtil.parse.
            dormDepositRecord.setRefundCompleteTime(DateUtil.parse(refundNotification.getSuccessTime()));
            dormDepositRecord.setUpdateTime(new Date());
            // 押金退款完成，住宿学员押金状态更新为已退款
            dormStudentMapper.updateDepositStatusByDepositRecordId(DormDepositStatusEnum.REFUNDED.getValue(), dormDepositRecord.getId());
        } else {
            // Status.name() gives the enum constant name, for example CLOSED.
            dormDepositRecord.setRefundFailReason(refundNotification.getRefundStatus().name());
            dormDepositRecord.setUpdateTime(new Date());
        }
        // The SUCCESS and failure branches both end in this one update of the deposit record.
        dormDepositRecordMapper.updateByPrimaryKey(dormDepositRecord);
    }

    /**
     * Staff search for students to check in: it matches by mobile when all digits, otherwise by
     * name, within the corp. Each student's current class is then taken from in-class course
     * orders, with class dates and the teacher's name.
     */
    @Override
    public List<StudentClassInfoResp> queryStudent(String studentQuery) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("queryStudent, studentQuery:{}", studentQuery);
        if (StringUtils.isBlank(studentQuery)) {
            log.info("studentQuery为空");
            return Collections.emptyList();
        }
        List<Student> students;
        if (StringUtils.isNumeric(studentQuery)) {
            students = studentMapper.queryByCorpIdAndMobile(userInfo.getCorpId(), studentQuery);
        } else {
            students = studentMapper.queryByCorpIdAndName(userInfo.getCorpId(), studentQuery);
        }
        if (CollectionUtils.isEmpty(students)) {
            log.info("未查询到学员信息");
            return Collections.emptyList();
        }

        List<Long> studentIds = students.stream().map(Student::getId).collect(Collectors.toList());
        // 查询学员上课状态为上课中的班级
        List<ClassCourseOrder> classCourseOrders = classCourseOrderMapper.queryByStudentIdsAndOnClassStatus(userInfo.getCorpId(), studentIds,
                OnClassStatusEnum.IN_CLASS.getValue());
        // If none of the matched students is in class the whole result is empty. Once one is,
        // students without an in-class order are still listed with only their own fields.
        if (CollectionUtils.isEmpty(classCourseOrders)) {
            log.info("studentIds:{}不在任何班级内", studentIds);
            return Collections.emptyList();
        }

        // A student with several in-class orders keeps the one with the larger id; for example,
        // orders 7 and 12 for one student leave 12.
        Map<Long, ClassCourseOrder> studentId2ClassInfoMap = classCourseOrders.stream()
                .collect(Collectors.toMap(ClassCourseOrder::getStudentId, Functions.identity(),
                        (v1, v2) -> v1.getId().compareTo(v2.getId()) > 0 ? v1 : v2));

        Set<Long> classIds = studentId2ClassInfoMap.values().stream()
                .map(ClassCourseOrder::getClassId)
                .collect(Collectors.toSet());
        List<ClassInfo> classInfos = classInfoMapper.queryByCorpAndIds(userInfo.getCorpId(), classIds);
        Map<Long, ClassInfo> classId2ClassInfoMap = classInfos.stream()
                .collect(Collectors.toMap(ClassInfo::getId, Function.identity()));

        Set<Long> chargeManIds = classInfos.stream()
                .map(ClassInfo::getChargeManId)
                .collect(Collectors.toSet());
        // A charge man missing from the returned map leaves teacherName null.
        Map<Long, String> chargeManId2NameMap = scrmUserService.getNameByIds(chargeManIds);

        List<StudentClassInfoResp> studentClassInfoResps = Lists.newArrayList();
        for (Student student : students) {
            StudentClassInfoResp studentClassInfoResp = new StudentClassInfoResp();
            studentClassInfoResps.add(studentClassInfoResp);
            studentClassInfoResp.setStudentId(student.getId());
            studentClassInfoResp.setStudentName(student.getStudentName());
            studentClassInfoResp.setStudentMobile(student.getMobile());
            studentClassInfoResp.setGender(student.getGender());
            ClassCourseOrder classCourseOrder = studentId2ClassInfoMap.get(student.getId());
            if (classCourseOrder != null) {
                studentClassInfoResp.setOnClassStatus(classCourseOrder.getOnClassStatus());
                studentClassInfoResp.setOnClassStatusDesc(OnClassStatusEnum.get(classCourseOrder.getOnClassStatus()).getDesc());

                ClassInfo classInfo = classId2ClassInfoMap.get(classCourseOrder.getClassId());
                studentClassInfoResp.setClassId(classCourseOrder.getClassId());
                studentClassInfoResp.setClassName(classInfo.getClassName());
                studentClassInfoResp.setClassCode(classInfo.getClassCode());
                studentClassInfoResp.setClassStartDate(classInfo.getStartDate());
                studentClassInfoResp.setClassEndDate(classInfo.getEndDate());
                studentClassInfoResp.setTeacherName(chargeManId2NameMap.get(classInfo.getChargeManId()));
            }
        }
        return studentClassInfoResps;
    }

    /**
     * One transaction, rolled back on any exception, covers the mapper writes here: the staff
     * student insert, the residence insert and the bed update are undone together if a later step
     * throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void checkin(CheckinReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("checkin, req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        DormRoom dormRoom = dormRoomMapper.queryById(req.getRoomId());
        if (dormRoom == null) {
            log.info("根据roomId:{}未查询到宿舍房间信息", req.getRoomId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "房间不存在");
        }
        // 查询可分配的床铺
        List<Long> bedIds = dormBedMapper.queryCanAllocBedIds(dormRoom.getId());
        if (CollectionUtils.isEmpty(bedIds)) {
            log.info("该房间已被分配所有床铺");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该房间无空闲床铺");
        }

        DormDepositRecord dormDepositRecord = null;
        Long roomPasswordId = null;
        Long studentId;
        // Resident type 2 takes the staff path; every other type takes the student path and needs
        // a deposit record.
        if (Objects.equals(req.getResidentType(), NumberUtils.INTEGER_TWO)) {
            // 员工入住，按手机号查询或新建学员记录
            Student staff = studentMapper.selectByCorpIdAndMobile(userInfo.getCorpId(), req.getStaffMobile());
            if (staff == null) {
                staff = buildStudent(req, userInfo);
                studentMapper.insertSelective(staff);
            } else if (StringUtils.isBlank(staff.getStudentName())) {
                staff.setStudentName(req.getStaffName());
                studentMapper.updateByPrimaryKey(staff);
            }
            // On the staff path the password is created here, before the duplicate check-in test
            // below, valid from the check-in time to one day after the checkout time.
            studentId = staff.getId();
            // Writing the id back into the request lets buildDormStudent read studentId the same
            // way on both paths.
            req.setStudentId(staff.getId());
            // 生成密码
            roomPasswordId = dormRoomPasswordService.addSaveCustomerPassword(dormRoom.getBizId(), dormRoom.getLockId(),
                    req.getLockPwd(), req.getCheckinTime(), DateUtils.addDays(req.getCheckoutTime(), 1),
                    userInfo.getId());
        } else {
            // A student comes from the request's studentId; the deposit record is fetched within
            // bizId, and without one check-in is refused.
            studentId = req.getStudentId();
            // 查询学员押金记录
            dormDepositRecord = dormDepositRecordMapper.queryByStudentId(userInfo.getBizId(), req.getStudentId());
            if (dormDepositRecord == null) {
                log.info("学员id:{}未交押金", req.getStudentId());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员未交押金,暂不能办理入住");
            }
        }
        // Applies to both paths: anyone who already has a check-in is refused.
        boolean hasCheckin = dormStudentMapper.checkHasCheckin(userInfo.getBizId(), studentId);
        if (hasCheckin) {
            log.info("该学员已办理入住");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该住宿人已办理过入住，请勿重复办理！");
        }

        DormStudent dormStudent = buildDormStudent(req, userInfo, bedIds, dormDepositRecord);
        // The password id is set after building because only the staff path creates one; for
        // students it stays null until generatePwd.
        dormStudent.setRoomPasswordId(roomPasswordId);
        // Inserted before the bed update because the bed row stores the new residence id.
        dormStudentMapper.insertSelective(dormStudent);

        // 更新床铺信息
        dormBedMapper.updateStatusAndDormStudentIdById(DormBedStatusEnum.OCCUPIED.getValue(), dormStudent.getId(), userInfo.getId(), dormStudent.getBedId());
        // 更新房间统计信息
        dormRoomService.calculateRoomStatisticInfo(dormRoom.getId());
        // A room whose gender is 0 takes the gender and resident type of this check-in; once set,
        // later check-ins leave it as it is.
        if (dormRoom.getGender() == 0) {
            dormRoomMapper.updateRoomGenderAndResidentType(req.getGender(), req.getResidentType(), dormRoom.getId());
        }
    }

    /**
     * Moves the planned checkout of several residence records to one date, then extends their lock
     * passwords. The stored checkout time is updated for every requested id first. Each password
     * is then sent to ScienerService one at a time, and refusals are logged and skipped. Only
     * passwords the service accepted get their stored end date updated, so a refused one keeps its
     * old end date.
     */
    @Override
    public void modCheckoutTime(ModCheckoutTimeReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("modCheckoutTime, req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        List<DormStudent> dormStudents = dormStudentMapper.queryByIds(req.getIds());
        if (CollectionUtils.isEmpty(dormStudents)) {
            log.info("根据ids:{}未查询到住宿学员信息", req.getIds());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        dormStudentMapper.updateCheckoutTimeByIds(req.getCheckoutTime(), userInfo.getId(), req.getIds());
        List<Long> roomPasswordIds = dormStudents.stream()
                .map(DormStudent::getRoomPasswordId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(roomPasswordIds)) {
            log.info("roomPasswordIds is empty");
            return;
        }
        List<DormRoomPassword> dormRoomPasswords = dormRoomPasswordMapper.queryByIds(roomPasswordIds);
        if (CollectionUtils.isEmpty(dormRoomPasswords)) {
            log.info("根据dormStudentIds:{}未查询到宿舍密码信息", req.getIds());
            return;
        }
        Map<Long, DormRoomPassword> roomPasswordId2DormRoomPasswordMap = dormRoomPasswords.stream()
                .collect(Collectors.toMap(DormRoomPassword::getId, Function.identity()));
        // Lock ids lead to Sciener usernames and those to access tokens, each found in one batch
        // query.
        Set<Integer> lockIds = roomPasswordId2DormRoomPasswordMap.values().stream().map(DormRoomPassword::getLockId)
                .collect(Collectors.toSet());
        Map<Integer, String> lockId2ScienerUsernameMap = dormLockMapper.queryScienerUsernameByLockIds(userInfo.getBizId(), lockIds);
        Set<String> scienerUsernames = new HashSet<>(lockId2ScienerUsernameMap.values());
        Map<String, String> secienUsername2AccessTokenMap = dormAccessTokenMapper.queryTokensByScienerUsernames(userInfo.getBizId(), scienerUsernames);
        List<Long> dormRoomPasswordIds = Lists.newArrayList();
        // One request object serves every password: each pass overwrites token, lockId,
        // keyboardPwdId and start date, while the end date set here stays the same.
        ModPwdExpirationDateReq modPwdExpirationDateReq =  new ModPwdExpirationDateReq();
        // Expiry is the new checkout time plus one day, sent as epoch milliseconds; a checkout at
        // time t gives t + 86,400,000.
        Date expireDate = DateUtils.addDays(req.getCheckoutTime(), 1);
        modPwdExpirationDateReq.setEndDate(expireDate.getTime());
        for (DormStudent dormStudent : dormStudents) {
            if (dormStudent.getRoomPasswordId() == null) {
                log.info("dormStudentId:{},该住宿学员未生成锁密码", dormStudent.getId());
                continue;
            }
            DormRoomPassword dormRoomPassword = roomPasswordId2DormRoomPasswordMap.get(dormStudent.getRoomPasswordId());
            if (dormRoomPassword == null) {
                log.info("根据dormStudentId:{}未查询到宿舍密码信息", dormStudent.getId());
                continue;
            }
            // If the lock has no username, or the username no token, accessToken is null for that
            // call.
            String accessToken = secienUsername2AccessTokenMap.get(lockId2ScienerUsernameMap.get(dormRoomPassword.getLockId()));
            modPwdExpirationDateReq.setAccessToken(accessToken);
            modPwdExpirationDateReq.setLockId(dormRoomPassword.getLockId());
            modPwdExpirationDateReq.setKeyboardPwdId(dormRoomPassword.getKeyboardPwdId());
            // The stored start date is sent unchanged, so only the end moves.
            modPwdExpirationDateReq.setStartDate(dormRoomPassword.getStartDate().getTime());
            ScienerBaseResp scienerBaseResp = scienerService.modPwdExpirationDate(modPwdExpirationDateReq);
            // No response, or an errCode other than the string "0", counts as a refusal for that
            // password.
            if (scienerBaseResp == null || !"0".equals(scienerBaseResp.getErrCode())) {
                log.info("修改密码有效期失败，请求参数modPwdExpirationDateReq:{},响应结果:{}", modPwdExpirationDateReq, scienerBaseResp);
                continue;
            }
            dormRoomPasswordIds.add(dormRoomPassword.getId());
        }
        if (CollectionUtils.isNotEmpty(dormRoomPasswordIds)) {
            // One batch update with the same expiry that was sent to ScienerService.
            dormRoomPasswordMapper.updateEndDateByIds(expireDate, userInfo.getId(), dormRoomPasswordIds);
        }
    }

    /**
     * Staff detail of one residence record, including room, bed, class, teacher and the stored
     * keyboard password text; unlike list, it reads each related row by primary key.
     */
    @Override
    public DormResideStudentDetailResp detail(IdDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormRoomDetail,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        DormStudent dormStudent = dormStudentMapper.selectByPrimaryKey(req.getId());
        if (dormStudent == null) {
            log.info("根据id:{}未查询到住宿学员信息", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        DormRoom dormRoom = dormRoomMapper.selectByPrimaryKey(dormStudent.getRoomId());
        DormBed dormBed = dormBedMapper.selectByPrimaryKey(dormStudent.getBedId());
        DormRoomPassword dormRoomPassword = null;
        if (Objects.nonNull(dormStudent.getRoomPasswordId())) {
            dormRoomPassword = dormRoomPasswordMapper.queryById(dormStudent.getRoomPasswordId());
        }
        ClassInfo classInfo = null;
        // teacherName defaults to an empty string and is replaced only from a non-empty name map.
        String teacherName = "";
        if (dormStudent.getClassId() != null && dormStudent.getClassId() > 0) {
            classInfo = classInfoMapper.selectByPrimaryKey(dormStudent.getClassId());
            Map<Long, String> teacherNameMap = scrmUserService.getNameByIds(Lists.newArrayList(classInfo.getChargeManId()));
            if (MapUtils.isNotEmpty(teacherNameMap)) {
                teacherName = teacherNameMap.get(classInfo.getChargeManId());
            }
        }
        Student student = studentMapper.selectByPrimaryKey(dormStudent.getStudentId());

        DormResideStudentDetailResp dormResideStudentDetailResp = new DormResideStudentDetailResp();
        dormResideStudentDetailResp.setId(dormStudent.getId());
        dormResideStudentDetailResp.setLivingType(dormStudent.getLivingType());
        dormResideStudentDetailResp.setCheckinTime(dormStudent.getCheckinTime());
        dormResideStudentDetailResp.setCheckoutTime(dormStudent.getCheckoutTime());
        dormResideStudentDetailResp.setRealCheckoutTime(dormStudent.getRealCheckoutTime());
        dormResideStudentDetailResp.setDepositStatus(dormStudent.getDepositStatus());
        dormResideStudentDetailResp.setDepositStatusDesc(DormDepositStatusEnum.get(dormStudent.getDepositStatus()).getDesc());
        dormResideStudentDetailResp.setResidentType(dormStudent.getResidentType());
        dormResideStudentDetailResp.setStudentName(student.getStudentName());
        dormResideStudentDetailResp.setStudentMobile(student.getMobile());
        if (classInfo != null) {
            dormResideStudentDetailResp.setClassName(classInfo.getClassName());
            dormResideStudentDetailResp.setClassCode(classInfo.getClassCode());
            dormResideStudentDetailResp.setTeacherName(teacherName);
        }
        dormResideStudentDetailResp.setRoomNo(dormRoom.getRoomNo());
        dormResideStudentDetailResp.setBedNo(dormBed.getBedNo());
        dormResideStudentDetailResp.setBedStatus(dormBed.getStatus());
        dormResideStudentDetailResp.setBedStatusDesc(DormBedStatusEnum.get(dormBed.getStatus()).getDesc());
        if (dormRoomPassword != null) {
            // The password text comes from the row's keyboardPwd, not through queryPwdById as in
            // myRoomInfo.
            dormResideStudentDetailResp.setLockPwd(dormRoomPassword.getKeyboardPwd());
        }
        return dormResideStudentDetailResp;
    }

    /**
     * Moves a resident to another room by inserting a new residence record and abandoning the old
     * one, not by editing it. After the refusals, the new record takes the first free bed of the
     * target room, that bed is occupied and the target room recounted. The old record is then
     * marked abandoned, its bed freed or flagged dirty, and the old room recounted. Finally the
     * lock password is moved.
     */
    @Override
    public void changeRoom(ChangeRoomReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("changeRoom,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        DormStudent dormStudent = dormStudentMapper.selectByPrimaryKey(req.getDormStudentId());
        if (dormStudent == null) {
            log.info("根据id:{}未查询到住宿学员信息", req.getDormStudentId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // 学员，且已退押金
        if (dormStudent.getResidentType() == DormResidentTypeEnum.STUDENT.getValue()
                && DormDepositStatusEnum.REFUNDED.getValue() == dormStudent.getDepositStatus()) {
            // A student whose deposit is REFUNDED counts as checked out; staff residents are not
            // tested here.
            log.info("该学员已退房,dormStudentId:{}", req.getDormStudentId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员已退房");
        }

        // 退房任务不为空
        DormCheckoutTask dormCheckoutTask = dormCheckoutTaskMapper.queryByDormStudentId(dormStudent.getBizId(), req.getDormStudentId());
        // A checkout task for this record in any status blocks the move.
        if (dormCheckoutTask != null) {
            log.info("根据dormStudentId:{}查询到记录,已办理过退房", req.getDormStudentId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员已申请退房, 暂不能进行换房操作");
        }

        // 已入住该房间
        if (dormStudent.getRoomId().equals(req.getRoomId())) {
            log.info("该学生已入住该房间,roomId:{}", req.getRoomId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学生已入住该房间");
        }

        DormRoom dormRoom = dormRoomMapper.selectByPrimaryKey(req.getRoomId());
        // 房间是否可用
        if (dormRoom.getStatus() == 0) {
            log.info("roomId:{}状态为不可用", req.getRoomId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, dormRoom.getRoomNo() + "该房间不可用");
        }
        // 房间是否满员
        if (dormRoom.getCanAllocateBedCount() <= 0) {
            log.info("该房间已满员,roomId:{}", req.getRoomId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, dormRoom.getRoomNo() + "该房间已满员");
        }

        // 获取可分配的床位
        List<Long> canAllocBedIds = dormBedMapper.queryCanAllocBedIds(dormRoom.getId());

        // The original ids are saved first because the same object is then overwritten to become
        // the new record.
        Long originDormStudentId = dormStudent.getId();
        Long originRoomId = dormStudent.getRoomId();
        Long originBedId = dormStudent.getBedId();
        Long originRoomPasswordId = dormStudent.getRoomPasswordId();
        Date now = new Date();
        // The new stay starts now; checkout time, gender, resident type, deposit fields, class and
        // student carry over from the old record.
        dormStudent.setCheckinTime(now);
        dormStudent.setOriginId(originDormStudentId);
        // A null id makes the insert create a new row, and originId keeps the link to the record
        // it replaces.
        dormStudent.setId(null);
        dormStudent.setRoomId(req.getRoomId());
        // The first free bed is taken, as in checkin; the canAllocateBedCount test above stands in
        // for checkin's empty-list test.
        dormStudent.setBedId(canAllocBedIds.get(0));
        dormStudent.setHistoricalCleanFlag(req.getHistoricalCleanFlag());
        dormStudent.setCreateBy(userInfo.getId());
        dormStudent.setCreateTime(now);
        dormStudent.setUpdateBy(userInfo.getId());
        dormStudent.setUpdateTime(now);
        dormStudent.setIsAbandoned(NumberUtils.INTEGER_ZERO);
        // The new record starts without a password; one is added at the end if a password is
        // available.
        dormStudent.setRoomPasswordId(null);
        dormStudentMapper.insertSelective(dormStudent);

        // 更新目标床位信息
        dormBedMapper.updateStatusAndDormStudentIdById(DormBedStatusEnum.OCCUPIED.getValue(), dormStudent.getId(), userInfo.getId(), dormStudent.getBedId());
        // 更新房间统计信息
        dormRoomService.calculateRoomStatisticInfo(req.getRoomId());
        // Same gender-0 rule as checkin, using the carried-over gender and resident type.
        if (dormRoom.getGender() == 0) {
            dormRoomMapper.updateRoomGenderAndResidentType(dormStudent.getGender(), dormStudent.getResidentType(), dormStudent.getRoomId());
        }

        // 更新源住宿学员记录is_abandoned=1
        dormStudentMapper.updateIsAbandonedById(NumberUtils.INTEGER_ONE, userInfo.getId(), originDormStudentId);
        // 历史卫生不达标更新原床状态为脏床位
        if (Objects.equals(req.getHistoricalCleanFlag(), NumberUtils.INTEGER_ZERO)) {
            // historicalCleanFlag 0 leaves the old bed as DIRTY_BED; any other value, null
            // included, makes it EMPTY_BED. Either way its residence id is cleared.
            dormBedMapper.updateStatusAndDormStudentIdById(DormBedStatusEnum.DIRTY_BED.getValue(), null, userInfo.getId(), originBedId);
            log.info("换铺更新originRoomId:{}的is_clean=0", originRoomId);
        } else {
            // 原床位更新为空床位
            dormBedMapper.updateStatusAndDormStudentIdById(DormBedStatusEnum.EMPTY_BED.getValue(), null, userInfo.getId(), originBedId);
        }
        // 更新房间统计信息
        dormRoomService.calculateRoomStatisticInfo(originRoomId);

        // The old password is deleted whether or not a new one follows. For a student, the old
        // keyboard password replaces any lockPwd the request sent, so the student keeps the same
        // code in the new room.
        if (originRoomPasswordId != null) {
            // 房间入住密码删除
            DormRoomPassword dormRoomPassword = dormRoomPasswordMapper.queryById(originRoomPasswordId);
            if (dormRoomPassword != null) {
                dormRoomPasswordService.delPassword(dormRoomPassword.getId());
                // 若为学员，新房间沿用原密码
                if (DormResidentTypeEnum.STUDENT.getValue() == dormStudent.getResidentType()) {
                    req.setLockPwd(dormRoomPassword.getKeyboardPwd());
                }
            }
        }

        // 入住密码不为空时新增密码，并更新t_dorm_student.room_password_id
        if (StringUtils.isBlank(req.getLockPwd())) {
            // Without a password the new record stays without one, as for staff who gave none.
            log.info("锁密码为空");
            return;
        }

        // 校验该密码在该锁下是否已存在
        boolean checkLockPwdExist = dormRoomPasswordMapper.checkLockPwdExist(dormRoom.getBizId(), dormRoom.getLockId(), req.getLockPwd());
        // If the code already exists on the target lock, it is logged and the record is left
        // without a password instead of failing the move.
        if (checkLockPwdExist) {
            log.info("lockPwd在lockId:{}中已存在", dormRoom.getLockId());
        } else {
            // Validity runs from the new check-in time, now, to the carried-over checkout time
            // plus one day.
            Long roomPasswordId = dormRoomPasswordService.addSaveCustomerPassword(dormRoom.getBizId(), dormRoom.getLockId(),
                    req.getLockPwd(), dormStudent.getCheckinTime(), DateUtils.addDays(dormStudent.getCheckoutTime(), 1),
                    userInfo.getId());
            dormStudentMapper.updateRoomPasswordIdById(roomPasswordId, dormStudent.getId());
        }
    }

    /**
     * Builds an unsaved PAYING deposit record for the current student, with a fresh outTradeNo
     * from IdGen and the configured amount; callers set prepayId before inserting it.
     */
    private DormDepositRecord buildDormDepositRecord(CurrentStudentInfo studentInfo, Date now) {
        DormDepositRecord dormDepositRecord = new DormDepositRecord();
        dormDepositRecord.setBizId(studentInfo.getBizId());
        dormDepositRecord.setStudentId(studentInfo.getId());
        dormDepositRecord.setOutTradeNo(idGen.getNum());
        dormDepositRecord.setAmount(depositAmount);
        dormDepositRecord.setStatus(PayStatusEnum.PAYING.getValue());
        dormDepositRecord.setIsDeleted(NumberUtils.INTEGER_ZERO);
        dormDepositRecord.setCreateTime(now);
        dormDepositRecord.setCreateBy(studentInfo.getId());
        dormDepositRecord.setUpdateTime(now);
        dormDepositRecord.setUpdateBy(studentInfo.getId());
        return dormDepositRecord;
    }

    /**
     * Builds the JSAPI prepay request. The record's outTradeNo is what handleDepositPaySuccess
     * later uses to find the record, and the payer is the student's openId.
     */
    private PrepayRequest buildPrepayRequest(CurrentStudentInfo studentInfo, DormDepositRecord dormDepositRecord) {
        PrepayRequest request = new PrepayRequest();
        request.setDescription("住宿押金");
        request.setOutTradeNo(dormDepositRecord.getOutTradeNo());
        request.setNotifyUrl(paySuccessNotifyUrl);

        Amount amount = new Amount();
        // Long integer division by 100, then narrowed to int; for example, a configured 5000 gives
        // 50, and 150 gives 1.
        amount.setTotal((int) (depositAmount / 100));
        request.setAmount(amount);

        Payer payer = new Payer();
        payer.setOpenid(studentInfo.getOpenId());
        request.setPayer(payer);
        return request;
    }

    /**
     * Copies the request filters into the mapper query. The start and end of today, the same
     * bounds list uses for its statuses, are set only when a reside-status filter is given.
     */
    private DormStudentQuery buildDormStudentQuery(Long bizId, List<Long> studentIds, List<Long> classIds,
                                                   List<Long> queryRoomIds, DormResideStudentReq req) {
        DormStudentQuery dormStudentQuery = new DormStudentQuery();
        dormStudentQuery.setBizId(bizId);
        dormStudentQuery.setStudentIds(studentIds);
        dormStudentQuery.setClassIds(classIds);
        dormStudentQuery.setDepositStatus(req.getDepositStatus());
        dormStudentQuery.setPageDto(req.getPageDto());
        dormStudentQuery.setResidentType(req.getResidentType());
        dormStudentQuery.setCheckinTimeBegin(req.getCheckinTimeBegin());
        dormStudentQuery.setCheckinTimeEnd(req.getCheckinTimeEnd());
        dormStudentQuery.setCheckoutTimeBegin(req.getCheckoutTimeBegin());
        dormStudentQuery.setCheckoutTimeEnd(req.getCheckoutTimeEnd());
        dormStudentQuery.setRoomIds(queryRoomIds);
        dormStudentQuery.setResideStatus(req.getResideStatus());
        if (Objects.nonNull(req.getResideStatus())) {
            Date now = new Date();
            dormStudentQuery.setTodayBeginTime(DateUtil.beginOfDay(now));
            dormStudentQuery.setTodayEndTime(DateUtil.endOfDay(now));
        }
        return dormStudentQuery;
    }

    /**
     * Builds an unsaved residence record for checkin on the first free bed. For the STUDENT type
     * the deposit record must not be null, since its id is copied and the deposit marked PAID;
     * other types get UNPAID and no deposit link. originId 0 marks a record made here, while
     * changeRoom stores the replaced record's id instead.
     */
    private DormStudent buildDormStudent(CheckinReq req, CurrentUserInfo userInfo, List<Long> bedIds, DormDepositRecord dormDepositRecord) {
        Date now = new Date();
        DormStudent dormStudent = new DormStudent();
        dormStudent.setBizId(userInfo.getBizId());
        dormStudent.setRoomId(req.getRoomId());
        dormStudent.setBedId(bedIds.get(0));
        dormStudent.setResidentType(req.getResidentType());
        if (req.getResidentType() == DormResidentTypeEnum.STUDENT.getValue()) {
            dormStudent.setStudentId(req.getStudentId());
            dormStudent.setDormDepositRecordId(dormDepositRecord.getId());
            dormStudent.setDepositStatus(DormDepositStatusEnum.PAID.getValue());
        } else {
            dormStudent.setDepositStatus(DormDepositStatusEnum.UNPAID.getValue());
        }
        // Set again for every type, so staff records also get the studentId that checkin wrote
        // back into the request.
        dormStudent.setStudentId(req.getStudentId());
        dormStudent.setGender(req.getGender());
        // A new stay starts with historicalCleanFlag 0.
        dormStudent.setHistoricalCleanFlag(NumberUtils.INTEGER_ZERO);
        dormStudent.setLivingType(req.getLiveType());
        dormStudent.setClassId(req.getClassId());
        dormStudent.setCheckinTime(req.getCheckinTime());
        dormStudent.setCheckoutTime(req.getCheckoutTime());

        dormStudent.setIsAbandoned(NumberUtils.INTEGER_ZERO);
        dormStudent.setOriginId(NumberUtils.LONG_ZERO);
        dormStudent.setCreateBy(userInfo.getId());
        dormStudent.setCreateTime(now);
        dormStudent.setUpdateBy(userInfo.getId());
        dormStudent.setUpdateTime(now);
        return dormStudent;
    }

    /**
     * Builds the student row for a staff resident who has none yet: a fresh num from IdGen, plus
     * the staff name, mobile and gender from the request, within the operator's biz and corp.
     * checkin reads its id right after insertSelective.
     */
    private Student buildStudent(CheckinReq req, CurrentUserInfo userInfo) {
        Student student = new Student();
        student.setNum(idGen.getNum());
        student.setBizId(userInfo.getBizId());
        student.setCorpId(userInfo.getCorpId());
        student.setStudentName(req.getStaffName());
        student.setMobile(req.getStaffMobile());
        student.setGender(req.getGender());
        student.setCreateBy(userInfo.getId());
        student.setUpdateBy(userInfo.getId());
        Date now = new Date();
        student.setCreateTime(now);
        student.setUpdateTime(now);
        return student;
    }

}
