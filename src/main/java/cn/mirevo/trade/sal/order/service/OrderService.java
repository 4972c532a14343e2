package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dto.OrderListReqDto;
import cn.mirevo.trade.sal.order.dto.OrderDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.List;

/**
 * 课程订单
 */
public interface OrderService {

    /**
     * 新建订单
     * @return 订单号
     */
    String add(OrderAddReqDto reqDto);

    /**
     * 订单列表
     */
    List<OrderListRespDto> list(OrderListReqDto reqDto);

    /**
     * 组装订单列表
     * @param isCall 是否只需要学员名字、手机号
     * @param isFromPc 是否 PC 端（补全产品、支付中、部门等信息）
     */
    List<OrderListRespDto> buildList(CurrentUserInfo userInfo, List<OrderQueryResult> results, boolean isCall, boolean isFromPc);

    /**
     * 订单详情
     */
    OrderDetailRespDto detail(String orderNo);

    /**
     * 订单信息（B 端详情与学员端详情共用）
     */
    OrderDto getOrderDto(Order order, OrderCourse orderCourse);

    /**
     * 订单支付成功（一条支付记录）
     */
    void handlePaySucceed(PayRecord payRecord);

    /**
     * 订单当前（或指定）的协议规则
     */
    ProductProtocolRuleRespDto currentRule(String orderNo, Long protocolRuleId);

    /**
     * 订单金额
     */
    QueryOrderAmountRespDto queryOrderAmount(String orderNo);

    /**
     * 订单金额（学员端按订单查询）
     */
    QueryOrderAmountRespDto queryOrderAmount(Order order);

    /**
     * 更新订单退款状态
     */
    void updateRefundStatus(Order order, Integer refundStatus, Long operatorId);

    /**
     * 将订单同步到客户中心
     */
    void syncOrderToCustomerCenter(Order order, Course course);
}
