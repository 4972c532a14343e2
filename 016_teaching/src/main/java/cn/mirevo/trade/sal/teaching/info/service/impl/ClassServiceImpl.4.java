package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.entity.CourseCgroupListRespDto;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.ClassOrderCourseDto;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.teaching.info.dto.OrderJoinClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassIntoReqDto;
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
    private OrderProtocolRuleMapper orderProtocolRuleMapper;

    @Resource
    private OrderCourseStageMapper orderCourseStageMapper;

    @Resource
    private CgroupCourseMapper cgroupCourseMapper;

    /**
     * Kafka topic used to publish order-join-class events.
     */
    @Value("${kafka.topic.order_join_class}")
    private String orderJoinClassTopic;

    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;

    @Override
    public void intoClass(ClassIntoReqDto reqDto) {
        log.info("intoClass: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        final Long bizId = currentUserInfo.getBizId();
        final String corpId = currentUserInfo.getCorpId();
        final Long userId = currentUserInfo.getId();
        log.info("intoClass: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("intoClass: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        final Long classId = classInfo.getId();
        int fullCount = classInfo.getFullCount();
        // 分布式锁
        String key = String.format("corp_class_%s_%d", corpId, classId);
        distributedLock.lock(key, "", 3, 5 * 3L, 3000L);
        try {
            Integer limitCount = null;
            if (fullCount > 0) {
                // 已经入班数量
                int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, classId);
                // 可入班数量
                int enableInClassCount = fullCount - inClassCount;
                if (enableInClassCount <= 0) {
                    log.info("intoClass: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}", corpId, classId, fullCount, inClassCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已经满班，无法再入班");
                }
                limitCount = enableInClassCount;
            }

            List<OrderQueryResult> orderQueryResultList = orderMapper.queryListByOrderNoList(corpId, classId, reqDto.getOrderNoList(), limitCount, ProtocolCodeEnum.downPayProtocolCodes);
            if (CollectionUtils.isEmpty(orderQueryResultList)) {
                log.info("intoClass: 无可入班订单，corpId:{},reqDto:{}", corpId, reqDto);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无可入班订单");
            }
            Set<Long> joinOrderIdSet = Sets.newHashSet();
            Set<Long> joinCourseIdSet = Sets.newHashSet();
            final Set<Long> courseIds = orderQueryResultList.stream().map(OrderQueryResult::getCourseId).collect(Collectors.toSet());
            final List<Course> courseList = courseMapper.queryListByCorpAndIds(corpId, courseIds);
            Map<Long, Course> courseId2CourseMap = courseList.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
            Set<Long> productIds = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
            final List<Product> productList = productMapper.selectByIds(corpId, productIds);
            Map<Long, Product> productId2ProductMap = productList.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            // 班级关联的阶段
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(
                classInfo.getBizId(), Sets.newHashSet(classInfo.getId()));
            log.info("auto class classId2StageIds:{}", classId2StageIds);
            final Set<Long> orderIds = orderQueryResultList.stream().map(Order::getId).collect(Collectors.toSet());
            List<OrderCourseStage> outStageOrderList  = orderCourseStageMapper.queryOutListByOrderIds(
                classInfo.getBizId(), orderIds);
            // orderId -> stageIds
            Map<Long, Set<Long>> orderId2StageIds = outStageOrderList.stream().collect(Collectors.groupingBy(
                OrderCourseStage::getOrderId, Collectors.mapping(OrderCourseStage::getSubjectUnitStageId, Collectors.toSet())));
            log.info("auto class orderId2StageIds: {}", orderId2StageIds);

            Map<Long, Set<Long>> matchedOrderId2StageIds = new HashMap<>();
            // 订单已入班的记录，已入班的订单不再重复插入
            List<ClassCourseOrder> inClassListByOrderIds  = classCourseOrderMapper.selectInClassListByOrderIds(corpId, classInfo.getId(), orderIds);
            Map<Long, ClassCourseOrder> orderId2ClassCourseOrderMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(inClassListByOrderIds)) {
                orderId2ClassCourseOrderMap = inClassListByOrderIds.stream().collect(Collectors.toMap(ClassCourseOrder::getOrderId, Function.identity()));
            }
            //获取课程组
            List<CourseCgroupListRespDto> courseCgroupListRespDtoList = cgroupCourseMapper.queryCgroupByCourseIds(bizId, courseIds);
            Map<Long, CourseCgroupListRespDto> courseId2CgroupMap = courseCgroupListRespDtoList.stream().collect(Collectors.toMap(CourseCgroupListRespDto::getCourseId, a -> a, (k1, k2) -> k2));
            //查询订单协议规则
            Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
            List<OrderProtocolRule> orderProtocolRules = orderProtocolRuleMapper.selectByOrderIds(corpId, orderIds);
            if (CollectionUtils.isNotEmpty(orderProtocolRules)){
                oprMap = orderProtocolRules.stream().collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
            }
            for (OrderQueryResult result : orderQueryResultList) {
                joinOrderIdSet.add(result.getId());
                joinCourseIdSet.add(result.getCourseId());
                Course course = courseId2CourseMap.get(result.getCourseId());
                Product product = productId2ProductMap.get(course.getProductId());
                ClassOrderCourseDto dto = new ClassOrderCourseDto();
                BeanUtils.copyProperties(result, dto);
                dto.setOrderId(result.getId());
                ClassCourseOrder order = toClassCourseOrder(currentUserInfo, classId, dto);
                order.setBizUnitCode(result.getBizUnitCode());
                order.setInClassTime(classInfo.getStartDate());
                order.setOutClassTime(classInfo.getEndDate());
                Integer stayDay = calcStayDay(classInfo.getStartDate(), classInfo.getEndDate());
                if (product.getIsStay().equals(NumberUtils.INTEGER_ONE)) {
                    order.setStayDay(stayDay.floatValue());
                } else {
                    order.setStayDay(NumberUtils.FLOAT_ZERO);
                }
                Set<Long> orderCourseStageIds = orderId2StageIds.get(order.getOrderId());

                // 匹配班级阶段与订单阶段
                ClassStageOrderStageMatchDto classStageOrderStageMatchDto = getClassOrderMatchedResult(
                    classId2StageIds, orderCourseStageIds
                );
                log.info("into class order class matched: {}", classStageOrderStageMatchDto);
                CourseCgroupListRespDto cgroup = courseId2CgroupMap.get(dto.getCourseId());
                boolean isDownPay  = oprMap.get(dto.getOrderId()) != null
                        && ProtocolCodeEnum.isDownPayProtocol(result.getProtocolCode())
                        && oprMap.get(dto.getOrderId()).getDownPaid();
                //判断线上协议且需要缴纳全款才能操作入班
                if ( cgroup != null && cgroup.getIsFullPayRequired()>0 && order.getPayStatus()!=PayStatusEnum.PAID.getValue()&& !isDownPay){
                    continue;
                }
                // 判断线上协议定金课程组在不在定金范围内
                if (cgroup != null && cgroup.getFrontMoney() > 0
                        && result.getPaidAmount() < cgroup.getFrontMoney()
                        && isDownPay) {
                    log.info("can not into class, getPaidAmount:{}, frontMoney: {}", result.getPaidAmount(), cgroup.getFrontMoney());
                    // 无法入班
                    continue;
                }

                if (orderId2ClassCourseOrderMap.get(result.getId()) == null) {
                    insertClassCourseOrderList.add(order);
                    joinOrderIdSet.add(result.getId());
                    joinCourseIdSet.add(result.getCourseId());
                }
                if (CollectionUtils.isNotEmpty(classStageOrderStageMatchDto.getMatchedStageIds())) {
                    matchedOrderId2StageIds.put(order.getOrderId(), classStageOrderStageMatchDto.getMatchedStageIds());
                }else {
                    log.info("can not match order: {}, class: {}", dto.getOrderId(), classInfo.getId());
                }
            }
            log.info("intoClass: corpId:{},classId:{}, fullCount:{}, joinOrderIdSet:{}, joinCourseIdSet:{} ", corpId, classId, fullCount, joinOrderIdSet, joinCourseIdSet);
            if (CollectionUtils.isNotEmpty(insertClassCourseOrderList)) {
                classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
                // 向订单发送已经入班消息
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(currentUserInfo.getBizId());
                orderJoinClassDto.setClassId(classId);
                orderJoinClassDto.setStudentIds(insertClassCourseOrderList.stream()
                        .map(ClassCourseOrder::getStudentId)
                        .collect(Collectors.toSet()));
                orderJoinClassDto.setCreateTime(new Date());
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }

            // 更新订单课程阶段
            if (CollectionUtils.isNotEmpty(matchedOrderId2StageIds.keySet())) {
                for (Long orderId: matchedOrderId2StageIds.keySet()) {
                    orderCourseStageMapper.updateOrderCourseStage(classInfo.getBizId(), orderId,
                        matchedOrderId2StageIds.get(orderId), NumberUtils.INTEGER_ONE);
                }
            }

            // 判断是否满班，是则下线课程
            offlineCourse(corpId, classId, fullCount, classInfo.getIsAutoOffline(), joinCourseIdSet);

            // 班级已关联的课程
            Set<Long> existCourseIdSet = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, classId);
            // 待增加关联
            Set<Long> addCourseIdSet = Sets.difference(joinCourseIdSet, existCourseIdSet);
            if (CollectionUtils.isNotEmpty(addCourseIdSet)) {
                log.info("intoClass: 关联订单课程到班级中，corpId:{},classId:{}, fullCount:{}, addCourseIdSet:{} ", corpId, classId, fullCount, addCourseIdSet);
            }
        } catch (Exception e) {
            log.error("intoClass: 手动入班异常, corpId:{}, classId:{}, e:{}", corpId, classId, e);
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
