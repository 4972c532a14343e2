package cn.mirevo.trade.sal.refund.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.dto.OrderRefundQuery;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentRecord;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.enums.OrderTypeEnum;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundListExportRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.PaymentDetailRespDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;

import com.alibaba.excel.EasyExcel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;

    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;

    @Resource
    private OrderService orderService;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private RefundPaymentService refundPaymentService;
    @Resource
    private UserBizUnitService userBizUnitService;

    @Resource
    private CcCustomerEventService ccCustomerEventService;

    @Value("${permission.prefix}")
    private String permissionPrefix;

    void syncToCustomerEventWhenRefundTransfer(OrderRefund orderRefund, Integer refundTransfer) {
        RefundTransferEnum refundTransferEnum = RefundTransferEnum.get(refundTransfer);
        if (RefundTransferEnum.TRANSFER_DISCOUNT.equals(refundTransferEnum)) {
            Long orderForDiscountId = orderRefund.getOrderForDiscountId();
            OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountId);
            if (orderForDiscount == null) {
                log.warn("syncToCustomerEventWhenRefundTransfer 通过orderForDiscountId获取不到orderForDiscount orderForDiscountId:{}",
                        orderForDiscountId);
                return;
            }
            Student student = studentMapper.selectByPrimaryKey(orderForDiscount.getStudentId());
            if (student == null) {
                log.warn("syncToCustomerEventWhenRefundTransfer 通过studentId获取不到student orderForDiscountId:{}",
                        orderForDiscount.getId());
                return;
            }
            CustomerEventReq req = new CustomerEventReq();
            req.setBizId(orderForDiscount.getBizId());
            req.setProductLineId("");
            req.setSource(permissionPrefix);
            req.setUserId(orderForDiscount.getSalesId());
            req.setWeworkUserNum("");
            req.setCustomerNum(student.getCustomerNum());
            req.setEventType(EventType.PURCHASE_ORDER.getCode());
            req.setEventTime(orderForDiscount.getCreateTime());
            EventData eventData = new EventData();
            eventData.setOrderNo(orderForDiscount.getNum());
            eventData.setOrderType(OrderTypeEnum.DISCOUNT_ORDER.getDesc());
            eventData.setOrderAmount(orderForDiscount.getRealPayAmount());
            eventData.setCreateTime(orderForDiscount.getCreateTime());
            EventModule eventModule = new EventModule();
            eventModule.setType(ModuleType.TRADE.getCode());
            eventModule.setName(ModuleType.TRADE.getDesc());
            Discount discount = discountMapper.selectByPrimaryKey(orderForDiscount.getDiscountId());
            if (discount != null) {
                eventModule.setProductId(String.valueOf(discount.getId()));
                eventModule.setProductName(discount.getName());
            }
            eventData.setModule(eventModule);
            req.setEventData(eventData);
            log.info("syncToCustomerEvent req:{}", req);
            ccCustomerEventService.add(req);
        }

    }

    @Override
    public List<OrderRefundRespDto> list(OrderRefundListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("list,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();

        String corpId = userInfo.getCorpId();

        OrderRefundQuery orderRefundQuery = reqDto.convert2OrderRefundQuery(corpId);
        BeanUtils.copyProperties(reqDto, orderRefundQuery);
        if (StringUtils.isNotBlank(reqDto.getMobile()) || StringUtils.isNotBlank(reqDto.getStudentName())) {
            StudentQuery studentQuery = new StudentQuery();
            studentQuery.setCorpId(corpId);
            studentQuery.setMobile(reqDto.getMobile());
            studentQuery.setStudentName(reqDto.getStudentName());
            Set<Long> studentIds = studentMapper.selectByQueryCondition(studentQuery);
            if (CollectionUtils.isEmpty(studentIds)) {
                log.info("根据studentQuery:{}未查询到学员", studentQuery);
                return Collections.emptyList();
            }
            orderRefundQuery.setStudentIds(studentIds);
        }
        Set<Long> manageUserIds;
        try {
            manageUserIds = userRoleCommonService.getManageUserIds();
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return Collections.emptyList();
        }
        // 当前模块也查前辈员工的
        Set<Long> zombieUserIds = Sets.newHashSet();
        try {
            zombieUserIds = userRoleCommonService.getZombieIds();
        } catch (Exception e) {
            log.error("获取前辈员工失败", e);
        }
        if (CollectionUtils.isNotEmpty(zombieUserIds)) {
            manageUserIds.addAll(zombieUserIds);
        }
        orderRefundQuery.setManageUserIds(manageUserIds);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        orderRefundQuery.setBizUnitCodes(bizUnitCodes);

        List<OrderRefund> orderRefunds = orderRefundMapper.queryListByQueryParams(orderRefundQuery);
        if (CollectionUtils.isEmpty(orderRefunds)) {
            log.info("根据orderRefundQuery:{}未查询到记录", orderRefundQuery);
            return Collections.emptyList();
        }
        int count = orderRefundMapper.selectCountByQueryParams(orderRefundQuery);
        reqDto.getPageDto().setCount(count);

        return buildOrderRefundListResult(orderRefunds, corpId);
    }

    @Override
    public void exportRefundListFile(OrderRefundListReqDto reqDto, HttpServletRequest request,
            HttpServletResponse response) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("export course refund list,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();

        String corpId = userInfo.getCorpId();

        OrderRefundQuery orderRefundQuery = reqDto.convert2OrderRefundQuery(corpId);
        if (StringUtils.isNotBlank(reqDto.getMobile()) || StringUtils.isNotBlank(reqDto.getStudentName())) {
            StudentQuery studentQuery = new StudentQuery();
            studentQuery.setCorpId(corpId);
            studentQuery.setMobile(reqDto.getMobile());
            studentQuery.setStudentName(reqDto.getStudentName());
            Set<Long> studentIds = studentMapper.selectByQueryCondition(studentQuery);
            orderRefundQuery.setStudentIds(studentIds);
        }
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        orderRefundQuery.setManageUserIds(manageUserIds);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        orderRefundQuery.setBizUnitCodes(bizUnitCodes);
        orderRefundQuery.setOffset(null);

        List<OrderRefund> orderRefunds = orderRefundMapper.queryListByQueryParams(orderRefundQuery);
        List<OrderRefundListExportRespDto> respDtos = buildOrderRefundListExportResult(orderRefunds, corpId);
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "订单退款列表_" + formatDateStr;
        String sheetName = "订单退款列表";
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename="
                    + fileName);
            EasyExcel.write(response.getOutputStream(), OrderRefundListExportRespDto.class).sheet(sheetName)
                    .doWrite(respDtos);
        } catch (Exception e) {
            log.error("export order list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出订单退款列表出错");
        }
    }

    @Override
    public OrderRefundDetailRespDto detail(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("detail,params:{},operatorId:{}", reqDto, userInfo.getId());
        String refundNo = reqDto.getId();
        Assert.notNull(refundNo, "退款单编号不能为空");

        String corpId = userInfo.getCorpId();
        OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
        if (Objects.isNull(orderRefund)) {
            log.warn("根据corpId:{}, refundNo:{}未查询到记录", corpId, refundNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单退款单编号不合法");
        }

        // 查询订单信息
        OrderDetailRespDto orderDetailRespDto = orderService.detail(orderRefund.getOrderNo());
        // 查询退款支付明细
        List<PaymentDetailRespDto> paymentDetailRespDtos = refundPaymentService.selectList(
                corpId,
                RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue(),
                orderRefund.getId());

        // 查询支付流水
        RefundPaymentRecord refundPaymentRecord = null;
        // 如果支付成功，再查询支付流水中的支付时间
        if (orderRefund.getPaymentStatus() == PaymentStatusEnum.COMPLETED_PAYMENT.getValue()) {
            refundPaymentRecord = refundPaymentRecordMapper.selectByParams(
                    corpId,
                    RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue(),
                    orderRefund.getId());
        }

        Map<Long, String> userId2NameMap = null;
        try {
            Long createBy = orderRefund.getCreateBy();
            if (createBy != null) {
                userId2NameMap = scrmUserService.getNameByIds(Lists.newArrayList(createBy));
            }
        } catch (Exception ex) {
            userId2NameMap = Maps.newHashMap();
            log.error("调用scrm getNameByIds发生异常：", ex);
        }

        String newOrderNo = null;
        String orderForDiscountNo = null;
        if (RefundTypeEnum.isTransfer(orderRefund.getRefundType())) {
            Order order = orderMapper.selectByOriginOrderNo(corpId, orderRefund.getOrderNo());
            if (Objects.nonNull(order)) {
                newOrderNo = order.getOrderNo();
            }
        } else {
            Long orderForDiscountId = orderRefund.getOrderForDiscountId();
            if (Objects.nonNull(orderForDiscountId) && orderForDiscountId > NumberUtils.LONG_ZERO) {
                OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountId);
                orderForDiscountNo = orderForDiscount.getNum();
            }
        }

        // 组装参数
        OrderRefundDetailRespDto orderRefundDetailRespDto = new OrderRefundDetailRespDto();
        orderRefundDetailRespDto.setOrderDetailRespDto(orderDetailRespDto);
        orderRefundDetailRespDto.setPaymentDetails(paymentDetailRespDtos);
        RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(orderRefund.getRefundType());
        if (Objects.nonNull(refundTypeEnum)) {
            orderRefundDetailRespDto.setRefundType(refundTypeEnum.getValue());
            orderRefundDetailRespDto.setRefundTypeDesc(refundTypeEnum.getDesc());
        }
        orderRefundDetailRespDto.setRefundReason(orderRefund.getRefundReason());
        RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
        if (Objects.nonNull(refundWayEnum)) {
            orderRefundDetailRespDto.setRefundWay(refundWayEnum.getValue());
            orderRefundDetailRespDto.setRefundWayDesc(refundWayEnum.getDesc());
        }
        orderRefundDetailRespDto.setRefundAmount(orderRefund.getRefundAmount());
        orderRefundDetailRespDto.setApproveNo(orderRefund.getApproveNo());
        ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(orderRefund.getApproveStatus());
        if (Objects.nonNull(approveStatusEnum)) {
            orderRefundDetailRespDto.setApproveStatus(approveStatusEnum.getValue());
            orderRefundDetailRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
        }
        PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(orderRefund.getPaymentStatus());
        if (Objects.nonNull(paymentStatusEnum)) {
            orderRefundDetailRespDto.setPaymentStatus(paymentStatusEnum.getValue());
            orderRefundDetailRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
        }
        if (Objects.nonNull(refundPaymentRecord)) {
            orderRefundDetailRespDto.setPaymentTime(refundPaymentRecord.getCreateTime());
        }
        orderRefundDetailRespDto.setRemark(orderRefund.getRemark());

        orderRefundDetailRespDto.setAccountType(orderRefund.getAccountType());
        AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(orderRefund.getAccountType());
        if (Objects.nonNull(accountTypeEnum)) {
            orderRefundDetailRespDto.setAccountTypeDesc(accountTypeEnum.getDesc());
        }
        orderRefundDetailRespDto.setAccountName(orderRefund.getAccountName());
        orderRefundDetailRespDto.setBankNo(orderRefund.getBankNo());
        orderRefundDetailRespDto.setBankName(orderRefund.getBankName());

        orderRefundDetailRespDto.setCreateTime(orderRefund.getCreateTime());
        if (userId2NameMap != null) {
            orderRefundDetailRespDto.setCreatorName(userId2NameMap.get(orderRefund.getCreateBy()));
        }
        orderRefundDetailRespDto.setNewOrderNo(newOrderNo);
        orderRefundDetailRespDto.setOrderForDiscountNo(orderForDiscountNo);
        orderRefundDetailRespDto.setDeductAmount(orderRefund.getDeductAmount());
        orderRefundDetailRespDto.setAttachmentUrls(orderRefund.getAttachmentUrls());
        orderRefundDetailRespDto.setUpdateTime(orderRefund.getUpdateTime());
        if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
            List<RefundToHistoryOrder> refundToHistoryOrderList =
                    refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
            if (CollectionUtils.isNotEmpty(refundToHistoryOrderList)) {
                orderRefundDetailRespDto.setHistoryOrderNo(refundToHistoryOrderList.stream().map(RefundToHistoryOrder::getToOrderNo).collect(Collectors.joining(",")));
                orderRefundDetailRespDto.setRefundToHistoryOrderAmount(refundToHistoryOrderList.stream().mapToLong(RefundToHistoryOrder::getCarriedAmount).sum());
            }
        }
        orderRefundDetailRespDto.setRefundTransfer(orderRefund.getRefundTransfer());
        return orderRefundDetailRespDto;
    }

}
