/*
 * Lists the class enrolments of one order, and recomputes and saves the stay-day count of every
 * class enrolment in the current user's corp. Both methods take the corp from the logged-in user
 * on each call and share no state beyond the injected mappers. The listing follows the order to
 * its main course and product, and returns an empty list when a full-payment rule is unmet;
 * otherwise it adds class, status and charge-man details to each enrolment. The fix loads courses,
 * products, classes and orders in bulk into id-keyed maps, works out each row's days in memory,
 * and writes them all with one batch update.
 */
package cn.mirevo.trade.sal.teaching.info.service.impl;

import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassCourseOrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassCourseOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassCourseOrderService;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 班课订单相关接口
 */
@Service
public class ClassCourseOrderServiceImpl implements ClassCourseOrderService {

    private static final Logger log = LoggerFactory.getLogger(ClassCourseOrderServiceImpl.class);


    /**
     * Used by key: by corp and order code in the listing, and by the user's biz id in the stay-day
     * fix.
     */
    @Resource
    private OrderMapper orderMapper;

    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;

    @Autowired
    private ClassInfoMapper classInfoMapper;

    @Autowired
    private ScrmUserService scrmUserService;

    @Resource
    private CourseMapper courseMapper;

    @Resource
    private ProductMapper productMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    /**
     * Used only to test whether the order's main course requires full payment before class
     * enrolments are shown.
     */
    @Resource
    private CgroupCourseMapper cgroupCourseMapper;

    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;


    /**
     * Builds the response for one order, identified by code within the caller's corp; the
     * enrolments are returned in the mapper's order.
     */
    @Override
    public List<ClassCourseOrderListRespDto> queryClassCourseOrderList(ClassCourseOrderListReqDto reqDto) {
        // Validation runs before any lookup, so a bad request fails without touching the database.
        reqDto.validateParams();
        // 获取登录用户信息
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        String corpId = currentUser.getCorpId();

        String orderNo = reqDto.getOrderNo();

        log.info("queryClassCourseOrderList:{}", reqDto);


        // 查询一笔订单
        Order order = orderMapper.selectByCode(currentUser.getCorpId(), orderNo);
        // 查询订单的主课程
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
        // 查询课程信息
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        // The product supplies the protocol code that decides which payment check applies below.
        Product product = productMapper.selectById(corpId, course.getProductId());

        // Passes a one-element set, so the result is either empty (no full-pay rule) or holds just
        // this course's id.
        Set<Long> requiredFullReqreidCourseIds = cgroupCourseMapper.filterCourseIdsIsFullPayRequiredByCourseIds(order.getBizId(), Sets.newHashSet(course.getId()));
        // 如果要求全款，并且该课程已全款购买，则可以参加班课

        // (1)如果是风华正茂协议的课程，需判断是否缴清全款
        OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(corpId, order.getId());

        // When full payment is required, a product not under the down-pay protocol needs the order
        // to be PAID, and a down-pay product whose protocol rule row exists needs downPaid to be
        // true; failing either returns an empty list.
        if(CollectionUtils.isNotEmpty(requiredFullReqreidCourseIds)) {
            if(!ProtocolCodeEnum.isDownPayProtocol(product.getProtocolCode()) && order.getPayStatus()!= PayStatusEnum.PAID.getValue()) {
                // 非风华正茂
                return Collections.EMPTY_LIST;
            } else if(orderProtocolRule != null && ProtocolCodeEnum.isDownPayProtocol(product.getProtocolCode()) && !orderProtocolRule.getDownPaid()) {
                // 风华正茂
                return Collections.EMPTY_LIST;
            }
            // 风华正茂缴齐全款
        }

        // 查询订单的班课信息
        List<ClassCourseOrder> classCourseOrderList = classCourseOrderMapper.queryClassCourseOrderListByOrderId(corpId, order.getId());
        // 查询班级信息
        Set<Long> classIds = classCourseOrderList.stream().map(ClassCourseOrder::getClassId).collect(Collectors.toSet());
        // One query for all classes of the order, keyed by id so the loop below does no further
        // class lookups.
        List<ClassInfo> classList = classInfoMapper.queryByCorpAndIds(corpId, classIds);
        // Collectors.toMap throws IllegalStateException if two classes share an id.
        Map<Long, ClassInfo> classId2ClassInfoMap = classList.stream().collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
        Set<Long> chargeManIds = classList.stream().map(ClassInfo::getChargeManId).collect(Collectors.toSet());
        // Charge-man names are fetched once for all classes; an id with no name yields a null
        // ChargeManStr.
        Map<Long, String> chargeManIdNameMap = scrmUserService.getNameByIds(chargeManIds);
        List<ClassCourseOrderListRespDto> result = new ArrayList<>();
        // 组装返参
        for (ClassCourseOrder classCourseOrder : classCourseOrderList) {
            ClassCourseOrderListRespDto classCourseOrderListRespDto = new ClassCourseOrderListRespDto();
            // Same-named properties are copied first, so the class and status fields set after it
            // take precedence.
            BeanUtils.copyProperties(classCourseOrder, classCourseOrderListRespDto);
            classCourseOrderListRespDto.setClassCode(classId2ClassInfoMap.get(classCourseOrder.getClassId()).getClassCode());
            classCourseOrderListRespDto.setClassName(classId2ClassInfoMap.get(classCourseOrder.getClassId()).getClassName());
            classCourseOrderListRespDto.setOnClassStatusStr(OnClassStatusEnum.get(classCourseOrder.getOnClassStatus()).getDesc());
            // The charge man comes from the class, not the enrolment, so every student in a class
            // shows the same name.
            classCourseOrderListRespDto.setChargeManStr(chargeManIdNameMap.get(classId2ClassInfoMap.get(classCourseOrder.getClassId()).getChargeManId()));

            result.add(classCourseOrderListRespDto);
        }

        return result;
    }


