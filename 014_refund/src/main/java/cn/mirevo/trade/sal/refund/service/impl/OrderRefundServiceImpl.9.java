package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.PayStatus2CustomerUtil;
import cn.mirevo.trade.common.utils.RefundStatus2CustomerUtil;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.OrderRefundScore;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.sal.order.req.ScoreJudgeRuleReqDto;
import cn.mirevo.trade.sal.order.service.ScoreService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundModReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OrderRefundServiceImpl implements OrderRefundService {

    private static final Logger log = LoggerFactory.getLogger(OrderRefundServiceImpl.class);

    @Resource
    private OrderRefundMapper orderRefundMapper;

    @Resource
    private StudentMapper studentMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    @Resource
    private ProductMapper productMapper;

    @Resource
    private IdGen idGen;

    @Autowired
    private ScoreService scoreService;

    @Value("${permission.prefix}")
    private String permissionPrefix;

    @Resource
    private CcCustomerOrderService ccCustomerOrderService;

    void syncOrderToCustomerCenter(Order supplyOrder, Course course) {
        // 将订单同步到客户中心
        OrderReq orderReq = new OrderReq();
        orderReq.setBizId(supplyOrder.getBizId());
        orderReq.setProductLineId("");
        orderReq.setSource(permissionPrefix);
        orderReq.setOrderNo(supplyOrder.getOrderNo());
        orderReq.setSkuNo(course.getCourseCode());
        orderReq.setSkuName(course.getCourseName());
        orderReq.setSkuImgUrl(course.getCoverUrl());
        Student student =
                studentMapper.selectByCorpIdAndMobile(supplyOrder.getCorpId(), supplyOrder.getMobile());
        if (student != null) {
            orderReq.setCustomerNum(student.getCustomerNum());
        }
        orderReq.setOrderAmount(supplyOrder.getTotalAmount());
        orderReq.setPaidAmount(supplyOrder.getPaidAmount());
        try {
            cn.mirevo.customer.center.enums.PayStatusEnum payStatusEnum = PayStatus2CustomerUtil.trans2Customer(supplyOrder.getPayStatus());
            orderReq.setPayStatus(payStatusEnum.getValue());
        } catch (Exception e) {
            log.error("商品中心PayStatusEnum转换成客户中心PayStatusEnum异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }

        orderReq.setRefundNo("");
        orderReq.setRefundAmount(0L);
        try {
            cn.mirevo.customer.center.enums.RefundStatusEnum refundStatusEnum = RefundStatus2CustomerUtil.trans2Customer(supplyOrder.getRefundStatus());
            orderReq.setRefundStatus(refundStatusEnum.getValue());
        } catch (Exception e) {
            log.error("商品中心RefundStatusEnum转换成客户中心RefundStatusEnum异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        orderReq.setCreateTime(supplyOrder.getCreateTime());
        orderReq.setUserId(supplyOrder.getSalesId());
        orderReq.setCreateBy(supplyOrder.getCreateBy());
        orderReq.setIsDeleted(0);

        ccCustomerOrderService.addOrder(orderReq);
    }

    /**
     * 构造定金优惠输出
     *
     * @param discount 优惠
     * @param userInfo 用户信息
     * @param order    订单信息
     * @return 定金优惠输出
     */
    private OrderForDiscount buildOrderForDiscount(Discount discount, CurrentUserInfo userInfo, Order order) {
        OrderForDiscount orderForDiscount = new OrderForDiscount();
        orderForDiscount.setNum(idGen.getNum());
        orderForDiscount.setBizId(userInfo.getBizId());
        orderForDiscount.setCorpId(userInfo.getCorpId());
        orderForDiscount.setDiscountId(discount.getId());
        orderForDiscount.setBizUnitCode(discount.getBizUnitCode());
        orderForDiscount.setStudentId(order.getStudentId());
        orderForDiscount.setMobile(order.getMobile());
        Long frontMoney = Long.parseLong(discount.getDiscountCondition());
        orderForDiscount.setRealPayAmount(frontMoney);
        orderForDiscount.setPayStatus(PayStatusEnum.PAID.getValue());
        //分销节点信息
        orderForDiscount.setSalesId(order.getSalesId());
        orderForDiscount.setSalesNodeId(order.getSalesNodeId());
        orderForDiscount.setSalesNodeName(order.getSalesNodeName());
        orderForDiscount.setEntryNodeId(order.getEntryNodeId());
        orderForDiscount.setEntryNodeName(order.getEntryNodeName());
        orderForDiscount.setPerformanceNodeId(order.getPerformanceNodeId());
        orderForDiscount.setPerformanceNodeName(order.getPerformanceNodeName());
        orderForDiscount.setIsUsed(NumberUtils.INTEGER_ZERO);
        orderForDiscount.setIsRefund(NumberUtils.INTEGER_ZERO);
        orderForDiscount.setRefundNo("");
        orderForDiscount.setRemark("订单退款保留定金优惠");
        orderForDiscount.setIsVisible(NumberUtils.INTEGER_ZERO);
        orderForDiscount.setCarriedAmount(frontMoney);
        orderForDiscount.setCreateBy(userInfo.getId());
        orderForDiscount.setCreateTime(new Date());
        orderForDiscount.setUpdateBy(userInfo.getId());
        orderForDiscount.setUpdateTime(new Date());

        return orderForDiscount;
    }

    private OrderRefund buildAddOrderRefund(OrderRefundAddReqDto reqDto, Order order, CurrentUserInfo userInfo) {
        OrderRefund orderRefund = new OrderRefund();
        orderRefund.setBizId(userInfo.getBizId());
        orderRefund.setCorpId(userInfo.getCorpId());
        orderRefund.setRefundNo(idGen.getNum());
        orderRefund.setOrderId(order.getId());
        orderRefund.setOrderNo(order.getOrderNo());
        orderRefund.setRefundType(reqDto.getRefundType());
        orderRefund.setRefundTransfer(reqDto.getRefundTransfer());
        orderRefund.setRefundReason(reqDto.getRefundReason());
        orderRefund.setAttachmentUrls(reqDto.getAttachmentUrls());
        if (Objects.isNull(reqDto.getDeductAmount())) {
            orderRefund.setDeductAmount(NumberUtils.LONG_ZERO);
        } else {
            orderRefund.setDeductAmount(reqDto.getDeductAmount());
        }
        orderRefund.setRefundAmount(reqDto.getRefundAmount());
        int refundWay = getRefundWay(userInfo.getCorpId(), reqDto, order);
        orderRefund.setRefundWay(refundWay);
        orderRefund.setRemark(reqDto.getRemark());
        orderRefund.setApproveNo("");
        orderRefund.setAccountType(NumberUtils.INTEGER_ZERO);
        orderRefund.setAccountType(reqDto.getAccountType());
        orderRefund.setAccountName(reqDto.getBankAccountDto().getAccountName());
        orderRefund.setBankNo(reqDto.getBankAccountDto().getBankNo());
        orderRefund.setBankName(reqDto.getBankAccountDto().getBankName());
        //退款金额为0且非协议退款时，跳过审核，自动审核通过
        if ((reqDto.getRefundAmount() > 0L
                || reqDto.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND.getValue()
                || reqDto.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue()
                || reqDto.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue()
                || reqDto.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue())) {
            orderRefund.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderRefund.setPaymentStatus(NumberUtils.INTEGER_ZERO);
        } else {
            orderRefund.setApproveStatus(ApproveStatusEnum.PASSED.getValue());
            orderRefund.setApproveTime(new Date());
            orderRefund.setPaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
        }
        orderRefund.setOrderForDiscountId(NumberUtils.LONG_ZERO);
        orderRefund.setCreateBy(userInfo.getId());
        orderRefund.setCreateTime(new Date());
        orderRefund.setUpdateBy(userInfo.getId());
        orderRefund.setUpdateTime(new Date());
        orderRefund.setIsDeleted(NumberUtils.INTEGER_ZERO);
        //新增退款不需要修改账号
        orderRefund.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
        orderRefund.setFailReason("");
        return orderRefund;
    }


    private OrderCourseScore buildOrderCourseScore(CurrentUserInfo userInfo, Order order, OrderRefundAddReqDto reqDto,
                                                   OrderCourseScore ocs) {
        OrderCourseScore orderCourseScore = new OrderCourseScore();
        Date now = new Date();
        if (ocs == null) {
            String requestId = UUID.randomUUID().toString().replace("-", "");
            orderCourseScore.setApproveNo(requestId);
            orderCourseScore.setCreateBy(userInfo.getId());
            orderCourseScore.setCreateTime(now);
            orderCourseScore.setBizId(order.getBizId());
            orderCourseScore.setCorpId(order.getCorpId());
            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
            Product product = productMapper.selectById(order.getCorpId(), orderCourse.getProductId());
            orderCourseScore.setOrderId(order.getId());
            orderCourseScore.setCourseId(orderCourse.getCourseId());
            orderCourseScore.setProductId(orderCourse.getProductId());
            orderCourseScore.setProductTypeCode(product.getProductTypeCode());
        } else {
            BeanUtils.copyProperties(ocs, orderCourseScore);
        }

        ScoreJudgeRuleReqDto ruleReqDto = new ScoreJudgeRuleReqDto();
        ruleReqDto.setOrderNo(order.getOrderNo());
        ruleReqDto.setExamPass(reqDto.getExamPass());
        ruleReqDto.setProtocolRuleId(reqDto.getProtocolRuleId());
        ProductProtocolRuleRespDto ruleRespDto = scoreService.judgeRule(ruleReqDto);
        Long protocolRuleId = 0L;
        if (Objects.nonNull(ruleRespDto)) {
            protocolRuleId = ruleRespDto.getId();
        }
        if (reqDto.getProtocolRuleId() == null) {
            orderCourseScore.setProtocolRuleId(protocolRuleId);
        } else {
            orderCourseScore.setProtocolRuleId(reqDto.getProtocolRuleId());
        }
        String[] attachments = reqDto.getAttachmentUrls().substring(1, reqDto.getAttachmentUrls().length() - 1)
                .split(",");
        orderCourseScore.setAttachment1Name("");
        orderCourseScore.setAttachment2Name("");
        orderCourseScore.setAttachment3Name("");
        orderCourseScore.setAttachment1Url("");
        orderCourseScore.setAttachment2Url("");
        orderCourseScore.setAttachment3Url("");
        //前端传的格式是['','',''],需要处理一下
        if (attachments.length > 0) {
            orderCourseScore.setAttachment1Url(attachments[0].substring(1, attachments[0].length() - 1));
        }
        if (attachments.length > 1) {
            orderCourseScore.setAttachment2Url(attachments[1].substring(1, attachments[1].length() - 1));
        }
        if (attachments.length > 2) {
            orderCourseScore.setAttachment3Url(attachments[2].substring(1, attachments[2].length() - 1));
        }
        orderCourseScore.setExamTypeText(reqDto.getExamTypeText());
        orderCourseScore.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
        orderCourseScore.setUpdateBy(userInfo.getId());
        orderCourseScore.setExamPass(reqDto.getExamPass());
        orderCourseScore.setUpdateTime(now);

        return orderCourseScore;
    }

    private OrderRefundScore buildOrderRefundScore(CurrentUserInfo userInfo, OrderCourseScore score,
                                                   OrderRefund orderRefund, OrderRefundScore ofs) {
        OrderRefundScore orderRefundScore = new OrderRefundScore();
        Date now = new Date();
        if (ofs == null) {
            orderRefundScore.setBizId(userInfo.getBizId());
            orderRefundScore.setCorpId(userInfo.getCorpId());
            orderRefundScore.setCreateBy(userInfo.getId());
            orderRefundScore.setCreateTime(now);
            orderRefundScore.setScoreId(score.getId());
            orderRefundScore.setRefundNo(orderRefund.getRefundNo());
        } else {
            BeanUtils.copyProperties(ofs, orderRefundScore);
        }
        orderRefundScore.setUpdateBy(userInfo.getId());
        orderRefundScore.setUpdateTime(now);

        return orderRefundScore;
    }

    private OrderRefund buildModOrderRefund(OrderRefundModReqDto reqDto, Order order, CurrentUserInfo userInfo) {
        String corpId = userInfo.getCorpId();
        String orderRefundNo = reqDto.getId();
        OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, orderRefundNo);
        if (Objects.isNull(orderRefund)) {
            log.warn("根据corpId:{}, refundNo:{}未查询到退款记录", corpId, orderRefundNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "退款单号不合法");
        }
        if (orderRefund.getApproveStatus() != ApproveStatusEnum.REFUSED.getValue()
                && orderRefund.getApproveStatus() != ApproveStatusEnum.UNDO.getValue()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "撤回或驳回的退款单才能编辑");
        }

        orderRefund.setRefundType(reqDto.getRefundType());
        orderRefund.setRefundTransfer(reqDto.getRefundTransfer());

        if (reqDto.getRefundReason().contains("-")) {
            orderRefund.setRefundReason(reqDto.getRefundReason());
        } else {
            Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
            orderRefund.setRefundReason(student.getStudentName() + "-" + order.getOrderNo() + "-" + reqDto.getRefundReason());
        }
        orderRefund.setAttachmentUrls(reqDto.getAttachmentUrls());
        if (Objects.isNull(reqDto.getDeductAmount())) {
            orderRefund.setDeductAmount(NumberUtils.LONG_ZERO);
        } else {
            orderRefund.setDeductAmount(reqDto.getDeductAmount());
        }
        orderRefund.setRefundAmount(reqDto.getRefundAmount());
        int refundWay = getRefundWay(userInfo.getCorpId(), reqDto, order);
        orderRefund.setRefundWay(refundWay);
        orderRefund.setRemark(reqDto.getRemark());
        orderRefund.setApproveNo("");
        orderRefund.setAccountType(NumberUtils.INTEGER_ZERO);
        orderRefund.setAccountType(reqDto.getAccountType());
        orderRefund.setAccountName(reqDto.getBankAccountDto().getAccountName());
        orderRefund.setBankNo(reqDto.getBankAccountDto().getBankNo());
        orderRefund.setBankName(reqDto.getBankAccountDto().getBankName());
        //退款金额为0且非协议退款时，跳过审核，自动审核通过
        if ((reqDto.getRefundAmount() > 0L
                || reqDto.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND.getValue()
                || reqDto.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue()
                || reqDto.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue()
                || reqDto.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue())) {
            orderRefund.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderRefund.setPaymentStatus(NumberUtils.INTEGER_ZERO);
        } else {
            orderRefund.setApproveStatus(ApproveStatusEnum.PASSED.getValue());
            orderRefund.setApproveTime(new Date());
            orderRefund.setPaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
        }
        orderRefund.setOrderForDiscountId(NumberUtils.LONG_ZERO);
        orderRefund.setUpdateBy(userInfo.getId());
        orderRefund.setUpdateTime(new Date());
        orderRefund.setFailReason("");
        return orderRefund;
    }

}
