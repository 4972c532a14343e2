package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.course.entity.Cgroup;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CgroupMapper;
import cn.mirevo.trade.dal.order.dto.ClassOrderCourseDto;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.sal.teaching.info.dto.OrderJoinClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassStageOrderStageMatchDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import java.text.SimpleDateFormat;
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClassServiceImpl implements ClassService {

    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    @Autowired
    private ClassInfoMapper classInfoMapper;

    @Autowired
    private ClassCourseMapper classCourseMapper;

    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;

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
    private CgroupMapper cgroupMapper;

    @Value("${kafka.topic.order_join_class}")
    private String orderJoinClassTopic;

    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;

    @Override
    @Transactional
    public void autoIntoClass(Order order, OrderCourse orderCourse) {
        log.info("auto into class order: {}, orderCourse: {}", order.getOrderNo(), orderCourse.getCourseId());
        if (order == null || StringUtils.isBlank(order.getCorpId()) || order.getBizId() == null || order.getId() == null) {
            log.info("autoIntoClass: 订单为空， order:{}", order);
            return;
        }
        if (orderCourse == null || orderCourse.getCourseId() == null) {
            log.info("autoIntoClass: 订单课程为空, orderCourse:{}", orderCourse);
            return;
        }

        //判断是否满足入班条件
        if ((order.getPaidAmount() <= 0 && order.getPayStatus().intValue() != 3)
                || order.getIsEffective().intValue() != 1
                || order.getRefundStatus().intValue() != 1) {
            log.info("autoIntoClass: 订单不满足入班条件, order:{}", order);
            return;
        }

        boolean canAutoIntoClass = true;
        Long bizId = order.getBizId();
        String corpId = order.getCorpId();
        Long courseId = orderCourse.getCourseId();
        //订课时如果参与了cgroup，有定金要求需要满足定金
        Long cgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(order.getBizId(), courseId);
        if (cgroupId != null) {
            Cgroup cgroup = cgroupMapper.selectById(bizId, cgroupId);
            if (cgroup.getFrontMoney() > 0 && order.getPaidAmount() < cgroup.getFrontMoney()
                    && order.getPayStatus().intValue() != PayStatusEnum.PAID.getValue()) {
                log.info("有定金要求，不能入班: 订单{}, frontMoney: {}, paidAmount: {}, student:{}"
                        , order.getOrderNo(), cgroup.getFrontMoney(), order.getPaidAmount()
                        , order.getStudentId());
                canAutoIntoClass = false;
            }

            Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
            List<OrderProtocolRule> orderProtocolRules =
                    orderProtocolRuleMapper.selectByOrderIds(corpId, Sets.newHashSet(order.getId()));
            if (CollectionUtils.isNotEmpty(orderProtocolRules)) {
                oprMap = orderProtocolRules.stream()
                        .collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
            }
            if (cgroup.getIsFullPayRequired() > 0 && order.getPayStatus().intValue() != PayStatusEnum.PAID.getValue()) {
                log.info("有全款占位要求，不能入班: 订单{}, isFullPayRequired: {}, paidAmount: {}, student:{}"
                        , order.getOrderNo(), cgroup.getIsFullPayRequired(), order.getPaidAmount()
                        , order.getStudentId());
                canAutoIntoClass = false;
            }
            if (oprMap.get(order.getId()) != null && oprMap.get(order.getId()).getDownPayProtocol()
                    && oprMap.get(order.getId()).getDownPaid()) {
                canAutoIntoClass = true;
            }
        }

        if (!canAutoIntoClass) {
            log.info("占位要求，不能入班: 订单{},  paidAmount: {}, student:{}"
                    , order.getOrderNo(), order.getPaidAmount() , order.getStudentId());
            return;
        }

        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setCorpId(corpId);
        userInfo.setBizId(order.getBizId());
        userInfo.setId(order.getCreateBy());

        String key = String.format("class_order_%s_%d", corpId, order.getId());
        distributedLock.lock(key, "", 3, 15L,  3 * 1000L);
        // 记录入班时间
        Date joinClassTime = null;
        try {
            Set<Long> expectClassIds = Sets.newHashSet();
            // 如果是续费订单、投诉续费订单时，尝试查找上一笔订单对应的最近一个班级，若没找到则需铺课
            Order originOrder = orderMapper.selectByCode(order.getCorpId(), order.getOriginOrderNo());
            if (Objects.nonNull(originOrder)) {
                log.info("订单:{}对应的原订单编号为:{}", order.getOrderNo(), originOrder.getOrderNo());
                ClassCourseOrder classCourseOrder = classCourseOrderMapper
                    .selectByCorpIdAndOrderId(corpId, originOrder.getId(), null, NumberUtils.INTEGER_ONE);
                if (Objects.nonNull(classCourseOrder)) {
                    //清除冻结库存
                    classCourseOrderMapper.clearIsOccupyStockById(classCourseOrder.getId());
                    Set<Long> courseIds = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId,
                        classCourseOrder.getClassId());
                    if (CollectionUtils.isNotEmpty(courseIds) && courseIds.contains(orderCourse.getCourseId())) {
                        expectClassIds.add(classCourseOrder.getClassId());
                        //这里在同一cgroup下的订单续费才相当于升班，其他情况比如不同科同cgroup时，续费前后订单所在班级是不同的，属于重新入班
                        Long originOrderCourseCgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, classCourseOrder.getCourseId());
                        Long orderCourseCgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, orderCourse.getCourseId());
                        if (originOrderCourseCgroupId != null && orderCourseCgroupId != null
                            && originOrderCourseCgroupId.equals(orderCourseCgroupId)) {
                            log.info("autointo class find same cgroup orderNo: {}, orderCourseCgroupId: {}",
                                order.getOrderNo(), orderCourseCgroupId);
                            joinClassTime = classCourseOrder.getJoinClassTime();
                        }
                    }
                }
            }
            if (CollectionUtils.isEmpty(expectClassIds)) {
                List<ClassInfo> classInfoList = classInfoMapper.queryClassListByCourseId(corpId, courseId);
                if (CollectionUtils.isEmpty(classInfoList)) {
                    log.info("autoIntoClass: 可入班级列表为空, corpId:{}, orderCourseId:{},courseId:{} ",corpId, orderCourse.getId(), courseId);
                    return;
                }
                Set<Long> classIdSet = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
                Map<Long, Integer> inClassMap = classCourseOrderMapper
                    .queryInClassCount(corpId, classIdSet, null, NumberUtils.INTEGER_ONE);
                for (ClassInfo info: classInfoList) {

                    int inClassCount = inClassMap.get(info.getId()) == null ? 0 : inClassMap.get(info.getId());
                    log.info("班级classid:{}设置的满班人数为:{},已入班人数为:{}",info.getId(), info.getFullCount(), inClassCount);
                    if (info.getFullCount() <= 0) {
                        expectClassIds.add(info.getId());
                        continue;
                    }
                    int enableInClassCount = info.getFullCount() - inClassCount;
                    if (enableInClassCount > 0) {
                        expectClassIds.add(info.getId());
                    }
                }

                if (CollectionUtils.isEmpty(expectClassIds)) {
                    log.info("autoIntoClass: 可入班班级都满了，找不到可以入的班级，corpId:{}, courseId:{}", corpId, courseId);
                    return;
                }
            }


            // 预期入班班级  班级 对应 阶段策略
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(order.getBizId(), expectClassIds);
            log.info("query expect classIds {}", classId2StageIds);
            // 订单已匹配阶段
            Set<Long> orderCourseStageIds = orderCourseStageMapper.queryOutClassStageIds(order.getBizId(), order.getId());
            log.info("query order out stageIds: {}", orderCourseStageIds);
            ClassStageOrderStageMatchDto matchedResult = getClassOrderMatchedResult(classId2StageIds, orderCourseStageIds);
            log.info("auto into class match class order result: {}",matchedResult);
            // 匹配上的班
            Set<Long> matchedClassIds = matchedResult.getMatchedClassIds();
            // 匹配上的阶段
            Set<Long> matchedStageIds = matchedResult.getMatchedStageIds();

            List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(userInfo.getCorpId(), matchedClassIds);
            Map<Long, ClassInfo> classId2ClassInfoMap = classInfoList.stream()
                .collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
            for (Long classId : matchedClassIds) {
                log.info("autoIntoClass: 订单自动入班，corpId:{}, classId:{}, courseId:{}, order:{}", corpId, classId, courseId, order.getId());
                ClassOrderCourseDto dto = new ClassOrderCourseDto();
                BeanUtils.copyProperties(order, dto);
                dto.setOrderId(order.getId());
                dto.setOrderCourseId(orderCourse.getId());
                dto.setCourseId(courseId);

                ClassCourseOrder classCourseOrder = toClassCourseOrder(userInfo, classId, dto);
                if (joinClassTime != null) {
                    classCourseOrder.setJoinClassTime(joinClassTime);
                }
                // 会计科目
                classCourseOrder.setBizUnitCode(orderCourse.getBizUnitCode());
                if (!classCourseOrderMapper.isOrderInClass(corpId, order.getId(), classId)) {
                    classCourseOrderMapper.insert(classCourseOrder);
                    OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                    orderJoinClassDto.setBizId(userInfo.getBizId());
                    orderJoinClassDto.setClassId(classCourseOrder.getClassId());
                    orderJoinClassDto.setStudentIds(Sets.newHashSet(classCourseOrder.getStudentId()));
                    orderJoinClassDto.setCreateTime(new Date());
                    kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
                }
                offlineCourse(corpId, classId, classId2ClassInfoMap.get(classId).getFullCount(),
                    classId2ClassInfoMap.get(classId).getIsAutoOffline(), Collections.singleton(courseId));
                // 送res提醒消息
                remindForNewOrder(userInfo,classId2ClassInfoMap.get(classId), orderCourse.getOrderId());
            }

            // 更新订单课程阶段
            orderCourseStageMapper.updateOrderCourseStage(order.getBizId(), order.getId(), matchedStageIds,
                    NumberUtils.INTEGER_ONE);
        } catch (Exception e) {
            log.info("autoIntoClass: 订单自动入班异常, corpId:{}, orderId:{}, e:", corpId, order.getId(), e);
        } finally {
            distributedLock.unlock(key);
        }
    }

    /**
     * 按订单退班；forceQuitClass 为 false 时仅在班级结课前退班
     * @param corpId
     * @param orderId
     * @param userId
     * @param forceQuitClass
     */
    private void quitClassByClassEndTime(String corpId, Long orderId, Long userId, boolean forceQuitClass) {
        log.info("进行退班操作: 订单: {}, forceQuitClass: {}", orderId, forceQuitClass);
        List<ClassCourseOrder> classCourseOrder = classCourseOrderMapper
            .selectClassByOrderId(corpId, orderId, OnClassStatusEnum.IN_CLASS.getValue(), null);
        if (CollectionUtils.isNotEmpty(classCourseOrder)) {
            for (ClassCourseOrder cco : classCourseOrder) {
                ClassInfo existClass = classInfoMapper.selectByPrimaryKey(cco.getClassId());
                if (forceQuitClass) {
                    // 正常订单退款、转让，强制退班
                    log.info("强制退班: classId: {}, classEndDate: {}, orderId: {}"
                        , cco.getClassId(), existClass.getEndDate(), orderId);
                    classCourseOrderMapper.updateStatusByOrderIds(corpId, existClass.getId(), userId
                        , OnClassStatusEnum.QUIT_CLASS.getValue(), Collections.singleton(orderId)
                        , NumberUtils.INTEGER_ZERO);
                } else {
                    // 占位转课订单特殊处理：未到结课日期允许退班，已到结课日期不允许退班；
                    if (new Date().before(existClass.getEndDate())) {
                        log.info("占位转课退班: classId: {}, classEndDate: {}, orderId: {}"
                            , cco.getClassId(), existClass.getEndDate(), orderId);
                        classCourseOrderMapper.updateStatusByOrderIds(corpId, existClass.getId(), userId
                            , OnClassStatusEnum.QUIT_CLASS.getValue(), Collections.singleton(orderId), null);
                    } else {
                        log.info("autoQuitClass: 退班已经结课， 不能退班， orderId: {}, class: {}", orderId, existClass.getClassCode());
                    }
                }
            }
        } else {
            log.info("根据订单，没找到在班记录, 不能退班， orderId: {}", orderId);
        }
    }

    @Override
    public void autoQuitClass(String corpId, Long userId,
                              Integer refundStatus, Collection<Long> orderIds,
                              Order refundOrder, Boolean isSendRemind) {
        if (CollectionUtils.isEmpty(orderIds) || StringUtils.isBlank(corpId) || userId == null) {
            log.info("autoIntoClass: 订单id为空, corpId:{}, userId:{}, orderIds:{}", corpId, userId, orderIds);
            return;
        }

        // 满足条件，发送退班提醒的情况，可发送 退班提醒消息；
        if(isSendRemind) {
            try {
                remindForQuitClass(corpId, userId, refundStatus, orderIds);
            } catch (Exception e) {
                log.warn("autoQuitClass: corpId:{}, e:{}", corpId, e);
            }
        }

        log.info("autoQuitClass: 自动出班: corpId:{}, userId:{}, orderIds:{}, refundStatus:{}, refundOrder:{}"
                , corpId, userId, orderIds, refundStatus, refundOrder.getOrderNo());
        List<ClassCourseOrder> classCourseOrderList = classCourseOrderMapper
            .selectByCorpIdAndOrderIds(corpId, orderIds, OnClassStatusEnum.IN_CLASS.getValue(), null);
        if (CollectionUtils.isEmpty(classCourseOrderList)) {
            log.info("classCourseOrder不存在订单, 订单: {}", orderIds);
            return;
        }

        if (CollectionUtils.isNotEmpty(orderIds)) {
            if (RefundStatusEnum.TRANSFERRED.getValue() == refundStatus || RefundStatusEnum.TRANSFERRING.getValue() == refundStatus) {
                // 占位退班
                orderIds.forEach(orderId -> {
                    quitClassByClassEndTime(corpId, orderId, userId, false);
                });
            } else {
                // 正常订单退款、转让，强制退班
                orderIds.forEach(orderId -> {
                    quitClassByClassEndTime(corpId, orderId, userId, true);
                });
            }
        }
    }

    @Override
    public void exportClassOrder(ClassOrderReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        log.info("exportClassOrder: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("exportClassOrder: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        //文件名与工作表名
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级订单详情_" + formatDateStr;
        String sheetName = "班级订单详情";

        try {
            //初始数据
            List<ClassOrderExportRespDto> respDtoList = buildClassOrderExportList(reqDto);
            //导出
            PojoExport2Excel.printByAnnotation(respDtoList, ClassOrderExportRespDto.class, request,
                response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassOrder, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出班级订单详情异常");
        }
    }

}
