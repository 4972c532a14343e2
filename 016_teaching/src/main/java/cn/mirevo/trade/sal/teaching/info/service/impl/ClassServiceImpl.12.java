package cn.mirevo.trade.sal.teaching.info.service.impl;

import cn.mirevo.trade.common.enums.ClassStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.RemindBizTypeEnum;
import cn.mirevo.trade.common.enums.RemindTypeEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.ClassOrderCourseDto;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourse;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassStage;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageMapper;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.ScrmAddRemindReqDto;
import com.kuaike.scrm.common.service.dto.req.ScrmModRemindReqDto;
import com.kuaike.scrm.common.service.dto.req.ScrmRemindDetailReqDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClassServiceImpl implements ClassService {
    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    @Autowired
    private ClassInfoMapper classInfoMapper;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private ClassCourseMapper classCourseMapper;

    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;

    @Autowired
    private ClassStageMapper classStageMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private CourseService courseService;

    @Autowired
    private ScrmRemindService scrmRemindService;

    @Autowired
    private ProductMapper productMapper;

    private void insertClassStage(CurrentUserInfo currentUserInfo, Long classInfoId, List<SubjectUnitStageDto> subjectUnitStageDtoList) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        final Date curDate = new Date();

        List<ClassStage> insertClassStageList = Lists.newArrayList();
        for (SubjectUnitStageDto stageDto : subjectUnitStageDtoList) {
            Long stageId = stageDto.getSubjectUnitStageId();
            ClassStage classStage = new ClassStage();
            classStage.setBizId(bizId);
            classStage.setCorpId(corpId);
            classStage.setClassId(classInfoId);
            classStage.setSubjectUnitStageId(stageId);
            classStage.setIsFeedback(NumberUtils.INTEGER_ZERO);
            classStage.setClassFeedbackId(NumberUtils.LONG_ZERO);
            classStage.setCreateBy(userId);
            classStage.setCreateTime(curDate);
            classStage.setUpdateBy(userId);
            classStage.setUpdateTime(curDate);

            insertClassStageList.add(classStage);
        }
        if (CollectionUtils.isNotEmpty(insertClassStageList)) {
            classStageMapper.batchInsert(insertClassStageList);
            log.info("insertClassStage success, curDate:{}", curDate);
        }

    }

    private void modClassCourse(CurrentUserInfo userInfo, Long classId, Set<Long> insertCourseIds, Set<Long> delCourseIds) {
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        if (CollectionUtils.isNotEmpty(insertCourseIds)) {
            Map<Long, String> courseId2BizUnitCodeMap = courseMapper.selectBizUnitCodeByCourseIds(corpId, insertCourseIds);
            List<ClassCourse> insertClassCourseList = Lists.newArrayList();
            for (Long courseId : insertCourseIds) {
                ClassCourse newClassCourse = new ClassCourse();
                newClassCourse.setBizId(bizId);
                newClassCourse.setCorpId(corpId);
                newClassCourse.setClassId(classId);
                newClassCourse.setCourseId(courseId);
                newClassCourse.setBizUnitCode(courseId2BizUnitCodeMap.get(courseId));
                insertClassCourseList.add(newClassCourse);
            }
            if (CollectionUtils.isNotEmpty(insertClassCourseList)) {
                classCourseMapper.batchInsert(insertClassCourseList);
            }
        }

        if (CollectionUtils.isNotEmpty(delCourseIds)) {
            classCourseMapper.batchDel(corpId, classId, delCourseIds);
        }
    }

    private void modClassOrder(ClassModReqDto reqDto, CurrentUserInfo userInfo, Long classId, Set<Long> reqCourseIdSet, Set<Long> delCourseIds) {
        if (CollectionUtils.isNotEmpty(reqCourseIdSet)) {
            log.info("modClassOrder: 订单自动入班，corpId:{}, classId:{}, reqCourseIdSet:{}", userInfo.getCorpId(), classId, reqCourseIdSet);
            insertClassCourseOrder(userInfo, classId, reqDto.getFullCount(), reqCourseIdSet, reqDto.getIsAutoOffline(), null);
        }

        if (CollectionUtils.isNotEmpty(delCourseIds)) {
            classCourseOrderMapper.batchDelByCourseIds(userInfo.getCorpId(), classId, userInfo.getId(), delCourseIds);
        }
    }

    private void offlineClass(Long classInfoId, Long userId) {
        ClassInfo info = classInfoMapper.selectByPrimaryKey(classInfoId);
        // 状态置为未开启
        if (info != null && info.getStatus().intValue() == ClassStatusEnum.OPEN.getValue()) {
            info.setStatus(ClassStatusEnum.UN_OPEN.getValue());
            info.setUpdateBy(userId);
            info.setUpdateTime(new Date());
            classInfoMapper.updateByPrimaryKey(info);
        }
    }

    private List<ClassOrderExportRespDto> buildClassOrderExportList(ClassOrderReqDto reqDto) {
        ClassOrderDetailRespDto classOrderDetailRespDto = detailForClassOrder(reqDto);
        List<ClassOrderListRespDto> classOrderListRespDtoList = classOrderDetailRespDto.getClassOrderList();
        return classOrderList2exportList(classOrderListRespDtoList);
    }

    private List<ClassOrderExportRespDto> classOrderList2exportList(List<ClassOrderListRespDto> classOrderListRespDtoList) {
        List<ClassOrderExportRespDto> respDtoList = Lists.newArrayList();

        classOrderListRespDtoList.forEach(e -> {
            ClassOrderExportRespDto respDto = new ClassOrderExportRespDto();

            BeanUtils.copyProperties(e, respDto);

            respDto.setRemainAmount(BigDecimal.valueOf(e.getRemainAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setTotalAmount(BigDecimal.valueOf(e.getTotalAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setDiscountAmount(BigDecimal.valueOf(e.getDiscountAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setPaidAmount(BigDecimal.valueOf(e.getPaidAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setStayFee(BigDecimal.valueOf(e.getStayFee()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setStayDay(e.getStayDay());
            if (e.getStayDay() != null) {
                respDto.setIsStayStr(e.getStayDay() > 0 ? "是" : "否");
            }
            if (e.getDiffScore() != null) {
                respDto.setDiffScore(BigDecimal.valueOf(e.getDiffScore()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            }
            if (e.getIsOldStudent() != null && e.getIsOldStudent() == 1) {
                respDto.setIsOldStudentDesc("是");
            } else {
                respDto.setIsOldStudentDesc("否");
            }

            respDtoList.add(respDto);
        });

        return respDtoList;
    }

    private Integer isSyncCourse(List<Course> courseList, Date startDate, Date endDate) {
        for (Course course : courseList) {
            if (!Objects.equals(course.getStartDate(), startDate) || !Objects.equals(course.getEndDate(), endDate)) {
                return NumberUtils.INTEGER_ZERO;
            }
        }
        return NumberUtils.INTEGER_ONE;
    }

    /**
     * 新加入订单时，发送推送提醒
     *
     * @param userInfo 当前用户
     * @param classInfo 班级
     * @param orderId 新订单
     */
    private void remindForNewOrder(CurrentUserInfo userInfo, ClassInfo classInfo, Long orderId) {
        String corpId = userInfo.getCorpId();
        Long chargeManId = classInfo.getChargeManId();
        Long classId = classInfo.getId();
        // 班主任
        String target = scrmUserService.getWeworkUserIdByUserId(chargeManId);

        OrderListReqDto orderListReqDto = new OrderListReqDto();
        orderListReqDto.setClassId(classId);
        orderListReqDto.setIds(Collections.singleton(orderId));
        List<ClassOrderListRespDto> orderListRespDtoList = listForClass(userInfo, orderListReqDto, null);
        if (CollectionUtils.isEmpty(orderListRespDtoList)) {
            log.info("remindForNewOrder: 无法查询到订单信息：corpId:{}, orderListReqDto:{}", corpId, orderListReqDto);
            return;
        }
        ClassOrderListRespDto respDto = orderListRespDtoList.get(0);

        String className = classInfo.getClassName();
        String orderNo = respDto.getOrderNo();
        String courseName = respDto.getCourseName();
        String studentName = respDto.getStudentName();
        String mobile = respDto.getMobile();
        String datetime = getDateTime(new Date());
        String salesName = respDto.getSalesName();
        String message = MessageFormat.format(REMIND_STR[0], className, orderNo, courseName, studentName, mobile, datetime, salesName);
        log.info("remindForNewOrder: 班级订单变更，发送提醒. corpId:{}, target:{}, message:{}", corpId, target, message);
        try {
            scrmRemindService.sendMsg(corpId, target, message);
        } catch (Exception e) {
            log.error("remindForNewOrder: 推送百家云提醒失败，e:", e);
        }
    }

    private void addRemind(CurrentUserInfo userInfo, Long classId) {
        ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classId);
        if (classInfo == null) {
            log.info("addRemind: 班级为空, corpId:{}, classId:{}", userInfo.getCorpId(), classId);
            return;
        }
        // 班主任
        final Long chargeManId = classInfo.getChargeManId();
        String target = scrmUserService.getWeworkUserNumByUserId(chargeManId);
        if (StringUtils.isBlank(target)) {
            log.info("addRemind: 找不到目标对象, corpId:{}, classId:{}", userInfo.getCorpId(), classId);
            return;
        }

        ScrmAddRemindReqDto remindReqDto = new ScrmAddRemindReqDto();
        remindReqDto.setBizType(RemindBizTypeEnum.OPEN_CLASS.getValue());
        remindReqDto.setRemindType(RemindTypeEnum.SINGLE.getValue());
        remindReqDto.setFkId(classInfo.getId());
        remindReqDto.setFkCreateBy(classInfo.getCreateBy());
        remindReqDto.setMeetingType(NumberUtils.INTEGER_ZERO);
        remindReqDto.setBizId(userInfo.getBizId());
        remindReqDto.setCorpId(userInfo.getCorpId());
        remindReqDto.setOperatorId(userInfo.getId());

        List<ScrmRemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        ScrmRemindDetailReqDto detailReqDto = new ScrmRemindDetailReqDto();
        detailReqDto.setWeworkUserNum(target);
        // 提前30分钟
        Date sendTime = DateUtil.getDateAddMin(classInfo.getStartDate(), -30);
        detailReqDto.setSendTime(sendTime);
        detailReqDto.setExtraParam("");
        detailReqDto.setExtraType(NumberUtils.INTEGER_ZERO);
        remindDetailReqDtos.add(detailReqDto);
        remindReqDto.setRemindDetailReqDtos(remindDetailReqDtos);

        String className = classInfo.getClassName();
        String datetime = getDateTime(classInfo.getStartDate());
        String content = MessageFormat.format(REMIND_STR[3], className, datetime);
        remindReqDto.setContent(content);

        log.info("addRemind: 开班提醒. corpId:{}, target:{}, content:{}", userInfo.getCorpId(), target, content);

        try {
            scrmRemindService.addRemind(remindReqDto);
        } catch (Exception ex) {
            log.error("addRemind: 推送百家云提醒失败，ex:", ex);
        }
    }

    private void modRemind(CurrentUserInfo userInfo, ClassInfo classInfo) {
        String target = scrmUserService.getWeworkUserNumByUserId(classInfo.getChargeManId());
        if (StringUtils.isBlank(target)) {
            log.info("modRemind: 找不到目标对象, corpId:{}, classId:{}", userInfo.getCorpId(), classInfo.getId());
            return;
        }

        ScrmModRemindReqDto remindReqDto = new ScrmModRemindReqDto();
        remindReqDto.setBizType(RemindBizTypeEnum.OPEN_CLASS.getValue());
        remindReqDto.setRemindType(RemindTypeEnum.SINGLE.getValue());
        remindReqDto.setFkId(classInfo.getId());
        remindReqDto.setFkCreateBy(classInfo.getCreateBy());
        remindReqDto.setMeetingType(NumberUtils.INTEGER_ZERO);

        List<ScrmRemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        ScrmRemindDetailReqDto detailReqDto = new ScrmRemindDetailReqDto();
        detailReqDto.setWeworkUserNum(target);
        // 提前30分钟
        Date sendTime = DateUtil.getDateAddMin(classInfo.getStartDate(), -30);
        detailReqDto.setSendTime(sendTime);
        detailReqDto.setExtraParam("");
        detailReqDto.setExtraType(NumberUtils.INTEGER_ZERO);
        remindDetailReqDtos.add(detailReqDto);
        remindReqDto.setRemindDetailReqDtos(remindDetailReqDtos);

        String className = classInfo.getClassName();
        String startDate = getDateTime(classInfo.getStartDate());
        String content = MessageFormat.format(REMIND_STR[3], className, startDate);
        remindReqDto.setContent(content);

        log.info("modRemind: 开班提醒. corpId:{}, target:{}, content:{}", userInfo.getCorpId(), target, content);

        try {
            scrmRemindService.modRemind(remindReqDto);
        } catch (Exception ex) {
            log.error("modRemind: 推送百家云提醒失败，ex:", ex);
        }
    }

    private ClassCourseOrder toClassCourseOrder(CurrentUserInfo userInfo, Long classInfoId, ClassOrderCourseDto dto) {
        ClassCourseOrder classCourseOrder = new ClassCourseOrder();
        classCourseOrder.setNum(idGen.getNum());
        classCourseOrder.setBizId(userInfo.getBizId());
        classCourseOrder.setCorpId(userInfo.getCorpId());
        classCourseOrder.setClassId(classInfoId);
        classCourseOrder.setOrderId(dto.getOrderId());
        ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classInfoId);
        Course course = courseMapper.selectByPrimaryKey(dto.getCourseId());
        Product product = productMapper.selectByPrimaryKey(course.getProductId());

        classCourseOrder.setOrderCourseId(dto.getOrderCourseId());
        classCourseOrder.setCourseId(dto.getCourseId());
        classCourseOrder.setStudentId(dto.getStudentId());
        classCourseOrder.setPayStatus(dto.getPayStatus());
        classCourseOrder.setRefundStatus(dto.getRefundStatus());
        classCourseOrder.setOnClassStatus(OnClassStatusEnum.IN_CLASS.getValue());
        classCourseOrder.setJoinClassTime(new Date());
        classCourseOrder.setCreateBy(userInfo.getId());
        classCourseOrder.setCreateTime(new Date());
        classCourseOrder.setUpdateBy(userInfo.getId());
        classCourseOrder.setUpdateTime(new Date());
        classCourseOrder.setIsDeleted(NumberUtils.INTEGER_ZERO);
        classCourseOrder.setIsOccupyStock(NumberUtils.INTEGER_ONE);
        Date classStartDate = classInfo.getStartDate();
        Date classEndDate = classInfo.getEndDate();
        classCourseOrder.setInClassTime(classStartDate);
        classCourseOrder.setOutClassTime(classEndDate);
        // 计算居住天数
        Integer stayDay = calcStayDay(classStartDate, classEndDate);
        if (product.getIsStay().equals(NumberUtils.INTEGER_ONE)) {
            classCourseOrder.setStayDay(Float.valueOf(stayDay));
        } else {
            classCourseOrder.setStayDay(NumberUtils.FLOAT_ZERO);
        }

        return classCourseOrder;
    }

    private Integer calcStayDay(Date classStartDate, Date classEndDate) {
        String startDateStr = DateUtil.dateToDateString(classStartDate, "yyyy-MM-dd");
        String endDateStr = DateUtil.dateToDateString(classEndDate, "yyyy-MM-dd");
        Date startDate = DateUtil.getDate(startDateStr);
        Date endDate = DateUtil.getDate(endDateStr);
        Integer stayDay = (int) Math.floor((endDate.getTime() - startDate.getTime()) / 86400000L) + 1;
        if (stayDay < 0) {
            stayDay = 0;
        }
        return stayDay;
    }

    /**
     * 判断是否满额并自动下线
     * @param corpId 当前企业
     * @param classInfoId 班级ID
     * @param fullCount 满额数
     * @param isAutoOffline 是否自动下线
     * @param courseIdSet 课程ID集合
     */
    private void offlineCourse(String corpId, Long classInfoId, int fullCount, int isAutoOffline, Collection<Long> courseIdSet) {
        if (fullCount > 0 && isAutoOffline == 1 && CollectionUtils.isNotEmpty(courseIdSet)) {
            int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, classInfoId);
            int enableInClassCount = fullCount - inClassCount;
            if (enableInClassCount <= 0) {
                log.info("offlineCourse: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}, courseIdSet:{}",
                        corpId, classInfoId, fullCount, inClassCount, courseIdSet);
                // 已经满班，无法再入班，下线课程
                courseService.offlineCourseList(courseIdSet);
            }
        }
    }
}
