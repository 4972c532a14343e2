/*
 * Manages pay records for course orders, discount orders and adjustment payments. pay either
 * records money directly as paid or sends a signed order to the payment center and stores a paying
 * record. cancel and the timed close check paying records against that center. The Kafka handlers
 * settle paid, refunded and transferred money. Each settlement runs a per-type success handler,
 * writes finance report data and pushes status or events to the customer center. Redis locks
 * serialise concurrent calls, and getPaySetting picks the credentials that every payment-center
 * request is signed with.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.pay.business.component.PayCertBackgroundService;
import cn.mirevo.pay.business.dto.request.OrderCloseRequest;
import cn.mirevo.pay.business.dto.request.OrderQueryRequest;
import cn.mirevo.pay.business.dto.request.OrderRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderCloseData;
import cn.mirevo.pay.business.dto.response.OrderData;
import cn.mirevo.pay.business.dto.response.OrderQueryData;
import cn.mirevo.pay.business.dto.vo.OrderHeaderDto;
import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.dto.vo.RefundDetailDto;
import cn.mirevo.pay.business.dto.vo.TransDetailDto;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.enums.PayTransChannelType;
import cn.mirevo.pay.business.enums.RefundDetailType;
import cn.mirevo.pay.business.service.PayInnerCertService;
import cn.mirevo.pay.business.service.PayOrderService;
import cn.mirevo.pay.business.status.OrderStatus;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.ReceiptStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.common.utils.IpUtils;
import cn.mirevo.trade.common.utils.PayStatus2CustomerUtil;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.common.utils.RefundStatus2CustomerUtil;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.approve.entity.ApproveRecord;
import cn.mirevo.trade.dal.approve.mapper.ApproveRecordMapper;
import cn.mirevo.trade.dal.common.entity.BizUnitPaySetting;
import cn.mirevo.trade.dal.common.entity.OrgPaySetting;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.BizUnitPaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.OrgPaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.course.entity.Cgroup;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CgroupMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.dto.PayRecordListQueryResult;
import cn.mirevo.trade.dal.order.dto.PayRecordQuery;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderIncomeReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderPayReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundReportMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.enums.OrderTypeEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.service.PayChannelService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.finance.service.PriceSpreadFinanceService;
import cn.mirevo.trade.sal.order.dto.PayRecordDto;
import cn.mirevo.trade.sal.order.req.ModEntryNodeReqDto;
import cn.mirevo.trade.sal.order.req.ModPayChannelReqDto;
import cn.mirevo.trade.sal.order.req.ModPayTimeReqDto;
import cn.mirevo.trade.sal.order.req.PayRecordListReqDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.PayRecordExportRespDto;
import cn.mirevo.trade.sal.order.resp.PayRecordListRespDto;
import cn.mirevo.trade.sal.order.service.OrderForDiscountService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.api.external.ProductAlbumApi;
import cn.mirevo.wework.sdk.entity.external.productAlbum.AddProductAlbumParams;
import cn.mirevo.wework.sdk.entity.external.productAlbum.AddProductAlbumResp;
import cn.mirevo.wework.sdk.entity.external.productAlbum.DeleteProductAlbumParams;
import cn.mirevo.wework.sdk.entity.external.productAlbum.ProductAlbumAttachment;
import cn.mirevo.wework.sdk.entity.material.UploadAttachmentResult;
import cn.mirevo.wework.sdk.entity.msg.Image;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.IdAndNameDto;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmTokenService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose fields are injected collaborators and configuration only. Per-call data
 * lives in locals, and concurrency between requests is handled by the Redis locks taken in pay,
 * handleRefundMsg and handleTransMsg.
 */
@Service
public class PayServiceImpl implements PayService {

    private static final Logger log = LoggerFactory.getLogger(PayServiceImpl.class);

    @Resource
    private PaySettingMapper paySettingMapper;
    @Resource
    private PayRecordMapper payRecordMapper;

    @Resource
    private OrderForDiscountRefundMapper orderForDiscountRefundMapper;


    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;

    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;

    @Resource
    private OrderRefundPriceSpreadMapper orderRefundPriceSpreadMapper;


    @Resource
    private AdjustRecordMapper adjustRecordMapper;
    @Resource
    private OrderService orderService;
    @Resource
    private OrderForDiscountService orderForDiscountService;
    @Resource
    private PayOrderService payOrderService;
    @Resource
    private PayChannelService payChannelService;

    @Resource
    private RedisDistributedLock distributedLock;

    @Resource
    private FinanceService financeService;

    /**
     * Minutes a paying record may wait before the timed close cancels it.
     * closeOverTimeNotPayRecords multiplies it by 60 * 1000 to get milliseconds, so a value of 30
     * moves the cutoff back by 1,800,000 ms.
     */
    @Value("${close.pay.interval}")
    private Integer closePayInterval;

    /**
     * The caller's HTTP request, read only by fillExtraParams for the client IP and request URL of
     * WeChat H5 payments. Spring injects a proxy that resolves to the request bound to the running
     * thread, so that path only works inside an HTTP request.
     */
    @Autowired
    private HttpServletRequest request;
    @Resource
    private PayCertBackgroundService payCertBackgroundService;
    @Resource
    private PayInnerCertService payInnerCertService;
    /**
     * Sent as the source of every customer-center request built here, covering both the status
     * syncs and the refund events.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;

    @Resource
    private CcCustomerOrderService ccCustomerOrderService;
    @Autowired
    private PayChannelMapper payChannelMapper;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;

    @Autowired
    private ExamTypeMapper examTypeMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private StudentMapper studentMapper;


    @Resource
    private UserBizUnitService userBizUnitService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Resource
    private PriceSpreadFinanceService priceSpreadFinanceService;
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private DiscountMapper discountMapper;

    @Resource
    private ProductAlbumApi productAlbumApi;

    @Autowired
    private ScrmTokenService scrmTokenService;

    @Resource
    private WwMaterialApi mediaApi;

    @Resource
    private OrderPayReportMapper orderPayReportMapper;
    @Resource
    private OrderIncomeReportMapper orderIncomeReportMapper;
    @Resource
    private OrderRefundReportMapper orderRefundReportMapper;

    /**
     * Format of the WeCom product description built in createWeworkProduct. The four values are
     * joined by hyphens, and the third is printed with two decimals.
     */
    private static String PRODUCT_DESCRIPTION = "%s-%s-%.2f-%s";

    @Resource
    private BizUnitPaySettingMapper bizUnitPaySettingMapper;
    @Resource
    private CgroupCourseMapper cgroupCourseMapper;

    @Resource
    private CourseService courseService;

    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;

    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;

    @Resource
    private CgroupMapper cgroupMapper;

    @Resource
    private OrgPaySettingMapper orgPaySettingMapper;

    /**
     * Pay channel id stamped unchanged on the carried-over records that
     * buildProtocolTransPayRecord builds, instead of an id looked up per corp.
     */
    private static final long ALIPAY_TWO_TRANS_PAY_CHANNEL_ID = 113L;


    /**
     * Name of the balance pay channel. handleRefundAmountToHistoryOrder looks up the channel id by
     * this name, and getPayRecordDtos marks records on a channel of this name as neither
     * cancellable nor closable.
     */
    public static final String JIE_YU = "结余";


    @Resource
    private ApproveRecordMapper approveRecordMapper;


