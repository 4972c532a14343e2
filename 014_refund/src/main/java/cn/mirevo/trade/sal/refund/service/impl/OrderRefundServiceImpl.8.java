package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.PayStatus2CustomerUtil;
import cn.mirevo.trade.common.utils.RefundStatus2CustomerUtil;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefundAmountReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class OrderRefundServiceImpl implements OrderRefundService {

    private static final Logger log = LoggerFactory.getLogger(OrderRefundServiceImpl.class);

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private DiscountMapper discountMapper;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;

    @Resource
    private StudentMapper studentMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private OrderService orderService;

    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Value("${permission.prefix}")
    private String permissionPrefix;
    @Resource
    private CcCustomerOrderService ccCustomerOrderService;

    /**
     * 处理报名单流转的相关领域模型
     *
     * @param refundReq 完整退款信息
     * @param order 源订单信息(退款拆单之前)
     * @return 当存在流转到定金优惠时可获取订单定金优惠信息
     */
    private Long handleModRefundTransfer(OrderRefundAddReqDto refundReq, Order order, CurrentUserInfo currentUser) {
        RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(refundReq.getRefundType());
        RefundTransferEnum refundTransferEnum = RefundTransferEnum.get(refundReq.getRefundTransfer());

        RefundAmountReqDto refundAmountReqDto = new RefundAmountReqDto();
        refundAmountReqDto.setOrderNo(order.getOrderNo());
        refundAmountReqDto.setRefundType(refundReq.getRefundType());
        refundAmountReqDto.setProtocolRuleId(refundReq.getProtocolRuleId());
        long shouldRefundAmount = this.getRefundAmount(refundAmountReqDto);

        long orderForDiscountId = 0;
        switch (refundTransferEnum) {
            case ONLY_REFUND:
                if (RefundTypeEnum.PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()
                        || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()) {
                    Assert.isTrue(shouldRefundAmount == refundReq.getRefundAmount(), "退款金额应等于协议退款金额减去优惠金额");
                } else {
                    Assert.isTrue(refundReq.getDeductAmount() <= shouldRefundAmount, "扣款金额应小于等于订单实付金额");
                    Assert.isTrue(shouldRefundAmount == refundReq.getRefundAmount() + refundReq.getDeductAmount(), "退款金额应等于订单已收金额减去扣款金额");
                }
                break;
            case TRANSFER_DISCOUNT:
                // 转定金优惠
                Discount discount = discountMapper.selectByDiscountNo(order.getCorpId(), refundReq.getDiscountNo());
                Assert.notNull(discount, "未找到此定金优惠");
                Assert.isTrue(DiscountTypeEnum.FRONT_MONEY.getValue() == discount.getType(), "选择的优惠类型需为定金优惠");
                long frontMoney = Long.parseLong(discount.getDiscountCondition());

                // 判断当前学员在企业下是否存在已购买的定金优惠
                Integer purchaseCount = orderForDiscountMapper.getPurchaseCount(order.getCorpId(), order.getStudentId());
                if (purchaseCount > 0) {
                    log.warn("corpId:{}, studentId:{}在系统中已存在购买的定金优惠数量:{}", order.getCorpId(), order.getStudentId(),
                            purchaseCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员已存在已购买/支付中的定金优惠");
                }

                if (RefundTypeEnum.PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()
                        || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()) {
                    Assert.isTrue(frontMoney <= shouldRefundAmount, "定金优惠的定金金额需小于等于协议退款金额减订单优惠金额");
                    Assert.isTrue(shouldRefundAmount == frontMoney + refundReq.getRefundAmount(), "退款金额应等于协议退款金额减去优惠金额减去定金金额");
                } else {
                    Assert.isTrue(frontMoney <= shouldRefundAmount, "定金优惠的定金金额需小于等于订单实付金额");
                    Assert.isTrue(refundReq.getDeductAmount() <= shouldRefundAmount, "扣款金额需小于等于订单实付金额");
                    Assert.isTrue(shouldRefundAmount == frontMoney + refundReq.getRefundAmount() + refundReq.getDeductAmount(),
                            "退款金额应等于订单已收金额减去扣款金额减去定金金额");
                }

                OrderForDiscount orderForDiscount = buildOrderForDiscount(discount, currentUser, order);
                if (refundReq.getRefundAmount() == 0L) {
                    // 退款金额为0时，定金优惠直接设为可见
                    orderForDiscount.setIsVisible(NumberUtils.INTEGER_ONE);
                }
                orderForDiscountMapper.insertSelective(orderForDiscount);
                orderForDiscountId = orderForDiscount.getId();
                break;
            case TRANSFER_COURSE:
                // 转课程订单
                OrderAddReqDto orderReq = refundReq.getOrderAddReqDto();
                // 退款金额为正或协议流转时，新订单不生效
                boolean isEffective = !(refundReq.getRefundAmount() > 0
                  || refundReq.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue()
                  || refundReq.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue());
                orderReq.setIsEffective(isEffective ? 1 : 0);
                orderReq.setOriginOrderNo(refundReq.getOrderNo());  // 记录新订单是由哪笔订单发起
                StudentDto studentDto = refundReq.getOrderAddReqDto().getStudentDto();
                // 转课程订单用原订单的学员
                studentDto.setId(order.getStudentId());
                orderReq.setStudentDto(studentDto);
                // 若源订单存在签约节点，则沿用源订单的节点
                if (order.getSignNodeId() != null) {
                    orderReq.setSignNodeId(order.getSignNodeId());
                }
                if (RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() == refundTypeEnum.getValue()
                        || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue()
                        == refundTypeEnum.getValue()) {
                    // 协议流转报名单识别为流转单
                    orderReq.setOrderType(cn.mirevo.trade.common.enums.OrderTypeEnum.TWO_TRANS_ORDER.getValue());
                }

                // 编辑退款单时，删除上次退款已经生成的订单
                Order refundGeneratedOrder = orderMapper.selectByOriginOrderNo(currentUser.getCorpId(), order.getOrderNo());
                if (refundGeneratedOrder != null) {
                    log.info("delByCorpAndOriginOrderNo: {}", order.getOrderNo());
                    orderMapper.delByCorpAndOriginOrderNo(currentUser.getCorpId(), order.getOrderNo());
                    payRecordMapper.delPayRecordByOrderId(currentUser.getCorpId(), NumberUtils.INTEGER_ONE, refundGeneratedOrder.getId());
                    ClassCourseOrder classCourseOrder = classCourseOrderMapper.selectByCorpIdAndOrderId(currentUser.getCorpId(),
                            refundGeneratedOrder.getId(), null, null);

                    if (classCourseOrder != null) {
                        log.info("编辑退款单，删除上次发起退款生成订单的所在班级，: {}", refundGeneratedOrder.getId());
                        classCourseOrderMapper.deleteByClassIdOrderId(currentUser.getCorpId(), classCourseOrder.getClassId(), refundGeneratedOrder.getId(),
                                currentUser.getId());
                    }
                }

                orderService.add(refundReq.getOrderAddReqDto());
                break;
            case TRANSFER_2_OLD_ORDER:
                // 转到历史订单, 校验历史订单的金额
                QueryOrderAmountRespDto queryOrderAmountRespDto = orderService.queryOrderAmount(refundReq.getHistoryOrderNo());
                Assert.isTrue(refundReq.getRefundToHistoryOrderAmount() <= queryOrderAmountRespDto.getWaitPayAmount(),
                        "转到历史订单的金额需小于等于历史订单的待收金额");
                if (StringUtils.isNotBlank(refundReq.getStayTuitionOrderNo())) {
                    // 有存学费需校验存学费金额
                    Assert.isTrue(shouldRefundAmount == refundReq.getRefundToHistoryOrderAmount() + refundReq.getRefundToStayTuitionOrderAmount() + refundReq.getDeductAmount(),
                            "存学费金额+扣款金额+转到历史订单的金额需要等于" + shouldRefundAmount / 10000F);
                } else {
                    Assert.isTrue(shouldRefundAmount == refundReq.getRefundToHistoryOrderAmount() + refundReq.getRefundAmount() + refundReq.getDeductAmount(),
                            "退款金额+扣款金额+转到历史订单的金额需要等于" + shouldRefundAmount / 10000F);
                }

                // 原订单退班
                this.quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.TRANSFERRING.getValue());

                refundReq.setHistoryOrderId(queryOrderAmountRespDto.getOrderId());
                boolean hasPayingRecord = payRecordMapper.hasPayingRecord(order.getCorpId(), queryOrderAmountRespDto.getOrderId(),
                        PayRecordBusinessTypeEnum.ORDER.getValue());
                if (hasPayingRecord) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "历史订单存在支付中的支付单");
                }
                // 存在审批中或退款未完成的退差价单，不允许流转
                OrderRefundPriceSpread existOrderRefundPriceSpread =
                        priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(currentUser.getBizId(), refundReq.getHistoryOrderNo());
                if (existOrderRefundPriceSpread != null) {
                    if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "历史订单存在审批中的退差价单");
                    } else if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus() &&
                            Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "历史订单存在退款未完成的退差价单");
                    }
                }

                // 原订单退班
                this.quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.TRANSFERRING.getValue());

                break;
            default:
                break;
        }
        return orderForDiscountId;
    }

    void syncToCustomerOrder(OrderRefund orderRefund, Order order, Integer refundTransfer) {
        SetOrderRefundInfoReq setOrderRefundInfoReq = new SetOrderRefundInfoReq();
        setOrderRefundInfoReq.setBizId(orderRefund.getBizId());
        setOrderRefundInfoReq.setSource(permissionPrefix);
        //产品线为空
        setOrderRefundInfoReq.setProductLineId("");
        setOrderRefundInfoReq.setOrderNo(orderRefund.getOrderNo());
        setOrderRefundInfoReq.setRefundAmount(orderRefund.getRefundAmount());
        setOrderRefundInfoReq.setRefundNo(orderRefund.getRefundNo());
        cn.mirevo.customer.center.enums.RefundStatusEnum refundStatusEnum = RefundStatus2CustomerUtil.trans2Customer(order.getRefundStatus());
        setOrderRefundInfoReq.setRefundStatus(refundStatusEnum.getValue());
        ccCustomerOrderService.setOrderRefundInfo(setOrderRefundInfoReq);
        log.info("refund syncToCustomerOrder,SetOrderRefundInfoReq:{}", setOrderRefundInfoReq);
        //转定金优惠或者转课程,新增一个订单
        RefundTransferEnum refundTransferEnum = RefundTransferEnum.get(refundTransfer);
        if (RefundTransferEnum.TRANSFER_DISCOUNT.equals(refundTransferEnum)) {
            Long orderForDiscountId = orderRefund.getOrderForDiscountId();
            OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountId);
            if (orderForDiscount == null) {
                return;
            }
            OrderReq orderReq = new OrderReq();
            orderReq.setBizId(orderForDiscount.getBizId());
            orderReq.setSource(permissionPrefix);
            orderReq.setProductLineId("");
            orderReq.setOrderNo(orderForDiscount.getNum());
            Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
            if (discount != null) {
                orderReq.setSkuNo(discount.getDiscountNo());
                orderReq.setSkuName(discount.getName());
            }
            orderReq.setSkuImgUrl("");

            Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
            if (student != null) {
                orderReq.setCustomerNum(student.getCustomerNum());
            }

            orderReq.setOrderAmount(orderForDiscount.getRealPayAmount());
            orderReq.setPaidAmount(orderForDiscount.getRealPayAmount());
            cn.mirevo.customer.center.enums.PayStatusEnum payStatusEnum = PayStatus2CustomerUtil.trans2Customer(orderForDiscount.getPayStatus());
            orderReq.setPayStatus(payStatusEnum.getValue());
            orderReq.setRefundAmount(0L);
            orderReq.setRefundNo("");
            orderReq.setRefundStatus(cn.mirevo.customer.center.enums.RefundStatusEnum.NONE.getValue());
            orderReq.setCreateTime(orderForDiscount.getCreateTime());
            // 订单归属销售
            orderReq.setUserId(orderForDiscount.getSalesId());
            orderReq.setCreateBy(orderForDiscount.getCreateBy());
            orderReq.setWeworkUserNum("");
            orderReq.setIsDeleted(0);
            log.info("refund transfer discount,syncToCustomerOrder,addOrder:{}", orderReq);
            ccCustomerOrderService.addOrder(orderReq);

        } else if (RefundTransferEnum.TRANSFER_COURSE.equals(refundTransferEnum)) {
            String newOrderNo = orderRefund.getNewOrderNo();
            // 转课程,查询新生成的订单
            Order newOrder = orderMapper.selectByCode(orderRefund.getCorpId(), newOrderNo);
            Course course = new Course();
            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(newOrder.getCorpId(), newOrder.getId());
            if (orderCourse != null) {
                course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
            }
            // 同步新订单到客户中心
            syncOrderToCustomerCenter(newOrder, course);
        }
    }

}
