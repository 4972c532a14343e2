package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.dto.OrderStatisticsAmountResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dto.OrderQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrderMapper extends Mapper<Order> {

    /**
     * student has any (valid) order
     */
    boolean checkHasOrderByStudentId(@Param("studentId") Long studentId);

    /**
     * logical delete (is_deleted = 1) of orders generated from origin_order_no
     */
    void delByCorpAndOriginOrderNo(@Param("corpId") String corpId, @Param("orderNo") String orderNo);

    /**
     * orders by ids
     */
    List<Order> queryByIds(@Param("bizId") Long bizId, @Param("orderIds") Collection<Long> orderIds);

    /**
     * company_tag of an order
     */
    String queryCompanyTagByOrderNo(@Param("orderNo") String fromOrderNo);

    /**
     * orderNo → id
     */
    @MapF2F
    Map<String, Long> queryIdByOrderNos(@Param("corpId") String corpId, @Param("orderNos") Collection<String> orderNos);

    /**
     * ids of orders of a sales user (hand-over)
     */
    List<Long> queryIdsBySalesId(@Param("bizId") Long bizId, @Param("salesId") Long fromUserId);

    /**
     * orders in classes (via class_course_order/class_info) with these class codes
     */
    List<Order> queryListByClassClassNos(@Param("corpId") String corpId, @Param("classCodes") Collection<String> classCodes);

    /**
     * orders (with course) eligible to enter class classId, at most limitCount
     */
    List<OrderQueryResult> queryListByOrderIdList(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("orderIds") Collection<Long> reqOrderIdSet, @Param("limitCount") Integer limitCount);

    /**
     * same by order numbers; down-pay protocol codes decide payment eligibility
     */
    List<OrderQueryResult> queryListByOrderNoList(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("orderNoList") Collection<String> orderNoList, @Param("limitCount") Integer limitCount, @Param("downPayProtocolCodes") Collection<String> downPayProtocolCodes);

    /**
     * orders filtered by position (recruitCode/positionId) + student name (interview-score import)
     */
    List<OrderQueryResult> queryListByPositionCodeAndStudentName(OrderQuery query);

    /**
     * count of the student's earlier orders of that period (old-student check)
     */
    int queryOldOrderCountByStudentIdAndPeriod(@Param("corpId") String corpId, @Param("studentId") Long studentId, @Param("period") Integer period);

    /**
     * id → orderNo
     */
    @MapF2F
    Map<Long, String> queryOrderIdAndNoByOrderIds(@Param("corpId") String corpId, @Param("orderIds") Collection<Long> orderIds);

    /**
     * orders of the student with that mobile
     */
    List<OrderQueryResult> queryOrderListByMobile(@Param("corpId") String corpId, @Param("mobile") String mobile);

    /**
     * orderNo → id for ids
     */
    @MapF2F
    Map<String, Long> queryOrderNoAndIdMap(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    /**
     * sign_node_id of an order
     */
    Long querySignNodeIdByOrderNo(@Param("orderNo") String orderNo);

    /**
     * unpaid orders (data-fix job)
     */
    List<Order> queryUnPayOrder(@Param("bizId") Long bizId);

    /**
     * by order_no ("code"); ~40 call sites
     */
    Order selectByCode(@Param("corpId") String corpId, @Param("orderNo") String orderNo);

    /**
     * by id within corp
     */
    Order selectById(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * by order numbers
     */
    List<Order> selectByOrderNos(@Param("corpId") String corpId, @Param("orderNos") Collection<String> orderNos);

    /**
     * order generated from (origin_order_no =) an order (refund-transfer)
     */
    Order selectByOriginOrderNo(@Param("corpId") String corpId, @Param("orderNo") String orderNo);

    /**
     * sub-orders whose protocol_order_no = orderNo
     */
    List<Order> selectByProtocolOrderNo(@Param("corpId") String corpId, @Param("orderNo") String orderNo);

    /**
     * list count
     */
    int selectCountByQuery(OrderQuery orderQuery);

    /**
     * list page (joins product/course/student/contract/position per the join* flags)
     */
    List<OrderQueryResult> selectListByQuery(OrderQuery orderQuery);

    /**
     * one order joined with its order_course
     */
    OrderQueryResult selectOrderCourseById(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * order ids of a student
     */
    List<Long> selectOrderIdsByStudentId(@Param("corpId") String corpId, @Param("studentId") Long fromStudentId);

    /**
     * all orders, paged (extension back-fill)
     */
    List<Order> selectOrdersWithPagination(@Param("offset") Integer offset, @Param("pageSize") Integer pageSize);

    /**
     * sums (total/paid/discount/remain/priceSpread) for the list filter
     */
    OrderStatisticsAmountResult selectStatisticsAmountByQuery(OrderQuery orderQuery);

    /**
     * student's order ids whose order_course has no position
     */
    List<Long> selectWithOutPositionOrderIdsByStudentId(@Param("corpId") String corpId, @Param("studentId") Long studentId);

    /**
     * student's order ids bound to a position
     */
    List<Long> selectWithPositionOrderIdsByStudentId(@Param("corpId") String corpId, @Param("studentId") Long studentId);

    /**
     * set contract_sign_sms_flag (1)
     */
    void updateContractSignSmsFlag(@Param("contractSignSmsFlag") Integer contractSignSmsFlag, @Param("orderId") Long orderId);

    /**
     * set entry_node_id/_name
     */
    void updateEntryNodeId(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("entryNodeId") Long entryNodeId, @Param("entryNodeName") String entryNodeName);

    /**
     * set is_refund_price_spread
     */
    void updateIsRefundPriceSpreadByOrderId(@Param("isRefundPriceSpread") Integer isRefundPriceSpread, @Param("orderId") Long orderId);

    /**
     * set (or add) price_spread_amount after a price-spread refund succeeds
     */
    void updatePriceSpreadAmountByOrderId(@Param("refundAmount") Long refundAmount, @Param("orderId") Long orderId);

    /**
     * move orders to another student (student_id, mobile)
     */
    void updateStudentIdByOrderIds(@Param("orderIds") Collection<Long> orderIds, @Param("studentId") Long toStudentId, @Param("mobile") String toMobile);
}