    /**
     * Reconciles one pay record and reports its resulting status, switching on the stored status.
     * A PAID record is only reported. A PAYING record backed by a WeCom product is cancelled
     * locally and the product deleted. Any other PAYING record is queried at the payment center,
     * and the answer is applied: paid runs the business success handler, closed cancels, and
     * unpaid sends a close request whose answer is applied the same way. A CANCELED record is
     * synced to the customer center again. Any other status returns an empty result.
     */
    @Override
    @Transactional
    public IdAndNameDto cancel(IdDto reqDto, Long userId) {
        log.info("PayService.cancel,params:{}, operatorId:{}", reqDto, userId);
        reqDto.validateParams();
        Long payRecordId = reqDto.getId();
        // checkArgument turns an unknown id into an IllegalArgumentException before any status
        // branch runs. The switch then relies on PayStatusEnum.get knowing the stored status.
        PayRecord payRecord = payRecordMapper.selectByPrimaryKey(reqDto.getId());
        Preconditions.checkArgument(payRecord != null, "未找到此支付单");
        String corpId = payRecord.getCorpId();
        Long bizId = payRecord.getBizId();
        IdAndNameDto idAndNameDto = new IdAndNameDto();
        switch (PayStatusEnum.get(payRecord.getStatus())) {
            case PAID:
                fillStatus(idAndNameDto, PayStatusEnum.PAID);
                break;
            case PAYING:
                // A non-blank WeCom product id marks a record created by the WeCom online path of
                // pay, which never sent an order to the payment center. Such a record is cancelled
                // without querying the center.
                if (StringUtils.isNotBlank(payRecord.getWeworkProductId())) {
                    // 微信商品未发起支付，直接置为已取消
                    payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), payRecordId);
                    fillStatus(idAndNameDto, PayStatusEnum.CANCELED);
                    // 删除微信商品
                    DeleteProductAlbumParams deleteProductAlbumParams = new DeleteProductAlbumParams();
                    deleteProductAlbumParams.setProductId(payRecord.getWeworkProductId());
                    // The token is requested for the record's corp. If the delete call throws an
                    // unchecked exception, the method's transaction rolls back the cancelled
                    // status written above.
                    String accessToken = scrmTokenService.getCustomizedAccessToken(payRecord.getCorpId());
                    productAlbumApi.del(accessToken, deleteProductAlbumParams);
                    // 同步状态到客户中心
                    try {
                        // Every customer-center sync in this method is wrapped the same way:
                        // failures are logged and swallowed, so an outage there never undoes the
                        // local status change.
                        syncToCustomerOrderStatus(payRecord.getBusinessType(), payRecord.getBusinessDataId());
                    } catch (Exception e) {
                        log.error("同步[订单状态]到客户中心异常,payRecordId:{}", payRecord.getId(), e);
                    }
                    break;
                }
                // The business unit code, sign node and company tag are derived from the record's
                // business data. They feed getPaySetting, which picks the app id and secret that
                // the query and close requests are signed with.
                String bizUnitCode = getBizUnitCode(corpId, payRecord.getBusinessType(), payRecord.getBusinessDataId());
                // 获取签单事业线
                Long signNodeId = getSignNodeId(payRecord.getBusinessType(), payRecord.getBusinessDataId());
                String companyTag = getCompanyTag(payRecord.getBusinessType(), payRecord.getBusinessDataId());
                // queryOrder returns null only when the out trade number is null. In that case
                // nothing is asked of the payment center, the record stays as it is, and the
                // caller is told it is still paying.
                OrderQueryData orderQueryData = queryOrder(payRecord, corpId, bizUnitCode, companyTag);
                log.info("cancelPay,orderQueryData:{}", orderQueryData);
                if (Objects.isNull(orderQueryData)) {
                    fillStatus(idAndNameDto, PayStatusEnum.PAYING);
                    return idAndNameDto;
                }
                OrderStatus orderStatus = orderQueryData.getOrderStatus();
                // Paid at the payment center but still PAYING locally, for example after a missed
                // paid message. The status is written first so that handleAdjustPaySucceed, which
                // sums PAID records, counts this one.
                if (Objects.equals(OrderStatus.PAID, orderStatus)) {
                    payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecordId);
                    // The dispatch mirrors handlePaidMsg. Course orders receive the whole record,
                    // discount orders only the id, and adjustment payments the amount, creation
                    // time and channel.
                    if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ORDER.getValue()) {
                        orderService.handlePaySucceed(payRecord);
                    } else if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue()) {
                        orderForDiscountService.handlePaySucceed(payRecord.getBusinessDataId());
                    } else if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ADJUST_PAY.getValue()) {
                        handleAdjustPaySucceed(payRecord.getBusinessDataId(), payRecord.getAmount(), payRecord.getCreateTime(), payRecord.getPayChannelId());
                    }
                    fillStatus(idAndNameDto, PayStatusEnum.PAID);
                } else if (Objects.equals(OrderStatus.CLOSED, orderStatus)) {
                    payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), payRecordId);
                    fillStatus(idAndNameDto, PayStatusEnum.CANCELED);
                    try {
                        syncToCustomerOrderStatus(payRecord.getBusinessType(), payRecord.getBusinessDataId());
                    } catch (Exception e) {
                        log.error("同步[订单状态]到客户中心异常,payRecordId:{}", payRecord.getId(), e);
                    }
                } else if (Objects.equals(OrderStatus.UNPAID, orderStatus)) {
                    // The canceller is recorded before the close request, so the id is kept even
                    // when the close answer turns out to be paid. Timed closes store -1 here.
                    payRecordMapper.updateCancelIdById(userId, payRecordId);
                    OrderCloseRequest orderCloseRequest = new OrderCloseRequest();
                    orderCloseRequest.setOrderNum(payRecord.getOutTradeNum());
                    // 支付单唯一id
                    String requestId = PayRecordBusinessTypeEnum.get(payRecord.getBusinessType().intValue())
                            .getMark() + UUID.randomUUID().toString().replace("-", "");
                    // Each close call gets a fresh request id: the business type's mark followed
                    // by a UUID with its four hyphens removed, which is 32 hex characters.
                    orderCloseRequest.setRequestId(requestId);
                    // Signing and the close call share one try block. Any exception there,
                    // including a signing failure, reaches the caller as a BusinessException with
                    // the generic retry message.
                    PaySetting paySetting = getPaySetting(corpId, bizId, bizUnitCode, signNodeId, companyTag);
                    orderCloseRequest.setAppId(paySetting.getAppId());
                    orderCloseRequest.setSecret(paySetting.getSecret());
                    log.info("cancelPay,orderCloseRequest:{}", orderCloseRequest);
                    BaseResponse<OrderCloseData> baseResponse = null;
                    try {
                        String sign = payCertBackgroundService.getSign(orderCloseRequest);
                        orderCloseRequest.setSign(sign);
                        baseResponse = payOrderService.closeOrder(orderCloseRequest);
                        log.info("cancelPay,baseResponse:{}", baseResponse);
                    } catch (Exception e) {
                        // 关闭支付单失败，前端直接显示系统开小差即可
                        log.error("关闭支付单失败，失败原因", e);
                        String tipMsg = "系统开小差了，请稍后重试";
                        if (Objects.nonNull(baseResponse)) {
                            tipMsg = baseResponse.getMsg();
                        }
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
                    }
                    // A payment center that answers but refuses the close passes its own message
                    // to the caller, and the record is left untouched.
                    if (!baseResponse.isSuccess()) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
                    }
                    // Only CLOSED and PAID answers change the record. Any other status leaves it
                    // paying and returns an IdAndNameDto with id and name unset.
                    if (Objects.equals(OrderStatus.CLOSED, baseResponse.getData().getOrderStatus())) {
                        payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), payRecordId);
                        fillStatus(idAndNameDto, PayStatusEnum.CANCELED);
                        try {
                            syncToCustomerOrderStatus(payRecord.getBusinessType(), payRecord.getBusinessDataId());
                        } catch (Exception e) {
                            log.error("同步[订单状态]到客户中心异常,payRecordId:{}", payRecord.getId(), e);
                        }
                        log.info("关闭支付单成功，payRecordId：{}", payRecordId);
                    } else if (Objects.equals(OrderStatus.PAID, baseResponse.getData().getOrderStatus())) {
                        payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecordId);
                        if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ORDER.getValue()) {
                            orderService.handlePaySucceed(payRecord);
                        } else if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue()) {
                            orderForDiscountService.handlePaySucceed(payRecord.getBusinessDataId());
                        } else if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ADJUST_PAY.getValue()) {
                            handleAdjustPaySucceed(payRecord.getBusinessDataId(), payRecord.getAmount(), payRecord.getCreateTime(), payRecord.getPayChannelId());
                        }
                        fillStatus(idAndNameDto, PayStatusEnum.PAID);
                    }
                }
                break;
            // An already cancelled record still pushes the cancelled status, so calling cancel
            // again re-sends a customer-center sync that failed earlier.
            case CANCELED:
                // 支付单已经取消
                fillStatus(idAndNameDto, PayStatusEnum.CANCELED);
                try {
                    syncToCustomerOrderStatus(payRecord.getBusinessType(), payRecord.getBusinessDataId());
                } catch (Exception e) {
                    log.error("同步[订单状态]到客户中心异常,payRecordId:{}", payRecord.getId(), e);
                }
                break;
            default:
                break;
        }
        return idAndNameDto;
    }

    /**
     * Finds the business unit code for a pay record's owner. Discount orders and adjustment
     * records carry it directly; course orders get it through their order-course row. Unknown
     * types or missing rows give an empty string, which getPaySetting treats as no business-unit
     * override.
     */
    private String getBizUnitCode(String corpId, Integer businessType, Long businessDataId) {
        String result = "";
        if (PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue() == businessType) {
            OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(businessDataId);
            if (orderForDiscount != null) {
                result = orderForDiscount.getBizUnitCode();
            }
        } else if (PayRecordBusinessTypeEnum.ORDER.getValue() == businessType) {
            Order order = orderMapper.selectByPrimaryKey(businessDataId);
            if (order != null) {
                OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
                result = orderCourse.getBizUnitCode();
            }
        } else if (PayRecordBusinessTypeEnum.ADJUST_PAY.getValue() == businessType) {
            AdjustRecord adjustRecord = adjustRecordMapper.selectByPrimaryKey(businessDataId);
            if (adjustRecord != null) {
                result = adjustRecord.getBizUnitCode();
            }

        }
        return result;
    }

    /**
     * The company tag comes from a course order: either the record's own order, or the order an
     * adjustment belongs to. Discount orders and missing rows give null, which getPaySetting
     * passes to the org pay setting lookup unchanged.
     */
    private String getCompanyTag(Integer businessType, Long businessDataId) {
        Long orderId = null;
        if (PayRecordBusinessTypeEnum.ORDER.getValue() == businessType) {
            orderId = businessDataId;
        } else if (PayRecordBusinessTypeEnum.ADJUST_PAY.getValue() == businessType) {
            AdjustRecord adjustRecord = adjustRecordMapper.selectByPrimaryKey(businessDataId);
            if (adjustRecord != null) {
                orderId = adjustRecord.getOrderId();
            }
        }
        Order order = orderId == null ? null : orderMapper.selectByPrimaryKey(orderId);
        return order == null ? null : order.getCompanyTag();
    }

    /**
     * Tells the customer center that the order behind a pay record has a cancelled payment. Only
     * course and discount orders are synced; adjustment payments and missing orders return without
     * a call. It has no error handling of its own, so every caller wraps it in try/catch.
     */
    void syncToCustomerOrderStatus(Integer businessType, Long businessDataId) {
        SetOrderPayStatusReq req = new SetOrderPayStatusReq();
        req.setSource(permissionPrefix);
        req.setProductLineId("");
        // 支付状态已取消
        cn.mirevo.customer.center.enums.PayStatusEnum customerPayStatusEnum = PayStatus2CustomerUtil
                .trans2Customer(PayStatusEnum.CANCELED.getValue());
        // The status sent is always the cancelled one, mapped to the customer center's enum,
        // whatever state the order is in. Every caller reaches this only after a record has been
        // cancelled.
        req.setPayStatus(customerPayStatusEnum.getValue());
        if (PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue() == businessType) {
            OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(businessDataId);
            if (orderForDiscount == null) {
                return;
            }
            req.setBizId(orderForDiscount.getBizId());
            req.setOrderNo(orderForDiscount.getNum());
            req.setPaidAmount(orderForDiscount.getRealPayAmount());
        } else if (PayRecordBusinessTypeEnum.ORDER.getValue() == businessType) {
            Order order = orderMapper.selectByPrimaryKey(businessDataId);
            if (order == null) {
                return;
            }
            req.setBizId(order.getBizId());
            req.setOrderNo(order.getOrderNo());
            // The paid amount is the order's running total, so an order that cancels one attempt
            // still reports what earlier records have paid.
            req.setPaidAmount(order.getPaidAmount());
        } else {
            return;
        }

        ccCustomerOrderService.setOrderPayStatus(req);
    }

    /**
     * Starts a collection against a course order, discount order or adjustment. Channel type 0
     * records the payment locally, either as already paid or as a WeCom product awaiting payment.
     * Any other type goes through the payment center, and the returned record carries the jump url
     * or extra data the client needs. Two Redis locks, held until the method returns, keep
     * concurrent calls from double-creating records or overselling a course group.
     */
    @Override
    public PayRecord pay(PayRequestReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId;
        Long bizId;
        // A null session user marks a customer-side call. The corp and biz then come from the
        // request, and the synthetic user's id of -1 is written as both creator and updater of the
        // record.
        if (userInfo != null) {
            log.info("pay,reqDto:{},operatorId:{}", reqDto, userInfo.getId());
            corpId = userInfo.getCorpId();
            bizId = userInfo.getBizId();
        } else {
            log.info("pay for c ,reqDto:{}", reqDto);
            corpId = reqDto.getCorpId();
            bizId = reqDto.getBizId();
            userInfo = new CurrentUserInfo();
            userInfo.setCorpId(corpId);
            userInfo.setBizId(bizId);
            userInfo.setId(-1L);
        }

        // The channel must belong to the caller's corp. Its type is copied onto reqDto because
        // buildOrderRequest, fillExtraParams and appendExtraData all read it from there.
        PayChannel payChannel = payChannelService.getByCorpIdAndId(corpId, reqDto.getPayChannelId());
        if (Objects.isNull(payChannel)) {
            log.warn("根据corpId:{}, payChannelId:{}未查询到记录", corpId, reqDto.getPayChannelId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "支付渠道id不合法");
        }
        reqDto.setPayChannelType(payChannel.getChannelType());

        // The default key is per order and is not locked. When the order's course sits in a course
        // group, the key switches to that group and is locked. Concurrent payments for any course
        // of the group then queue up before the capacity check below counts orders.
        String key = String.format("order_course_%s_%s", corpId, reqDto.getBusinessDataId());
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, reqDto.getBusinessDataId());
        // The lookup uses businessDataId whatever the business type, but its result is only used
        // for course orders.
        if (orderCourse != null && reqDto.getBusinessType().intValue() == PayRecordBusinessTypeEnum.ORDER.getValue()) {
            Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
            // 如果有课程组
            Long cgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, course.getId());
            if (cgroupId != null) {
                Long keyId = cgroupId;
                key = String.format("order_course_%s_%s", corpId, keyId);
                distributedLock.lock(key,
                        "",
                        3,
                        120L,
                        10000L);
            }
        }


        // A second lock per business type and business data id, held across the duplicate check
        // and the insert. Without it, two requests could both see no paying record and both create
        // one.
        String payingKey = String.format("paying_record_%s_%s_%s", corpId, reqDto.getBusinessType(), reqDto.getBusinessDataId());
        boolean isPayingLocked = false;
        try {
            distributedLock.lock(payingKey,
                    "",
                    3,
                    120L,
                    10000L);
            // Set only after lock returns, so the finally block releases payingKey only when it
            // was actually taken.
            isPayingLocked = true;
            // 判断是否存在支付中的支付单
            boolean hasPayingRecord = payRecordMapper.hasPayingRecord(corpId, reqDto.getBusinessDataId(), reqDto.getBusinessType());
            if (hasPayingRecord) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在进行中的支付单,暂不能发起收款");
            }

            // Course orders are checked against the course's sale limit before money is taken. The
            // check runs when any one of three conditions holds: a first payment on a course
            // without a full-payment rule; full payment required but not yet secured; or front
            // money required but not yet reached. It is skipped when a transfer within the same
            // course group already holds the place.
            if (reqDto.getBusinessType().intValue() == PayRecordBusinessTypeEnum.ORDER.getValue()) {
                Order order = orderMapper.selectByPrimaryKey(reqDto.getBusinessDataId());
                // 支付校验课程名额是否足够
                Course course = courseMapper.queryByCorpAndCode(corpId, reqDto.getProductId());
                // reqDto's product id is passed as the course code for the course lookup. The
                // product reached through that course supplies the protocol code used in the
                // down-payment test.
                Product product = productMapper.selectById(corpId, course.getProductId());

                // The protocol rule may be absent. It only matters for down-payment protocols, in
                // the notDownPay test below.
                OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(corpId, order.getId());
                // 查询课程所关联的课程组
                Long courseId = course.getId();
                Long cgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, courseId);

                Cgroup cgroup = null;
                if (cgroupId != null) {
                    cgroup = cgroupMapper.selectById(bizId, cgroupId);
                }

                // 查询课程必须全款报名的课程id
                Set<Long> fullPayRequiredCourseIds = cgroupCourseMapper
                        .filterCourseIdsIsFullPayRequiredByCourseIds(userInfo.getBizId(), Sets.newHashSet(courseId));
                // 查询课程必须要预约定金报名的课程id
                Set<Long> frontMoneyRequiredCourseIds = cgroupCourseMapper
                        .filterCourseIdsFrontMoneyRequiredByCourseIds(userInfo.getBizId(), Sets.newHashSet(courseId));

                // 订单未支付且该课程不要求全款报名
                boolean notFullRequiredCondition = order.getPayStatus().intValue() == PayStatusEnum.UN_PAY.getValue()
                        && CollectionUtils.isEmpty(fullPayRequiredCourseIds);
                // 转课场景：判断原课程与新课程是否在同一课程组
                String originOrderNo = order.getOriginOrderNo();
                // Transfer case, where the order has an origin order. When both courses share a
                // course group, the place counts as already held in three cases: the origin is
                // PAID on a course without a full-payment rule; the course requires full payment
                // and the origin's rule is down-paid; or front money is required and the origin
                // paid at least the group's front money.
                boolean sameCgroupSkipValidation = false;
                if (StringUtils.isNoneBlank(originOrderNo)) {
                    Order originOrder = orderMapper.selectByCode(corpId, originOrderNo);
                    OrderCourse originOrderCourse = orderCourseMapper.selectByOrderId(corpId, originOrder.getId());
                    Long originCgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, originOrderCourse.getCourseId());
                    OrderProtocolRule originOrderProtocolRule = orderProtocolRuleMapper.selectByOrderId(corpId, originOrder.getId());
                    if (cgroupId != null && originCgroupId != null && originCgroupId.equals(cgroupId)) {
                        log.info("pay transfer course occur originCourseGetSameCgroup, originCourse:{}, newCourse:{}, cgroupId:{}, order:{}",
                                originOrderCourse.getCourseId(), course.getId(), cgroupId, order.getOrderNo());
                        if (((CollectionUtils.isEmpty(fullPayRequiredCourseIds) && originOrder.getPayStatus().intValue() == PayStatusEnum.PAID.getValue()) ||
                                (originOrderProtocolRule != null && CollectionUtils.isNotEmpty(fullPayRequiredCourseIds)) && originOrderProtocolRule.getDownPaid())) {
                            log.info("转课时同cgroup 全款占位 免校验, origin:{}, new:{}, cgroupId:{}",
                                    originOrder.getOrderNo(), order.getOrderNo(), cgroupId);
                            sameCgroupSkipValidation = true;
                        }
                        // Worked case: with group front money 200000, an origin that paid 250000
                        // sets the flag. An origin that paid 150000 leaves whatever the previous
                        // test decided.
                        if (CollectionUtils.isNotEmpty(frontMoneyRequiredCourseIds) && originOrder.getPaidAmount() >= cgroup.getFrontMoney()) {
                            log.info("转课时同cgroup 定金 免校验, origin:{}, new:{}, cgroupId:{}, order: {}",
                                    originOrder.getOrderNo(), order.getOrderNo(), cgroupId, order.getOrderNo());
                            sameCgroupSkipValidation = true;
                        }
                    }
                }

                // True while the order has not yet secured its place. For products without a
                // down-payment protocol, that means the order is not PAID. For down-payment
                // protocols, it means the protocol rule exists and is not marked down-paid.
                // Without a rule row, the second half is false.
                boolean notDownPay = (!ProtocolCodeEnum.isDownPayProtocol(product.getProtocolCode()) &&
                        order.getPayStatus().intValue() != PayStatusEnum.PAID.getValue()) ||
                        (orderProtocolRule != null
                                && ProtocolCodeEnum.isDownPayProtocol(product.getProtocolCode()
                        )
                                && !orderProtocolRule.getDownPaid());
                // 如果有课程组并且课程必须要求全款报名则进行校验
                boolean fullRequiredCondition = CollectionUtils.isNotEmpty(fullPayRequiredCourseIds) && notDownPay;
                // Example: with front money 200000 and 50000 paid on the order, this stays true.
                // Once the paid amount reaches 200000, the condition drops out.
                boolean frontAmountRequiredCondition = CollectionUtils.isNotEmpty(frontMoneyRequiredCourseIds)
                        && notDownPay
                        && order.getPaidAmount() < cgroup.getFrontMoney();
                // Courses with no max sale count entry are never limited. With a maximum of 30, an
                // order count of 30 rejects the payment and 29 lets it through. A course missing
                // from the count map counts as 0 orders.
                if ((notFullRequiredCondition || fullRequiredCondition || frontAmountRequiredCondition) && !sameCgroupSkipValidation) {
                    Map<Long, Integer> courseId2MaxSaleCount = cgroupCourseMapper.queryCourseMaxSaleCountByCourseId(userInfo.getBizId(), Sets.newHashSet(courseId));
                    log.info("支付校验课程名额是否足够, courseId2MaxSaleCount: {}, notFullRequiredCondition: {}, order: {}",
                            courseId2MaxSaleCount, notFullRequiredCondition, order.getOrderNo());
                    if (courseId2MaxSaleCount.get(courseId) != null) {
                        Map<Long, Integer> course2orderCount = courseService.queryOrderCountByCourseIds(bizId, Sets.newHashSet(courseId));
                        if (course2orderCount.getOrDefault(courseId, NumberUtils.INTEGER_ZERO) >= courseId2MaxSaleCount.get(courseId)) {
                            log.info("pay order has over order: {}, courseId: {}, userId: {}, maxSaleCount: {}, orderCount: {}",
                                    order.getId(), courseId, userInfo.getId(), courseId2MaxSaleCount.get(courseId), course2orderCount.get(courseId));
                            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该课程已报满，请选择其他课程");
                        }
                    }
                }
            }

            // 支付单id
            String requestId = UUID.randomUUID().toString().replace("-", "");
            // The request id (32 hex characters, with no type mark) is stored on the record and
            // sent as the payment-center request id. On the WeCom path it also becomes the product
            // serial number and is appended to the remark.
            PayRecord payRecord;
            // With no OrderData, buildPayRecord produces a PAID record with empty trade numbers
            // and an empty pay entry code. Only the WeCom branch below turns it back into PAYING.
            if(NumberUtils.INTEGER_ZERO.equals(reqDto.getPayChannelType())){
                // 渠道类型为0时不经过支付中心
                payRecord = buildPayRecord(userInfo, reqDto, null, requestId);
                // WeCom online collection is allowed only for course orders. A WeCom product is
                // created and the record is stored as PAYING with the product id, and no success
                // handler runs at this point.
                if (payChannel.getIsWeworkPayOnline()) {
                    if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ORDER.getValue()) {
                        // This is the corp's customised access token, the same kind cancel uses to
                        // delete the product.
                        String accessToken = scrmTokenService.getCustomizedAccessToken(corpId);
                        String productId = createWeworkProduct(accessToken, corpId, reqDto, requestId);
                        payRecord.setWeworkProductId(productId);
                        // The remark gains the request id in 【】 brackets, matching the serial
                        // number given to the WeCom product.
                        payRecord.setRemark(payRecord.getRemark() + "【" + requestId + "】");
                        payRecord.setStatus(PayStatusEnum.PAYING.getValue());
                        payRecordMapper.insertSelective(payRecord);
                    } else {
                        // 企微在线收款的账单只回写订单支付单
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企微在线收款仅支持订单收款");
                    }
                } else {
                    // The record is inserted as PAID before the success handler runs, so handlers
                    // that re-read or sum paid records, such as handleAdjustPaySucceed, already
                    // see it.
                    payRecordMapper.insertSelective(payRecord);
                    // 处理支付记录
                    if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ORDER.getValue()) {
                        orderService.handlePaySucceed(payRecord);
                    } else if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue()) {
                        orderForDiscountService.handlePaySucceed(payRecord.getBusinessDataId());
                    } else if (payRecord.getBusinessType() == PayRecordBusinessTypeEnum.ADJUST_PAY.getValue()) {
                        // reqDto's amount equals the record's amount here, because buildPayRecord
                        // copied it across.
                        handleAdjustPaySucceed(payRecord.getBusinessDataId(), reqDto.getAmount(), payRecord.getCreateTime(), payRecord.getPayChannelId());
                    }
                }
            }else {
                // The company tag comes from reqDto's order id when given; otherwise
                // businessDataId is tried as an order id. A missing order gives a null tag.
                Order order = orderMapper.selectByPrimaryKey(Optional.ofNullable(reqDto.getOrderId()).orElse(reqDto.getBusinessDataId()));
                // 构造支付请求
                OrderRequest orderRequest = buildOrderRequest(reqDto, corpId, requestId, userInfo.getBizId(), order == null ? null : order.getCompanyTag());
                // Channel-specific params are placed on the request before it is signed below.
                fillExtraParams(orderRequest, reqDto);

                log.info("开始发起支付请求,operatorId:{},orderRequest:{}", userInfo.getId(), JsonUtil.toStr(orderRequest));

                // Signing and the order call share one try block. Any exception there becomes a
                // BusinessException with the generic retry message, and no local record is
                // written.
                BaseResponse<OrderData> baseResponse = null;
                try {
                    String sign = payCertBackgroundService.getSign(orderRequest);
                    orderRequest.setSign(sign);
                    log.info("sign:{}, orderRequest:{}", sign, orderRequest);
                    baseResponse = payOrderService.order(orderRequest);
                    log.info("orderForDiscount pay baseResponse:{}", JsonUtil.toStr(baseResponse));
                } catch (Exception ex) {
                    log.error("调用支付中心发起支付请求发生异常:", ex);
                    String tipMsg = "系统开小差了，请稍后重试";
                    if (Objects.nonNull(baseResponse)) {
                        tipMsg = baseResponse.getMsg();
                    }
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
                }
                if (!baseResponse.isSuccess()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
                }
                // Only a successful order call creates a local record. It is PAYING, with the
                // payment-center order number as outTradeNum, which handlePaidMsg and cancel later
                // use to find and query it.
                OrderData orderData = baseResponse.getData();
                payRecord = buildPayRecord(userInfo, reqDto, orderData, requestId);
                // Extra data is attached before the insert, so the stored and returned record
                // already holds what the client needs to continue paying.
                appendExtraData(reqDto.getPayChannelType(), payRecord, orderData);
                payRecordMapper.insertSelective(payRecord);
            }
            payRecord.setAmount(payRecord.getAmount());
            return payRecord;
        } finally {
            // Released in the reverse order of taking. The payingKey release depends on
            // isPayingLocked, and the course-group key is unlocked unconditionally.
            distributedLock.unlock(key);
            if (isPayingLocked) {
                distributedLock.unlock(payingKey);
            }
        }
    }

    /**
     * 调帐支付成功回调
     *
     * @param adjustId
     * @param payTime
     */
    private void handleAdjustPaySucceed(Long adjustId, Long payAmount, Date payTime, Long payChannelId) {
        // Recomputes the adjustment's pay status from the sum of all its PAID records rather than
        // adding payAmount, so callers must mark the triggering record PAID first. Example with
        // adjust price 5000: a first payment of 3000 sums to 3000 and gives PART_PAID. A second
        // payment of 2000 brings the sum to 5000, which gives PAID, completed now. payAmount, the
        // channel name and payTime only feed the finance report.
        log.info("handleAdjustPaySucceed,adjustId:{}", adjustId);
        PayChannel payChannel = payChannelMapper.selectByPrimaryKey(payChannelId);

        AdjustRecord adjustRecord = adjustRecordMapper.selectByPrimaryKey(adjustId);
        Long totalPaidAmount = payRecordMapper.queryTotalPaidAmountByBusinessData(PayRecordBusinessTypeEnum.ADJUST_PAY.getValue(), adjustId);
        // The sum query returns null when there are no paid records. That is treated as 0, which
        // gives PART_PAID for any positive adjust price.
        if (totalPaidAmount == null) {
            totalPaidAmount = NumberUtils.LONG_ZERO;
        }
        if (totalPaidAmount < adjustRecord.getAdjustPrice()) {
            //支付部分成功
            adjustRecord.setPayStatus(PayStatusEnum.PART_PAID.getValue());
        } else {
            adjustRecord.setPayStatus(PayStatusEnum.PAID.getValue());
            adjustRecord.setIsCompleted(NumberUtils.INTEGER_ONE);
            adjustRecord.setCompletedTime(new Date());
        }
        adjustRecord.setUpdateTime(new Date());
        adjustRecordMapper.updateByPrimaryKey(adjustRecord);
        //插入财务数据统计
        financeService.handleRefundReportByAdjust(adjustRecord, payAmount, Optional.ofNullable(payChannel.getName()).orElse(""), payTime);
    }

    /**
     * Reads the stored status only, without querying the payment center. An unknown id returns an
     * IdAndNameDto with id and name unset.
     */
    @Override
    public IdAndNameDto getPayStatus(IdDto reqDto) {
        reqDto.validateParams();
        IdAndNameDto idAndNameDto = new IdAndNameDto();
        Optional.ofNullable(payRecordMapper.selectByPrimaryKey(reqDto.getId())).ifPresent(payRecord ->
                fillStatus(idAndNameDto, PayStatusEnum.get(payRecord.getStatus()))
        );
        return idAndNameDto;
    }

    /**
     * Timed close of records left paying too long. Records matching the close condition against
     * that cutoff each go through cancel with operator -1. A failing record is logged and
     * collected without stopping the rest. A null now skips the work and only logs the elapsed
     * time.
     */
    @Override
    public void closeOverTimeNotPayRecords(Date now) {
        log.info("closeOverTimeNotPayRecords params:{}", now);
        long startTime = System.currentTimeMillis();
        if (Objects.nonNull(now)) {
            // The caller's Date is shifted back in place. For example, an interval of 30 with now
            // at 12:00 gives a cutoff of 11:30.
            now.setTime(now.getTime() - closePayInterval * 60 * 1000);
            // The ids come back already filtered by the mapper's close condition against this
            // cutoff. A single IdDto is then reused for each sequential cancel call.
            List<Long> orderPayRequests = payRecordMapper.queryReqByCloseCondition(now);
            log.info("需要关闭支付单：{}", orderPayRequests);
            IdDto idDto = new IdDto();
            List<Long> fail = Lists.newArrayList();
            orderPayRequests.forEach(id -> {
                try {
                    idDto.setId(id);
                    // Operator -1 is stored as the cancel id on records that the payment center
                    // reports as still unpaid.
                    cancel(idDto, NumberUtils.LONG_MINUS_ONE);
                } catch (Exception e) {
                    log.error("关闭支付单id:{}失败,错误日志", id, e);
                    fail.add(id);
                }
            });
            log.info("关闭支付单失败的集合：{}", fail);
        }
        long endTime = System.currentTimeMillis();
        log.info("closeOverTimeNotPayRecords,耗时:{}ms", endTime - startTime);
    }

    /**
     * Maps a payment-center app id back to a corp, trying the corp-level pay setting first and the
     * business-unit settings second. A miss in both returns whatever the second query yields.
     */
    @Override
    public String getCorpIdByAppId(String appId) {
        String corpId = paySettingMapper.selectCorpIdByAppId(appId);
        if (StringUtils.isBlank(corpId)) {
            // 如果是各个事业线
            corpId = bizUnitPaySettingMapper.selectCorpIdByAppId(appId);
        }
        return corpId;
    }

    /**
     * Converts each pay record of one business data item for display. Returns null, not an empty
     * list, when there are none. The success time is the record's update time and is set only for
     * PAID records. Records on the balance channel get 0 for cancel or close; all others get 1.
     */
    @Override
    public List<PayRecordDto> getPayRecordDtos(String corpId, Long businessDataId, Integer businessType) {
        List<PayRecord> payRecords = payRecordMapper.selectListByParams(corpId, Lists.newArrayList(businessDataId), businessType, false);
        if (CollectionUtils.isNotEmpty(payRecords)) {
            List<PayRecordDto> payRecordDtos = Lists.newArrayList();
            for (PayRecord payRecord : payRecords) {
                PayRecordDto payRecordDto = new PayRecordDto();
                payRecordDtos.add(payRecordDto);
                payRecordDto.setId(payRecord.getId());
                payRecordDto.setPayChannelId(payRecord.getPayChannelId());
                payRecordDto.setPayChannelName(payRecord.getPayChannelName());
                payRecordDto.setPayStatus(payRecord.getStatus());
                payRecordDto.setPayStatusDesc(PayStatusEnum.get(payRecord.getStatus()).getDesc());
                payRecordDto.setOutTradeNum(payRecord.getOutTradeNum());
                payRecordDto.setRemark(payRecord.getRemark());
                payRecordDto.setTradeNum(payRecord.getTradeNum());
                if (PayStatusEnum.PAID.getValue() == payRecord.getStatus()) {
                    payRecordDto.setPaySuccessTime(payRecord.getUpdateTime());
                }
                payRecordDto.setCreateTime(payRecord.getCreateTime());
                payRecordDto.setPayEnterCode(payRecord.getPayEnterCode());
                payRecordDto.setPayChannelName(payRecord.getPayChannelName());
                payRecordDto.setPayAmount(payRecord.getAmount());
                if (JIE_YU.equals(payRecord.getPayChannelName())) {
                    payRecordDto.setIsCanCancelOrClose(NumberUtils.INTEGER_ZERO);
                } else {
                    payRecordDto.setIsCanCancelOrClose(NumberUtils.INTEGER_ONE);
                }
            }
            return payRecordDtos;
        }
        return null;
    }

    /**
     * The status code becomes the id and its description the name. Callers read the outcome of
     * cancel and getPayStatus from these two fields.
     */
    private void fillStatus(IdAndNameDto idAndNameDto, PayStatusEnum payStatus) {
        idAndNameDto.setId((long) payStatus.getValue());
        idAndNameDto.setName(payStatus.getDesc());
    }

    /**
     * 获取支付配置
     *
     * @param corpId
     * @param bizUnitCode
     * @return
     */
    @Override
    public PaySetting getPaySetting(String corpId, Long bizId, String bizUnitCode, Long signNodeId, String companyTag) {
        // Resolution order: the corp's stored setting is the base. A business unit code listed in
        // Conf.GE_XIAN_BIZ_UNIT_CODE copies that unit's setting over the base. Otherwise, a
        // positive sign node id replaces only the app id and secret with the org setting matching
        // biz, node and company tag. Both overrides need a stored base. With no base at all, the
        // app id is fetched from the payment center and saved with an empty secret.
        log.info("corpId:{},bizId:{},bizUnitCode:{},signNodeId:{}", corpId, bizId, bizUnitCode, signNodeId);
        PaySetting paySetting = paySettingMapper.selectByCorpId(corpId);
        if (StringUtils.isNotBlank(bizUnitCode) && Conf.GE_XIAN_BIZ_UNIT_CODE.contains(bizUnitCode)) {
            BizUnitPaySetting bizUnitPaySetting = bizUnitPaySettingMapper.selectBizUnitSettingByBizUnitCode(corpId, bizUnitCode);
            if (bizUnitPaySetting != null && paySetting != null) {
                // copyProperties copies every matching readable property of the business-unit
                // setting onto the loaded object, not just the credentials.
                BeanUtils.copyProperties(bizUnitPaySetting, paySetting);
            }
        } else if (Objects.nonNull(signNodeId) && signNodeId > 0) {
            //支持多主体
            OrgPaySetting orgPaySetting = orgPaySettingMapper.queryByBizIdAndOrgId(bizId, signNodeId, companyTag);
            // An org setting with a blank app id is ignored, leaving the corp-level credentials in
            // place.
            if (orgPaySetting != null && StringUtils.isNotBlank(orgPaySetting.getAppId()) && paySetting != null) {
                paySetting.setAppId(orgPaySetting.getAppId());
                paySetting.setSecret(orgPaySetting.getSecret());
            }
        }
        // This fallback runs only when no local row exists at all; the overrides above never
        // create one.
        if (Objects.isNull(paySetting)) {
            log.info("根据corpId:{}在本地库中未查询到记录", corpId);
            BaseResponse<String> baseResponse;
            try {
                // A remote exception and an unsuccessful answer both abort with a
                // BusinessException. A blank app id means the merchant has not opened the payment
                // system.
                baseResponse = payInnerCertService.queryAppId(corpId);
            } catch (Exception ex) {
                log.error("根据corpId:{}查询对应的appId失败:", corpId, ex);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
            }
            if (!baseResponse.isSuccess()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
            }
            if (StringUtils.isBlank(baseResponse.getData())) {
                throw new BusinessException(CommonErrorCode.NOT_EXISTS_OR_DELETED, "商户还未开通支付系统");
            }
            paySetting = new PaySetting();
            paySetting.setBizId(bizId);
            paySetting.setCorpId(corpId);
            paySetting.setAppId(baseResponse.getData());
            paySetting.setSecret("");
            paySetting.setCreateBy(NumberUtils.LONG_MINUS_ONE);
            Date date = new Date();
            paySetting.setCreateTime(date);
            paySetting.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
            paySetting.setUpdateTime(date);
            // insertOrIgnore keeps an existing row if one appeared concurrently. Either way, the
            // object built here is what gets returned.
            paySettingMapper.insertOrIgnore(paySetting);
        }
        return paySetting;
    }


    /**
     * Records a balance as a payment on a course order, on the corp's balance channel found by
     * name. The record is inserted as PAYING with empty trade numbers, and no success handler runs
     * here. The refund and transfer handlers later set the pay records referenced by
     * RefundToHistoryOrder rows to PAID and run orderService.handlePaySucceed on them.
     */
    @Override
    public PayRecord handleRefundAmountToHistoryOrder(Long orderId, Long paidAmount, CurrentUserInfo userInfo, String orderNo) {
        log.info("handleRefundAmountToHistoryOrder orderId:{},paidAmount:{}", orderId, paidAmount);
        Long payChannelId = payChannelMapper.selectIdByCorpIdAndName(userInfo.getCorpId(), JIE_YU);
        PayRecord payRecord = new PayRecord();
        payRecord.setBizId(userInfo.getBizId());
        payRecord.setCorpId(userInfo.getCorpId());
        payRecord.setBusinessType(PayRecordBusinessTypeEnum.ORDER.getValue());
        payRecord.setBusinessDataId(orderId);
        payRecord.setRequestId(StringUtils.EMPTY);
        payRecord.setOutTradeNum(StringUtils.EMPTY);
        payRecord.setPayChannelId(payChannelId);
        payRecord.setPayEnterCode(StringUtils.EMPTY);
        payRecord.setAmount(paidAmount);
        payRecord.setStatus(PayStatusEnum.PAYING.getValue());
        payRecord.setCancelId(NumberUtils.LONG_ZERO);
        payRecord.setReceiptUrl(StringUtils.EMPTY);
        payRecord.setCreateBy(userInfo.getId());
        payRecord.setUpdateBy(userInfo.getId());
        Date curDate = new Date();
        payRecord.setCreateTime(curDate);
        payRecord.setUpdateTime(curDate);
        payRecord.setRemark(orderNo + "结余金额");
        payRecord.setWeworkProductId(StringUtils.EMPTY);
        payRecord.setIsTransferAmount(NumberUtils.INTEGER_ZERO);
        payRecord.setIsDeleted(NumberUtils.INTEGER_ZERO);
        payRecordMapper.insertSelective(payRecord);
        return payRecord;
    }

    /**
     * Asks the payment center for the current state of a record's order. Returns null only when
     * the out trade number is null; an empty number is still queried. Any call failure or
     * unsuccessful answer becomes a BusinessException, so cancel only ever acts on a real status.
     * companyCode is passed as the company tag to getPaySetting.
     */
    private OrderQueryData queryOrder(PayRecord payRecord, String corpId, String bizUnitCode, String companyCode) {
        if (Objects.isNull(payRecord.getOutTradeNum())) {
            return null;
        }
        // 获取签单事业线
        Long signNodeId = getSignNodeId(payRecord.getBusinessType(), payRecord.getBusinessDataId());
        OrderQueryRequest orderQueryRequest = new OrderQueryRequest();
        PaySetting paySetting = getPaySetting(corpId, payRecord.getBizId(), bizUnitCode, signNodeId, companyCode);
        orderQueryRequest.setAppId(paySetting.getAppId());
        orderQueryRequest.setSecret(paySetting.getSecret());
        // 支付订单请求id
        String requestId = PayRecordBusinessTypeEnum.get(payRecord.getBusinessType().intValue())
                .getMark() + UUID.randomUUID().toString().replace("-", "");
        // Each query gets a fresh request id: the type mark plus a hyphen-free UUID, as for the
        // close request.
        orderQueryRequest.setRequestId(requestId);
        orderQueryRequest.setOrderNum(payRecord.getOutTradeNum());
        log.info("queryOrder,orderQueryRequest:{}", orderQueryRequest);
        BaseResponse<OrderQueryData> baseResponse = null;
        try {
            String sign = payCertBackgroundService.getSign(orderQueryRequest);
            orderQueryRequest.setSign(sign);
            baseResponse = payOrderService.queryOrder(orderQueryRequest);
            log.info("queryOrder,baseResponse:{}", baseResponse);
        } catch (Exception ex) {
            log.error("调用支付中心查询支付状态接口发生异常");
            String tipMsg = "系统开小差了，请稍后重试";
            if (Objects.nonNull(baseResponse)) {
                tipMsg = baseResponse.getMsg();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
        return baseResponse.getData();
    }

    /**
     * Consumes a paid notification from the payment center. Unknown order numbers and records
     * already PAID are ignored, so a repeated message changes nothing. The status is set to PAID
     * before the success handler runs, for the summing reason noted in cancel. The consumer record
     * and acknowledgment are not used.
     */
    @Override
    public void handlePaidMsg(PayMessageDto payMessageDto, ConsumerRecord consumerRecord, Acknowledgment ack) {
        // 支付订单流水号
        String paySystemOrderNum = payMessageDto.getOrderNum();
        // Only the payment-center order number identifies the record, because the message carries
        // no local id.
        PayRecord payRecord = payRecordMapper.selectByCorpIdAndOutTradeNum(paySystemOrderNum);
        if (Objects.isNull(payRecord)) {
            log.warn("根据outTradeNum:{}未查询到记录", paySystemOrderNum);
            return;
        }
        if (PayStatusEnum.PAID.getValue() == payRecord.getStatus()) {
            log.warn("支付记录id:{}的支付状态已为已完成", payRecord.getId());
            return;
        }
        payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecord.getId());
        PayRecordBusinessTypeEnum payRecordBusinessTypeEnum = PayRecordBusinessTypeEnum.get(payRecord.getBusinessType());
        switch (payRecordBusinessTypeEnum) {
            case ORDER:
                orderService.handlePaySucceed(payRecord);
                break;
            case ORDER_FOR_DISCOUNT:
                orderForDiscountService.handlePaySucceed(payRecord.getBusinessDataId());
                break;
            case ADJUST_PAY:
                // 合作方调帐支付单成功回调
                handleAdjustPaySucceed(payRecord.getBusinessDataId(), payRecord.getAmount(), payRecord.getCreateTime(),
                        payRecord.getPayChannelId());
                break;
            default:
                break;
        }
    }

    /**
     * Settles a refund notification. bizRefundNum starts with a mark naming the kind (course order
     * refund, discount order refund, price spread or adjustment), followed by the local number.
     * Under a lock on bizRefundNum it does four things in order: marks the document paid out
     * unless it already is, runs per-kind follow-up, stores one RefundPaymentDetail per body
     * entry, and writes finance data.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void handleRefundMsg(PayMessageDto payMessageDto, ConsumerRecord consumerRecord, Acknowledgment ack) {
        // 支付系统退款单号
        String bizRefundNum = payMessageDto.getBizRefundNum();
        // Blank numbers, foreign prefixes, blank bodies and empty detail lists are all dropped
        // before the lock, without an exception.
        if (StringUtils.isBlank(bizRefundNum)) {
            log.warn("handleRefundMsg bizRefundNum is blank");
            return;
        }
        // 非本系统的退款单，不处理
        if (!bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark()) &&
                !bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark()) &&
                !bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark()) &&
                !bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark())) {
            log.warn("bizRefundNum:{}不是商品订单系统的退款单，放弃处理", bizRefundNum);
            return;
        }
        String body = payMessageDto.getBody();
        if (StringUtils.isBlank(body)) {
            log.warn("payMessageDto body is null");
            return;
        }
        // The body is a JSON array of refund details. An empty array stops processing before the
        // lock is taken.
        List<RefundDetailDto> refundDetailDtos = JSON.parseArray(body, RefundDetailDto.class);
        if (CollectionUtils.isEmpty(refundDetailDtos)) {
            log.warn("handleRefundMsg, refundDetailDtos is empty");
            return;
        }
        Long bizId = null;
        String corpId = null;
        Integer businessDataType = null;
        Long businessDataId = null;
        // 加锁处理
        distributedLock.lock(bizRefundNum,
                "",
                3,
                180L,
                3000L);
        // The lock arguments match handleTransMsg. Everything after this point releases the lock
        // in the finally block, including the early returns for missing or already paid documents.
        // Release is deferred until the transaction ends, so a second delivery waits for the first
        // one's committed payment status.
        try {
            OrderForDiscountRefund orderForDiscountRefund = null;
            Order order = null;
            OrderRefund orderRefund = null;
            OrderRefundPriceSpread orderRefundPriceSpread = null;
            AdjustRecord adjustRecord = null;
            // split treats the mark as a regular expression. For a number of the form mark plus
            // refund number, it yields an empty first element and the refund number at index 1.
            if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark())) {
                // 退款单号
                String refundNo = bizRefundNum.split(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark())[1];
                // 校验订单退款单状态
                orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
                if (Objects.isNull(orderRefund)) {
                    log.warn("根据refundNo:{}未查询到订单退款单", refundNo);
                    return;
                }
                // 订单退款单打款状态已经为已打款
                if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus()) {
                    log.warn("订单退款单打款状态已经为已打款, 放弃处理");
                    return;
                }

                // A course refund tied to a discount order also updates that discount order's
                // visibility and its pay report.
                if (Objects.nonNull(orderRefund.getOrderForDiscountId()) && orderRefund.getOrderForDiscountId() > NumberUtils.LONG_ZERO) {
                    orderForDiscountMapper.updateIsVisibleById(orderRefund.getOrderForDiscountId());

                    financeService.handleDiscountPayReport(orderRefund.getOrderForDiscountId());

                }
                orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), null,
                        NumberUtils.LONG_MINUS_ONE, orderRefund.getId());

                // The order is found by the refund's corp and order number, and its refund status
                // is then written with operator -1.
                order = orderMapper.selectByCode(orderRefund.getCorpId(), orderRefund.getOrderNo());

                // Transfer-type refunds set the order to TRANSFERRED instead of REFUNDED. Only
                // REFUNDED triggers the refund event below.
                int refundStatus = RefundStatusEnum.REFUNDED.getValue();
                if (RefundTypeEnum.isTransfer(orderRefund.getRefundType())) {
                    refundStatus = RefundStatusEnum.TRANSFERRED.getValue();
                }
                log.info("更新订单的退转状态：【{}】，【{}】", order.getOrderNo(), refundStatus);
                orderService.updateRefundStatus(order, refundStatus, NumberUtils.LONG_MINUS_ONE);

                bizId = orderRefund.getBizId();
                corpId = orderRefund.getCorpId();
                // The bizId, corpId, type and id collected in each branch are stamped on every
                // detail row written after the branches.
                businessDataType = RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue();
                businessDataId = orderRefund.getId();

                // 转签退款场景 需要将转签金额记录至历史订单
                if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                    List<RefundToHistoryOrder> refundToHistoryOrderList = refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                    // 转历史单
                    for(RefundToHistoryOrder refundToHistoryOrder:refundToHistoryOrderList) {
                        PayRecord payRecord = payRecordMapper.selectByPrimaryKey(refundToHistoryOrder.getPayRecordId());
                        payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecord.getId());
                        payRecord.setUpdateTime(new Date());
                        orderService.handlePaySucceed(payRecord);
                    }
                }

                // 同步[订单退款信息]到客户中心
                try {
                    // Customer-center failures here are only logged, so the refund stays settled
                    // locally.
                    syncToCustomerOrderStatus(order, refundStatus, orderRefund);
                } catch (Exception e) {
                    log.error("同步[订单退款信息]到客户中心异常,orderRefundId:{}", orderRefund.getId(), e);
                }
                if (RefundStatusEnum.REFUNDED.getValue() == refundStatus) {
                    try {
                        syncToCustomerOrderRefundEventByCourseOrder(order, orderRefund);
                    } catch (Exception e) {
                        log.error("同步[订单退款事件]到客户中心异常,orderRefundId:{}", orderRefund.getId(), e);
                    }
                }
            } else if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark())) {
                // 优惠退款单号
                String refundNo = bizRefundNum.split(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark())[1];
                // 校验优惠订单退款单状态
                orderForDiscountRefund = orderForDiscountRefundMapper.selectByRefundNo(refundNo);
                if (Objects.isNull(orderForDiscountRefund)) {
                    log.warn("根据refundNo:{}未查询到优惠订单退款记录", refundNo);
                    return;
                }
                // 优惠退款单打款状态已经为已打款
                if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderForDiscountRefund.getPaymentStatus()) {
                    log.warn("优惠退款单打款状态已经为已打款，放弃处理");
                    return;
                }
                // Discount refunds always sync as REFUNDED and always send a refund event; they
                // have no transfer variant.
                orderForDiscountRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(),
                        null, NumberUtils.LONG_MINUS_ONE, orderForDiscountRefund.getId());

                bizId = orderForDiscountRefund.getBizId();
                corpId = orderForDiscountRefund.getCorpId();
                businessDataType = RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue();
                businessDataId = orderForDiscountRefund.getId();
                // 同步[订单退款信息]到客户中心
                try {
                    syncToCustomerOrderStatus(orderForDiscountRefund);
                } catch (Exception e) {
                    log.error("同步[订单退款信息]到客户中心异常,orderForDiscountRefundId:{}", orderForDiscountRefund.getId(), e);
                }
                try {
                    syncToCustomerOrderRefundEventByDiscountOrder(orderForDiscountRefund);
                } catch (Exception e) {
                    log.error("同步[订单退款事件]到客户中心异常,orderForDiscountRefund:{}", orderForDiscountRefund.getId(), e);
                }
            } else if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark())) {
                // 退款单号
                String refundNo = bizRefundNum.split(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark())[1];
                // 校验退差价单是否存在
                orderRefundPriceSpread = orderRefundPriceSpreadMapper.selectByRefundNo(refundNo);
                if (orderRefundPriceSpread == null) {
                    log.info("根据退款单号:{}未查询到订单退差价单", refundNo);
                    return;
                }
                // 退差价单打款状态已经为已打款
                if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefundPriceSpread.getPaymentStatus()) {
                    log.info("退差价单:{}打款状态已经为已打款, 放弃处理",
                            refundNo);
                    return;
                }

                // Price spread refunds write no customer-center data. The order's price spread
                // amount is updated only after the finance event below.
                orderRefundPriceSpreadMapper.updatePaymentStatusById(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(),
                        null, NumberUtils.LONG_MINUS_ONE, orderRefundPriceSpread.getId());

                bizId = orderRefundPriceSpread.getBizId();
                corpId = orderRefundPriceSpread.getCorpId();
                businessDataType = RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue();
                businessDataId = orderRefundPriceSpread.getId();
            } else if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark())) {
                // 调帐单号
                String refundNo = bizRefundNum.split(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark())[1];
                // 校验调账单是否存在
                adjustRecord = adjustRecordMapper.selectByAdjustNo(refundNo);
                if (adjustRecord == null) {
                    log.info("根据调账单号:{}未查询到调账退款单", refundNo);
                    return;
                }
                // 调账单打款状态已经为已打款
                if (Objects.equals(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), adjustRecord.getPaymentStatus())) {
                    log.info("调账单:{}打款状态已经为已打款, 放弃处理", refundNo);
                    return;
                }
                // The adjustment is marked completed along with paid out. The amount later
                // reported to finance is the full adjust price, not the sum of the details.
                Date curDate = new Date();
                adjustRecord.setIsCompleted(NumberUtils.INTEGER_ONE);
                adjustRecord.setCompletedTime(curDate);
                adjustRecord.setPaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
                adjustRecord.setUpdateTime(curDate);
                adjustRecordMapper.updateByPrimaryKey(adjustRecord);
                bizId = adjustRecord.getBizId();
                // Adjustment details are stored with an empty corp id, so only bizId identifies
                // their owner.
                corpId = StringUtils.EMPTY;
                businessDataType = RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getValue();
                businessDataId = adjustRecord.getId();
            }

            // When details span several channels, the last one's description wins. It is used only
            // for the adjustment finance report.
            String refundChannelName = StringUtils.EMPTY;
            List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
            // Each detail's decimal amount is scaled by 10000 and truncated by longValue. For
            // example, 12.34 becomes 123400 and 0.00005 becomes 0.
            for (RefundDetailDto detailDto : refundDetailDtos) {
                RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
                refundPaymentDetails.add(refundPaymentDetail);
                refundPaymentDetail.setBizId(bizId);
                refundPaymentDetail.setCorpId(corpId);
                // 业务单据类型
                refundPaymentDetail.setBusinessDataType(businessDataType);
                // 业务单据id
                refundPaymentDetail.setBusinessDataId(businessDataId);
                // 支付系统返回 退款/转帐 订单号（系统自动生成的）
                refundPaymentDetail.setBizRefundNum(bizRefundNum);
                // 退款明细金额
                refundPaymentDetail.setRefundAmount(detailDto.getAmount().multiply(new BigDecimal(10000)).longValue());
                // 消息唯一id
                refundPaymentDetail.setRequestId(payMessageDto.getUniqueId());

                // REFUND details are named after their pay channel and TRANS details after their
                // transfer channel. Other detail types leave the channel name unset.
                RefundDetailType refundDetailType = RefundDetailType.getByType(detailDto.getType());
                switch (refundDetailType) {
                    case REFUND:
                        PayChannelType payChannelType = PayChannelType.get(detailDto.getChannelType());
                        refundPaymentDetail.setChannelTypeName(payChannelType.getDesc());
                        refundChannelName = payChannelType.getDesc();
                        break;
                    case TRANS:
                        PayTransChannelType payTransChannelType = PayTransChannelType.get(detailDto.getTransChannelType());
                        refundPaymentDetail.setChannelTypeName(payTransChannelType.getDesc());
                        refundChannelName = payTransChannelType.getDesc();
                        break;
                    default:
                        break;
                }
                // 退款明细打款成功时间
                refundPaymentDetail.setRefundSuccessTime(detailDto.getSuccDate());
                refundPaymentDetail.setOrderNum(detailDto.getOrderNum());
                refundPaymentDetail.setOutOrderNum(detailDto.getOutOrderNum());
                refundPaymentDetail.setRefundNum(detailDto.getRefundNum());
                refundPaymentDetail.setCreateBy(NumberUtils.LONG_MINUS_ONE);
                refundPaymentDetail.setCreateTime(new Date());
            }
            // All details go in as one batch, in the same transaction as the document update.
            // Because the method rolls back on any exception, a failure here also undoes the
            // payment status. The finance handlers below then receive these same rows, chosen by
            // the same prefixes as the branches above.
            refundPaymentDetailMapper.batchInsert(refundPaymentDetails);
            // 处理财务数据
            if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark())) {
                financeService.handleDiscountRefundReport(orderForDiscountRefund, refundPaymentDetails);
            } else if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark())) {
                financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);
            } else if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark())) {
                priceSpreadFinanceService.handleRefundSuccessEvent(orderRefundPriceSpread, refundPaymentDetails);
                if (orderRefundPriceSpread != null) {
                    // 更新订单中的退差价金额
                    orderMapper.updatePriceSpreadAmountByOrderId(orderRefundPriceSpread.getRefundAmount(),
                            orderRefundPriceSpread.getOrderId());
                }
            } else if (bizRefundNum.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark()) &&
                    adjustRecord != null) {
                financeService.handleRefundReportByAdjust(adjustRecord, adjustRecord.getAdjustPrice(), refundChannelName, new Date());
            }
        } finally {
            // 释放锁（事务结束后）
            distributedLock.unlockAfterTransaction(bizRefundNum);
        }
    }

    // 好课订单退款事件同步
    void syncToCustomerOrderRefundEventByDiscountOrder(OrderForDiscountRefund orderForDiscountRefund) {
        // Builds an ORDER_REFUND customer event for a discount order refund. It is skipped
        // silently when the student or the discount order is missing. The refund's creator is the
        // event user and the refund's creation time the event time. The order number and amount
        // come from the discount order, and the discount name and id are added only when the
        // discount still exists.
        Student student = studentMapper.selectByPrimaryKey(orderForDiscountRefund.getStudentId());
        if (student == null) {
            log.warn("新增优惠券订单，同步事件到客户中心失败，通过studentId获取不到学员customerNum");
            return;
        }
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountRefund.getOrderForDiscountId());
        if (orderForDiscount == null) {
            log.warn("新增优惠券订单，同步事件到客户中心失败，通过orderForDiscountId获取不到学员orderForDiscount");
            return;
        }
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(orderForDiscountRefund.getBizId());
        req.setProductLineId("");
        req.setSource(permissionPrefix);
        req.setUserId(orderForDiscountRefund.getCreateBy());
        req.setWeworkUserNum("");
        req.setCustomerNum(student.getCustomerNum());
        req.setEventType(EventType.ORDER_REFUND.getCode());
        req.setEventTime(orderForDiscountRefund.getCreateTime());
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
        log.info("syncToCustomerOrderRefundEventByDiscountOrder req:{}", req);
        ccCustomerEventService.add(req);
    }

    // 课程订单退款事件同步
    void syncToCustomerOrderRefundEventByCourseOrder(Order order, OrderRefund orderRefund) {
        // The course-order counterpart. The order's sales person is the event user and the order's
        // creation time the event time. The refund number, amount, type text (未知 for an unknown
        // type) and approval time describe the refund. The module is attached before its product
        // fields are filled, which works because eventData holds the same object.
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        if (student == null) {
            log.warn("新增课程订单，同步事件到客户中心失败，通过studentId获取不到学员customerNum");
            return;
        }
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(order.getBizId());
        req.setProductLineId("");
        req.setSource(permissionPrefix);
        req.setUserId(order.getSalesId());
        req.setWeworkUserNum("");
        req.setCustomerNum(student.getCustomerNum());
        req.setEventType(EventType.ORDER_REFUND.getCode());
        req.setEventTime(order.getCreateTime());

        EventData eventData = new EventData();
        eventData.setOrderNo(order.getOrderNo());
        eventData.setOrderType(OrderTypeEnum.COURSE_ORDER.getDesc());
        eventData.setRefundNo(orderRefund.getRefundNo());
        eventData.setRefundAmount(orderRefund.getRefundAmount());
        RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(orderRefund.getRefundType());
        eventData.setRefundTypeDesc(refundTypeEnum != null ? refundTypeEnum.getDesc() : "未知");
        eventData.setRefundTime(orderRefund.getApproveTime());


        EventModule module = new EventModule();
        module.setType(ModuleType.TRADE.getCode());
        module.setName(ModuleType.TRADE.getDesc());

        eventData.setModule(module);
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (orderCourse != null) {
            Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
            if (course != null) {
                module.setProductId(course.getCourseCode());
                module.setProductName(course.getCourseName());
            }
        }

        req.setEventData(eventData);

        log.info("syncToCustomerOrderRefundEventByCourseOrder req:{}", req);
        ccCustomerEventService.add(req);
    }

    /**
     * Sends the refund number, amount and the refund status mapped to the customer center's enum.
     * When that mapping gives REFUNDED, the order's pay status is also set to REFUND with its
     * current paid amount. Any other mapped status only updates the refund info.
     */
    @Override
    public void syncToCustomerOrderStatus(Order order, Integer refundStatus, OrderRefund orderRefund) {
        SetOrderRefundInfoReq req = new SetOrderRefundInfoReq();
        req.setBizId(order.getBizId());
        req.setSource(permissionPrefix);
        req.setProductLineId("");
        req.setOrderNo(order.getOrderNo());
        req.setRefundAmount(orderRefund.getRefundAmount());
        req.setRefundNo(orderRefund.getRefundNo());
        // 转退款
        cn.mirevo.customer.center.enums.RefundStatusEnum refundStatusEnum = RefundStatus2CustomerUtil.trans2Customer(refundStatus);
        req.setRefundStatus(refundStatusEnum.getValue());
        ccCustomerOrderService.setOrderRefundInfo(req);
        if (cn.mirevo.customer.center.enums.RefundStatusEnum.REFUNDED.equals(refundStatusEnum)) {
            // 转退款
            SetOrderPayStatusReq setOrderPayStatusReq = new SetOrderPayStatusReq();
            setOrderPayStatusReq.setBizId(order.getBizId());
            setOrderPayStatusReq.setSource(permissionPrefix);
            setOrderPayStatusReq.setProductLineId("");
            setOrderPayStatusReq.setOrderNo(order.getOrderNo());
            setOrderPayStatusReq.setPaidAmount(order.getPaidAmount());
            setOrderPayStatusReq.setPayStatus(cn.mirevo.customer.center.enums.PayStatusEnum.REFUND.getValue());
            ccCustomerOrderService.setOrderPayStatus(setOrderPayStatusReq);
        }
    }

    /**
     * Discount refunds are always reported as REFUNDED, followed by a REFUND pay status. The paid
     * amount is the discount order's real pay amount, or 0 when the order row is gone. Unlike the
     * course-order variant, neither request sets a product line id.
     */
    private void syncToCustomerOrderStatus(OrderForDiscountRefund orderForDiscountRefund) {
        SetOrderRefundInfoReq req = new SetOrderRefundInfoReq();
        req.setBizId(orderForDiscountRefund.getBizId());
        req.setSource(permissionPrefix);
        req.setOrderNo(orderForDiscountRefund.getOrderForDiscountNo());
        req.setRefundAmount(orderForDiscountRefund.getRefundAmount());
        req.setRefundNo(orderForDiscountRefund.getRefundNo());
        req.setRefundStatus(cn.mirevo.customer.center.enums.RefundStatusEnum.REFUNDED.getValue());
        ccCustomerOrderService.setOrderRefundInfo(req);
        // 同步订单失效状态
        SetOrderPayStatusReq setOrderPayStatusReq = new SetOrderPayStatusReq();
        setOrderPayStatusReq.setBizId(orderForDiscountRefund.getBizId());
        setOrderPayStatusReq.setSource(permissionPrefix);
        setOrderPayStatusReq.setOrderNo(orderForDiscountRefund.getOrderForDiscountNo());
        setOrderPayStatusReq.setPayStatus(cn.mirevo.customer.center.enums.PayStatusEnum.REFUND.getValue());
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountRefund.getOrderForDiscountId());
        setOrderPayStatusReq.setPaidAmount(0L);
        if (orderForDiscount != null) {
            setOrderPayStatusReq.setPaidAmount(orderForDiscount.getRealPayAmount());
        }
        ccCustomerOrderService.setOrderPayStatus(setOrderPayStatusReq);
    }

    // 处理转账消息
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void handleTransMsg(PayMessageDto payMessageDto, ConsumerRecord consumerRecord, Acknowledgment ack) {
        // 支付系统转账单号
        String bizTransNum = payMessageDto.getBizTransNum();
        // Settles a transfer notification. This is the single-transfer sibling of handleRefundMsg,
        // and it also covers approval (reimbursement) payouts. The body is one TransDetailDto, so
        // each non-approval path writes exactly one detail row. The lock is released with unlock
        // in the finally block, not after the transaction.
        if (StringUtils.isBlank(bizTransNum)) {
            log.warn("handleRefundMsg bizRefundNum is blank");
            return;
        }
        // 非本系统的转账单，不处理
        if (!bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark()) &&
                !bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark()) &&
                !bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark()) &&
                !bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.APPROVAL.getMark()) &&
                !bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark())) {
            log.warn("bizTransNum:{}不是商品订单系统的退款单，放弃处理", bizTransNum);
            return;
        }
        String body = payMessageDto.getBody();
        if (StringUtils.isBlank(body)) {
            log.warn("payMessageDto body is null");
            return;
        }
        TransDetailDto transDetailDto = JSON.parseObject(body, TransDetailDto.class);
        if (Objects.isNull(transDetailDto)) {
            log.warn("handleRefundMsg, refundDetailDtos is empty");
            return;
        }
        Long bizId = null;
        String corpId = null;
        Integer businessDataType = null;
        Long businessDataId = null;
        // 加锁处理
        distributedLock.lock(bizTransNum,
                "",
                3,
                180L,
                3000L);
        try {
            Order order = null;
            OrderRefund orderRefund = null;
            OrderForDiscountRefund orderForDiscountRefund = null;
            OrderRefundPriceSpread orderRefundPriceSpread = null;
            AdjustRecord adjustRecord = null;
            ApproveRecord approveRecord = null;
            // Whatever the prefix, the number is the text between the first and second underscore.
            // For example, ABC_R123_X and ABC_R123 both give R123. A number with no underscore
            // throws ArrayIndexOutOfBoundsException, and the lock is still released.
            String refundNo = bizTransNum.split("_")[1];
            // The course refund branch matches handleRefundMsg, without the customer-center syncs
            // and the refund event.
            if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark())) {

                // 校验订单退款单状态
                orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
                if (Objects.isNull(orderRefund)) {
                    log.warn("根据refundNo:{}未查询到订单退款单", refundNo);
                    return;
                }
                // 订单退款单打款状态已经为已打款
                if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus()) {
                    log.warn("订单退款单打款状态已经为已打款, 放弃处理");
                    return;
                }

                if (Objects.nonNull(orderRefund.getOrderForDiscountId()) && orderRefund.getOrderForDiscountId() > NumberUtils.LONG_ZERO) {
                    orderForDiscountMapper.updateIsVisibleById(orderRefund.getOrderForDiscountId());

                    financeService.handleDiscountPayReport(orderRefund.getOrderForDiscountId());

                }
                orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), null,
                        NumberUtils.LONG_MINUS_ONE, orderRefund.getId());

                order = orderMapper.selectByCode(orderRefund.getCorpId(), orderRefund.getOrderNo());

                int refundStatus = RefundStatusEnum.REFUNDED.getValue();
                if (RefundTypeEnum.isTransfer(orderRefund.getRefundType())) {
                    refundStatus = RefundStatusEnum.TRANSFERRED.getValue();
                }
                log.info("更新订单的退转状态：【{}】，【{}】", order.getOrderNo(), refundStatus);
                orderService.updateRefundStatus(order, refundStatus, NumberUtils.LONG_MINUS_ONE);

                bizId = orderRefund.getBizId();
                corpId = orderRefund.getCorpId();
                businessDataType = RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue();
                businessDataId = orderRefund.getId();

                // 转签退款场景 需要将转签金额记录至历史订单
                if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                    List<RefundToHistoryOrder> refundToHistoryOrderList = refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                    // 转历史单
                    for(RefundToHistoryOrder refundToHistoryOrder:refundToHistoryOrderList) {
                        PayRecord payRecord = payRecordMapper.selectByPrimaryKey(refundToHistoryOrder.getPayRecordId());
                        payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecord.getId());
                        payRecord.setUpdateTime(new Date());
                        orderService.handlePaySucceed(payRecord);
                    }
                }

            } else if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark())) {
                // 校验优惠订单退款单状态
                orderForDiscountRefund = orderForDiscountRefundMapper.selectByRefundNo(refundNo);
                if (Objects.isNull(orderForDiscountRefund)) {
                    log.warn("根据refundNo:{}未查询到优惠订单退款记录", refundNo);
                    return;
                }
                // 优惠退款单打款状态已经为已打款
                if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderForDiscountRefund.getPaymentStatus()) {
                    log.warn("优惠退款单打款状态已经为已打款，放弃处理");
                    return;
                }
                // Discount transfers only record the payout; no customer-center sync follows.
                orderForDiscountRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(),
                        null, NumberUtils.LONG_MINUS_ONE, orderForDiscountRefund.getId());

                bizId = orderForDiscountRefund.getBizId();
                corpId = orderForDiscountRefund.getCorpId();
                businessDataType = RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getValue();
                businessDataId = orderForDiscountRefund.getId();

            } else if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark())) {
                // 校验退差价单是否存在
                orderRefundPriceSpread = orderRefundPriceSpreadMapper.selectByRefundNo(refundNo);
                if (orderRefundPriceSpread == null) {
                    log.info("根据退款单号:{}未查询到订单退差价单", refundNo);
                    return;
                }
                // 退差价单打款状态已经为已打款
                if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefundPriceSpread.getPaymentStatus()) {
                    if (orderRefundPriceSpread != null) {
                        log.info("退差价单:{}打款状态已经为已打款, 放弃处理",
                                refundNo);
                    }
                    return;
                }

                orderRefundPriceSpreadMapper.updatePaymentStatusById(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(),
                        null, NumberUtils.LONG_MINUS_ONE, orderRefundPriceSpread.getId());

                bizId = orderRefundPriceSpread.getBizId();
                corpId = orderRefundPriceSpread.getCorpId();
                businessDataType = RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue();
                businessDataId = orderRefundPriceSpread.getId();
            } else if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark())) {
                // 校验调账单是否存在
                adjustRecord = adjustRecordMapper.selectByAdjustNo(refundNo);
                if (adjustRecord == null) {
                    log.info("根据调账单号:{}未查询到调账退款单", refundNo);
                    return;
                }
                Date curDate = new Date();
                adjustRecord.setIsCompleted(NumberUtils.INTEGER_ONE);
                adjustRecord.setCompletedTime(curDate);
                adjustRecord.setPaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
                adjustRecord.setUpdateTime(curDate);
                adjustRecordMapper.updateByPrimaryKey(adjustRecord);
                bizId = adjustRecord.getBizId();
                corpId = StringUtils.EMPTY;
                businessDataType = RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getValue();
                businessDataId = adjustRecord.getId();
            } else if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.APPROVAL.getMark())) {
                // Approval payouts update only the approve record's pay status, pay time and
                // failure reason, then return early. No detail row or finance data is written for
                // them. The record is looked up by the number alone, with null biz parameters.
                log.info("报销单支付成功消息：{}", refundNo);
                //报销单
                approveRecord = approveRecordMapper.queryByBizIdAndSpNo(null, null, refundNo);
                // 校验报销单是否存在
                if (approveRecord == null) {
                    log.info("报销编号:{}未查询到报销单", refundNo);
                    return;
                }
                Date curDate = new Date();
                approveRecord.setPayFailedReason("");
                approveRecord.setUpdateTime(curDate);
                approveRecord.setPayStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue());
                // The pay time is the transfer's success time from the message body.
                approveRecord.setPayTime(transDetailDto.getSuccessTime());
                approveRecordMapper.updateByPrimaryKey(approveRecord);
                return;
            }
            // The single detail row carries the same fields as in the refund handler. The
            // differences are that the refund number is the parsed number, the order number comes
            // from the message, and the transfer amount gets the same ×10000 scaling (50.5 becomes
            // 505000).
            List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
            RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
            refundPaymentDetails.add(refundPaymentDetail);
            refundPaymentDetail.setBizId(bizId);
            refundPaymentDetail.setCorpId(corpId);
            // 业务单据类型
            refundPaymentDetail.setBusinessDataType(businessDataType);
            // 业务单据id
            refundPaymentDetail.setBusinessDataId(businessDataId);
            // 支付系统返回 退款/转帐 订单号（系统自动生成的）
            refundPaymentDetail.setBizRefundNum(transDetailDto.getTransNum());
            // 转账金额
            refundPaymentDetail.setRefundAmount(transDetailDto.getTransAmount().multiply(new BigDecimal(10000)).longValue());
            // 消息唯一id
            refundPaymentDetail.setRequestId(payMessageDto.getUniqueId());
            String payChannelName = StringUtils.EMPTY;
            // An unknown transfer type leaves the channel name empty instead of failing.
            PayTransChannelType payChannelType = PayTransChannelType.get(transDetailDto.getTransType());
            if( Objects.nonNull(payChannelType)){
                refundPaymentDetail.setChannelTypeName(payChannelType.getDesc());
                payChannelName = payChannelType.getDesc();
            }

            // 打款成功时间
            refundPaymentDetail.setRefundSuccessTime(transDetailDto.getSuccessTime());
            refundPaymentDetail.setOrderNum(payMessageDto.getOrderNum());
            refundPaymentDetail.setOutOrderNum(transDetailDto.getOutTransNum());
            refundPaymentDetail.setRefundNum(refundNo);
            refundPaymentDetail.setCreateBy(NumberUtils.LONG_MINUS_ONE);
            refundPaymentDetail.setCreateTime(new Date());
            // Written in the same transaction as the document update, so any exception rolls both
            // back. Finance handling then follows the same prefixes and handlers as
            // handleRefundMsg, with the transfer type's name as the channel for adjustments.
            refundPaymentDetailMapper.batchInsert(refundPaymentDetails);
            // 处理财务数据
            if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark())) {
                financeService.handleDiscountRefundReport(orderForDiscountRefund, refundPaymentDetails);
            } else if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark())) {
                financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);
            } else if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark())) {
                priceSpreadFinanceService.handleRefundSuccessEvent(orderRefundPriceSpread, refundPaymentDetails);
                if (orderRefundPriceSpread != null) {
                    // 更新订单中的退差价金额
                    orderMapper.updatePriceSpreadAmountByOrderId(orderRefundPriceSpread.getRefundAmount(),
                            orderRefundPriceSpread.getOrderId());
                }
            } else if (bizTransNum.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark()) &&
                    adjustRecord != null) {
                financeService.handleRefundReportByAdjust(adjustRecord, adjustRecord.getAdjustPrice(), payChannelName, new Date());
            }
        } finally {
            // 释放锁
            distributedLock.unlock(bizTransNum);
        }
    }

    /**
     * Lists pay records for the current user. The query is narrowed to the business units the user
     * may see, the nodes the user manages, and the school or head office the user belongs to. Rows
     * are then enriched by buildList.
     */
    @Override
    public List<PayRecordListRespDto> list(PayRecordListReqDto reqDto) {

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // toQuery receives the corp and user from the session, not from reqDto.
        PayRecordQuery query = reqDto.toQuery(currentUser.getCorpId(), currentUser.getId());

        //权限相关
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUser.getBizId(), currentUser.getId());
        query.setBizUnitCodes(bizUnitCodes);
        Set<Long> manageSchoolIds = userRoleCommonService.getManageNodeIds();
        query.setManageSchoolIds(manageSchoolIds);
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(currentUser.getId());
        query.setUserSchoolId(orgRespDto.getId());
        List<PayRecordListQueryResult> list = payRecordMapper.payRecordList(query);
        log.info("query pay record list: {}", query);
        return buildList(currentUser, list);
    }

    /**
     * Sums the amount over the same filter set as list. Unlike list, it clears the offset before
     * the sum query.
     */
    @Override
    public Long queryPayRecordAmount(PayRecordListReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        PayRecordQuery query = reqDto.toQuery(currentUser.getCorpId(), currentUser.getId());

        //权限相关
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUser.getBizId(), currentUser.getId());
        query.setBizUnitCodes(bizUnitCodes);
        Set<Long> manageSchoolIds = userRoleCommonService.getManageNodeIds();
        query.setManageSchoolIds(manageSchoolIds);
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(currentUser.getId());
        query.setUserSchoolId(orgRespDto.getId());
        query.setOffset(null);

        return payRecordMapper.queryPayRecordAmount(query);
    }

    /**
     * 构建协议转单支付记录
     * @param bizId
     * @param corpId
     * @param orderNo
     * @return
     */
    @Override
    public PayRecord buildProtocolTransPayRecord(Long bizId, String corpId, String orderNo) {
        // Builds, without inserting, a PAID pay record for an order created by protocol transfer.
        // The amount is the order's carried amount, the transfer flag is 1, the creator is -1, and
        // the remark is the origin order number plus 结转. Business type 1 and its enum mark prefix
        // the request id. The order must exist for the code, because its id is read without a
        // check.
        log.info("build protocol transfer pay record: {}", orderNo);
        PayRecord payRecord = new PayRecord();
        payRecord.setBizId(bizId);
        payRecord.setCorpId(corpId);
        payRecord.setBusinessType(NumberUtils.INTEGER_ONE);
        Order order = orderMapper.selectByCode(corpId, orderNo);
        payRecord.setBusinessDataId(order.getId());
        String requestId = PayRecordBusinessTypeEnum.get(NumberUtils.INTEGER_ONE.intValue()).getMark() + UUID.randomUUID().toString().replace("-", "");
        payRecord.setRequestId(requestId);
        payRecord.setOutTradeNum(StringUtils.EMPTY);
        payRecord.setTradeNum(StringUtils.EMPTY);
        payRecord.setIsDeleted(NumberUtils.INTEGER_ZERO);
        payRecord.setRemark(order.getOriginOrderNo() + "结转");
        payRecord.setStatus(PayStatusEnum.PAID.getValue());
        payRecord.setPayEnterCode(StringUtils.EMPTY);
        payRecord.setPayChannelId(ALIPAY_TWO_TRANS_PAY_CHANNEL_ID);
        payRecord.setIsTransferAmount(NumberUtils.INTEGER_ONE);
        payRecord.setAmount(order.getCarriedAmount());
        payRecord.setCancelId(NumberUtils.LONG_ZERO);
        payRecord.setReceiptUrl(StringUtils.EMPTY);
        payRecord.setCreateBy(-1L);
        Date curDate = new Date();
        payRecord.setCreateTime(curDate);
        payRecord.setUpdateTime(curDate);
        payRecord.setUpdateBy(-1L);
        return payRecord;
    }

    /**
     * Enriches list rows with names. It first collects every referenced id, resolves each kind in
     * one bulk query, then fills each row from the maps. The product, course and student must be
     * found for every row, because their lookups are dereferenced directly. Example: total 10000,
     * stay fee 500, discount 1000 and paid 3000 give a remainder of 6500 and a displayed total of
     * 9500. A row whose order pay status is PAID shows a remainder of 0.
     */
    private List<PayRecordListRespDto> buildList(CurrentUserInfo currentUserInfo,List<PayRecordListQueryResult> payRecordListQueryResult) {
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<Long> channelIds = new HashSet<>();
        Set<Long> creatorIds = new HashSet<>();

        Set<String> examTypeCodes = new HashSet<>();
        for (PayRecordListQueryResult p :payRecordListQueryResult) {
            productIds.add(p.getProductId());
            courseIds.add(p.getCourseId());
            channelIds.add(p.getPayChannelId());
            studentIds.add(p.getStudentId());
            creatorIds.add(p.getCreateBy());
            // The sales id is optional per row. Issuers are gathered separately further down from
            // the same rows.
            Optional.ofNullable(p.getSalesId()).ifPresent(e->userIds.add(e));
        }

        Map<Long, String> channelId2ToMap = payChannelMapper.selectNamesByIds(channelIds);

        /* ============================= 学生 ======================*/
        List<Student> students = studentMapper.selectByIds(studentIds);
        // Keyed by student id for the per-row loop below.
        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));

        /* ============================= 用户 ==================*/
        Map<Long, String> creatorMap = scrmUserService.getNameByIds(creatorIds);

        /* ============================= 销售 ==================*/
        Map<Long, String> salesMap = scrmUserService.getNameByIds(userIds);

        /* ============================= 账单出具人 ==================*/
        Set<Long> issuerIds = payRecordListQueryResult.stream().map(PayRecordListQueryResult::getIssuer).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, String> issuerMap = scrmUserService.getNameByIds(issuerIds);

        /* ============================= 产品信息 ==================*/
        String corpId = currentUserInfo.getCorpId();
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        // The exam type codes come from the products found, not from the rows.
        examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<Long, Product> productMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
        // Type, protocol and business-unit names are loaded for the whole corp, not only for the
        // codes in use.
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);

        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);

        /* ============================= 考试类别 ==================*/
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);

        /* ============================= 课程 ==================*/
        Map<Long, Course> courseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
        List<PayRecordListRespDto> respDtos = new ArrayList<>(payRecordListQueryResult.size());

        for (PayRecordListQueryResult p: payRecordListQueryResult){
            PayRecordListRespDto respDto = new PayRecordListRespDto();
            // copyProperties runs first, so the explicit setters below override any copied values,
            // including totalAmount.
            BeanUtils.copyProperties(p, respDto);
            respDto.setStatusDesc(PayStatusEnum.get(p.getStatus()).getDesc());
            respDto.setPayChannelDesc(channelId2ToMap.get(p.getPayChannelId()));
            respDto.setCreatorName(creatorMap.get(p.getCreateBy()));
            respDto.setStudentName(studentMap.get(p.getStudentId()).getStudentName());
            // 学员剩余应付：总金额+stayFee-整单优惠-已支付
            respDto.setRemainAmount(p.getTotalAmount() + p.getStayFee()
                    - p.getDiscountAmount() - p.getPaidAmount());
            if( p.getPayStatus().intValue() == PayStatusEnum.PAID.getValue()){
               respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }
            if(Objects.nonNull(p.getSalesId())){
               respDto.setSalesName(salesMap.get(p.getSalesId()));
            }
            Product product = productMap.get(p.getProductId());
            respDto.setBizUnitCode(product.getBizUnitCode());
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(p.getProtocolCode()));
            respDto.setProductName(product.getName());
            respDto.setCourseName(courseMap.get(p.getCourseId()).getCourseName());
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            // 总金额（总金额-整单优惠+stayFee）
            respDto.setTotalAmount(p.getTotalAmount() - p.getDiscountAmount() + p.getStayFee());
            respDto.setIssuerName(issuerMap.get(p.getIssuer()));
            // An issuer name may be absent from the map when a row has no issuer. The receipt
            // status description is resolved through ReceiptStatusEnum.get.
            respDto.setIssuanceStatusDesc(ReceiptStatusEnum.get(p.getIssuanceStatus()).getDesc());
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Export twin of buildList that also converts amounts from stored integers to floats, dividing
     * by 10000 and rounding half-down to two decimals (123400 becomes 12.34). The remainder is
     * computed from the raw row. The total uses the raw row plus the stay fee held on respDto.
     * Unlike buildList, it fills neither issuer names nor the business unit code.
     */
    private List<PayRecordExportRespDto> buildExportList(CurrentUserInfo currentUserInfo,List<PayRecordListQueryResult> payRecordListQueryResult) {
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<Long> channelIds = new HashSet<>();
        Set<Long> creatorIds = new HashSet<>();

        Set<String> examTypeCodes = new HashSet<>();
        for (PayRecordListQueryResult p :payRecordListQueryResult) {
            productIds.add(p.getProductId());
            courseIds.add(p.getCourseId());
            channelIds.add(p.getPayChannelId());
            studentIds.add(p.getStudentId());
            creatorIds.add(p.getCreateBy());
            Optional.ofNullable(p.getSalesId()).ifPresent(e->userIds.add(e));
        }

        Map<Long, String> channelId2ToMap = payChannelMapper.selectNamesByIds(channelIds);

        /* ============================= 学生 ======================*/
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));

        /* ============================= 用户 ==================*/
        Map<Long, String> creatorMap = scrmUserService.getNameByIds(creatorIds);

        /* ============================= 销售 ==================*/
        Map<Long, String> salesMap = scrmUserService.getNameByIds(userIds);

        /* ============================= 产品信息 ==================*/
        String corpId = currentUserInfo.getCorpId();
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<Long, Product> productMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);

        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);

        /* ============================= 考试类别 ==================*/
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);

        /* ============================= 课程 ==================*/
        Map<Long, Course> courseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
        List<PayRecordExportRespDto> respDtos = new ArrayList<>(payRecordListQueryResult.size());

        for (PayRecordListQueryResult p: payRecordListQueryResult){
            PayRecordExportRespDto respDto = new PayRecordExportRespDto();
            BeanUtils.copyProperties(p, respDto);
            respDto.setStatusDesc(PayStatusEnum.get(p.getStatus()).getDesc());
            respDto.setPayChannelDesc(channelId2ToMap.get(p.getPayChannelId()));
            respDto.setCreatorName(creatorMap.get(p.getCreateBy()));
            respDto.setStudentName(studentMap.get(p.getStudentId()).getStudentName());
            // 收款金额
            respDto.setAmount(BigDecimal.valueOf((float)p.getAmount() / 10000).setScale(2,BigDecimal.ROUND_HALF_DOWN).floatValue());
            // 剩余应付：总金额+stayFee-整单优惠-已支付
            respDto.setRemainAmount(BigDecimal.valueOf((float)(p.getTotalAmount() + p.getStayFee()
                    - p.getDiscountAmount()
                    - p.getPaidAmount()) / 10000).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            // 总金额 总金额-整单优惠+stayFee
            respDto.setTotalAmount(BigDecimal.valueOf((float)( p.getTotalAmount() + respDto.getStayFee()
                    - p.getDiscountAmount())/ 10000).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            // 整单优惠
            respDto.setDiscountAmount(BigDecimal.valueOf((float)p.getDiscountAmount() / 10000).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            // 已付
            respDto.setPaidAmount(BigDecimal.valueOf((float)(p.getPaidAmount()) / 10000).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            // Set after the conversions, so a PAID order always exports a remainder of 0, whatever
            // the arithmetic gave.
            if( p.getPayStatus().intValue() == PayStatusEnum.PAID.getValue()){
                respDto.setRemainAmount(NumberUtils.LONG_ZERO.floatValue());
            }
            if(Objects.nonNull(p.getSalesId())){
                respDto.setSalesName(salesMap.get(p.getSalesId()));
            }
            Product product = productMap.get(p.getProductId());
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(p.getProtocolCode()));
            respDto.setProductName(product.getName());
            respDto.setCourseName(courseMap.get(p.getCourseId()).getCourseName());
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Builds, without inserting, the local record for a pay request. With no OrderData it is PAID
     * with empty trade numbers and an empty pay entry code. With OrderData it is PAYING with the
     * payment-center order number, the third-party number and the jump url. A supplied payTime
     * back-dates both creation and update time; otherwise both are now.
     */
    private PayRecord buildPayRecord(CurrentUserInfo userInfo, PayRequestReqDto reqDto, OrderData orderData,String requestId) {
        PayRecord payRecord = new PayRecord();
        payRecord.setBizId(userInfo.getBizId());
        payRecord.setCorpId(userInfo.getCorpId());
        // 业务单据类型
        payRecord.setBusinessType(reqDto.getBusinessType());
        payRecord.setBusinessDataId(reqDto.getBusinessDataId());
        payRecord.setIsTransferAmount(NumberUtils.INTEGER_ZERO);
        payRecord.setIsDeleted(NumberUtils.INTEGER_ZERO);
        payRecord.setRequestId(requestId);
        payRecord.setOutTradeNum(StringUtils.EMPTY);
        payRecord.setTradeNum(StringUtils.EMPTY);
        payRecord.setRemark(reqDto.getRemark());
        payRecord.setStatus(PayStatusEnum.PAID.getValue());
        if(Objects.nonNull(orderData)){
            // 支付系统生成的订单号
            payRecord.setOutTradeNum(orderData.getOrderNum());
            // 第三方支付单号
            payRecord.setTradeNum(orderData.getOutOrderNum());
            payRecord.setStatus(PayStatusEnum.PAYING.getValue());
            payRecord.setPayEnterCode(orderData.getJumpUrl());
        }else {
            payRecord.setPayEnterCode(StringUtils.EMPTY);
        }
        payRecord.setPayChannelId(reqDto.getPayChannelId());
        payRecord.setAmount(reqDto.getAmount());
        payRecord.setCancelId(NumberUtils.LONG_ZERO);
        payRecord.setReceiptUrl(StringUtils.EMPTY);
        payRecord.setCreateBy(userInfo.getId());
        if(Objects.isNull(reqDto.getPayTime())){
            Date curDate = new Date();
            payRecord.setCreateTime(curDate);
            payRecord.setUpdateTime(curDate);
        }else {
            payRecord.setCreateTime(reqDto.getPayTime());
            payRecord.setUpdateTime(reqDto.getPayTime());
        }

        payRecord.setUpdateBy(userInfo.getId());
        return payRecord;
    }

    /**
     * Builds the payment-center order request, which the caller signs. Amounts are integer-divided
     * by 100 before being sent as strings, so an amount of 1234567 becomes "12345". Credentials
     * come from getPaySetting, using the request's business unit code and the sign node of its
     * business data.
     */
    private OrderRequest buildOrderRequest(PayRequestReqDto reqDto, String corpId, String requestId, Long bizId, String companyCode) {
        OrderRequest orderRequest = new OrderRequest();
        //requestId
        orderRequest.setRequestId(requestId);
        orderRequest.setChannelType(reqDto.getPayChannelType());
        // 获取签单事业线
        Long signNodeId = getSignNodeId(reqDto.getBusinessType(), reqDto.getBusinessDataId());
        // The business unit code comes from the request here, whereas cancel derives it from the
        // stored business data.
        PaySetting paySetting = getPaySetting(corpId, bizId, reqDto.getBizUnitCode(), signNodeId, companyCode);
        // 从配置中获取
        orderRequest.setAppId(paySetting.getAppId());
        orderRequest.setSecret(paySetting.getSecret());
        // 支付金额
        orderRequest.setTotalAmount(String.valueOf(reqDto.getAmount() / 100));
        // 主题
        orderRequest.setSubject(reqDto.getSubject());
        // 订单头
        OrderHeaderDto orderHeaderDto = new OrderHeaderDto();
        // The header amount is reqDto's total amount, divided by 100 the same way. The request's
        // total amount above is reqDto's amount for this payment.
        orderHeaderDto.setAmount(String.valueOf(reqDto.getTotalAmount() / 100));
        orderHeaderDto.setBizOrderNum(reqDto.getBizOrderNum());
        orderRequest.setOrderHeaderDto(orderHeaderDto);
        orderRequest.setOrderHeaderDto(orderHeaderDto);
        return orderRequest;
    }

    /**
     * Exports the same filtered set as list, with the offset cleared, to an Excel sheet named
     * 课程回款单. The file name is stamped with yyyyMMdd.HHmmss. Any export failure becomes a
     * SYSTEM_ERROR BusinessException.
     */
    @Override
    public void export(PayRecordListReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        PayRecordQuery query = reqDto.toQuery(currentUser.getCorpId(), currentUser.getId());
        log.info("export pay record userid:{}, name: {}", currentUser.getId(), currentUser.getName());
        //权限相关
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUser.getBizId(), currentUser.getId());
        query.setBizUnitCodes(bizUnitCodes);
        Set<Long> manageSchoolIds = userRoleCommonService.getManageNodeIds();
        query.setManageSchoolIds(manageSchoolIds);
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(currentUser.getId());
        query.setUserSchoolId(orgRespDto.getId());
        query.setOffset(null);
        List<PayRecordListQueryResult> payRecordListQueryResult = payRecordMapper.payRecordList(query);
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "课程回款单_"+formatDateStr;
        String sheetName = "课程回款单";
        List<PayRecordExportRespDto> respDtos = buildExportList(currentUser, payRecordListQueryResult);
        try {
           PojoExport2Excel.printByAnnotation(respDtos,PayRecordExportRespDto.class,request,response,fileName,sheetName,Lists.newArrayList(),false,null);
        } catch (Exception e) {
            log.error("export pay record list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "支付回款单导出发生错误");
        }
    }

    /**
     * Copies the payment center's extra data onto the record for the client, storing it as JSON by
     * default. WEIXIN_H5, ALIPAY_PRE_CREATE and WEIXIN_NATIVE also take the jump url. ALIPAY_WAP
     * and ALIPAY_PAGE replace the JSON with the raw body entry, and WEIXIN_JSAPI clears the pay
     * entry code. With null extra data nothing changes, so the jump url set by buildPayRecord
     * stays.
     */
    private void appendExtraData(Integer channelType,PayRecord payRecord,OrderData orderData){
        PayChannelType payChannelType = PayChannelType.get(channelType);
        Map<String, Object> extraData = orderData.getExtraData();
        if(extraData != null){
            payRecord.setExtraData(JsonUtil.toStr(extraData));
            switch (payChannelType){
                case WEIXIN_H5:
                case ALIPAY_PRE_CREATE:payRecord.setPayEnterCode(orderData.getJumpUrl());break;
                case WEIXIN_NATIVE:
                    payRecord.setExtraData(JsonUtil.toStr(extraData));
                    payRecord.setPayEnterCode(orderData.getJumpUrl());break;
                case ALIPAY_WAP:
                case ALIPAY_PAGE:{
                    // 直接取body作为extraData
                    String extraDatStr = extraData.get("body").toString();
                    payRecord.setExtraData(extraDatStr);
                }break;
                case WEIXIN_JSAPI:
                    payRecord.setExtraData(JsonUtil.toStr(extraData));
                    payRecord.setPayEnterCode("");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Downloads the file at url and uploads it as a WeCom attachment, returning its media id.
     * Download and upload failures both surface as the same BusinessException.
     */
    private String getMediaId(String token, String url, String mediaType, Integer attachmentType) {
        log.info("getMediaId, url:{}, mediaType:{}, attachmentType:{}", url, mediaType, attachmentType);
        try {
            File file = DownloadUtils.loadFile(url, null);
            UploadAttachmentResult resp = mediaApi.uploadAttachment(token, mediaType, attachmentType, file);
            return resp.getMediaId();
        } catch (Exception ex) {
            log.error("上传附件发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传附件失败");
        }
    }

    /**
     * Creates a WeCom product album entry for the customer to pay through. The order detail is
     * read by reqDto's bizOrderNum, and its course by code. The price is the request amount
     * integer-divided by 100. The description shows that price divided by 100 again with two
     * decimals: an amount of 1000000 gives price 10000 and a description value of 100.00. The
     * request id is the product serial number.
     */
    public String createWeworkProduct(String accessToken, String corpId, PayRequestReqDto reqDto, String requestId) {
        OrderDetailRespDto order = orderService.detail(reqDto.getBizOrderNum());
        AddProductAlbumParams addProductAlbumParams = new AddProductAlbumParams();
        // The course lookup uses the course code from the course entry of the order detail.
        Course course = courseMapper.queryByCorpAndCode(corpId, order.getCourseListRespDto().getCourseCode());
        Long amount = reqDto.getAmount() / 100;
        addProductAlbumParams.setPrice(amount);
        addProductAlbumParams.setProductSn(requestId);
        String mediaId;
        // A media id already stored on the course is reused. Otherwise the cover url is uploaded
        // as an image attachment and the new id is saved by course code for the next product.
        if (StringUtils.isNotBlank(course.getCoverUrlMediaId())) {
            mediaId = course.getCoverUrlMediaId();
        } else {
            // 上传课程封面
            mediaId = getMediaId(accessToken, course.getCoverUrl(), "image", 2);
            // 保存到数据库
            courseMapper.updateCoverUrlMediaIdByCode(corpId, course.getCourseCode(), mediaId);
        }
        List<ProductAlbumAttachment> attachments = new ArrayList<>();
        ProductAlbumAttachment productAlbumAttachment = new ProductAlbumAttachment();
        Image image = new Image();
        image.setMediaId(mediaId);
        productAlbumAttachment.setImage(image);
        productAlbumAttachment.setType("image");
        attachments.add(productAlbumAttachment);
        addProductAlbumParams.setAttachments(attachments);
        // 学员姓名-学员手机号-金额-支付号
        addProductAlbumParams.setDescription(String.format(PRODUCT_DESCRIPTION, order.getStudentDto().getName(),
                order.getStudentDto().getMobile(),
                BigDecimal.valueOf((float) amount / 100).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue(),
                requestId));
        // Only the new product id is returned. pay stores it on the record, and cancel deletes the
        // product by it.
        AddProductAlbumResp addProductAlbumResp = productAlbumApi.add(accessToken, addProductAlbumParams);
        return addProductAlbumResp.getProductId();
    }

    /**
     * Changes a pay record's payment time and mirrors the change into the order pay report, using
     * the order number and the record's amount, in one transaction. The record is re-read after
     * the update only for its amount, so it must exist.
     */
    @Override
    @Transactional
    public void modPayTime(ModPayTimeReqDto reqDto) {
        reqDto.validateParams();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("mod pay time: {}, user: {}", reqDto, currentUser.getId());
        Long bizId = currentUser.getBizId();

        // 修改回款单
        payRecordMapper.modPayTime(bizId, reqDto.getPayId(), reqDto.getPayTime());
        PayRecord payRecord = payRecordMapper.selectByPrimaryKey(reqDto.getPayId());
        log.info("get pay record: {}", payRecord);
        // 修改订单回款表
        orderPayReportMapper.updatePayTime(bizId, reqDto.getOrderNo(), reqDto.getPayTime(), payRecord.getAmount());
    }

    /**
     * 修改支付收入表中的入口 id
     * @param reqDto
     */
    @Override
    @Transactional
    public void modEntryNodeId(ModEntryNodeReqDto reqDto) {
        // Rewrites the entry node on the order and on the copies kept in the pay, income and
        // refund report tables, all keyed by biz and order number. All four updates run in one
        // transaction and roll back together.
        reqDto.validateParams();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("mod pay entry node: {}, user: {}", reqDto, currentUser.getId());
        Long bizId = currentUser.getBizId();
        Long entryNodeId = reqDto.getEntryNodeId();
        String entryNodeName = reqDto.getEntryNodeName();
        String orderNo = reqDto.getOrderNo();
        // 修改订单信息
        orderMapper.updateEntryNodeId(bizId, orderNo, entryNodeId, entryNodeName);
        // 修改订单回款表中冗余的入口信息
        orderPayReportMapper.updateEntryNodeId(bizId, orderNo, entryNodeId, entryNodeName);
        // 修改订单收入表中冗余的入口信息
        orderIncomeReportMapper.updateEntryNodeId(bizId, orderNo, entryNodeId, entryNodeName);
        // 修改订单退款表冗余的入口信息
        orderRefundReportMapper.updateEntryNodeId(bizId, orderNo, entryNodeId, entryNodeName);
    }

    /**
     * Changes the channel of an existing pay record and writes the new channel's name into the pay
     * report. The channel must exist in the record's corp, because its name is read directly. A
     * missing record throws before any write.
     */
    @Override
    @Transactional
    public void modPayChannel(ModPayChannelReqDto reqDto) {
        reqDto.validateParams();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("mod pay channel reqDto: {}, user: {}", reqDto, currentUser.getId());
        Long bizId = currentUser.getBizId();
        PayRecord payRecord = payRecordMapper.selectByPrimaryKey(reqDto.getPayId());
        if(Objects.nonNull(payRecord)){
            payRecordMapper.modPayChannel(bizId, reqDto.getPayId(), reqDto.getPayChannelId());
            String payChannelName = payChannelMapper.selectByCorpIdAndId(payRecord.getCorpId(), reqDto.getPayChannelId()).getName();
            orderPayReportMapper.updatePayChannel(bizId, reqDto.getOrderNo(), payChannelName, payRecord.getAmount());
        }else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "支付记录不存在");
        }
    }

    /**
     * Adds channel-specific parameters to a payment-center request. WEIXIN_H5 sends the caller's
     * IP and a scene info JSON of the form {"h5_info":{"type":"Wap","wap_url":<encoded request
     * URL>}}. WEIXIN_NATIVE sends the product id, and WEIXIN_JSAPI forwards reqDto's extraParams
     * string unchanged. Other channels send no params.
     */
    private void fillExtraParams(OrderRequest orderRequest,PayRequestReqDto reqDto){
        Map<String, Object> extraParams = Maps.newHashMap();
       switch (PayChannelType.get(orderRequest.getChannelType())){
           case WEIXIN_H5: {
               // 微信H5
               String ip = IpUtils.getIp(request);
               extraParams.put("spbillCreateIp", ip);
               Map<String, Map<String, String>> sceneInfo = Maps.newHashMap();
               Map<String, String> h5Info = Maps.newHashMap();
               // 告诉支付中心是h5支付，wap表示h5支付
               h5Info.put("type", "Wap");
               try {
                   // The request URL is UTF-8 URL-encoded before being nested. The scene map is
                   // then serialised on its own, so sceneInfo travels as an escaped JSON string
                   // inside the params JSON.
                   h5Info.put("wap_url", URLEncoder.encode(request.getRequestURL().toString(), "utf-8"));
               } catch (Exception ex) {
                   log.warn("encode url:{}发生异常:", request.getRequestURL().toString());
                   throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
               }
               sceneInfo.put("h5_info", h5Info);
               // 场景信息
               extraParams.put("sceneInfo", JsonUtil.toStr(sceneInfo));
               orderRequest.setParams(JsonUtil.toStr(extraParams));
               break;
           }
           case WEIXIN_NATIVE: {
               // 微信二维码扫描
               // 商品id
               extraParams.put("productId", reqDto.getProductId());
               orderRequest.setParams(JsonUtil.toStr(extraParams));
               break;
           }
           case WEIXIN_JSAPI: {
               // 微信JSAPI支付
               orderRequest.setParams(reqDto.getExtraParams());
               break;
           }
           default:
               break;

       }
    }


    /**
     * Returns the sign node of the course order behind a pay record. It is read directly for
     * course orders and through the adjustment's order for adjustment payments. Discount orders
     * and missing rows give null, which getPaySetting treats as no org override.
     */
    @Override
    public Long getSignNodeId(Integer businessType, Long businessDataId) {
        log.info("payService,getSignNodeId,businessType:{},businessDataId:{}", businessType, businessDataId);
        Long signNodeId = null;
        if (PayRecordBusinessTypeEnum.ORDER.getValue() == businessType) {
            Order order = orderMapper.selectByPrimaryKey(businessDataId);
            if (order != null) {
                signNodeId = order.getSignNodeId();
            }
        } else if (PayRecordBusinessTypeEnum.ADJUST_PAY.getValue() == businessType) {
            AdjustRecord adjustRecord = adjustRecordMapper.selectByPrimaryKey(businessDataId);
            if (adjustRecord != null) {
                Order order = orderMapper.selectByPrimaryKey(adjustRecord.getOrderId());
                if (order != null) {
                    signNodeId = order.getSignNodeId();
                }
            }
        }
        return signNodeId;
    }
}
