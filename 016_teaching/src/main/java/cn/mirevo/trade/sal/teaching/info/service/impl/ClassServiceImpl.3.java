package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.ClassOrderCourseDto;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.sal.teaching.info.dto.OrderJoinClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassTransferReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassStageOrderStageMatchDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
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
    private CourseMapper courseMapper;
    @Autowired
    private ClassCourseMapper classCourseMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private OrderMapper orderMapper;
    @Autowired
    private ProductMapper productMapper;

    @Resource
    private RedisDistributedLock distributedLock;

    @Resource
    private OrderCourseStageMapper orderCourseStageMapper;

    @Value("${kafka.topic.order_join_class}")
    private String orderJoinClassTopic;

    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;


    @Override
    @Transactional
    public void transferClass(ClassTransferReqDto reqDto) {
        log.info("transferClass: reqDto:{}", reqDto);

        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();

        log.info("transferClass: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        //1.入参校验
        reqDto.validate();
        //2.查询班级
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("transferClass: 无法查询到当前班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "当前班级不存在");
        }
        ClassInfo targetClassInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getTargetClassCode());
        if (targetClassInfo == null) {
            log.info("transferClass: 无法查询到目标班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "目标班级不存在");
        }
        //目标班级的关联课程
        Set<Long> targetCourseIdSet = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, targetClassInfo.getId());
        if (CollectionUtils.isEmpty(targetCourseIdSet)) {
            log.info("transferClass: 目标班级无关联课程，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "目标班级无关联课程");
        }

        List<String> nums = reqDto.getClassCourseOrderIdList();
        List<ClassCourseOrder> reqClassCourseOrderList =
                classCourseOrderMapper.queryListByCorpAndNum(corpId, classInfo.getId(), nums);
        if (CollectionUtils.isEmpty(reqClassCourseOrderList)) {
            log.info("transferClass: 转班订单不在当前班级里，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "转班订单不在当前班级里");
        }

        String key = String.format("corp_class_%s_%d", corpId, targetClassInfo.getId());
        distributedLock.lock(key, "", 3, 15L, 3000L);

        try {
            // 【查询可入班订单】

            //判断目标班级还可入学多少人
            Integer limitCount = null;
            int fullCount = targetClassInfo.getFullCount();
            if (fullCount > 0) {
                int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, targetClassInfo.getId());
                int enableInClassCount = fullCount - inClassCount;
                if (enableInClassCount <= 0) {
                    log.info("transferClass: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}", corpId,
                            targetClassInfo.getId(), fullCount, inClassCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已经满班，无法再入班");
                }
                limitCount = enableInClassCount;
            }

            Set<Long> reqOrderIdSet = reqClassCourseOrderList.stream().map(ClassCourseOrder::getOrderId).collect(Collectors.toSet());
            Map<Long, ClassCourseOrder> reqOrderIdClassCourseOrderMap =
                    reqClassCourseOrderList.stream().collect(Collectors.toMap(ClassCourseOrder::getOrderId, Function.identity()));

            List<OrderQueryResult> orderQueryResultList =
                    orderMapper.queryListByOrderIdList(corpId, targetClassInfo.getId(), reqOrderIdSet, limitCount);

            //目标班级无可入班订单，直接提示。
            if (CollectionUtils.isEmpty(orderQueryResultList)) {
                log.info("transferClass: 无可入班订单：corpId:{}, classId:{}, limitCount:{}", corpId, targetClassInfo.getId(), limitCount);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无可入班订单");
            }
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            Set<Long> joinOrderIdSet = Sets.newHashSet();
            Set<Long> joinCourseIdSet = Sets.newHashSet();
            //查询订单的课程及产品信息

            Set<Long> courseIds = orderQueryResultList.stream().map(OrderQueryResult::getCourseId).collect(Collectors.toSet());
            log.info("transferClass get courseIds: {}", courseIds);
            Set<Long> orderIds = orderQueryResultList.stream().map(Order::getId).collect(Collectors.toSet());
            List<Course> courseList = courseMapper.queryListByCorpAndIds(corpId, courseIds);
            Map<Long, Course> courseId2CourseMap = courseList.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
            Set<Long> productIds = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
            List<Product> productList = productMapper.selectByIds(corpId, productIds);
            Map<Long, Product> productId2ProductMap = productList.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
            //班级阶段信息
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(classInfo.getBizId(), Sets.newHashSet(targetClassInfo.getId()));
            // 出区阶段开通信息
            List<OrderCourseStage> outStageOrderList = orderCourseStageMapper.queryOutListByOrderIds(classInfo.getBizId(), orderIds);
            Map<Long, Set<Long>> orderId2StageIds =
                    outStageOrderList.stream().collect(Collectors.groupingBy(OrderCourseStage::getOrderId,
                            Collectors.mapping(OrderCourseStage::getSubjectUnitStageId, Collectors.toSet())));
            Map<Long, Set<Long>> matchedOrderId2StageIds = new HashMap<>();
            List<ClassCourseOrder> inClassListByOrderIds = classCourseOrderMapper.selectInClassListByOrderIds(corpId,
                    targetClassInfo.getId(), orderIds);

            Map<Long, ClassCourseOrder> orderId2ClassCourseOrderMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(inClassListByOrderIds)) {
                orderId2ClassCourseOrderMap = inClassListByOrderIds.stream().collect(Collectors.toMap(ClassCourseOrder::getOrderId,
                        Function.identity()));
            }
            //列出所有可以进班订单
            for (OrderQueryResult result : orderQueryResultList) {
                ClassOrderCourseDto dto = new ClassOrderCourseDto();
                Course course = courseId2CourseMap.get(result.getCourseId());
                Product product = productId2ProductMap.get(course.getProductId());
                BeanUtils.copyProperties(result, dto);
                dto.setOrderId(result.getId());
                ClassCourseOrder order = toClassCourseOrder(currentUserInfo, targetClassInfo.getId(), dto);
                //获取事业部
                order.setBizUnitCode(result.getBizUnitCode());
                //入班时间默认沿用原订单的入班时间
                order.setJoinClassTime(reqOrderIdClassCourseOrderMap.get(result.getId()).getJoinClassTime());
                order.setInClassTime(targetClassInfo.getStartDate());
                order.setOutClassTime(targetClassInfo.getEndDate());
                Integer stayDay = calcStayDay(targetClassInfo.getStartDate(), targetClassInfo.getEndDate());
                if (product.getIsStay().equals(NumberUtils.INTEGER_ONE)) {
                    order.setStayDay(Float.valueOf(stayDay));
                } else {
                    order.setStayDay(NumberUtils.FLOAT_ZERO);
                }
                // 判断是否有阶段
                Set<Long> orderCourseStageIds = orderId2StageIds.get(order.getOrderId());
                ClassStageOrderStageMatchDto classStageOrderStageMatchDto = getClassOrderMatchedResult(classId2StageIds,
                        orderCourseStageIds);
                if (orderId2ClassCourseOrderMap.get(result.getId()) == null) {
                    insertClassCourseOrderList.add(order);
                    joinOrderIdSet.add(result.getId());
                    joinCourseIdSet.add(result.getCourseId());
                }
                //最匹配的阶段
                if (CollectionUtils.isNotEmpty(classStageOrderStageMatchDto.getMatchedStageIds())) {
                    matchedOrderId2StageIds.put(order.getOrderId(), classStageOrderStageMatchDto.getMatchedStageIds());
                } else {
                    log.info("can not match order: {}, class: {}", dto.getOrderId(), classInfo.getId());
                }
            }

            log.info("transferClass: 入班：corpId:{}, classId:{}, joinOrderIdSet:{}, joinCourseIdSet:{}", corpId,
                    targetClassInfo.getId(), joinOrderIdSet, joinCourseIdSet);

            if (CollectionUtils.isNotEmpty(insertClassCourseOrderList)) {
                //写入订单关联班级
                classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
                // 发送入班消息
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(currentUserInfo.getBizId());
                orderJoinClassDto.setClassId(targetClassInfo.getId());
                orderJoinClassDto.setStudentIds(insertClassCourseOrderList
                        .stream()
                        .map(ClassCourseOrder::getStudentId)
                        .collect(Collectors.toSet()));
                orderJoinClassDto.setCreateTime(new Date());
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }
            // 订单的阶段信息写入
            if (CollectionUtils.isNotEmpty(matchedOrderId2StageIds.keySet())) {
                for (Long orderId : matchedOrderId2StageIds.keySet()) {
                    orderCourseStageMapper.updateOrderCourseStage(classInfo.getBizId(),
                            orderId, matchedOrderId2StageIds.get(orderId), NumberUtils.INTEGER_ONE);
                }
            }
            log.info("transferClass: 已转班：corpId:{}, classId:{}, joinOrderIdSet:{}", corpId,
                    targetClassInfo.getId(), joinOrderIdSet);

            //原班级中已转入目标班级的订单，状态更新为转班
            classCourseOrderMapper.updateClassOrderStatus(corpId, classInfo.getId(), userId,
                    OnClassStatusEnum.TRANSFER_CLASS.getValue(), joinOrderIdSet, NumberUtils.INTEGER_ZERO);

            //按目标班级的满班人数及自动下线设置处理课程下线
            offlineCourse(corpId, targetClassInfo.getId(), targetClassInfo.getFullCount(),
                    targetClassInfo.getIsAutoOffline(), joinCourseIdSet);

            //转入课程中目标班级范围以外的课程，暂不处理
            Set<Long> addCourseIdSet = Sets.difference(joinCourseIdSet, targetCourseIdSet);
            if (CollectionUtils.isNotEmpty(addCourseIdSet)) {
            }
        } catch (Exception e) {
            log.error("transferClass: 转班异常, corpId:{}, classId:{}", corpId, targetClassInfo.getId(), e);
            String tipMsg = "系统开小差了，请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        } finally {
            distributedLock.unlock(key);
        }
    }

}
