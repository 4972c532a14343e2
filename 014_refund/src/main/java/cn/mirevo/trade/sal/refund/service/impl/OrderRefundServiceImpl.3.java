package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.InvoiceStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderRefundScore;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderRefundScoreMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.service.OrderProtocolRuleService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundDelReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundModReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OrderRefundServiceImpl implements OrderRefundService {

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Resource
    private OrderRefundMapper orderRefundMapper;

    @Resource
    private StudentMapper studentMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;

    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;

    @Resource
    private OrderService orderService;

    @Resource
    private RedisDistributedLock distributedLock;

    @Resource
    private FinanceService financeService;

    @Resource
    private PayService payService;

    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;

    @Resource
    private OrderRefundScoreMapper orderRefundScoreMapper;

    @Autowired
    private ProductProtocolRuleService productProtocolRuleService;
    @Autowired
    private OrderProtocolRuleService orderProtocolRuleService;
    @Autowired
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;

    @Override
    public void del(OrderRefundDelReqDto reqDto) {
        // 获取当前登录用户信息
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();

        UserRoleRespDto curRole = userInfo.getCurRole();
        log.info("orderRefund del params:{}, operatorId:{}, curRole:{}", reqDto, userInfo.getId(), curRole);

        String corpId = userInfo.getCorpId();
        // 获取待删除的退款单
        OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, reqDto.getId());

        // 仅驳回或撤销状态的退款单能删除
        if (orderRefund == null
            || (orderRefund.getApproveStatus() != ApproveStatusEnum.REFUSED.getValue() && orderRefund.getApproveStatus() != ApproveStatusEnum.UNDO.getValue())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "仅撤销或驳回的退款单才能删除");
        }
        orderRefundMapper.del(corpId, reqDto.getId(), userInfo.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(OrderRefundModReqDto reqDto) {
        // 获取当前登录用户信息
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        UserRoleRespDto curRole = userInfo.getCurRole();
        log.info("orderRefund mod params:{}, operatorId:{}, curRole:{}", JsonUtil.toStr(reqDto), userInfo.getId(), curRole);

        // 校验入参
        reqDto.validateParams();

        // 校验是否有权限，只有课程顾问（分校）/课程顾问（总部)/ 营销主管/分校校长才能发起退款
        if (!START_ROLES.contains(curRole.getRoleName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "【课程顾问（分校）】/【课程顾问（总部）】/ 营销主管 / 分校校长角色的用户才能发起退款");
        }

        String corpId = userInfo.getCorpId();
        String orderNo = reqDto.getOrderNo();

        // 获取订单信息
        Order order = orderMapper.selectByCode(corpId, orderNo);
        // 校验订单信息
        checkComfineOrder(order, reqDto.getRefundType());
        // 订单是否开票
        OrderExtension orderExtension = orderExtensionMapper.queryByOrderId(order.getId());
        if (orderExtension != null && orderExtension.getInvoiceStatus() == InvoiceStatusEnum.HAS_INVOICE.getValue()) {
            log.warn("已开票订单不能发起退转corpId:{},orderNo:{}, userId: {}", corpId, orderNo, userInfo.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "已开票订单不能发起编辑，请联系财务人员");
        }

        // 存在审批中或已通过的退款单，则不能编辑
        if (orderRefundMapper.isExistApprovedRefundRecord(corpId, orderNo)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单存在审批中或已通过的退款单，不能编辑");
        }
        //判断退转之前是否能退
        checkRefundBefore(corpId, orderNo, reqDto.getRefundType());

        // 校验是否有审批中或退款未完成的退差价单
        OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(userInfo.getBizId(), order.getOrderNo());
        if (existOrderRefundPriceSpread != null) {
            if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在审批中的退差价单，暂不能进行编辑操作");
            }
            if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在退款未完成的退差价单，暂不能进行编辑操作");
            }
        }

        // 加锁，订单粒度
        String key = String.format("order_%s_%d", corpId, order.getId());
        distributedLock.lock(key, "", 3, 120L, 3000L);
        try {
            // 构建退转实体
            OrderRefund orderRefund = buildModOrderRefund(reqDto, order, userInfo);

            // 校验并处理流转
            Long orderForDiscountId = handleModRefundTransfer(reqDto, order, userInfo);
            orderRefund.setOrderForDiscountId(orderForDiscountId);
            // 编辑退款单
            orderRefundMapper.updateByPrimaryKey(orderRefund);

            PayRecord payRecord = null;
            PayRecord stayTuitionPayRecord = null;
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                // 编辑退款流水表先删后插
                refundToHistoryOrderMapper.deleteByOrderRefundId(userInfo.getCorpId(), orderRefund.getId());

                // 结转到历史订单
                Order historyOrder = orderMapper.selectByCode(userInfo.getCorpId(), reqDto.getHistoryOrderNo());
                payRecord = payService.handleRefundAmountToHistoryOrder(historyOrder.getId(),
                    reqDto.getRefundToHistoryOrderAmount(), userInfo, orderRefund.getOrderNo());

                // 写入退款流水表
                RefundToHistoryOrder refundToHistoryOrder = new RefundToHistoryOrder();
                refundToHistoryOrder = new RefundToHistoryOrder();
                refundToHistoryOrder.setOrderRefundId(orderRefund.getId());
                refundToHistoryOrder.setRefundOrderId(order.getId());
                refundToHistoryOrder.setToOrderId(historyOrder.getId());
                refundToHistoryOrder.setToOrderNo(historyOrder.getOrderNo());
                refundToHistoryOrder.setPayRecordId(payRecord.getId());
                refundToHistoryOrder.setCarriedAmount(reqDto.getRefundToHistoryOrderAmount());
                refundToHistoryOrderMapper.insert(refundToHistoryOrder);

                // 结转到存学费订单
                if (StringUtils.isNotBlank(reqDto.getStayTuitionOrderNo()) && reqDto.getRefundToStayTuitionOrderAmount() != null) {
                    Order stayTuitionOrder = orderMapper.selectByCode(corpId, reqDto.getStayTuitionOrderNo());
                    if (stayTuitionOrder == null) {
                        log.info("stayTuitionOrderNo:{}不存在", reqDto.getStayTuitionOrderNo());
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存学费订单不存在");
                    }
                    stayTuitionPayRecord = payService.handleRefundAmountToHistoryOrder(stayTuitionOrder.getId(),
                        reqDto.getRefundToStayTuitionOrderAmount(), userInfo, orderRefund.getOrderNo());

                    // 写入退款流水表
                    RefundToHistoryOrder stayTuitionRefundToHistoryOrder = new RefundToHistoryOrder();
                    stayTuitionRefundToHistoryOrder.setOrderRefundId(orderRefund.getId());
                    stayTuitionRefundToHistoryOrder.setRefundOrderId(order.getId());
                    stayTuitionRefundToHistoryOrder.setToOrderId(stayTuitionOrder.getId());
                    stayTuitionRefundToHistoryOrder.setToOrderNo(stayTuitionOrder.getOrderNo());
                    stayTuitionRefundToHistoryOrder.setPayRecordId(stayTuitionPayRecord.getId());
                    stayTuitionRefundToHistoryOrder.setCarriedAmount(reqDto.getRefundToStayTuitionOrderAmount());
                    refundToHistoryOrderMapper.insert(stayTuitionRefundToHistoryOrder);
                }
            }

            int orderRefundStatus;
            // 是否需要财务退款
            if (reqDto.getRefundAmount() <= 0
                &&
                reqDto.getRefundType() != RefundTypeEnum.PROTOCOL_REFUND.getValue() &&
                reqDto.getRefundType() != RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() &&
                reqDto.getRefundType() != RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() &&
                reqDto.getRefundType() != RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue()
            ) {
                orderRefundStatus = (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == reqDto.getRefundTransfer()
                    || RefundTransferEnum.TRANSFER_COURSE.getValue() == reqDto.getRefundTransfer())
                    ? RefundStatusEnum.TRANSFERRED.getValue() : RefundStatusEnum.REFUNDED.getValue();

                // 无需财务退款，生成退款报表
                List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
                RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
                refundPaymentDetail.setRefundAmount(NumberUtils.LONG_ZERO);
                refundPaymentDetail.setChannelTypeName("现金");
                refundPaymentDetails.add(refundPaymentDetail);

                financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);
                try {
                    syncToCustomerOrder(orderRefund, order, reqDto.getRefundTransfer());
                } catch (Exception e) {
                    log.error("同步[订单和支付记录]到客户中心异常,orderRefundId:{}", orderRefund.getId(), e);
                }

            } else {
                // 需要财务退款，更新订单为退款中或流转中状态
                orderRefundStatus = (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == reqDto.getRefundTransfer()
                    || RefundTransferEnum.TRANSFER_COURSE.getValue() == reqDto.getRefundTransfer())
                    ? RefundStatusEnum.TRANSFERRING.getValue() : RefundStatusEnum.REFUNDING.getValue();
            }
            orderService.updateRefundStatus(order, orderRefundStatus, userInfo.getId());

            //处理考试信息
            handleExamPass(reqDto, order, userInfo, orderRefund);
            // 需要财务退款或协议退费时发起审批
            if (reqDto.getRefundAmount() > 0
                ||
                reqDto.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND.getValue() ||
                reqDto.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() ||
                reqDto.getRefundType() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() ||
                reqDto.getRefundType() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue()
            ) {
                Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
                applyEvent(orderRefund, userInfo, student, order, reqDto.getOrderAddReqDto(), reqDto.getExamTypeText());
            } else {
                if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                    // 处理退转到历史订单的资金
                    payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecord.getId());
                    payRecord.setUpdateTime(new Date());
                    orderService.handlePaySucceed(payRecord);
                    if (stayTuitionPayRecord != null) {
                        payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), stayTuitionPayRecord.getId());
                        stayTuitionPayRecord.setUpdateTime(new Date());
                        orderService.handlePaySucceed(stayTuitionPayRecord);
                    }
                }
            }
        } finally {
            distributedLock.unlock(key);
        }
    }

    /**
     * 处理退费时录入的考试成绩
     */
    @Override
    public void handleExamPass(OrderRefundAddReqDto reqDto, Order order,
                                CurrentUserInfo userInfo, OrderRefund orderRefund){
        String corpId = userInfo.getCorpId();
        //记录成绩
        if(reqDto.getExamPass() != null){
            log.info("退费录了成绩: {}", orderRefund.getRefundNo());
            OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(corpId, order.getId());
            Optional.ofNullable(orderProtocolRule).ifPresent(or -> {
                if(or.getAction().equals(ActionEnum.settle.name())){
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单已结转，不支持协议退费");
                }
            });
            OrderCourseScore orderCourseScore = orderCourseScoreMapper.selectByCorpAndOrderId(corpId, order.getId());
            orderCourseScore = buildOrderCourseScore(userInfo, order, reqDto, orderCourseScore);
            if(orderCourseScore.getId() == null){
                orderCourseScoreMapper.insert(orderCourseScore);
            } else {
                orderCourseScoreMapper.updateByPrimaryKey(orderCourseScore);
            }
            OrderRefundScore orderRefundScore = orderRefundScoreMapper.queryByRefundNo(userInfo.getCorpId(), orderRefund.getRefundNo());
            orderRefundScore = buildOrderRefundScore(userInfo, orderCourseScore, orderRefund, orderRefundScore);
            if(orderRefundScore.getId() == null){
                orderRefundScoreMapper.insert(orderRefundScore);
            } else {
                orderRefundScoreMapper.updateByPrimaryKey(orderRefundScore);
            }
            if(orderCourseScore.getProtocolRuleId() > 0){
                Order protocolOrder = order;
                if(StringUtils.isNotEmpty(order.getProtocolOrderNo())){
                    protocolOrder = orderMapper.selectByCode(orderCourseScore.getCorpId(), order.getProtocolOrderNo());
                }
                OrderCourse protocolOrderCourse = orderCourseMapper.selectByOrderId(orderCourseScore.getCorpId(), protocolOrder.getId());
                ProductProtocolRuleRespDto productProtocolRuleRespDto = productProtocolRuleService.detailOnlyAmount(orderCourseScore.getCorpId(), protocolOrderCourse.getProductId(), protocolOrder.getProtocolCode(), orderCourseScore.getProtocolRuleId());
                orderProtocolRuleService.handleScoreAdd(protocolOrder, productProtocolRuleRespDto);
            }
        }
    }
}
