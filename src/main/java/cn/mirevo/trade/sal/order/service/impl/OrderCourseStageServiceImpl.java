/*
 * Creates per-stage rows for order courses, where each row links an order and its course to one
 * stage of that course and starts with class status false. fixUnPayOrder reuses batchInsert to
 * create those rows for the courses of the unpaid orders returned for the current business.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.order.service.OrderCourseStageService;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderCourseStageServiceImpl implements OrderCourseStageService {
    private final static Logger log = LoggerFactory.getLogger(OrderCourseStageServiceImpl.class);

    @Autowired
    private CourseService courseService;

    @Autowired
    private OrderCourseStageMapper orderCourseStageMapper;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    /**
     * Stage ids come from CourseService as a set, so each stage yields one row; the biz and corp
     * ids are taken from the logged-in user rather than from the order course.
     */
    @Override
    public void batchInsert(OrderCourse orderCourse) {
        Set<Long> stageIds = courseService.queryStageIdsByCourseId(orderCourse.getCourseId());
        List<OrderCourseStage> result = new ArrayList<>();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        for (Long stageId : stageIds) {
            OrderCourseStage orderCourseStage = new OrderCourseStage();
            orderCourseStage.setOrderId(orderCourse.getOrderId());
            orderCourseStage.setCourseId(orderCourse.getCourseId());
            orderCourseStage.setSubjectUnitStageId(stageId);
            orderCourseStage.setBizId(currentUser.getBizId());
            orderCourseStage.setCorpId(currentUser.getCorpId());
            orderCourseStage.setClassStatus(false);
            result.add(orderCourseStage);
        }
        // A course with no stages yields an empty list, and the mapper is not called in that case.
        if (CollectionUtils.isNotEmpty(result)) {
            orderCourseStageMapper.batchInsert(result);
        }
    }

    /**
     * Unpaid orders are found by biz id, while their order courses are read by corp id, both taken
     * from the same logged-in user; each order course then gets its stage rows through
     * batchInsert, with one insert call per course.
     */
    @Override
    public void fixUnPayOrder() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        List<Order> orderList = orderMapper.queryUnPayOrder(userInfo.getBizId());
        Set<Long> orderIds = orderList.stream().map(Order::getId).collect(Collectors.toSet());
        List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(userInfo.getCorpId(), orderIds);

        for (OrderCourse orderCourse : orderCourseList) {
            this.batchInsert(orderCourse);
            log.info("batchInsertOrderCouseState order: {}", orderCourse.getOrderId());
        }
    }
}
