package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.order.dto.OrderCourseDto;
import cn.mirevo.trade.dal.order.dto.OrderIdStudentIdDto;
import cn.mirevo.trade.dal.order.entity.OrderCourse;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Courses with no matching orders may be absent from the per-course count maps. Read those maps
 * with getOrDefault(courseId, 0) rather than unboxing get().
 */
public interface OrderCourseMapper extends Mapper<OrderCourse> {

    /**
     * order_course rows of the student's paid orders whose protocol_code in list (ProtocolCodeEnum.downPayProtocolCodes)
     */
    List<OrderCourse> getPaidOrderCourseByStudentId(@Param("corpId") String corpId, @Param("studentId") Long studentId, @Param("downPayProtocolCodes") Collection<String> downPayProtocolCodes);

    /**
     * exists order_course with course_id
     */
    boolean isCourseUsedByOrder(@Param("corpId") String corpId, @Param("courseId") Long courseId);

    /**
     * order_course rows by course ids
     */
    List<OrderCourse> queryByCourseIds(@Param("courseIdList") Collection<Long> courseIdList);

    /**
     * courseId → count of down-paid (定金已付) orders
     */
    @MapF2F
    Map<Long, Integer> queryDownPaidOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * courseId → count of front-money paid orders
     */
    @MapF2F
    Map<Long, Integer> queryFrontMoneyOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * courseId → count of fully paid orders
     */
    @MapF2F
    Map<Long, Integer> queryFullPayOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * order_course rows of orders (callers pass List and Set)
     */
    List<OrderCourse> queryListByCorpIdAndOrderIds(@Param("corpId") String corpId, @Param("orderIds") Collection<Long> orderIds);

    /**
     * courseId → count of interview-failed & down-paid orders
     */
    @MapF2F
    Map<Long, Integer> queryMexamFailedDownPaidOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * courseId → count of interview-failed & front-money orders
     */
    @MapF2F
    Map<Long, Integer> queryMexamFailedFrontMoneyOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * courseId → count of interview-failed & fully paid orders
     */
    @MapF2F
    Map<Long, Integer> queryMexamFailedFullPaidOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * courseId → count of interview-failed orders
     */
    @MapF2F
    Map<Long, Integer> queryMexamFailedOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * courseId → count of orders still to pay
     */
    @MapF2F
    Map<Long, Integer> queryNeedPayOrderByCourses(@Param("corpId") String corpId, @Param("courseIdList") Collection<Long> courseIdList);

    /**
     * total order count over the courses
     */
    Integer queryOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIdList") Collection<Long> courseIdList);

    /**
     * orders signed up for a position
     */
    int queryOrderCountByPositionId(@Param("corpId") String corpId, @Param("positionId") Long positionId);

    /**
     * positionId → order count
     */
    @MapF2F
    Map<Long, Integer> queryOrderCountByPositionIds(@Param("corpId") String corpId, @Param("positionIds") Collection<Long> positionIds);

    /**
     * (orderId, studentId, productId, period) of orders on positions
     */
    List<OrderIdStudentIdDto> queryOrderIdsAndStudentIdsByPositionIds(@Param("corpId") String corpId, @Param("positionIds") Collection<Long> positionIds);

    /**
     * same rows filtered by exam period + position
     */
    List<OrderIdStudentIdDto> queryOrderIdsByExamPeriodAndPositionId(@Param("corpId") String corpId, @Param("examPeriod") String examPeriod, @Param("positionId") Long positionId);

    /**
     * courseId → count of paid orders
     */
    @MapF2F
    Map<Long, Integer> queryPaidOrderByCourses(@Param("corpId") String corpId, @Param("courseIdList") Collection<Long> courseIdList);

    /**
     * courseId → count of protocol-refund orders
     */
    @MapF2F
    Map<Long, Integer> queryProtocolRefundOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * courseId → count of all orders
     */
    @MapF2F
    Map<Long, Integer> queryTotalOrderByCourses(@Param("corpId") String corpId, @Param("courseIdList") Collection<Long> courseIdList);

    /**
     * courseId → count of valid (effective, not refunded) orders
     */
    @MapF2F
    Map<Long, Integer> queryValidOrderCountByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * COUNT of order_course with carry_status and course_end_date before currentDate (income carry-over job)
     */
    int selectByCorpIdCarryStatusAndDate(@Param("corpId") String corpId, @Param("carryStatus") Integer carryStatus, @Param("currentDate") Date currentDate);

    /**
     * the (single) order_course of an order; ~40 call sites
     */
    OrderCourse selectByOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * page (id > maxRecordId, limit pageSize) of order_course joined with order → OrderCourseDto for carry-over
     */
    List<OrderCourseDto> selectNeedCarryRecords(@Param("corpId") String corpId, @Param("carryStatus") Integer carryStatus, @Param("currentDate") Date currentDate, @Param("pageSize") Integer pageSize, @Param("maxRecordId") Long maxRecordId);

    /**
     * set carry_status on order_course ids
     */
    void updateCarryStatusByIds(@Param("carryStatus") Integer carryStatus, @Param("orderCourseIds") Collection<Long> orderCourseIds);

    /**
     * set course_end_date for all order_course of the courses
     */
    void updateCourseEndDateByCorpIdAndCourseIds(@Param("endDate") Date endDate, @Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * set position_id of the order's order_course (name says OrderNo, callers pass orderId)
     */
    void updatePositionIdByCorpIdAndOrderNo(@Param("corpId") String corpId, @Param("orderId") Long orderId, @Param("positionId") Long positionId);
}
