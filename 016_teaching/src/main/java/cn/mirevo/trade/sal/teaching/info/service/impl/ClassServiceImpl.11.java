package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.course.dto.CourseNoQueryResult;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.entity.CourseCgroupListRespDto;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.ClassOrderCourseDto;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourse;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassTeacher;
import cn.mirevo.trade.dal.teaching.entity.Classroom;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassTeacherMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.req.ClassNoReqDto;
import cn.mirevo.trade.sal.common.service.SequenceService;
import cn.mirevo.trade.sal.teaching.info.dto.OrderJoinClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassAddReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassStageOrderStageMatchDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class ClassServiceImpl implements ClassService {

    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    @Autowired
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private ClassroomMapper classroomMapper;

    @Autowired
    private NodeService nodeService;
    @Resource
    private SequenceService sequenceService;

    @Autowired
    private CourseMapper courseMapper;

    @Autowired
    private ClassCourseMapper classCourseMapper;

    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;

    @Autowired
    private OrderCourseMapper orderCourseMapper;

    @Autowired
    private OrderMapper orderMapper;

    @Resource
    private RedisDistributedLock distributedLock;

    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private OrderCourseStageMapper orderCourseStageMapper;

    @Resource
    private CgroupCourseMapper cgroupCourseMapper;

    @Resource
    private ClassTeacherMapper classTeacherMapper;

    @Value("${kafka.topic.order_join_class}")
    private String orderJoinClassTopic;

    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;

    private Long insertClassInfo(CurrentUserInfo currentUserInfo, ClassAddReqDto reqDto,
                                List<String> courseCodeList,List<Course> courseList) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        // 添加班级信息
        String classRoomNum = reqDto.getClassroomId();
        String firstCourseCode = courseCodeList.get(0);
        CourseNoQueryResult result = courseMapper.queryCourseNoByCode(corpId, firstCourseCode);
        Preconditions.checkArgument(result != null, "查询不到编码信息");
        Long branchSchoolId = result.getBranchSchoolId();
        Map<Long, String> branchSchoolIdCodeMap = nodeService.getOrgCodeByIds(bizId,
                Collections.singleton(branchSchoolId));
        String branchSchoolCode = branchSchoolIdCodeMap.get(branchSchoolId);
        Preconditions.checkArgument(StringUtils.isNotBlank(branchSchoolCode), "分校编码不能为空");
        ClassNoReqDto classNoReqDto = reqDto.toClassNoReqDto(currentUserInfo, branchSchoolCode, result);
        String code = sequenceService.genClassNo(classNoReqDto);
        ClassInfo classInfo = reqDto.toClassInfo(currentUserInfo);
        classInfo.setClassCode(code);
        if (StringUtils.isNotBlank(classRoomNum)) {
            Classroom classroom = classroomMapper.queryByCorpAndNum(corpId, classRoomNum);
            if (classroom != null) {
                classInfo.setClassroomId(classroom.getId());
            }
        }
        if (Objects.nonNull(reqDto.getSupervisorId())) {
            classInfo.setSupervisorId(reqDto.getSupervisorId());
        }
        classInfoMapper.insertSelective(classInfo);
        return classInfo.getId();
    }

    private void insertClassTeacher(CurrentUserInfo currentUserInfo, Long classInfoId, List<Long> teacherIds) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        Date now = new Date();
        List<ClassTeacher> insertClassTeacherList = Lists.newArrayList();
        for (Long teacherId : teacherIds) {
            ClassTeacher classTeacher = new ClassTeacher();
            classTeacher.setBizId(bizId);
            classTeacher.setCorpId(corpId);
            classTeacher.setCreateBy(userId);
            classTeacher.setUpdateBy(userId);
            classTeacher.setClassId(classInfoId);
            classTeacher.setCreateTime(now);
            classTeacher.setUpdateTime(now);
            classTeacher.setTeacherId(teacherId);
            insertClassTeacherList.add(classTeacher);
        }
        classTeacherMapper.batchInsert(insertClassTeacherList);
    }

    /**
     * 批量添加班级与课程的关联信息
     */
    private void insertClassCourse(CurrentUserInfo currentUserInfo, Long classInfoId,
                                    List<Course> courseList) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        List<ClassCourse> insertClassCourseList = Lists.newArrayList();
        // 添加班级课程关系
        for (Course course : courseList) {
            ClassCourse classCourse = new ClassCourse();
            classCourse.setBizId(bizId);
            classCourse.setCorpId(corpId);
            classCourse.setClassId(classInfoId);
            classCourse.setCourseId(course.getId());
            classCourse.setBizUnitCode(course.getBizUnitCode());
            insertClassCourseList.add(classCourse);
        }

        if (CollectionUtils.isNotEmpty(insertClassCourseList)) {
            classCourseMapper.batchInsert(insertClassCourseList);
        }
    }

    /**
     * 批量添加班级与课程的关联信息
     */
    private void insertClassCourse(CurrentUserInfo currentUserInfo, Long classInfoId, Collection<Long> courseIdList) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        Map<Long, String> courseId2BizUnitCodeMap =
                courseMapper.selectBizUnitCodeByCourseIds(corpId, courseIdList);

        List<ClassCourse> insertClassCourseList = Lists.newArrayList();
        // 添加班级课程关系
        for (Long courseId : courseIdList) {
            ClassCourse classCourse = new ClassCourse();
            classCourse.setBizId(bizId);
            classCourse.setCorpId(corpId);
            classCourse.setClassId(classInfoId);
            classCourse.setCourseId(courseId);
            classCourse.setBizUnitCode(courseId2BizUnitCodeMap.get(courseId));
            insertClassCourseList.add(classCourse);
        }

        if (CollectionUtils.isNotEmpty(insertClassCourseList)) {
            classCourseMapper.batchInsert(insertClassCourseList);
        }
    }

    /**
     * 自动入班，创建班级时自动匹配课程对应的订单课程关联到班级中，班级只能容纳一定数量的订单课程
     */
    private void insertClassCourseOrder(CurrentUserInfo userInfo, Long classInfoId, int fullCount,
                                        Set<Long> courseIdSet, int isAutoOffline, Long fromClassInfoId) {
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();

        String key = String.format("corp_class_%s_%d", corpId, classInfoId);
        distributedLock.lock(key, "", 3, 15L,
                3000L);
        try {


            // 自动关联课程进订单课程，限制容量
            Integer limitCount = null;
            if (fullCount > 0) {
                // 班级已容纳订单数限制
                int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, classInfoId);
                int enableInClassCount = fullCount - inClassCount;
                if (enableInClassCount <= 0) {
                    log.info("insertClassCourseOrder: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}, courseIdSet:{}",
                            corpId, classInfoId, fullCount, inClassCount,
                            courseIdSet);
                    return;
                }
                limitCount = enableInClassCount;
            }

            List<OrderCourseStage> intoOrderCourseList = new ArrayList<>();
            //如果fromClassInfoId不为空，取fromClassInfoId的数据，否则取out班的数据
            if (fromClassInfoId != null) {
                log.info("import class order fromClass: {}, toClass: {}", fromClassInfoId, classInfoId);
                List<ClassCourseOrder> classCourseOrderList =
                        classCourseOrderMapper.queryInClassListByCorpAndClassId(corpId, fromClassInfoId);
                for (ClassCourseOrder item : classCourseOrderList) {
                    OrderCourseStage orderCourseStage = new OrderCourseStage();
                    orderCourseStage.setOrderId(item.getOrderId());
                    orderCourseStage.setCourseId(item.getCourseId());
                    intoOrderCourseList.add(orderCourseStage);
                }
            } else {
                intoOrderCourseList =
                        orderCourseStageMapper.queryOutOrderListByCourseIds(userInfo.getBizId(), courseIdSet, limitCount);
            }
            if (CollectionUtils.isEmpty(intoOrderCourseList)) {
                log.info("insertClassCourseOrder: 根据课程id无法查询到订单：" +
                                "corpId:{}, classId:{}, courseIdSet:{}",
                        corpId, classInfoId, courseIdSet);
                return;
            }
            Set<Long> orderIds = intoOrderCourseList.stream()
                    .map(OrderCourseStage::getOrderId)
                    .collect(Collectors.toSet());
            log.info("create class into class orderIds: {}", orderIds);
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            //把orderId进到所有的班里面 如果一个订单下多个单元科目 只要有任意单元科目属于班级 就可以入班
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(userInfo.getBizId(), Sets.newHashSet(classInfoId));
            log.info("create class into class classId2StageIds: {}, curDate:{}", classId2StageIds, new Date());
            List<OrderCourseStage> outStageOrderList = new ArrayList<>();
            if (fromClassInfoId != null) {
                //都允许入班
                outStageOrderList = orderCourseStageMapper.queryListByOrderIds(userInfo.getBizId(), orderIds);

            } else {
                //只允许处于out班状态入班
                outStageOrderList = orderCourseStageMapper.queryOutListByOrderIds(userInfo.getBizId(), orderIds);
            }
            Map<Long, Set<Long>> orderId2StageIds = outStageOrderList
                    .stream()
                    .collect(Collectors.groupingBy(OrderCourseStage::getOrderId,
                            Collectors.mapping(OrderCourseStage::getSubjectUnitStageId, Collectors.toSet())));
            log.info("create class into class orderId2StageIds: {}", orderId2StageIds);
            Map<Long, Set<Long>> matchedOrderId2StageIds = new HashMap<>();
            Set<Long> joinOrderIdSet = Sets.newHashSet();
            Set<Long> joinCourseIdSet = Sets.newHashSet();

            List<ClassOrderCourseDto> classOrderCourseList =
                    buildClassOrderCourseList(userInfo, intoOrderCourseList);

            List<ClassCourseOrder> inClassListByOrderIds
                    = classCourseOrderMapper.selectInClassListByOrderIds(corpId, classInfoId, orderIds);

            List<Order> waitIntoClassOrders = orderMapper.queryByIds(bizId, orderIds);

            Map<Long, Order> orderId2Order = waitIntoClassOrders.stream()
                    .collect(Collectors.toMap(Order::getId, Function.identity()));
            Map<Long, ClassCourseOrder> orderId2ClassCourseOrderMap = new HashMap<>();

            if (CollectionUtils.isNotEmpty(inClassListByOrderIds)) {
                orderId2ClassCourseOrderMap = inClassListByOrderIds.stream()
                        .collect(Collectors.toMap(ClassCourseOrder::getOrderId, Function.identity()));
            }
            Set<Long> waitIntoClassCourseIds = classOrderCourseList.stream()
                    .map(ClassOrderCourseDto::getCourseId)
                    .collect(Collectors.toSet());
            List<CourseCgroupListRespDto> courseCgroupListRespDtoList =
                    cgroupCourseMapper.queryCgroupByCourseIds(bizId, waitIntoClassCourseIds);
            log.info("courseCgroupListRespDtoList: {}", courseCgroupListRespDtoList);
            Map<Long, CourseCgroupListRespDto> courseId2CgroupMap = courseCgroupListRespDtoList.stream()
                    .collect(Collectors.toMap(CourseCgroupListRespDto::getCourseId, a -> a, (k1, k2) -> k2));
            List<OrderProtocolRule> orderProtocolRules = orderProtocolRuleMapper.selectByOrderIds(corpId, orderIds);
            Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(orderProtocolRules)) {
                 oprMap = orderProtocolRules.stream()
                         .collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
            }
            for (ClassOrderCourseDto dto : classOrderCourseList) {
                ClassCourseOrder order = toClassCourseOrder(userInfo, classInfoId, dto);
                CourseCgroupListRespDto cgroup = courseId2CgroupMap.get(dto.getCourseId());
                // 先校验全款配置 再校验首付配置
                Order orderDetail = orderId2Order.get(dto.getOrderId());
                boolean isDownPay = oprMap.get(dto.getOrderId()) != null &&
                        ProtocolCodeEnum.isDownPayProtocol(orderDetail.getProtocolCode())
                        && oprMap.get(dto.getOrderId()).getDownPaid();
                log.info("intoClass orderNo: {}, isDownPay: {}", orderDetail.getOrderNo(), isDownPay);
                if (cgroup != null && cgroup.getIsFullPayRequired() > 0  &&
                        order.getPayStatus() != PayStatusEnum.PAID.getValue() && !isDownPay) {
                    log.info("full pay required money required can not into class, orderNo: {} getPaidAmount:{}, frontMoney: {}",
                            orderDetail.getOrderNo(), orderDetail.getPaidAmount(), cgroup.getFrontMoney());
                    continue;
                } else if (cgroup != null && cgroup.getFrontMoney() > 0 &&
                        orderDetail.getPaidAmount() < cgroup.getFrontMoney() && !isDownPay &&
                        orderDetail.getPayStatus() != PayStatusEnum.PAID.getValue()) {
                    log.info("front money required can not into class, orderNo: {} getPaidAmount:{}, frontMoney: {}",
                            orderDetail.getOrderNo(), orderDetail.getPaidAmount(), cgroup.getFrontMoney());
                    continue;
                }
                order.setBizUnitCode(dto.getBizUnitCode());
                ClassStageOrderStageMatchDto classStageOrderStageMatchDto =  getClassOrderMatchedResult(classId2StageIds, orderId2StageIds.get(dto.getOrderId()));
                if (!CollectionUtils.isNotEmpty(classStageOrderStageMatchDto.getMatchedClassIds()) &&
                        fromClassInfoId == null) {
                    log.info("create class can not match class : {}, order: {}", classInfoId, dto.getOrderId());
                    continue;
                }
                if (orderId2ClassCourseOrderMap.get(dto.getOrderId()) == null) {
                    joinOrderIdSet.add(dto.getOrderId());
                    joinCourseIdSet.add(dto.getCourseId());
                    insertClassCourseOrderList.add(order);
                }
                matchedOrderId2StageIds.put(order.getOrderId(), classStageOrderStageMatchDto.getMatchedStageIds());
            }

            log.info("insertClassCourseOrder：自动入班订单: " +
                            "corpId:{}, classId:{}, joinOrderIdSet:{}, joinCourseIdSet:{}",
                    corpId, classInfoId, joinOrderIdSet, joinCourseIdSet);

            if (CollectionUtils.isNotEmpty(insertClassCourseOrderList)) {
                classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
                //发送订单加入班级消息
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(userInfo.getBizId());
                orderJoinClassDto.setClassId(classInfoId);
                orderJoinClassDto.setStudentIds(insertClassCourseOrderList.
                        stream().map(ClassCourseOrder::getStudentId).collect(Collectors.toSet()));
                orderJoinClassDto.setCreateTime(new Date());
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }
            if (CollectionUtils.isNotEmpty(matchedOrderId2StageIds.keySet())) {
                //更新匹配到的订单阶段状态
                for (Long orderId: matchedOrderId2StageIds.keySet()) {
                    orderCourseStageMapper.updateOrderCourseStage(userInfo.getBizId(), orderId,
                            matchedOrderId2StageIds.get(orderId), NumberUtils.INTEGER_ONE);
                }

            }
            // 自动满班下课
            offlineCourse(corpId, classInfoId, fullCount, isAutoOffline, courseIdSet);
        } catch (Exception e) {
            log.error("insertClassCourseOrder: 自动入班异常, " +
                            "corpId:{}, classId:{}",
                    corpId, classInfoId, e);
        } finally {
            distributedLock.unlock(key);
        }

    }

    private List<ClassOrderCourseDto> buildClassOrderCourseList(CurrentUserInfo userInfo,
                                                                List<OrderCourseStage> insertClassCourseOrderList) {
        List<ClassOrderCourseDto> result = new ArrayList<>();
        Set<Long> orderIds = insertClassCourseOrderList.stream()
                .map(OrderCourseStage::getOrderId)
                .collect(Collectors.toSet());
        List<Order> orderList = orderMapper.queryByIds(userInfo.getBizId(), orderIds);
        Map<Long, Order> orderId2OrderMap = orderList.stream()
                .collect(Collectors.toMap(Order::getId, Function.identity()));

        List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(userInfo.getCorpId(), orderIds);
        Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourseList.stream()
                .collect(Collectors.toMap(OrderCourse::getOrderId, Function.identity()));

        insertClassCourseOrderList.forEach(item -> {
            ClassOrderCourseDto classOrderCourseDto = new ClassOrderCourseDto();
            Order order = orderId2OrderMap.get(item.getOrderId());
            if (order == null) {
                return;
            }
            if (order.getPaidAmount() <= 0L
                    && order.getPayStatus() != 3
                    || order.getIsEffective() != 1
                    || order.getRefundStatus() !=  RefundStatusEnum.NONE.getValue()) {
                log.info("订单没有支付，不能入班 orderId:{}", order.getId());
                return;
            }
            classOrderCourseDto.setOrderId(item.getOrderId());
            classOrderCourseDto.setCourseId(item.getCourseId());
            classOrderCourseDto.setOrderCourseId(orderId2OrderCourseMap.get(item.getOrderId()).getId());
            classOrderCourseDto.setStudentId(order.getStudentId());
            classOrderCourseDto.setPayStatus(order.getPayStatus());
            classOrderCourseDto.setRefundStatus(order.getRefundStatus());
            classOrderCourseDto.setBizUnitCode(orderId2OrderCourseMap.get(item.getOrderId()).getBizUnitCode());
            result.add(classOrderCourseDto);
        });
        return result;
    }

}
