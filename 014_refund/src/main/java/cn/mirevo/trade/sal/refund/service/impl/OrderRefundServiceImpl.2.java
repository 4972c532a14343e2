package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.InvoiceStatusEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundAddRespDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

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
    private OrderExtensionMapper orderExtensionMapper;

    @Override
    public OrderRefundAddRespDto add(OrderRefundAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        UserRoleRespDto curRole = userInfo.getCurRole();
        log.info("orderRefund add params:{}, operatorId:{}, curRole:{}", reqDto, userInfo.getId(), curRole);
        reqDto.validateParams();
        checkAndSaveAppId(userInfo.getCorpId(), userInfo.getBizId());
        //验证用户角色
        if (!START_ROLES.contains(curRole.getRoleName())) {
            throw new BusinessException(
                CommonErrorCode.BUSINESS_ERROR, "【课程顾问（分校）】/【课程顾问（总部）】/营销主管 /分校校长 角色的用户才能发起退款");
        }
        final String corpId = userInfo.getCorpId();
        final String orderNo = reqDto.getOrderNo();
        String key = String.format("order_refund_%s_%s", corpId, reqDto.getOrderNo());
        distributedLock.lock(key, StringUtils.EMPTY, 3, 120L, 3000L);
        try {
            Order order = orderMapper.selectByCode(corpId, orderNo);
            if (Objects.isNull(order)) {
                log.warn("根据corpId:{},orderNo:{}未查询到订单记录", corpId, orderNo);
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不合法");
            }
            Student student = studentMapper.selectByPrimaryKey(order.getStudentId());

            checkRefundBefore(corpId, orderNo, reqDto.getRefundType());

            // 查询订单扩展
            OrderExtension orderExtension = orderExtensionMapper.queryByOrderId(order.getId());
            checkComfineOrder(order, reqDto.getRefundType());
            // 验证订单是否有发票，有且发票状态是已开，不能退费
            if (orderExtension != null && orderExtension.getInvoiceStatus() == InvoiceStatusEnum.HAS_INVOICE.getValue()) {
                log.warn("已开票订单不能发起退转corpId:{},orderNo:{}, userId: {}", corpId, orderNo, userInfo.getId());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "已开票订单不能发起退转，请联系财务人员");
            }

            //验证重复退款申请
            if (orderRefundMapper.isExistRefundRecord(corpId, orderNo)) { throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单退款单已存在，请编辑退款单重新发起审批"); }

            // 判断订单是否为无效订单
            if (NumberUtils.INTEGER_ZERO.equals(order.getIsEffective())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无效订单不能进行退款");
            }
            reqDto.setRefundReason(student.getStudentName() + "-" + order.getOrderNo() + "-" + reqDto.getRefundReason());
            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
            RefundStatusEnum refundStatusEnum = RefundStatusEnum.get(order.getRefundStatus());
            if (refundStatusEnum != RefundStatusEnum.NONE) {
                log.warn("orderNo:{}的退转状态为:{}", orderNo, refundStatusEnum.getDesc());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退转状态为正常的订单才能进行退款");
            }

            //检查是否有支付中的支付单
            boolean hasPayingRecord = payRecordMapper.hasPayingRecord(corpId, order.getId(), PayRecordBusinessTypeEnum.ORDER.getValue());
            if (hasPayingRecord) { throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单存在支付中的支付单，暂不能进行退款"); }
            // 检查是否有审批中或退款未完成的退差价单，有则不能发起退款
            OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(userInfo.getBizId(), order.getOrderNo());
            if (existOrderRefundPriceSpread != null) {
                if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在审批中的退差价单，暂不能发起退款操作");
                } else if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                                && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在退款未完成的退差价单，暂不能发起退款操作");
                }
            }
            // 记录退款记录
            OrderRefund orderRefund = handleAddRefundTransfer(reqDto, order, userInfo, orderCourse);
            PayRecord payRecord = null;
            PayRecord stayTuitionPayRecord = null;
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
            	//退转到历史订单时，在历史订单上添加支付记录
            	payRecord = payService.handleRefundAmountToHistoryOrder(orderRefund.getHistoryOrderId(), reqDto.getRefundToHistoryOrderAmount(), userInfo, orderRefund.getOrderNo());
            	RefundToHistoryOrder refundToHistoryOrder = new RefundToHistoryOrder();
            	refundToHistoryOrder.setOrderRefundId(orderRefund.getId());
            	refundToHistoryOrder.setRefundOrderId(order.getId());
            	refundToHistoryOrder.setToOrderId(orderRefund.getHistoryOrderId());
            	refundToHistoryOrder.setToOrderNo(reqDto.getHistoryOrderNo());
            	refundToHistoryOrder.setPayRecordId(payRecord.getId());
            	refundToHistoryOrder.setCarriedAmount(reqDto.getRefundToHistoryOrderAmount());
            	refundToHistoryOrderMapper.insert(refundToHistoryOrder);
            	//存学费订单同样添加支付记录
                if (StringUtils.isNotBlank(reqDto.getStayTuitionOrderNo()) && reqDto.getRefundToStayTuitionOrderAmount() != null) {
                    Order stayTuitionOrder = orderMapper.selectByCode(corpId, reqDto.getStayTuitionOrderNo());
                    if (stayTuitionOrder == null) {
                        log.info("stayTuitionOrderNo:{}不存在", reqDto.getStayTuitionOrderNo());
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存学费订单不存在");
                    }
                    stayTuitionPayRecord = payService.handleRefundAmountToHistoryOrder(stayTuitionOrder.getId(), reqDto.getRefundToStayTuitionOrderAmount(), userInfo, orderRefund.getOrderNo());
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
            if (reqDto.getRefundAmount() > 0
                    || reqDto.getRefundType().intValue() == RefundTypeEnum.PROTOCOL_REFUND.getValue()
                    || reqDto.getRefundType().intValue() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue()
                    || reqDto.getRefundType().intValue() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue()
                    || reqDto.getRefundType().intValue() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue()) {
                // 发起审批,保留(退转类型)对应的退款状态
            	orderRefundStatus = RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == reqDto.getRefundTransfer()
            				|| RefundTransferEnum.TRANSFER_COURSE.getValue() == reqDto.getRefundTransfer() ? RefundStatusEnum.TRANSFERRING.getValue() : RefundStatusEnum.REFUNDING.getValue();
            } else {
            	//不需要审批时,直接添加退款核算和退款数据同步
            	orderRefundStatus = RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == reqDto.getRefundTransfer()
            				|| RefundTransferEnum.TRANSFER_COURSE.getValue() == reqDto.getRefundTransfer() ? RefundStatusEnum.TRANSFERRED.getValue() : RefundStatusEnum.REFUNDED.getValue();
            	List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
            	RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
            	refundPaymentDetail.setRefundAmount(NumberUtils.LONG_ZERO);
            	refundPaymentDetail.setChannelTypeName("现金");
            	refundPaymentDetails.add(refundPaymentDetail);
            	financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);
            	//同步订单和支付记录到客户中心
            	try {
					syncToCustomerOrder(orderRefund, order, reqDto.getRefundTransfer());
				} catch (Exception e) {
					log.error("同步[订单和支付记录]到客户中心异常,orderRefundId:{}", orderRefund.getId(), e);
				}
            }
            // 处理考试通过相关逻辑
            handleExamPass(reqDto, order, userInfo, orderRefund);
            log.info("退款更新订单状态: order: {}, orderRefundStatus: {}", order.getOrderNo(), orderRefundStatus);
            orderService.updateRefundStatus(order, orderRefundStatus, userInfo.getId());
            if (reqDto.getRefundAmount() > 0 || reqDto.getRefundType().intValue() == RefundTypeEnum.PROTOCOL_REFUND.getValue() 
            		|| reqDto.getRefundType().intValue() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue()
            		|| reqDto.getRefundType().intValue() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue()
                    || reqDto.getRefundType().intValue() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue()) {
                // 退转审批
                applyEvent(orderRefund, userInfo, student, order, reqDto.getOrderAddReqDto(), reqDto.getExamTypeText());
            } else {
            	if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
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
            //退款同步购买事件到客户中心，异常不影响主流程
            try {
				syncToCustomerEventWhenRefundTransfer(orderRefund, reqDto.getRefundTransfer());
			} catch (Exception e) {
				log.error("同步[订单购买事件]到客户中心异常,orderRefundId:{}", orderRefund.getId(), e);
			}
            return new OrderRefundAddRespDto(orderRefund.getRefundNo(), orderRefund.getNewOrderNo());
        } finally {
            distributedLock.unlock(key);
        }
    }

    private void checkComfineOrder(Order order, Integer refundType) {
        OrderExtension orderExtension = orderExtensionMapper.queryByOrderId(order.getId());
        if (orderExtension != null && orderExtension.getConfineValue() != null
                        && orderExtension.getConfineValue().intValue() > 0) {
            Integer confineValue = orderExtension.getConfineValue();
            if ((confineValue.intValue() & 1) > 0 && RefundTypeEnum.isTransfer(refundType)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单限制了转课操作，请联系管理员");
            }
            if ((confineValue.intValue() & 2) > 0 && RefundTypeEnum.isRefund(refundType)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单限制了退款操作，请联系管理员");
            }
        }
    }

    private void checkRefundBefore(String corpId, String orderNo, Integer refundType) {
        // 查询该订单下的子订单
        List<Order> subOrders = orderMapper.selectByProtocolOrderNo(corpId, orderNo);
        if (CollectionUtils.isNotEmpty(subOrders) && refundType.intValue() != RefundTypeEnum.PROTOCOL_REFUND.getValue()
                        && refundType.intValue() != RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue()
                        && refundType.intValue() != RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue()
                        && refundType.intValue() != RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue()) {
            boolean hasPaidOrders = subOrders.stream().anyMatch(subOrder -> subOrder.getPaidAmount() > 0L && !subOrder.getProtocolCode().equals("F"));
            if (hasPaidOrders) {
                log.info("根据corpId:{},orderNo:{}存在已支付的子订单，不能发起退款", corpId, orderNo);
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "存在额外支付的子订单，不能发起退款");
            }
        }
    }
}