    /**
     * 修复班课在读统计
     */
    @Override
    public void fixClassCourseOrderStayDay() {
        // 获取登录用户信息
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        String corpId = currentUser.getCorpId();
        // Every enrolment row of the corp is reprocessed, so the run cost grows with the corp's
        // full history.
        List<ClassCourseOrder> classCourseOrderList = classCourseOrderMapper.queryList(corpId);
        log.info("to be updated stay count: {}", classCourseOrderList.size());
        Set<Long> courseIds = classCourseOrderList.stream().map(ClassCourseOrder::getCourseId).collect(Collectors.toSet());
        List<Course> courseList = courseMapper.queryListByCorpAndIds(corpId, courseIds);
        Map<Long, Course> courseId2CourseMap = courseList.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
        Set<Long> productIds = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
        List<Product> productList = productMapper.selectByIds(corpId, productIds);
        Map<Long, Product> productId2ProductMap = productList.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
        Set<Long> classIds = classCourseOrderList.stream().map(ClassCourseOrder::getClassId).collect(Collectors.toSet());
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIds);

        Set<Long> orderIds = classCourseOrderList.stream().map(ClassCourseOrder::getOrderId).collect(Collectors.toSet());
        // Orders are filtered by the user's biz id, while the other lookups use the corp id.
        List<Order> orderList = orderMapper.queryByIds(currentUser.getBizId(), orderIds);
        Map<Long, Order> orderId2OrderMap = orderList.stream().collect(Collectors.toMap(Order::getId, Function.identity()));
        Map<Long, ClassInfo> classId2ClassMap = classInfoList.stream().collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
        List<ClassCourseOrder> toBeUpdatedClassCourseOrderList = new ArrayList<>();

