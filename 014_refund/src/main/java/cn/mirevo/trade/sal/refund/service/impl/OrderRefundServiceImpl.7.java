package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.enums.OrderTypeEnum;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefundAmountReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import java.util.Collections;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class OrderRefundServiceImpl implements OrderRefundService {

    private static final Logger log = LoggerFactory.getLogger(OrderRefundServiceImpl.class);

    @Resource
    private DiscountMapper discountMapper;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Resource
    private OrderRefundMapper orderRefundMapper;

    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;

    @Resource
    private CourseMapper courseMapper;

    @Resource
    private ProductMapper productMapper;

    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;

    @Resource
    private OrderService orderService;

    @Resource
    private ClassService classService;

    @Resource
    private PositionMapper positionMapper;


    /**
     * 处理退款及转出（转定金优惠、转课程、转历史订单）
     */
    private OrderRefund handleAddRefundTransfer(OrderRefundAddReqDto reqDto, Order order,
            CurrentUserInfo userInfo, OrderCourse orderCourse) {
        RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(reqDto.getRefundType());
        RefundTransferEnum refundTransferEnum = RefundTransferEnum.get(reqDto.getRefundTransfer());
        // 应退款金额
        RefundAmountReqDto refundAmountReqDto = new RefundAmountReqDto();
        refundAmountReqDto.setOrderNo(order.getOrderNo());
        refundAmountReqDto.setRefundType(reqDto.getRefundType());
        refundAmountReqDto.setProtocolRuleId(reqDto.getProtocolRuleId());
        long shouldRefundAmount = getRefundAmount(refundAmountReqDto);

        long orderForDiscountId = 0L;
        String newOrderNo = StringUtils.EMPTY;
        QueryOrderAmountRespDto queryOrderAmountRespDto = null;
        switch (refundTransferEnum) {
            case ONLY_REFUND:
                if (RefundTypeEnum.PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue() || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()) {
                    Assert.isTrue(shouldRefundAmount == reqDto.getRefundAmount(), "退款金额应等于协议退款金额减去优惠金额");
                } else {
                    Assert.isTrue(reqDto.getDeductAmount() <= shouldRefundAmount, "扣款金额应小于等于订单实付金额");
                    Assert.isTrue(shouldRefundAmount == reqDto.getRefundAmount() + reqDto.getDeductAmount(), "退款金额应等于订单已收金额减去扣款金额");
                }
                quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.REFUNDING.getValue());
                break;
            case TRANSFER_DISCOUNT:
                Discount discount = discountMapper.selectByDiscountNo(order.getCorpId(), reqDto.getDiscountNo());
                Assert.notNull(discount, "未找到此定金优惠");
                Assert.isTrue(DiscountTypeEnum.FRONT_MONEY.getValue() == discount.getType(), "选择的优惠类型需为定金优惠");
                long frontMoney = Long.parseLong(discount.getDiscountCondition());

                Integer purchaseCount = orderForDiscountMapper.getPurchaseCount(order.getCorpId(), order.getStudentId());
                if (purchaseCount > 0) {
                    log.warn("corpId:{}, studentId:{}在系统中已存在购买的定金优惠数量:{}", order.getCorpId(), order.getStudentId(), purchaseCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员已存在已购买/支付中的定金优惠");
                }

                if (RefundTypeEnum.PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue() || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()) {
                    Assert.isTrue(frontMoney <= shouldRefundAmount, "定金优惠的定金金额需小于等于协议退款金额减订单优惠金额");
                    Assert.isTrue(shouldRefundAmount == frontMoney + reqDto.getRefundAmount(), "退款金额应等于协议退款金额减去优惠金额减去定金金额");
                } else {
                    Assert.isTrue(frontMoney <= shouldRefundAmount, "定金优惠的定金金额需小于等于订单实付金额");
                    Assert.isTrue(reqDto.getDeductAmount() <= shouldRefundAmount, "扣款金额需小于等于订单实付金额");
                    Assert.isTrue(shouldRefundAmount == frontMoney + reqDto.getRefundAmount() + reqDto.getDeductAmount(), "退款金额应等于订单已收金额减去扣款金额减去定金金额");
                }

                OrderForDiscount orderForDiscount = buildOrderForDiscount(discount, userInfo, order);
                if (reqDto.getRefundAmount() == 0) {
                    orderForDiscount.setIsVisible(NumberUtils.INTEGER_ONE);
                }
                orderForDiscountMapper.insertSelective(orderForDiscount);
                orderForDiscountId = orderForDiscount.getId();
                quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.REFUNDING.getValue());
                break;
            case TRANSFER_COURSE:
                //新增订单
                OrderAddReqDto orderAddReqDto = reqDto.getOrderAddReqDto();
                //有退款金额或为协议退款转课时，新订单为无效订单
                orderAddReqDto.setIsEffective(reqDto.getRefundAmount() > 0 || reqDto.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() || reqDto.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue() ? 0 : 1);
                orderAddReqDto.setOriginOrderNo(reqDto.getOrderNo());
                StudentDto studentDto = reqDto.getOrderAddReqDto().getStudentDto();
                studentDto.setId(order.getStudentId());
                orderAddReqDto.setStudentDto(studentDto);
                orderAddReqDto.setRemark(order.getRemark());
                orderAddReqDto.setAttachmentName(order.getAttachmentName());
                orderAddReqDto.setAttachmentUrl(order.getAttachmentUrl());
                if (RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() == refundTypeEnum.getValue() || order.getOrderType() == cn.mirevo.trade.common.enums.OrderTypeEnum.TWO_TRANS_ORDER.getValue() || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue() == refundTypeEnum.getValue()) {
                    orderAddReqDto.setOrderType(cn.mirevo.trade.common.enums.OrderTypeEnum.TWO_TRANS_ORDER.getValue());
                }

                //协议退款转让不保存原职位
                if (RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() != reqDto
                        .getRefundType() && RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue() != reqDto
                        .getRefundType() && StringUtils.isBlank(orderAddReqDto.getPositionId())) {
                    if (orderCourse.getPositionId() != null && orderCourse.getPositionId() > 0L) {
                        Position position = positionMapper.selectById(orderCourse.getCorpId(), orderCourse.getPositionId());
                        Course targetCourse = courseMapper.queryByCorpAndCode(order.getCorpId(), orderAddReqDto.getCourseCode());
                        Product product = productMapper.selectById(orderCourse.getCorpId(), targetCourse.getProductId());
                        if (position.getExamTypeCode().equals(product.getExamTypeCode())) {
                            log.info("transfer course preserve position: {}, order:{}", orderCourse.getPositionId(), order.getOrderNo());
                            reqDto.getOrderAddReqDto().setPositionId(position.getNum());
                        } else {
                            log.info("transfer course 职位上的考试类型与 要买产品上的考试类型不一致，不要把旧职位带到新订单, order:{}, position:{}, product:{}", order.getOrderNo(), position.getExamTypeCode(), product.getExamTypeCode());
                            reqDto.getOrderAddReqDto().setPositionId(null);
                        }
                    }
                }

                if (StringUtils.isNotBlank(order.getProtocolOrderNo())) {
                    log.info("sub order transfer orderNo:{}, protocolOrderNo: {}", order.getOrderNo(), order.getProtocolOrderNo());
                    reqDto.getOrderAddReqDto().setProtocolOrderNo(order.getProtocolOrderNo());
                }
                if (order.getSignNodeId() != null) {
                    reqDto.getOrderAddReqDto().setSignNodeId(order.getSignNodeId());
                }
                newOrderNo = orderService.add(reqDto.getOrderAddReqDto());
                quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.TRANSFERRING.getValue());
                break;

            case TRANSFER_2_OLD_ORDER:
                queryOrderAmountRespDto = orderService.queryOrderAmount(reqDto.getHistoryOrderNo());
                Assert.isTrue(reqDto.getRefundToHistoryOrderAmount() <= queryOrderAmountRespDto.getWaitPayAmount(),
                        "转到历史订单的金额需小于等于历史订单的待收金额");
                if (StringUtils.isNotBlank(reqDto.getStayTuitionOrderNo())) {
                    Assert.isTrue(shouldRefundAmount == reqDto.getRefundToHistoryOrderAmount() +
                            reqDto.getRefundToStayTuitionOrderAmount() + reqDto.getDeductAmount(), "存学费金额+扣款金额+转到历史订单的金额需要等于" + (shouldRefundAmount / 10000F));
                } else {
                    Assert.isTrue(shouldRefundAmount == reqDto.getRefundToHistoryOrderAmount() +
                            reqDto.getRefundAmount() + reqDto.getDeductAmount(), "退款金额+扣款金额+转到历史订单的金额需要等于" + (shouldRefundAmount / 10000F));
                }
                //检查当前历史订单是否还有支付中的支付单
                boolean hasPayingRecord = payRecordMapper.hasPayingRecord(order.getCorpId(), queryOrderAmountRespDto.getOrderId(), PayRecordBusinessTypeEnum.ORDER.getValue());
                if (hasPayingRecord) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "历史订单存在支付中的支付单");
                }
                //检查当前历史订单是否存在待审批的退差价单
                OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(userInfo.getBizId(),
                        reqDto.getHistoryOrderNo());
                if (existOrderRefundPriceSpread != null) {
                    if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "历史订单存在审批中的退差价单");
                    } else if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                            && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "历史订单存在退款未完成的退差价单");
                    }
                }
                quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.TRANSFERRING.getValue());
                break;
            default:
                break;
        }
        // 新增退款
        OrderRefund orderRefund = buildAddOrderRefund(reqDto, order, userInfo);
        orderRefund.setOrderForDiscountId(orderForDiscountId);
        orderRefund.setNewOrderNo(newOrderNo);
        orderRefund.setBizUnitCode(orderCourse.getBizUnitCode());
        orderRefundMapper.insertSelective(orderRefund);
        // 如果是仅转到历史订单,设置转到订单的orderId
        if (queryOrderAmountRespDto != null) {
            orderRefund.setHistoryOrderId(queryOrderAmountRespDto.getOrderId());
        }
        return orderRefund;
    }

    void quitClass(Order order, Integer refundType, Integer refundStatus) {
        if (RefundTypeEnum.PROTOCOL_REFUND.getValue() != refundType
                && RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() != refundType
                && RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() != refundType
                && RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue() != refundType) {
            log.info("quit class: {}", order.getOrderNo());
            classService.autoQuitClass(order.getCorpId(), NumberUtils.LONG_MINUS_ONE, refundStatus, Collections.singleton(order.getId()), order, true);
        }

    }

}