        for (ClassCourseOrder classCourseOrder : classCourseOrderList) {
            // The update object carries only the id and stayDay, so the batch update is limited to
            // those two fields.
            ClassCourseOrder dto = new ClassCourseOrder();
            dto.setId(classCourseOrder.getId());
            // 如果该课程为非在读，则在读天数标记为0
            Course course = courseId2CourseMap.get(classCourseOrder.getCourseId());
            ClassInfo classInfo = classId2ClassMap.get(classCourseOrder.getClassId());
            // Rows whose class is missing are skipped and keep their stored stayDay.
            if(classInfo == null) {
                continue;
            }
            // Defaults to the whole class span; it is overridden by at most one of the three
            // join/status cases below, which cannot both match.
            Integer stayDay = calcStayDay(classInfo.getStartDate(), classInfo.getEndDate());

            // 考虑特殊的情况：排班时间大于开课时间
            if(classCourseOrder.getJoinClassTime().getTime() > classInfo.getStartDate().getTime()
                    && (classCourseOrder.getOnClassStatus() == OnClassStatusEnum.QUIT_CLASS.getValue()
                    || classCourseOrder.getOnClassStatus() == OnClassStatusEnum.TRANSFER_CLASS.getValue())) {
                stayDay = calcStayDay(classCourseOrder.getJoinClassTime(), classCourseOrder.getQuitClassTime());
            }

            // Joined after the class started and still in class: days run from joining to class
            // end.
            if(classCourseOrder.getJoinClassTime().getTime() > classInfo.getStartDate().getTime()
                    && classCourseOrder.getOnClassStatus() == OnClassStatusEnum.IN_CLASS.getValue()) {
                stayDay = calcStayDay(classCourseOrder.getJoinClassTime(), classInfo.getEndDate());
            }

            // Joined on or before the start and then quit or transferred: days run from class
            // start to quitting.
            if(classCourseOrder.getJoinClassTime().getTime() <= classInfo.getStartDate().getTime()
                    && (classCourseOrder.getOnClassStatus() == OnClassStatusEnum.QUIT_CLASS.getValue()
                    || classCourseOrder.getOnClassStatus() == OnClassStatusEnum.TRANSFER_CLASS.getValue())) {
                stayDay = calcStayDay(classInfo.getStartDate(), classCourseOrder.getQuitClassTime());
            }


            // 考虑在读期间发生过转班，但没有办理退费，退课的情况，需要把天数减1
            if(stayDay > 0 && orderId2OrderMap.get(classCourseOrder.getOrderId()).getRefundStatus() == RefundStatusEnum.TRANSFERRED.getValue()
                    && classCourseOrder.getOnClassStatus() == OnClassStatusEnum.QUIT_CLASS.getValue()) {
                // An order whose refund status is TRANSFERRED, on a row marked as quit, loses one
                // day, e.g. 4 becomes 3; the stayDay > 0 guard keeps a zero count from going
                // negative.
                stayDay = stayDay - 1;
            }

            // The product decides whether the course counts toward stay days; rows with no product
            // are skipped.
            Product product = productId2ProductMap.get(course.getProductId());

            if(product == null) {
                continue;
            }
            // Only an isStay of exactly 1 stores the computed count; any other value stores 0.
            if(product.getIsStay().equals(NumberUtils.INTEGER_ONE)) {
                dto.setStayDay((float) stayDay);
            } else {
                dto.setStayDay(NumberUtils.FLOAT_ZERO);
            }
            toBeUpdatedClassCourseOrderList.add(dto);
        }

        // The mapper's returned count is only logged; skipped rows are not in the list.
        Integer updatedCount = classCourseOrderMapper.fixStayDay(toBeUpdatedClassCourseOrderList);
        log.info("已修复2 classCourseOrder stayDay, 总条数: {}", updatedCount);
    }


    /**
     * Counts calendar days from start to end, both days included, and never returns less than
     * zero.
     */
    private Integer calcStayDay(Date classStartDate, Date classEndDate) {
        // Formatting to yyyy-MM-dd and parsing back drops the time of day, so the difference below
        // is a whole number of days.
        String startDateStr = DateUtil.dateToDateString(classStartDate, "yyyy-MM-dd");
        String endDateStr = DateUtil.dateToDateString(classEndDate, "yyyy-MM-dd");

        Date startDate = DateUtil.getDate(startDateStr);
        Date endDate = DateUtil.getDate(endDateStr);

        // 86400000 毫秒为一天，首尾两天都计入
        Integer stayDay = (int) Math.floor((endDate.getTime() - startDate.getTime()) / 86400000L) + 1;
        // Integer division already floors the day count; e.g. the same day gives 0+1=1, an end one
        // day before the start gives -1+1=0, and two days before gives -2+1=-1, which is clamped
        // to 0 here.
        if (stayDay < 0) {
            stayDay = 0;
        }
        return stayDay;
    }
}
