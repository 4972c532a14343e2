/*
 * Runs the refund-and-transfer lifecycle of course orders. add and mod check a request against the
 * order's invoice, confine bits, sub orders, paying records and price-spread refunds, then save an
 * OrderRefund and, depending on RefundTransferEnum, create a deposit discount, a new course order
 * or pending pay records on history orders. When the refund amount is positive or the refund type
 * is a protocol type, applyEvent opens an OA approval and stores its sp number on the refund;
 * otherwise the refund is marked passed and completed at once. updateApproveStatus handles
 * approval callbacks and calls confirmPayment to hand the money to RefundPaymentService, after
 * which handlePayEvent moves the payment status forward from payment-center events. The order's
 * refund status, the refund's approve and payment statuses, and the pay records linked through
 * RefundToHistoryOrder are the shared state these steps read and move forward; the other methods
 * list, show and export refunds and refund records.
 */
package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerOrderService;
import cn.mirevo.pay.business.service.PayInnerCertService;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderRefundScoreMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.service.OrderProductProtocolRuleService;
import cn.mirevo.trade.sal.order.service.OrderProtocolRuleService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.order.service.ScoreService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.refund.dto.req.RefundAmountReqDto;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.InvoiceStatusEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.common.utils.PayStatus2CustomerUtil;
import cn.mirevo.trade.common.utils.RefundStatus2CustomerUtil;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderRefundScore;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.refund.dto.OrderRefundQuery;
import cn.mirevo.trade.dal.refund.dto.OrderRefundRecordListQuery;
import cn.mirevo.trade.dal.refund.dto.OrderRefundRecordListQueryResult;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentRecord;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.enums.OrderTypeEnum;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.req.ScoreJudgeRuleReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.refund.dto.RefundOrTransDto;
import cn.mirevo.trade.sal.refund.dto.req.ConfirmPaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.req.ModAccountReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundDelReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundModReqDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderRefundRecordListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.RefusePaymentReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundAddRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundListExportRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRecordExportRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRecrodListRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.PaymentDetailRespDto;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import com.alibaba.excel.EasyExcel;
import com.google.common.collect.Maps;
import com.kuaike.common.utils.BaseUtils;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.beans.BeanUtils;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * 订单退款
 */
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
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private ProtocolMapper protocolMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;
    @Resource
    private PaySettingMapper paySettingMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    /**
     * Read by add, mod and the TRANSFER_2_OLD_ORDER checks to block a refund while the latest
     * price-spread refund of the same order is in approval or passed but not yet paid out.
     */
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private AdjustRecordMapper adjustRecordMapper;
    /**
     * Rows linking a refund to the pay record it created on a history or stay-tuition order.
     * refusePayment, updateApproveStatus and handleMarkRefundSuccessEvent read them later to
     * cancel or settle those pay records.
     */
    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;
    @Resource
    private OrderService orderService;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private IdGen idGen;
    @Resource
    private OaApi oaApi;
    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private RefundPaymentService refundPaymentService;
    @Resource
    private CommonService commonService;
    @Resource
    private FinanceService financeService;
    @Resource
    private PayInnerCertService payInnerCertService;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private PayService payService;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private WwMaterialApi mediaApi;
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private ClassService classService;
    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private ScoreService scoreService;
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
    @Autowired
    private ScrmRemindService scrmRemindService;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Resource
    private CgroupCourseMapper cgroupCourseMapper;
    /**
     * MessageFormat pattern: {0} takes the refund number and {1} the failure reason. Only element
     * 0 is read, by the reject branch of handlePayEvent and by handleRefundTransWrongAccountEvent.
     */
    private final String[] REFUND_FAILED_REMIND_STR = {"【退款失败提醒】你提交的退款申请支付失败，请关注。 \n 退款编号：{0}  \n 失败原因：{1} \n"};
    /**
     * Role names matched exactly against the current role's name in add and mod. A user whose
     * current role is not in this set cannot start or edit a refund.
     */
    private static final Set<String> START_ROLES = Sets.newHashSet("课程顾问（分校）",
            "课程顾问（总部）", "营销主管", "分校校长");
    /**
     * Sent as the source field in every customer-center request built here, both order refund info
     * and purchase events.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;
    @Resource
    private CcCustomerOrderService ccCustomerOrderService;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private OrderProductProtocolRuleService orderProductProtocolRuleService;

    /**
     * Protocol rule ids for which getRefundAmount returns the rule amount without subtracting the
     * order's discount amount. The check runs only when the request carries an explicit
     * protocolRuleId.
     */
    private static final List<Long> NO_NEED_REDUCE_DISCOUNT_PROTOCOL_RULE_IDS = Lists.newArrayList(45L, 180L, 139L, 199L, 191L, 159L);

    @Override
    public Boolean isCanProtocolRefund(StrIdDto reqDto, Long protocolRuleId) {
        // Returns false, rather than throwing, when the order's protocol code has no rules or no
        // current rule resolves. It throws only for a blank or unknown order number, and is true
        // only when the current rule's action is refund.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("isCanProtocolRefund, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        String orderNo = reqDto.getId();
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "订单编号不能为空");
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), orderNo);
        if (Objects.isNull(order)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不合法");
        }
        if (!ProtocolCodeEnum.hasRule(order.getProtocolCode())) {
            return false;
        }
        // 获取当前订单的当前规则信息
        ProductProtocolRuleRespDto productProtocolRuleRespDto = orderService.currentRule(orderNo, protocolRuleId);
        log.info("currentRule,orderNo:{}, productProtocolRuleRespDto:{}", orderNo, productProtocolRuleRespDto);

        if (Objects.isNull(productProtocolRuleRespDto)) {
            return false;
        }
        // The result depends on the action string of the rule that orderService.currentRule picks
        // for this order and optional rule id, so it can change as the order moves through its
        // protocol rules.
        return ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction());
    }

    /**
     * 获取退款金额
     *
     * @param reqDto 参数
     * @return 金额
     */
    @Override
    public Long getRefundAmount(RefundAmountReqDto reqDto) {
        // Returns the amount the refund must account for, in the same integer units as the order
        // fields. handleAddRefundTransfer and handleModRefundTransfer compare request amounts
        // against it exactly.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getRefundAmount,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), reqDto.getOrderNo());
        if (Objects.isNull(order)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不合法");
        }
        // Protocol refund: rule amount minus the order discount. For example, a rule amount of
        // 50000 with a discount of 20000 gives 30000. A missing rule or a missing rule amount
        // yields 0 instead of an error.
        if (RefundTypeEnum.isProtocol(reqDto.getRefundType())) {
            // Built but not passed anywhere; currentRule receives the order number directly.
            StrIdDto strIdDto = new StrIdDto();
            strIdDto.setId(reqDto.getOrderNo());
            ProductProtocolRuleRespDto productProtocolRuleRespDto = orderService.currentRule(reqDto.getOrderNo(),
                    reqDto.getProtocolRuleId());
            if (productProtocolRuleRespDto == null || productProtocolRuleRespDto.getAmount() == null) {
                return 0L;
            }
            long refundAmount = productProtocolRuleRespDto.getAmount() - order.getDiscountAmount();//按照规则退款金额-优惠金额
            // With an exempt rule id, the same example returns the full 50000. The protocolRuleId
            // null check keeps contains from being asked about null.
            if (reqDto.getProtocolRuleId() != null && NO_NEED_REDUCE_DISCOUNT_PROTOCOL_RULE_IDS.contains(reqDto.getProtocolRuleId())) {
                // 这些协议规则退款无需扣减优惠金额
                refundAmount = productProtocolRuleRespDto.getAmount();
            }
            log.info("refundAmount res: {}", refundAmount);
            // Clamps a negative result to zero. For example, a rule amount of 10000 with a
            // discount of 20000 computes -10000 and returns 0.
            return refundAmount >= 0 ? refundAmount : 0;
        } else {
            // Non-protocol refund: paid amount minus amount already returned as price spread, with
            // no clamp. Paid 100000 with spread 20000 gives 80000.
            return order.getPaidAmount() - order.getPriceSpreadAmount();
        }
    }

    @Override
    public OrderRefundAddRespDto add(OrderRefundAddReqDto reqDto) {
        // Creates a refund or transfer for one order. It validates, takes a per-order lock, saves
        // the OrderRefund through handleAddRefundTransfer, then either opens an approval or, for
        // zero-amount non-protocol requests, settles the refund immediately. The lock is released
        // in finally on every path, including exceptions.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        UserRoleRespDto curRole = userInfo.getCurRole();
        log.info("orderRefund add params:{}, operatorId:{}, curRole:{}", reqDto, userInfo.getId(), curRole);
        reqDto.validateParams();
        // Runs before the role check and before the lock, so a corp without a cached pay appId is
        // rejected, or gets its appId fetched and stored, before any refund data is touched.
        checkAndSaveAppId(userInfo.getCorpId(), userInfo.getBizId());
        //验证用户角色
        if (!START_ROLES.contains(curRole.getRoleName())) {
            throw new BusinessException(
                CommonErrorCode.BUSINESS_ERROR, "【课程顾问（分校）】/【课程顾问（总部）】/营销主管 /分校校长 角色的用户才能发起退款");
        }
        final String corpId = userInfo.getCorpId();
        final String orderNo = reqDto.getOrderNo();
        // Key is scoped by corp and order number, so two add calls on the same order run one after
        // the other. mod locks a different key that is built from the order id.
        String key = String.format("order_refund_%s_%s", corpId, reqDto.getOrderNo());
        distributedLock.lock(key, StringUtils.EMPTY, 3, 120L, 3000L);
        try {
            Order order = orderMapper.selectByCode(corpId, orderNo);
            if (Objects.isNull(order)) {
                log.warn("根据corpId:{},orderNo:{}未查询到订单记录", corpId, orderNo);
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不合法");
            }
            // The student is looked up before the checks because its name becomes the prefix of
            // the refund reason further down.
            Student student = studentMapper.selectByPrimaryKey(order.getStudentId());

            // Rejects non-protocol refunds when a sub order of this order has been paid and its
            // protocol code is not "F".
            checkRefundBefore(corpId, orderNo, reqDto.getRefundType());

            // 查询订单扩展
            OrderExtension orderExtension = orderExtensionMapper.queryByOrderId(order.getId());
            // checkComfineOrder reads OrderExtension again by itself. The copy read just above is
            // used only for the invoice check.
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
            // Prefixes the reason as studentName-orderNo-reason, for example "Li-ORD1-moved".
            // buildModOrderRefund tests for "-" so that an edited reason is not prefixed twice.
            reqDto.setRefundReason(student.getStudentName() + "-" + order.getOrderNo() + "-" + reqDto.getRefundReason());
            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
            RefundStatusEnum refundStatusEnum = RefundStatusEnum.get(order.getRefundStatus());
            // Only orders whose refund status is NONE may start a refund. The status is set back
            // to NONE by refusePayment and by a refused or undone approval.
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
            // For a transfer to a history order, a pay record is created on each target order.
            // These records are marked PAID below when no approval is needed, or later by
            // updateApproveStatus or handleMarkRefundSuccessEvent, and CANCELED when payment or
            // approval is refused.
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
            // Approval is needed when money goes back (refund amount > 0) or the type is any of
            // the four protocol types. For example, a TRANSFER_COURSE with amount 0 and a normal
            // type skips approval and the order goes straight to TRANSFERRED. This condition must
            // stay in step with the one in buildAddOrderRefund and the one below.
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
            	// No money moves, so the finance report gets a single zero-amount row under the
            	// cash channel name, which keeps every settled refund visible in the report.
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
            // Same test as above: approval-bound refunds go to applyEvent, which stores the
            // approval number on orderRefund.
            if (reqDto.getRefundAmount() > 0 || reqDto.getRefundType().intValue() == RefundTypeEnum.PROTOCOL_REFUND.getValue() 
            		|| reqDto.getRefundType().intValue() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue()
            		|| reqDto.getRefundType().intValue() == RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue()
                    || reqDto.getRefundType().intValue() == RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue()) {
                // 退转审批
                applyEvent(orderRefund, userInfo, student, order, reqDto.getOrderAddReqDto(), reqDto.getExamTypeText());
            } else {
            	// Without approval, the history-order pay records are marked PAID at once and go
            	// through the normal pay-success handling, so the carried amount counts as paid on
            	// the target orders.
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
            // newOrderNo is empty unless the transfer created a new course order.
            return new OrderRefundAddRespDto(orderRefund.getRefundNo(), orderRefund.getNewOrderNo());
        } finally {
            distributedLock.unlock(key);
        }
    }

    /**
     * confineValue is a bit mask. Bit 1 blocks transfer types and bit 2 blocks refund types. For
     * example, 3 blocks both and 2 blocks only refunds. A null or non-positive value blocks
     * nothing.
     */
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

    /**
     * Protocol refund types skip this check entirely. For other types, any sub order (found by
     * protocol order number) with a positive paid amount and a protocol code other than "F" blocks
     * the refund.
     */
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
            // Order status is updated before handleExamPass, which is the reverse of add.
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
        // Runs only when the request carries examPass. It upserts the course score and the
        // refund-score link, then, for a positive protocol rule id, applies that rule's amount to
        // the protocol order through orderProtocolRuleService.handleScoreAdd.
        String corpId = userInfo.getCorpId();
        //记录成绩
        if(reqDto.getExamPass() != null){
            log.info("退费录了成绩: {}", orderRefund.getRefundNo());
            OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(corpId, order.getId());
            // An order whose protocol rule action is settle cannot be refunded under a protocol
            // with a score. The check throws from inside ifPresent.
            Optional.ofNullable(orderProtocolRule).ifPresent(or -> {
                if(or.getAction().equals(ActionEnum.settle.name())){
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单已结转，不支持协议退费");
                }
            });
            OrderCourseScore orderCourseScore = orderCourseScoreMapper.selectByCorpAndOrderId(corpId, order.getId());
            // buildOrderCourseScore returns a new object each time: it keeps the stored id when a
            // score exists, so the null id check picks insert or update.
            orderCourseScore = buildOrderCourseScore(userInfo, order, reqDto, orderCourseScore);
            if(orderCourseScore.getId() == null){
                orderCourseScoreMapper.insert(orderCourseScore);
            } else {
                orderCourseScoreMapper.updateByPrimaryKey(orderCourseScore);
            }
            // Keyed by refund number, so an edited refund reuses its existing link row instead of
            // adding another.
            OrderRefundScore orderRefundScore = orderRefundScoreMapper.queryByRefundNo(userInfo.getCorpId(), orderRefund.getRefundNo());
            orderRefundScore = buildOrderRefundScore(userInfo, orderCourseScore, orderRefund, orderRefundScore);
            if(orderRefundScore.getId() == null){
                orderRefundScoreMapper.insert(orderRefundScore);
            } else {
                orderRefundScoreMapper.updateByPrimaryKey(orderRefundScore);
            }
            // A protocol rule id of 0 means neither the request nor scoreService.judgeRule gave a
            // rule, so no protocol amount is applied.
            if(orderCourseScore.getProtocolRuleId() > 0){
                Order protocolOrder = order;
                // For a sub order the rule is evaluated on its parent protocol order, found
                // through protocolOrderNo. Otherwise the order itself is used.
                if(StringUtils.isNotEmpty(order.getProtocolOrderNo())){
                    protocolOrder = orderMapper.selectByCode(orderCourseScore.getCorpId(), order.getProtocolOrderNo());
                }
                OrderCourse protocolOrderCourse = orderCourseMapper.selectByOrderId(orderCourseScore.getCorpId(), protocolOrder.getId());
                ProductProtocolRuleRespDto productProtocolRuleRespDto = productProtocolRuleService.detailOnlyAmount(orderCourseScore.getCorpId(), protocolOrderCourse.getProductId(), protocolOrder.getProtocolCode(), orderCourseScore.getProtocolRuleId());
                orderProtocolRuleService.handleScoreAdd(protocolOrder, productProtocolRuleRespDto);
            }
        }
    }

    void syncToCustomerEventWhenRefundTransfer(OrderRefund orderRefund, Integer refundTransfer) {
        // Sends a PURCHASE_ORDER event to the customer center for the deposit-discount order
        // created by a TRANSFER_DISCOUNT. It returns quietly when that discount order or its
        // student is missing, and does nothing for other transfer kinds.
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
            // Product line and OA user number are sent as empty strings.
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
            // A missing discount leaves the event's product id and name unset instead of failing.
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
        // Lists refunds visible to the current user. Results are narrowed by optional student
        // filters, the user's managed user ids plus zombie ids, and the user's biz unit codes.
        // Lookup failures end in an empty list.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("list,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();

        String corpId = userInfo.getCorpId();

        OrderRefundQuery orderRefundQuery = reqDto.convert2OrderRefundQuery(corpId);
        // Copies properties with matching names from the request onto the query after the
        // conversion, so for those names the request values overwrite what
        // convert2OrderRefundQuery set.
        BeanUtils.copyProperties(reqDto, orderRefundQuery);
        // Mobile and name are turned into a student id set. No match returns an empty list right
        // away, so the refund query does not run without the filter.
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
        // If the managed-user lookup fails, the list comes back empty instead of returning
        // unfiltered rows.
        try {
            manageUserIds = userRoleCommonService.getManageUserIds();
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return Collections.emptyList();
        }
        // 当前模块也查前辈员工的
        Set<Long> zombieUserIds = Sets.newHashSet();
        // Zombie ids are added to the managed set when available. A failure here is only logged
        // and the list continues with the managed ids alone.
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
        // The total is written into the request's page object as a side effect; the page rows come
        // from queryListByQueryParams.
        int count = orderRefundMapper.selectCountByQueryParams(orderRefundQuery);
        reqDto.getPageDto().setCount(count);

        return buildOrderRefundListResult(orderRefunds, corpId);
    }

    @Override
    public void exportRefundListFile(OrderRefundListReqDto reqDto, HttpServletRequest request,
            HttpServletResponse response) {
        // Writes every matching refund to an xlsx in the response, with the same permission
        // filters as list but no paging. Errors in the managed-user lookup are not caught here and
        // propagate to the caller.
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
            // No early return here: the student id set from the filter, possibly empty, is passed
            // to the query as is.
            Set<Long> studentIds = studentMapper.selectByQueryCondition(studentQuery);
            orderRefundQuery.setStudentIds(studentIds);
        }
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        orderRefundQuery.setManageUserIds(manageUserIds);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        orderRefundQuery.setBizUnitCodes(bizUnitCodes);
        // A null offset makes the mapper return all rows instead of one page.
        orderRefundQuery.setOffset(null);

        List<OrderRefund> orderRefunds = orderRefundMapper.queryListByQueryParams(orderRefundQuery);
        List<OrderRefundListExportRespDto> respDtos = buildOrderRefundListExportResult(orderRefunds, corpId);
        // File name ends in a timestamp such as 20240101.120000; the whole name is URL-encoded so
        // non-ASCII characters survive the header.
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
            // Any failure while writing becomes a SYSTEM_ERROR BusinessException, after the
            // response headers may already be set.
            EasyExcel.write(response.getOutputStream(), OrderRefundListExportRespDto.class).sheet(sheetName)
                    .doWrite(respDtos);
        } catch (Exception e) {
            log.error("export order list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出订单退款列表出错");
        }
    }

    @Override
    public OrderRefundDetailRespDto detail(StrIdDto reqDto) {
        // Builds the detail view from the refund record, the order detail, payment details and,
        // depending on the type, the new order or the deposit-discount order. A missing refund
        // number throws PARAM_ERROR.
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
        // Creator name lookup failures leave an empty map, so the creator name stays null instead
        // of failing the detail.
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
        // Transfer types show the order created from this one, found by origin order number. Other
        // types show the discount order when orderForDiscountId is positive; add and mod store 0
        // when there is none.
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
        // Multiple flow rows are joined. For example, rows to orders A (30000) and B (20000) show
        // "A,B" and 50000.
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

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void confirmPayment(ConfirmPaymentReqDto reqDto) {
        // Hands an approved refund to the payment service. It is called from updateApproveStatus
        // for positive amounts, and reads corp and biz from the request rather than from a login.
        log.info("confirmPayment,params:{}", reqDto);
        String corpId = reqDto.getCorpId();
        String refundNo = reqDto.getRefundNo();

        // This key format is shared with refusePayment and modAccount, so payment-state changes of
        // one refund run one at a time.
        String key = String.format("order_refund_payment_%s_%s", corpId, refundNo);
        distributedLock.lock(key, "", 3, 3 * 60L, 3 * 1000L);
        try {
            OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
            if (Objects.isNull(orderRefund)) {
                log.warn("根据corpId:{}, refundNo:{}未查询订单退款单记录", corpId, refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款单不存在");
            }
            // A payment status of 0 is the initial value set by add and mod for approval-bound
            // refunds. Any other value means payment already started, so repeated calls return
            // without sending the money twice.
            if (!NumberUtils.INTEGER_ZERO.equals(orderRefund.getPaymentStatus())) {
                log.warn("退款单refundNo:{}的打款状态为:{}，已发起过退款操作", refundNo, orderRefund.getPaymentStatus());
                return;
            }
            RefundOrTransDto refundOrTransDto = new RefundOrTransDto();
            refundOrTransDto.setBizId(reqDto.getBizId());
            refundOrTransDto.setCorpId(corpId);
            //系统退款
            refundOrTransDto.setUserId(NumberUtils.LONG_MINUS_ONE);
            refundOrTransDto.setBusinessType(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue());
            refundOrTransDto.setBusinessDataId(orderRefund.getId());
            // The business refund number is the ORDER_REFUND mark followed by the refund number.
            // modAccount builds the same string to find the transfer again.
            refundOrTransDto.setBizRefundNo(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark() + orderRefund.getRefundNo());
            refundOrTransDto.setOrderNo(orderRefund.getOrderNo());

            refundOrTransDto.setRefundAmount(orderRefund.getRefundAmount());
            refundOrTransDto.setRefundReason(orderRefund.getRefundReason());
            refundOrTransDto.setAccountType(orderRefund.getAccountType());
            refundOrTransDto.setRecAccNo(orderRefund.getBankNo());
            refundOrTransDto.setRecAccName(orderRefund.getAccountName());
            refundOrTransDto.setBankName(orderRefund.getBankName());
            RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
            log.info("课程订单退款单refundNo:{}退款方式为:{}", orderRefund.getRefundNo(), refundWayEnum.getDesc());
            // Refunds that go back the same way use refundOrTrans. Other refund ways use a plain
            // transfer. refundWayEnum comes from RefundWayEnum.get on the stored refund way.
            if (RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.refundOrTrans(refundOrTransDto, orderRefund.getBizUnitCode());
            } else {
                refundPaymentService.trans(refundOrTransDto, orderRefund.getBizUnitCode());
            }

            // WAIT_PAYMENT is the state that refusePayment and handleRefundAuditPassEvent require,
            // so this update is what lets payment-center events act on the refund.
            orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue(), null, NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
        } finally {
            distributedLock.unlock(key);
            log.info("orderRefund confirmPayment unlock key:{} success", key);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refusePayment(RefusePaymentReqDto reqDto) {
        // Looks the refund up by number alone, without corp, because it is driven by payment
        // events. An unknown number is ignored instead of raising an error.
        log.info("refusePayment,params:{}", reqDto);
        reqDto.validateParams();

        OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(reqDto.getRefundNo());
        if (Objects.isNull(orderRefund)) {
            log.warn("根据refundNo:{}未查询到订单退款单记录", reqDto.getRefundNo());
            return;
        }
        String corpId = orderRefund.getCorpId();
        String refundNo = reqDto.getRefundNo();
        String key = String.format("order_refund_payment_%s_%s", corpId, refundNo);
        distributedLock.lock(key, "", 3, 3 * 60L, 3 * 1000L);
        try {
            // The status read before the lock is the one checked. Only WAIT_PAYMENT refunds can be
            // refused.
            if (PaymentStatusEnum.WAIT_PAYMENT.getValue() != orderRefund.getPaymentStatus()) {
                log.warn("退款单refundNo:{}的打款状态为:{}", refundNo, orderRefund.getPaymentStatus());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "待打款的退款单才能拒绝打款");
            }
            orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.REFUSED_PAYMENT.getValue(), reqDto.getRefuseReason(),
                    NumberUtils.LONG_MINUS_ONE, orderRefund.getId());

            Order order = orderMapper.selectByCode(corpId, orderRefund.getOrderNo());
            // Setting the order back to NONE lets a new refund be started on it, since add
            // requires NONE.
            orderService.updateRefundStatus(order, RefundStatusEnum.NONE.getValue(), NumberUtils.LONG_MINUS_ONE);

            // 退款转到历史订单的续费订单单独处理
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                List<RefundToHistoryOrder> refundToHistoryOrderList = this.refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                    payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), refundToHistoryOrder.getPayRecordId());
                }
            }
        } finally {
            distributedLock.unlock(key);
            log.info("refusePayment unlock key:{} success", key);
        }
    }

    @Override
    @Transactional
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        // Applies an approval callback found by sp number. It moves the approve status only
        // forward, updates any linked score, and then settles zero-amount refunds directly, starts
        // payment for positive ones, or rolls the order back on refusal or undo.
        log.info("updateApproveStatus,corpId:{},spNo:{},spStatus:{}", corpId, spNo, spStatus);

        OrderRefund orderRefund = this.orderRefundMapper.selectByCorpIdAndSpNo(corpId, spNo);
        if (Objects.isNull(orderRefund)) {
            log.info("根据corpId:{}, spNo:{}未查询到记录", corpId, spNo);
            return;
        }

        // 回退审批
        if (!(orderRefund.getApproveStatus() == null || orderRefund.getApproveStatus() < spStatus)) {
            log.info("refund approve status rollback spNO: {} from: {} to: {}",
                    spNo, orderRefund.getApproveStatus(), spStatus);
            return ;
        }

        // 同步更新审批状态
        orderRefund.setApproveStatus(spStatus);
        orderRefund.setApproveTime(new Date());

        // 查询是否关联积分
        OrderRefundScore orderRefundScore = orderRefundScoreMapper
                .queryByRefundNo(corpId, orderRefund.getRefundNo());

        // A refund that carried an exam result has a score row. Its approve status also only moves
        // forward, and scoreService is told only when the new status is PASSED.
        if (orderRefundScore != null) {
            log.info("refund approve status update score spNO: {} scoreId: {} spStatus: {}",
                    spNo, orderRefundScore.getScoreId(), spStatus);

            OrderCourseScore orderCourseScore = orderCourseScoreMapper
                    .selectByPrimaryKey(orderRefundScore.getScoreId());

            // 积分审批状态只前进，不回退
            if (orderCourseScore != null && spStatus > orderCourseScore.getApproveStatus()) {
                orderCourseScore.setApproveStatus(spStatus);
                orderCourseScore.setUpdateTime(new Date());
                orderCourseScoreMapper.updateByPrimaryKey(orderCourseScore);

                // 更新积分的审批状态
                if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
                    scoreService.updateApproveStatus(corpId, orderCourseScore.getApproveNo(), spStatus);
                }
            }
        }

        // The refund is saved before the branch actions, so confirmPayment below reads the new
        // approve status.
        this.orderRefundMapper.updateByPrimaryKey(orderRefund);
        log.info("refund approve status update orderRefund: {} spStatus: {}", spNo, spStatus);



        // 审批通过-送退
        if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
            //无退款金额进行退款审批到账
            List<RefundPaymentDetail> refundPaymentDetails;
            if (orderRefund.getRefundAmount() == 0) {
                Order order = orderMapper.selectById(orderRefund.getCorpId(), orderRefund.getOrderId());
                //退转课和转历史订单单独处理
                if (RefundTransferEnum.TRANSFER_COURSE.getValue() == orderRefund.getRefundTransfer()
                        || RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                    orderService.updateRefundStatus(order, RefundStatusEnum.TRANSFERRED.getValue(), order.getUpdateBy());
                } else if (orderRefund.getRefundTransfer() == RefundTransferEnum.ONLY_REFUND.getValue()) {
                    orderService.updateRefundStatus(order, RefundStatusEnum.REFUNDED.getValue(), order.getUpdateBy());
                }
                orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), null, NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
                //生成一条金额为0的支付渠道现金的记录用于报表
                refundPaymentDetails = Lists.newArrayList();
                RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
                refundPaymentDetail.setRefundAmount(NumberUtils.LONG_ZERO);
                refundPaymentDetail.setChannelTypeName("现金");
                refundPaymentDetails.add(refundPaymentDetail);
                financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);

                // 同步订单和支付记录到客户中心
                try {
                    this.syncToCustomerOrder(orderRefund, order, orderRefund.getRefundTransfer());
                } catch (Exception exception) {
                    log.error("同步[订单和支付记录]到客户中心异常,orderRefundId:{}", orderRefund.getId(), exception);
                }

                // 退款转到历史订单的金额为0的续费订单
                if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                    List<RefundToHistoryOrder> refundToHistoryOrderList = this.refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                    for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                        PayRecord payRecord = (PayRecord)this.payRecordMapper.selectByPrimaryKey(refundToHistoryOrder.getPayRecordId());
                        this.payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), refundToHistoryOrder.getPayRecordId());
                        payRecord.setUpdateTime(new Date());
                        // 走续费支付记录
                        this.orderService.handlePaySucceed(payRecord);
                    }
                }
            } else {
                // Positive amounts go to the payment service. The call is made on this, not
                // through the Spring proxy, so it runs inside this method's transaction.
                ConfirmPaymentReqDto confirmPaymentReqDto = new ConfirmPaymentReqDto();
                confirmPaymentReqDto.setBizId(orderRefund.getBizId());
                confirmPaymentReqDto.setCorpId(orderRefund.getCorpId());
                confirmPaymentReqDto.setRefundNo(orderRefund.getRefundNo());
                this.confirmPayment(confirmPaymentReqDto);
            }
        }

        // 审核拒绝-送退/审批撤销-送退
        if (ApproveStatusEnum.REFUSED.getValue() == spStatus || ApproveStatusEnum.UNDO.getValue() == spStatus) {
            Order order = this.orderMapper.selectById(orderRefund.getCorpId(), orderRefund.getOrderId());
            if (Objects.nonNull(order)) {
                this.orderService.updateRefundStatus(order, RefundStatusEnum.NONE.getValue(), order.getUpdateBy());
            }
            // 退款转到历史订单的续费订单单独处理
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                List<RefundToHistoryOrder> refundToHistoryOrderList = this.refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                    this.payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), refundToHistoryOrder.getPayRecordId());
                }
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void handlePayEvent(String refundNo, ConsumerRecord consumerRecord, Acknowledgment ack, PayEvent payEvent) {
        // Dispatches one payment-center event for a refund. Audit pass moves the refund to
        // ON_PAYMENT, wrong account marks it FAILED for account editing, audit reject refuses it,
        // and mark deal completes it. Other event types are ignored.
        log.info("orderRefund handlePayEvent refundNo:{}, payEvent:{}", refundNo, payEvent);
        PayEventType payEventType = PayEventType.getByType(payEvent.getEventType());
        String body = payEvent.getBody();
        //拒绝原因默认取事件描述
        String refuseReason = PayEventType.getByType(payEvent.getEventType()).getDesc();

        switch (payEventType) {
            case RefundAuditPass:
            case TransAuditPass:
                handleRefundAuditPassEvent(refundNo);
                break;
            case TransWrongAccount:
                // A body that cannot be parsed is logged and the default reason is kept; the
                // refund is marked failed either way.
                if (StringUtils.isNotBlank(body)) {
                    try {
                        TransWrongAccountDto transWrongAccountDto = JacksonUtil.str2Obj(body, TransWrongAccountDto.class);
                        if (StringUtils.isNotBlank(transWrongAccountDto.getTransChannelResult().getThirdPartMsg())) {
                            refuseReason = transWrongAccountDto.getTransChannelResult().getThirdPartMsg();
                        }
                    } catch (Exception e) {
                        log.error("body:{}转换成TransWrongAccountDto发生异常:", body, e);
                    }
                }
                handleRefundTransWrongAccountEvent(refundNo, refuseReason);
                break;
            case RefundAuditReject:
            case TransAuditReject:
                // The creator is notified only when the body is non-blank and parses. The refund
                // is refused in every case, with the parsed remark or the default reason.
                OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
                String target = scrmUserService.getWeworkUserIdByUserId(orderRefund.getCreateBy());
                if (StringUtils.isNotBlank(body)) {
                    try {
                        ApproveResult approveResult = JacksonUtil.str2Obj(body, ApproveResult.class);
                        if (StringUtils.isNotBlank(approveResult.getRemark())) {
                            refuseReason = approveResult.getRemark();
                        }
                        scrmRemindService.sendMsg(orderRefund.getCorpId(), target,MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
                    } catch (Exception e) {
                        log.error("body:{}转换成ApproveResult发生异常:", body, e);
                    }
                }
                RefusePaymentReqDto refusePaymentReqDto = new RefusePaymentReqDto();
                refusePaymentReqDto.setRefundNo(refundNo);
                refusePaymentReqDto.setRefuseReason(refuseReason);
                refusePayment(refusePaymentReqDto);
                break;
            // handleRefundAuditPassEvent first moves WAIT_PAYMENT to ON_PAYMENT if the pass event
            // was missed. handleMarkRefundSuccessEvent then completes the refund unless it is
            // already COMPLETED_PAYMENT.
            case RefundMarkDeal:
            case TransMarkDeal:
                handleRefundAuditPassEvent(refundNo);
                handleMarkRefundSuccessEvent(refundNo, payEvent);
                break;
            default:
                break;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modAccount(ModAccountReqDto reqDto) {
        // Lets a user correct the receiving account of a refund whose payout failed. It resets the
        // refund to WAIT_PAYMENT and pushes the new account to the payment service.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("orderRefund modAccount, params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        String refundNo = reqDto.getRefundNo();
        OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndRefundNo(corpId, refundNo);
        if(Objects.isNull(orderRefund)) {
            log.warn("根据refundNo:{}未查询到退款单", refundNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "退款单号不合法");
        }
        Order order = orderMapper.selectByPrimaryKey(orderRefund.getOrderId());
        String key = String.format("order_refund_payment_%s_%s", corpId, refundNo);
        distributedLock.lock(key, "", 3, 180L, 3000L);
        try {
            // Only FAILED refunds with isNeedModAccount not 0 may be edited.
            // handleRefundTransWrongAccountEvent sets both.
            if(PaymentStatusEnum.FAILED.getValue() != orderRefund.getPaymentStatus()) {
                log.warn("退款单refundNo:{}退款状态不为退款失败", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款状态为退款失败的退款单才能编辑账号信息");
            }
            if(NumberUtils.INTEGER_ZERO.equals(orderRefund.getIsNeedModAccount())) {
                log.warn("退款单refundNo:{}不需要编辑账号信息", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑该退款单账号信息");
            }
            // 更新退款单表
            orderRefund.setPaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
            orderRefund.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
            orderRefund.setFailReason("");
            orderRefund.setUpdateTime(new Date());
            orderRefund.setUpdateBy(userInfo.getId());
            orderRefund.setAccountName(reqDto.getAccountName());
            orderRefund.setBankNo(reqDto.getBankNo());
            orderRefund.setBankName(reqDto.getBankName());
            orderRefund.setAccountType(reqDto.getAccountType());
            orderRefundMapper.updateByPrimaryKey(orderRefund);
            // 同步支付中心
            RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
            if(RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.updateTransAccountInfo(corpId,
                        orderRefund.getOrderNo(),
                        reqDto.getAccountName(), reqDto.getBankNo(), null,
                        reqDto.getAccountType(), orderRefund.getBizUnitCode(), order.getBizId(),
                        order.getSignNodeId(), reqDto.getBankName());
            }else {
                refundPaymentService.updateTransAccountInfo(corpId, null,
                        reqDto.getAccountName(), reqDto.getBankNo(),
                        RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark() + refundNo, reqDto.getAccountType(),
                        orderRefund.getBizUnitCode(), order.getBizId(), order.getSignNodeId(), reqDto.getBankName());
            }
        }finally {
            distributedLock.unlock(key);
            log.info("orderRefund modAccount unlock key:{} success", key);
        }
    }

    /**
     * 处理退款及转出（转定金优惠、转课程、转历史订单）
     */
    private OrderRefund handleAddRefundTransfer(OrderRefundAddReqDto reqDto, Order order,
            CurrentUserInfo userInfo, OrderCourse orderCourse) {
        // Validates the request amounts against getRefundAmount for the chosen transfer kind,
        // creates the transfer target, removes the student from class where the type allows it,
        // and inserts the OrderRefund with the discount-order id and new order number.
        RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(reqDto.getRefundType());
        RefundTransferEnum refundTransferEnum = RefundTransferEnum.get(reqDto.getRefundTransfer());
        // 应退款金额
        RefundAmountReqDto refundAmountReqDto = new RefundAmountReqDto();
        refundAmountReqDto.setOrderNo(order.getOrderNo());
        refundAmountReqDto.setRefundType(reqDto.getRefundType());
        refundAmountReqDto.setProtocolRuleId(reqDto.getProtocolRuleId());
        // All equations below compare against this value exactly, so any rounding difference in
        // the request fails the Assert.
        long shouldRefundAmount = getRefundAmount(refundAmountReqDto);

        long orderForDiscountId = 0L;
        String newOrderNo = StringUtils.EMPTY;
        QueryOrderAmountRespDto queryOrderAmountRespDto = null;
        switch (refundTransferEnum) {
            case ONLY_REFUND:
                // ONLY_REFUND. Protocol types require refund == should. Other types require refund
                // + deduct == should with deduct ≤ should; for example should 80000 and deduct
                // 5000 require refund 75000.
                if (RefundTypeEnum.PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue() || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()) {
                    Assert.isTrue(shouldRefundAmount == reqDto.getRefundAmount(), "退款金额应等于协议退款金额减去优惠金额");
                } else {
                    Assert.isTrue(reqDto.getDeductAmount() <= shouldRefundAmount, "扣款金额应小于等于订单实付金额");
                    Assert.isTrue(shouldRefundAmount == reqDto.getRefundAmount() + reqDto.getDeductAmount(), "退款金额应等于订单已收金额减去扣款金额");
                }
                // The class is left with status REFUNDING; quitClass skips this for protocol
                // types.
                quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.REFUNDING.getValue());
                break;
            case TRANSFER_DISCOUNT:
                Discount discount = discountMapper.selectByDiscountNo(order.getCorpId(), reqDto.getDiscountNo());
                Assert.notNull(discount, "未找到此定金优惠");
                Assert.isTrue(DiscountTypeEnum.FRONT_MONEY.getValue() == discount.getType(), "选择的优惠类型需为定金优惠");
                // The deposit amount is the discount's condition string parsed as a long, so a
                // non-numeric condition throws NumberFormatException.
                long frontMoney = Long.parseLong(discount.getDiscountCondition());

                // One purchased or paying deposit discount per student in the corp; a second one
                // is rejected.
                Integer purchaseCount = orderForDiscountMapper.getPurchaseCount(order.getCorpId(), order.getStudentId());
                if (purchaseCount > 0) {
                    log.warn("corpId:{}, studentId:{}在系统中已存在购买的定金优惠数量:{}", order.getCorpId(), order.getStudentId(), purchaseCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员已存在已购买/支付中的定金优惠");
                }

                // TRANSFER_DISCOUNT. For example, should 80000, deposit 30000 and deduct 0 require
                // refund 50000. Protocol types have no deduct term.
                if (RefundTypeEnum.PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue() || RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() == refundTypeEnum.getValue()) {
                    Assert.isTrue(frontMoney <= shouldRefundAmount, "定金优惠的定金金额需小于等于协议退款金额减订单优惠金额");
                    Assert.isTrue(shouldRefundAmount == frontMoney + reqDto.getRefundAmount(), "退款金额应等于协议退款金额减去优惠金额减去定金金额");
                } else {
                    Assert.isTrue(frontMoney <= shouldRefundAmount, "定金优惠的定金金额需小于等于订单实付金额");
                    Assert.isTrue(reqDto.getDeductAmount() <= shouldRefundAmount, "扣款金额需小于等于订单实付金额");
                    Assert.isTrue(shouldRefundAmount == frontMoney + reqDto.getRefundAmount() + reqDto.getDeductAmount(), "退款金额应等于订单已收金额减去扣款金额减去定金金额");
                }

                OrderForDiscount orderForDiscount = buildOrderForDiscount(discount, userInfo, order);
                // With nothing refunded the discount is visible at once. Otherwise it stays hidden
                // until handleMarkRefundSuccessEvent calls updateIsVisibleById after payout.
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
                // Protocol transfers, and transfers of an order that is already TWO_TRANS_ORDER,
                // create a TWO_TRANS_ORDER, so the type carries over on a chain of transfers.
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

                // A sub order's new order keeps the same parent protocol order number.
                if (StringUtils.isNotBlank(order.getProtocolOrderNo())) {
                    log.info("sub order transfer orderNo:{}, protocolOrderNo: {}", order.getOrderNo(), order.getProtocolOrderNo());
                    reqDto.getOrderAddReqDto().setProtocolOrderNo(order.getProtocolOrderNo());
                }
                if (order.getSignNodeId() != null) {
                    reqDto.getOrderAddReqDto().setSignNodeId(order.getSignNodeId());
                }
                // orderService.add returns the new order number, which is stored on the refund and
                // later used to sync the new order.
                newOrderNo = orderService.add(reqDto.getOrderAddReqDto());
                quitClass(order, refundTypeEnum.getValue(), RefundStatusEnum.TRANSFERRING.getValue());
                break;

            // TRANSFER_2_OLD_ORDER. The carried amount may not exceed the history order's wait-pay
            // amount. For example, should 80000 with history 50000 and deduct 5000 needs refund
            // 25000, or stay tuition 25000 when a stay-tuition order is given. The message shows
            // should divided by 10000.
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
        // Only non-protocol refund types remove the student from class; protocol types return
        // without calling classService.
        if (RefundTypeEnum.PROTOCOL_REFUND.getValue() != refundType
                && RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue() != refundType
                && RefundTypeEnum.PROTOCOL_REFUND_TRANSFER.getValue() != refundType
                && RefundTypeEnum.ADVANCE_PROTOCOL_REFUND_TRANSFER.getValue() != refundType) {
            log.info("quit class: {}", order.getOrderNo());
            // Passes -1 as operator, the single order id and the target refund status to
            // classService.autoQuitClass.
            classService.autoQuitClass(order.getCorpId(), NumberUtils.LONG_MINUS_ONE, refundStatus, Collections.singleton(order.getId()), order, true);
        }

    }

    /**
     * 处理报名单流转的相关领域模型
     *
     * @param refundReq 完整退款信息
     * @param order 源订单信息(退款拆单之前)
     * @return 当存在流转到定金优惠时可获取订单定金优惠信息
     */
    private Long handleModRefundTransfer(OrderRefundAddReqDto refundReq, Order order, CurrentUserInfo currentUser) {
        // Edit-time counterpart of handleAddRefundTransfer with the same amount equations. It
        // deletes the course order an earlier version generated, writes historyOrderId onto the
        // request, and returns the new discount-order id or 0.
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
                // As in add, a zero refund makes the discount visible right away.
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

                // The new order's number is not stored on the refund in this path.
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
        // Pushes the refund number, amount and mapped refund status of the source order to the
        // customer center. For TRANSFER_DISCOUNT it also adds the new discount order there, and
        // for TRANSFER_COURSE it syncs the new course order.
        SetOrderRefundInfoReq setOrderRefundInfoReq = new SetOrderRefundInfoReq();
        setOrderRefundInfoReq.setBizId(orderRefund.getBizId());
        setOrderRefundInfoReq.setSource(permissionPrefix);
        //产品线为空
        setOrderRefundInfoReq.setProductLineId("");
        setOrderRefundInfoReq.setOrderNo(orderRefund.getOrderNo());
        setOrderRefundInfoReq.setRefundAmount(orderRefund.getRefundAmount());
        setOrderRefundInfoReq.setRefundNo(orderRefund.getRefundNo());
        // The status is mapped from order.getRefundStatus() as it stands on the passed Order
        // object at call time.
        cn.mirevo.customer.center.enums.RefundStatusEnum refundStatusEnum = RefundStatus2CustomerUtil.trans2Customer(order.getRefundStatus());
        setOrderRefundInfoReq.setRefundStatus(refundStatusEnum.getValue());
        ccCustomerOrderService.setOrderRefundInfo(setOrderRefundInfoReq);
        log.info("refund syncToCustomerOrder,SetOrderRefundInfoReq:{}", setOrderRefundInfoReq);
        //转定金优惠或者转课程,新增一个订单
        RefundTransferEnum refundTransferEnum = RefundTransferEnum.get(refundTransfer);
        // The discount order is reported as fully paid for its realPayAmount, with no refund. A
        // missing discount or student leaves those fields unset.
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
            orderService.syncOrderToCustomerCenter(newOrder, course);
        }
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
        // Builds a deposit-discount order worth the discount's condition amount, already PAID and
        // carrying that amount, copying the sales and node fields from the source order. It starts
        // hidden (isVisible 0) and unused.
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
        // Builds a new OrderRefund from the request. A null deduct becomes 0, the refund way comes
        // from getRefundWay, and the approve and payment statuses follow the same approval rule as
        // add.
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
        // An explicit refund way in the request wins; otherwise it is derived from the online paid
        // amount.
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
        // Returns a fresh score object: a new one with a random approve number and course and
        // product ids for the order, or a copy of the stored score. It then fills the rule,
        // attachments, exam fields and an IN_APPROVAL status.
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
        // The judged rule id is used only when the request has no protocolRuleId.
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
        // Expects attachmentUrls as a bracketed, comma-separated list of quoted strings. For
        // example, "['u1','u2']" loses its brackets, splits into "'u1'" and "'u2'", and each loses
        // its quotes. At most three are kept.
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
        // Returns a new link object: a new row tying the score id to the refund number, or a copy
        // of the stored one, with updater and time refreshed.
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
        // Loads the stored refund and throws unless it is REFUSED or UNDO, then overwrites its
        // editable fields with the same approval rule as buildAddOrderRefund. Creator, refund
        // number and order fields are kept.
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

        // A reason containing "-" is taken to be already prefixed and is stored as given;
        // otherwise the studentName-orderNo- prefix is added.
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

    @Override
    @Transactional
    public void applyEvent(OrderRefund orderRefund, CurrentUserInfo userInfo, Student student, Order order, OrderAddReqDto reqDto, String examTypeText) {
        // Opens an OA approval for the refund from the corp's REFUND template, with explicit
        // approver nodes, the filled controls and uploaded attachments. It stores the returned sp
        // number and IN_APPROVAL on the refund. The creator must have an OA user id.
        String weworkUserId = userInfo.getWeworkUserId();
        if (StringUtils.isBlank(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，暂不能发起退款审批流程");
        }

        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(
                userInfo.getCorpId(), FlowTemplateTypeEnum.REFUND.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置退款审批模板，暂不能发起退款审批流程");
        }
        // 审批节点
        Set<String> firstApprover = Sets.newHashSet();
        Set<String> secondApprover = Sets.newHashSet();
        Set<String> thirdApprover = Sets.newHashSet();

        // The second node approvers (课程顾问（内勤岗）) and third node approvers (总部财务) are looked up
        // corp-wide by role name; a missing role throws.
        Map<String, List<String>> headWeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                Sets.newHashSet("课程顾问（内勤岗）", "总部财务"));
        // 非分校课程顾问
        int isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ONE;
        // A 课程顾问（分校） creator gets an extra first node drawn from their own 招生主管 and 分校校长, and the
        // 非分校课程顾问 control is set to 0 instead of 1.
        if ("课程顾问（分校）".equals(userInfo.getCurRole().getRoleName())) {
            Map<String, List<String>> branchSchoolWeworkUserIds = scrmUserService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(userInfo.getCorpId(), userInfo.getId(),
                    Sets.newHashSet("招生主管", "分校校长"));
            if (MapUtils.isEmpty(branchSchoolWeworkUserIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【招生主管】/【分校校长】角色的用户");
            }
            if (branchSchoolWeworkUserIds.containsKey("招生主管")) {
                firstApprover.addAll(branchSchoolWeworkUserIds.get("招生主管"));
            }
            if (branchSchoolWeworkUserIds.containsKey("分校校长")) {
                firstApprover.addAll(branchSchoolWeworkUserIds.get("分校校长"));
            }
            isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ZERO;
        }
        if (!MapUtils.isEmpty(headWeworkUserIds) && headWeworkUserIds.containsKey("课程顾问（内勤岗）")) {
            secondApprover.addAll(headWeworkUserIds.get("课程顾问（内勤岗）"));
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
        }
        if (!MapUtils.isEmpty(headWeworkUserIds) && headWeworkUserIds.containsKey("总部财务")) {
            thirdApprover.addAll(headWeworkUserIds.get("总部财务"));
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【总部财务】角色的用户");
        }

        // Course, product and exam type are loaded in a chain; they fill the 课程名称 and 考试类型
        // controls.
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        Product product = productMapper.selectByPrimaryKey(course.getProductId());
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(order.getCorpId(), product.getExamTypeCode());
        try {
            TemplateDetailResp templateDetailResp =
                    JacksonUtil.str2Obj(templateDetail.getTemplateInfo(), TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();

            // 模板附件上传
            String attachmentUrls = orderRefund.getAttachmentUrls();
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            List<String> mediaIds = new ArrayList<>();
            if (StringUtils.isNotBlank(attachmentUrls)) {
                // Same bracketed, quoted list format as in buildOrderCourseScore. Each URL is
                // downloaded and uploaded through getMediaId, and any upload failure aborts the
                // approval.
                String[] attachments = attachmentUrls.substring(1, (attachmentUrls.length() - 1)).split(",");
                for (String url : attachments) {
                    mediaIds.add(getMediaId(token, url.substring(1, (url.length() - 1)), "file"));
                }
            }

            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // 0 turns off the template's own approvers so the node list built here is used
            // instead.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            if (isBranchSchoolCourseAdviser == NumberUtils.INTEGER_ZERO) {
                NodeApprover nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                nodeApprover.setUserId(firstApprover);
                nodeApprovers.add(nodeApprover);
            }
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(secondApprover);
            nodeApprovers.add(nodeApprover);

            nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(thirdApprover);
            nodeApprovers.add(nodeApprover);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            Course newCourse = null;
            if (reqDto != null && StringUtils.isNotBlank(reqDto.getCourseCode())) {
                newCourse = courseMapper.queryByCorpAndCode(userInfo.getCorpId(), reqDto.getCourseCode());
            }
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);
            // Each template control is filled by the text of its first title. Titles not listed
            // stay as a Text control with an empty value; three of them also add a summary line.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                cn.mirevo.wework.sdk.entity.oa.Value value = new cn.mirevo.wework.sdk.entity.oa.Value();
                String textName = control.getProperty().getTitle().get(0).getText();
                switch (textName) {
                    case "退款单类型":
                        value.setText("订单退款");
                        break;
                    case "订单编号":
                        value.setText(orderRefund.getOrderNo());
                        break;
                    case "学员姓名":
                        value.setText(student.getStudentName());
                        SummaryReq summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("学员姓名：" + student.getStudentName());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "手机号":
                        value.setText(student.getMobile());
                        break;
                    case "课程名称":
                        value.setText(course.getCourseName());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("课程名称：" + course.getCourseName());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "考试类型":
                        value.setText(examType.getExamTypeName());
                        break;
                    case "退款单编号":
                        value.setText(orderRefund.getRefundNo());
                        break;
                    // The amount is divided by 10000 and rounded half-down to 2 places (rounding
                    // mode 5). For example, 500000 shows as 50.00.
                    case "退款金额":
                        value.setText(BigDecimal.valueOf(orderRefund.getRefundAmount().longValue() / 10000F).setScale(
                                2, 5).toString());
                        break;
                    case "退款原因":
                        value.setText(orderRefund.getRefundReason());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("退款原因：" + orderRefund.getRefundReason());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "备注":
                        value.setText(orderRefund.getRemark());
                        break;
                    case "退款类型":
                        value.setText(RefundTypeEnum.get(orderRefund.getRefundType()).getDesc());
                        break;
                    case "退款方式":
                        value.setText(RefundWayEnum.get(orderRefund.getRefundWay()).getDesc());
                        break;
                    case "成绩结果":
                        value.setText(Optional.ofNullable(examTypeText).orElse(""));
                        break;
                    case "收款账号":
                        value.setText(orderRefund.getBankNo());
                        break;
                    case "账号姓名":
                        value.setText(orderRefund.getAccountName());
                        break;
                    // The protocol rule text is produced by orderProductProtocolRuleService from
                    // the order number.
                    case "协议退费规则":
                        StrIdDto strIdDto = new StrIdDto();
                        strIdDto.setId(order.getOrderNo());
                        value.setText(orderProductProtocolRuleService.getApplyEventStr(strIdDto));
                        break;
                    case "附件":
                        content.setControl("File");
                        List<ApproveFile> files = new ArrayList<>();
                        for (String mediaId : mediaIds) {
                            ApproveFile approveFile = new ApproveFile();
                            approveFile.setFileId(mediaId);
                            files.add(approveFile);
                        }
                        value.setFiles(files);
                        break;
                    case "非分校课程顾问":
                        content.setControl("Number");
                        value.setNewNumber(String.valueOf(isBranchSchoolCourseAdviser));
                        break;
                    case "新课程编号":
                        value.setText(Optional.ofNullable(newCourse).map(Course::getCourseCode).orElse(""));
                        break;
                    case "新课程名称":
                        value.setText(Optional.ofNullable(newCourse).map(Course::getCourseName).orElse(""));
                        break;
                    // Filled only when the request names a new course, as total minus discount
                    // from the request, scaled like the refund amount.
                    case "优惠后总价":
                        value.setText(Optional.ofNullable(newCourse).map( nc -> BigDecimal.valueOf(
                                        (reqDto.getTotalAmount().longValue() - reqDto.getDiscountAmount().longValue()) / 10000F)
                                .setScale(2, 5).toString()).orElse(""));
                        break;
                    default:
                        break;
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            applyEventReq.setNotifyType(1);
            applyEventReq.setNotifyer(Lists.newArrayList(weworkUserId));

            log.info("applyEventReq:{}", applyEventReq);
            // The sp number stored here is the key updateApproveStatus uses to find this refund
            // when the callback arrives.
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            orderRefund.setApproveNo(applyEventResp.getSpNo());
            orderRefund.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderRefund.setUpdateTime(new Date());
            orderRefundMapper.updateByPrimaryKey(orderRefund);
        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起优惠审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }

    @Override
    public List<OrderRefundRecrodListRespDto> refundRecordList(OrderRefundRecordListReqDto reqDto) {
        // Pages refund payment records filtered by the user's biz units and managed users. A zero
        // count returns early without the row query.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        OrderRefundRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        // 设置需要的数据权限属性
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(
                currentUser.getBizId(), currentUser.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);
        int count = refundPaymentDetailMapper.selectCountByQuery(query);
        if (reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(count);
        }
        if (count < 1) {
            return Collections.emptyList(); // 提前返回减少子不必要的Sql查询
        }

        List<OrderRefundRecordListQueryResult> list = refundPaymentDetailMapper.refundRecordList(query);
        log.info("query refund record list: {}", query);
        return buildRefundRecordList(currentUser, list);
    }

    @Override
    public void exportRefundRecord(OrderRefundRecordListReqDto reqDto, HttpServletRequest request,
                                   HttpServletResponse response) {
        // Same filters as refundRecordList without paging, written as an xlsx. Write errors become
        // SYSTEM_ERROR.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        OrderRefundRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        log.info("export refund record userid:{}, name: {}", currentUser.getId(),
                currentUser.getName());
        // 设置需要的数据权限属性
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(
                currentUser.getBizId(), currentUser.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);
        query.setOffset(null); // 导出不分页
        List<OrderRefundRecordListQueryResult> refundRecordListQueryResult = refundPaymentDetailMapper.
                refundRecordList(query);
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "课程退款单" + "_" + formatDateStr;
        String sheetName = "课程退款单";
        List<OrderRefundRecordExportRespDto> respDtos = buildExportRefundRecord(currentUser,
                refundRecordListQueryResult);
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            EasyExcel.write(response.getOutputStream(), OrderRefundRecordExportRespDto.class).
                    sheet(sheetName).doWrite(respDtos);
        } catch (Exception e) {
            log.error("export refund record list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出课程退款单出错");
        }
    }

    @Override
    public Long queryRefundRecordAmount(OrderRefundRecordListReqDto reqDto) {
        // Sums refund amounts over all records matching the same filters, without paging.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        OrderRefundRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        // 设置需要的数据权限属性
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(
                currentUser.getBizId(), currentUser.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);
        query.setOffset(null); // 统计不分页
        return refundPaymentDetailMapper.queryRefundRecordAmount(query);
    }

    /**
     * 构建退款记录列表传输对象
     *
     * @param currentUserInfo           当前用户信息
     * @param refundRecordListQueryResult 查询结果
     * @return 退款记录列表传输对象
     */
    private List<OrderRefundRecrodListRespDto> buildRefundRecordList(
            CurrentUserInfo currentUserInfo,
            List<OrderRefundRecordListQueryResult> refundRecordListQueryResult) {
        // Loads students, sales names, products, courses, exam types and the name maps in bulk,
        // then maps each record. A student, product or course missing for a record makes the
        // lookup return null and the record fails.
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<String> examTypeCodes = new HashSet<>();

        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            productIds.add(r.getProductId());
            courseIds.add(r.getCourseId());
            studentIds.add(r.getStudentId());
            Optional.ofNullable(r.getSalesId()).ifPresent(e -> userIds.add(e));
        }

        // 查询用到的关联对象，学生，产品，课程, 销售
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream()
                .collect(Collectors.toMap(Student::getId, Function.identity()));

        Map<Long, String> salesMap = scrmUserService.getNameByIds(userIds);
        // 产品
        String corpId = currentUserInfo.getCorpId();
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<Long, Product> productMap = products.stream()
                .collect(Collectors.toMap(Product::getId, Function.identity()));

        // 商品类型
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
        // 协议
        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
        // 业务单元
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);

        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Map<Long, Course> courseMap = courses.stream()
                .collect(Collectors.toMap(Course::getId, Function.identity()));

        List<OrderRefundRecrodListRespDto> respDtos = new ArrayList<>(refundRecordListQueryResult.size());
        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            OrderRefundRecrodListRespDto respDto = new OrderRefundRecrodListRespDto();
            BeanUtils.copyProperties(r, respDto);
            respDto.setStudentName(studentMap.get(r.getStudentId()).getStudentName());
            // Remaining = total + stay fee − discount − paid. For example, 100000 + 0 − 10000 −
            // 50000 = 40000. A PAID record shows 0.
            respDto.setRemainAmount(r.getTotalAmount() + r.getStayFee() - r.getDiscountAmount() - r.getPaidAmount());

            // 已支付的订单尾款为0
            if (r.getPayStatus().intValue() == PayStatusEnum.PAID.getValue()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }
            if (Objects.nonNull(r.getSalesId())) {
                respDto.setSalesName(salesMap.get(r.getSalesId()));
            }

            Product product = productMap.get(r.getProductId());
            respDto.setBizUnitCode(product.getBizUnitCode());
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(r.getProtocolCode()));
            respDto.setProductName(product.getName());
            respDto.setCourseName(courseMap.get(r.getCourseId()).getCourseName());
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            // Shown total is the record total minus discount plus stay fee, computed from the
            // copied totalAmount.
            respDto.setTotalAmount(respDto.getTotalAmount() - r.getDiscountAmount() + r.getStayFee());
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * 构建退款记录导出对象
     *
     * @param currentUserInfo           当前用户信息
     * @param refundRecordListQueryResult 查询结果
     * @return 退款记录导出列表
     */
    private List<OrderRefundRecordExportRespDto> buildExportRefundRecord(CurrentUserInfo currentUserInfo,
                                                                         List<OrderRefundRecordListQueryResult> refundRecordListQueryResult) {
        // Same bulk loading as buildRefundRecordList; amounts are converted to values divided by
        // 10000 and rounded half-down to 2 places.
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<String> examTypeCodes = new HashSet<>();

        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            productIds.add(r.getProductId());
            courseIds.add(r.getCourseId());
            studentIds.add(r.getStudentId());
            Optional.ofNullable(r.getSalesId()).ifPresent(e -> userIds.add(e));
        }

        // 查询用到的关联对象，学生，产品，课程, 销售
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream()
                .collect(Collectors.toMap(Student::getId, Function.identity()));

        Map<Long, String> salesMap = scrmUserService.getNameByIds(userIds);
        // 产品
        String corpId = currentUserInfo.getCorpId();
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<Long, Product> productMap = products.stream()
                .collect(Collectors.toMap(Product::getId, Function.identity()));

        // 商品类型
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
        // 协议
        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
        // 业务单元
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);

        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Map<Long, Course> courseMap = courses.stream()
                .collect(Collectors.toMap(Course::getId, Function.identity()));

        List<OrderRefundRecordExportRespDto> respDtos = new ArrayList<>(refundRecordListQueryResult.size());
        for (OrderRefundRecordListQueryResult r : refundRecordListQueryResult) {
            OrderRefundRecordExportRespDto respDto = new OrderRefundRecordExportRespDto();
            BeanUtils.copyProperties(r, respDto);
            respDto.setStudentName(studentMap.get(r.getStudentId()).getStudentName());
            // 已支付的订单尾款为0
            if (r.getPayStatus().intValue() == PayStatusEnum.PAID.getValue()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO.floatValue());
            }
            if (Objects.nonNull(r.getSalesId())) {
                respDto.setSalesName(salesMap.get(r.getSalesId()));
            }

            Product product = productMap.get(r.getProductId());
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(r.getProtocolCode()));
            respDto.setProductName(product.getName());
            respDto.setCourseName(courseMap.get(r.getCourseId()).getCourseName());
            respDto.setCreateTime(DateUtil.dateToDateString(r.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            if (r.getRefundType() != null) {
                respDto.setRefundTypeStr(RefundTypeEnum.get(r.getRefundType()).getDesc());
            }
            // 金额除以10000并保留两位小数
            if (r.getPayStatus().intValue() != PayStatusEnum.PAID.getValue()) {
                // Export remaining amount is total − discount − paid without the stay fee. For
                // example, 100000 − 10000 − 50000 gives 4.0.
                respDto.setRemainAmount(BigDecimal.valueOf((r.getTotalAmount() - r.getDiscountAmount() - r.getPaidAmount()) / 10000F).
                        setScale(2, BigDecimal.ROUND_HALF_DOWN)
                        .floatValue());
            }
            respDto.setTotalAmount(
                    BigDecimal.valueOf((r.getTotalAmount() - r.getDiscountAmount() + r.getStayFee()) / 10000F).
                    setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setDiscountAmount(BigDecimal.valueOf(r.getDiscountAmount() / 10000F).
                    setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setRefundAmount(BigDecimal.valueOf(r.getRefundAmount() / 10000F).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setPaidAmount(BigDecimal.valueOf(r.getPaidAmount() / 10000F).setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDto.setRefundAmount(BigDecimal.valueOf(r.getRefundAmount() / 10000F)
                    .setScale(2, BigDecimal.ROUND_HALF_DOWN)
                    .floatValue());
            respDtos.add(respDto);
        }
        return respDtos;
    }

	/**
	 * 构建退款单列表结果集
	 */
	private List<OrderRefundRespDto> buildOrderRefundListResult(List<OrderRefund> orderRefunds, String corpId) {

		// Collects creator and sales ids, order courses, courses, products, students and adjusted
		// refund numbers in batch queries, then maps each refund. Missing lookups leave fields
		// empty instead of failing.
		Set<Long> userIds = Sets.newHashSet();
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getCreateBy).collect(Collectors.toSet()));
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getSalesId).collect(Collectors.toSet()));

		// A failed name lookup leaves the map null; the isNotEmpty check below then skips the
		// names.
		Map<Long, String> userId2NameMap = null;
		try {
			userId2NameMap = scrmUserService.getNameByIds(userIds);
		} catch (Exception ex) {
			log.error("调用scrm getNameByIds接口发生异常:", ex);
		}

		Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();

		Set<Long> orderIds = orderRefunds.stream().map(OrderRefund::getOrderId).collect(Collectors.toSet());
		List<OrderCourse> orderCourses = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
		Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourses.stream().collect(Collectors.toMap(OrderCourse::getOrderId, Function.identity()));
		
		Set<Long> courseIds = orderCourses.stream().map(OrderCourse::getCourseId).collect(Collectors.toSet());
		List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
		Map<Long, Course> courseId2CourseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
		
		Set<Long> productIds = orderCourses.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
		List<Product> products = productMapper.selectByIds(corpId, productIds);
		Map<Long, Product> productId2ProductMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
		
		Set<Long> studentIds = orderRefunds.stream().map(OrderRefund::getStudentId).collect(Collectors.toSet());
		List<Student> students = studentMapper.selectByIds(studentIds);
		Map<Long, Student> studentId2StudentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));
		
		List<String> orderRefundNos = orderRefunds.stream().map(OrderRefund::getRefundNo).collect(Collectors.toList());
		List<String> adjustedRefundNos = adjustRecordMapper.selectRefundNosByOrderRefundNos(orderRefundNos);
		
		// 根据bizId获取校验是否脱敏标签,默认为是
		boolean isNeedMaskMobile = true;
		if (CollectionUtils.isNotEmpty(students)) {
			isNeedMaskMobile = commonService.isNeedMaskMobile(students.get(0).getBizId());
		}

		List<OrderRefundRespDto> orderRefundRespDtos = Lists.newArrayList();
		for (OrderRefund orderRefund : orderRefunds) {
			OrderRefundRespDto orderRefundRespDto = new OrderRefundRespDto();
			orderRefundRespDtos.add(orderRefundRespDto);
			orderRefundRespDto.setRefundNo(orderRefund.getRefundNo());
			orderRefundRespDto.setOrderNo(orderRefund.getOrderNo());
			// Tuition fee shown here includes the stay fee.
			orderRefundRespDto.setTuitionFee(orderRefund.getTotalAmount() + orderRefund.getStayFee());
			orderRefundRespDto.setDiscountAmount(orderRefund.getDiscountAmount());
			orderRefundRespDto.setPaidAmount(orderRefund.getPaidAmount());
			orderRefundRespDto.setRefundReason(orderRefund.getRefundReason());
			
			if (MapUtils.isNotEmpty(protocolCode2NameMap)) {
				orderRefundRespDto.setProtocolTypeName(protocolCode2NameMap.get(orderRefund.getProtocolCode()));
			}
			if (MapUtils.isNotEmpty(studentId2StudentMap)) {
				Student student = studentId2StudentMap.get(orderRefund.getStudentId());
				if (Objects.nonNull(student)) {
					orderRefundRespDto.setStudentName(student.getStudentName());
					orderRefundRespDto.setMobile(student.getMobile());
					if (isNeedMaskMobile) {
						orderRefundRespDto.setMobile(BaseUtils.maskMobile(student.getMobile()));
					}
				}
			}
			// 查询课程&产品信息
			OrderCourse orderCourse = orderId2OrderCourseMap.get(orderRefund.getOrderId());
			if (Objects.nonNull(orderCourse)){
				Course course = courseId2CourseMap.get(orderCourse.getCourseId());
				if (Objects.nonNull(course)){
					orderRefundRespDto.setCourseName(course.getCourseName());
					orderRefundRespDto.setCourseStartDate(course.getStartDate());
					orderRefundRespDto.setCourseEndDate(course.getEndDate());
				}
				Product product = productId2ProductMap.get(orderCourse.getProductId());
				if (Objects.nonNull(product)){
					orderRefundRespDto.setDays(product.getDays());
					orderRefundRespDto.setNights(product.getNights());
				}
			}
			orderRefundRespDto.setRefundAmount(orderRefund.getRefundAmount());
			orderRefundRespDto.setRefundWay(orderRefund.getRefundWay());
			RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
			if (Objects.nonNull(refundWayEnum)) {
				orderRefundRespDto.setRefundWayDesc(refundWayEnum.getDesc());
			}
			orderRefundRespDto.setRefundType(orderRefund.getRefundType());
			RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(orderRefund.getRefundType());
			if (Objects.nonNull(refundTypeEnum)) {
				orderRefundRespDto.setRefundTypeDesc(refundTypeEnum.getDesc());
			}
			orderRefundRespDto.setApproveNo(orderRefund.getApproveNo());
			orderRefundRespDto.setApproveStatus(orderRefund.getApproveStatus());
			ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(orderRefund.getApproveStatus());
			if (Objects.nonNull(approveStatusEnum)) {
				orderRefundRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
			}
			orderRefundRespDto.setPaymentStatus(orderRefund.getPaymentStatus());
			PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(orderRefund.getPaymentStatus());
			if (Objects.nonNull(paymentStatusEnum)){
				orderRefundRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
			}
			orderRefundRespDto.setRemark(orderRefund.getRemark());
			if (MapUtils.isNotEmpty(userId2NameMap)) {
				orderRefundRespDto.setSalesName(userId2NameMap.get(orderRefund.getSalesId()));
				orderRefundRespDto.setCreatorName(userId2NameMap.get(orderRefund.getCreateBy()));
			}
			orderRefundRespDto.setCreateTime(orderRefund.getCreateTime());
			orderRefundRespDto.setIsNeedModAccount(orderRefund.getIsNeedModAccount());
			orderRefundRespDto.setFailReason(orderRefund.getFailReason());
			
			// 只有打款状态是已完成，并且没有被调课过才可以调课
			if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus().intValue()) {
				if (CollectionUtils.isNotEmpty(adjustedRefundNos) && 
						adjustedRefundNos.contains(orderRefund.getRefundNo())) {
					// 被调课过
					orderRefundRespDto.setIsCanAdjust(NumberUtils.INTEGER_ZERO);
				} else {
					orderRefundRespDto.setIsCanAdjust(NumberUtils.INTEGER_ONE);
				}
			} else {
				orderRefundRespDto.setIsCanAdjust(NumberUtils.INTEGER_ZERO);
			}
			
			orderRefundRespDto.setRefundTransfer(orderRefund.getRefundTransfer());
		}
		return orderRefundRespDtos;
	}

	/**
	 * 构建退款单导出结果集
	 */
	private List<OrderRefundListExportRespDto> buildOrderRefundListExportResult(List<OrderRefund> orderRefunds, String corpId) {
		// Same batch lookups as buildOrderRefundListResult plus exam type names. Amounts are
		// divided by 10000 and rounded half-down to 2 places.
		Set<Long> userIds = Sets.newHashSet();
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getCreateBy).collect(Collectors.toSet()));
		userIds.addAll(orderRefunds.stream().map(OrderRefund::getSalesId).collect(Collectors.toSet()));

		Map<Long, String> userId2NameMap = null;
		try {
			userId2NameMap = scrmUserService.getNameByIds(userIds);
		} catch (Exception ex) {
			log.error("调用scrm getNameByIds接口发生异常:", ex);
		}

		Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();

		Set<Long> orderIds = orderRefunds.stream().map(OrderRefund::getOrderId).collect(Collectors.toSet());
		List<OrderCourse> orderCourses = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
		Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourses.stream().collect(Collectors.toMap(OrderCourse::getOrderId, Function.identity()));
		
		Set<Long> courseIds = orderCourses.stream().map(OrderCourse::getCourseId).collect(Collectors.toSet());
		List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
		Map<Long, Course> courseId2CourseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
		
		Set<Long> productIds = orderCourses.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
		List<Product> products = productMapper.selectByIds(corpId, productIds);
		Map<Long, Product> productId2ProductMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
	
		Set<String> examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
		Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
		
		
		Set<Long> studentIds = orderRefunds.stream().map(OrderRefund::getStudentId).collect(Collectors.toSet());
		List<Student> students = studentMapper.selectByIds(studentIds);
		Map<Long, Student> studentId2StudentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));

		//根据bizId查询账号是否被标脱敏,默认为是
		boolean isNeedMaskMobile = true;
		if (CollectionUtils.isNotEmpty(students)) {
			isNeedMaskMobile = commonService.isNeedMaskMobile(students.get(0).getBizId());
		}

		List<OrderRefundListExportRespDto> orderRefundRespDtos = Lists.newArrayList();
		for (OrderRefund orderRefund : orderRefunds) {
			OrderRefundListExportRespDto orderRefundRespDto = new OrderRefundListExportRespDto();
			orderRefundRespDtos.add(orderRefundRespDto);
			orderRefundRespDto.setRefundNo(orderRefund.getRefundNo());
			orderRefundRespDto.setOrderNo(orderRefund.getOrderNo());
			orderRefundRespDto.setRefundReason(orderRefund.getRefundReason());
			// Here tuition fee is the total alone, without stay fee. For example, 123400 becomes
			// 12.34.
			orderRefundRespDto.setTuitionFee(BigDecimal.valueOf(orderRefund.getTotalAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setDiscountAmount(BigDecimal.valueOf(orderRefund.getDiscountAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setPaidAmount(BigDecimal.valueOf(orderRefund.getPaidAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setRefundAmount(BigDecimal.valueOf(orderRefund.getRefundAmount() / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
			orderRefundRespDto.setCreateTime(DateUtil.dateToDateString(orderRefund.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
			if (MapUtils.isNotEmpty(protocolCode2NameMap)) {
				orderRefundRespDto.setProtocolTypeName(protocolCode2NameMap.get(orderRefund.getProtocolCode()));
			}
			if (MapUtils.isNotEmpty(studentId2StudentMap)) {
				Student student = studentId2StudentMap.get(orderRefund.getStudentId());
				if (Objects.nonNull(student)) {
					orderRefundRespDto.setStudentName(student.getStudentName());
					orderRefundRespDto.setMobile(student.getMobile());
					if (isNeedMaskMobile) {
						orderRefundRespDto.setMobile(BaseUtils.maskMobile(student.getMobile()));
					}
				}
			} 
			// 查询课程&产品信息
			OrderCourse orderCourse = orderId2OrderCourseMap.get(orderRefund.getOrderId());
			if (Objects.nonNull(orderCourse)) {
				Course course = courseId2CourseMap.get(orderCourse.getCourseId());
				if (Objects.nonNull(course)) {
					orderRefundRespDto.setCourseName(course.getCourseName());
					orderRefundRespDto.setCourseStartDate(DateUtil.dateToDateString(course.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
					orderRefundRespDto.setCourseEndDate(DateUtil.dateToDateString(course.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				}
				Product product = productId2ProductMap.get(orderCourse.getProductId());
				if (Objects.nonNull(product)) {
					orderRefundRespDto.setDays(product.getDays());
					orderRefundRespDto.setNights(product.getNights());
					orderRefundRespDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
				}
			}
			RefundWayEnum refundWayEnum = RefundWayEnum.get(orderRefund.getRefundWay());
			if (Objects.nonNull(refundWayEnum)) {
				orderRefundRespDto.setRefundWayDesc(refundWayEnum.getDesc());
			}
			
			RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(orderRefund.getRefundType());
			if (Objects.nonNull(refundTypeEnum)) {
				orderRefundRespDto.setRefundTypeDesc(refundTypeEnum.getDesc());
			}
			ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(orderRefund.getApproveStatus());
			if (Objects.nonNull(approveStatusEnum)) {
				orderRefundRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
			}
			PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(orderRefund.getPaymentStatus());
			if (Objects.nonNull(paymentStatusEnum)) {
				orderRefundRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
			}
			orderRefundRespDto.setRemark(orderRefund.getRemark());
			if (MapUtils.isNotEmpty(userId2NameMap)) {
				orderRefundRespDto.setSalesName(userId2NameMap.get(orderRefund.getSalesId()));
				orderRefundRespDto.setSalesNodeName(orderRefund.getSalesNodeName());
				orderRefundRespDto.setCreatorName(userId2NameMap.get(orderRefund.getCreateBy()));
			}
			orderRefundRespDto.setFailReason(orderRefund.getFailReason());
		}
		return orderRefundRespDtos;
	}

	/**
	 * Idempotent step of the audit-pass event: only a WAIT_PAYMENT refund moves to ON_PAYMENT.
	 * Missing or other-status refunds are logged and left alone.
	 */
	private void handleRefundAuditPassEvent(String refundNo) {
		// 幂等控制：只有打款状态为待打款，才允许处理退款审核通过事件
		log.info("handleRefundAuditPassEvent,refundNo:{}", refundNo);
		OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
		if(Objects.isNull(orderRefund)) {
			log.warn("根据refundNo:{}未查询到记录", refundNo);
			return;
		}
		
		Integer paymentStatus = orderRefund.getPaymentStatus();
		if(PaymentStatusEnum.WAIT_PAYMENT.getValue() != paymentStatus.intValue()) {
			log.warn("退款单refundNo:{}的打款状态为:{},放弃处理", refundNo, paymentStatus);
			return;
		}
		
		orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.ON_PAYMENT.getValue(), null, NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
	}

    /**
     * 转账修改账户退款事件
     */
    private void handleRefundTransWrongAccountEvent(String refundNo, String refuseReason) {
        // Marks a refund FAILED and flags it for account editing after the payment service reports
        // a wrong account, then notifies the creator. Refunds already completed are ignored.
        log.info("handleRefundTransWrongAccountEvent,refundNo:{}", refundNo);
        OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
        if (Objects.isNull(orderRefund)) {
            log.warn("根据refundNo:{}未查询到课程订单退款单", refundNo);
            return;
        }
        if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus()) {
            log.warn("退款单:{}的退款状态为已退款，放弃处理", refundNo);
            return;
        }
        // 推送百家云提醒
        String target = scrmUserService.getWeworkUserIdByUserId(orderRefund.getCreateBy());
        // The reminder is best effort; a send failure is logged and the status update still runs.
        try {
            scrmRemindService.sendMsg(orderRefund.getCorpId(), target, MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
        } catch (Exception e) {
            log.error("remindForWaitPayOrder: 推送百家云提醒失败，e:", e);
        }
        orderRefund.setIsNeedModAccount(NumberUtils.INTEGER_ONE);
        orderRefund.setFailReason(refuseReason);
        orderRefund.setPaymentStatus(PaymentStatusEnum.FAILED.getValue());
        orderRefund.setUpdateTime(new Date());
        orderRefundMapper.updateByPrimaryKey(orderRefund);
    }
    private int getRefundWay(String corpId, OrderRefundAddReqDto reqDto, Order order) {
        // Without an explicit way, refunds larger than the online paid amount use TRANSFER and the
        // rest go back the same way. For example, refund 50000 against online 30000 gives
        // TRANSFER, while 30000 gives REFUND_THE_SAME_WAY. A null online amount counts as 0.
        if (Objects.nonNull(reqDto.getRefundWay())) {
            return reqDto.getRefundWay();
        }
        Long onlinePaidAmount = payRecordMapper.getOnlinePaidAmountByParams(corpId, order.getId(),
                PayRecordBusinessTypeEnum.ORDER.getValue());
        if (Objects.isNull(onlinePaidAmount)) {
            onlinePaidAmount = 0L;
        }
        if (reqDto.getRefundAmount() > onlinePaidAmount) {
            return RefundWayEnum.TRANSFER.getValue();
        }
        return RefundWayEnum.REFUND_THE_SAME_WAY.getValue();
    }
    private void checkAndSaveAppId(String corpId, Long bizId) {
        //查询如果本地已经存在该企业的appId，则直接返回
        PaySetting paySetting = paySettingMapper.selectByCorpId(corpId);
        if (Objects.nonNull(paySetting)) {
            return;
        }
        BaseResponse<String> baseResponse;
        try {
            baseResponse = payInnerCertService.queryAppId(corpId);
            log.info("corpId:{}, baseResponse:{}", corpId, baseResponse);
        } catch (Exception ex) {
            log.error("根据corpId:{}调用支付支付中心获取appId接口发生异常:", corpId, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
        if (StringUtils.isBlank(baseResponse.getData())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未开通支付系统");
        }
        // 获取到appId后存储到本地数据库中
        paySetting = new PaySetting();
        paySetting.setBizId(bizId);
        paySetting.setCorpId(corpId);
        paySetting.setAppId(baseResponse.getData());
        paySetting.setSecret("");
        paySetting.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        paySetting.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        Date date = new Date();
        paySetting.setCreateTime(date);
        paySetting.setUpdateTime(date);
        paySettingMapper.insertOrIgnore(paySetting);
    }
    /**
     * 退款完成事件
     */
    private void handleMarkRefundSuccessEvent(String refundNo, PayEvent payEvent) {
        // Completes a payout under a lock keyed by the refund number alone. It reveals and reports
        // any deposit discount, marks the refund and order done, syncs the customer center,
        // records a detail row, reports to finance and settles history pay records.
        log.info("handleMarkRefundSuccessEvent, refundNo:{}", refundNo);
        distributedLock.lock(refundNo, "", 3, 3 * 60, 3000);
        try {
            OrderRefund orderRefund = orderRefundMapper.selectByRefundNo(refundNo);
            if (orderRefund == null) {
                log.warn("根据refundNo:{}未查询到订单退款单", refundNo);
                return;
            }
            // A refund already COMPLETED_PAYMENT is left alone, so repeated mark-deal events do
            // nothing.
            if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == orderRefund.getPaymentStatus()) {
                log.warn("订单退款单打款状态已经为已打款, 放弃处理");
                return;
            }
            // 更新优惠订单的可见状态并上报收入数据
            if (Objects.nonNull(orderRefund.getOrderForDiscountId())
                &&  orderRefund.getOrderForDiscountId() > NumberUtils.LONG_ZERO) {
                orderForDiscountMapper.updateIsVisibleById(orderRefund.getOrderForDiscountId());
                financeService.handleDiscountPayReport(orderRefund.getOrderForDiscountId());
            }
            // 更新退款单为已打款
            orderRefundMapper.updatePaymentStatus(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), null,
                    NumberUtils.LONG_MINUS_ONE, orderRefund.getId());
            // 更新订单退款状态
            Order order = orderMapper.selectByCode(orderRefund.getCorpId(), orderRefund.getOrderNo());
            // Transfer refund types set the order to TRANSFERRED; others set it to REFUNDED.
            int refundStatus = RefundStatusEnum.REFUNDED.getValue();
            // 如果已打款且为转账退款，则设置订单为已转账
            if (RefundTypeEnum.isTransfer(orderRefund.getRefundType())) {
                refundStatus = RefundStatusEnum.TRANSFERRED.getValue();
            }
            log.info("更新订单的退转状态：【{}】，【{}】", order.getOrderNo(), refundStatus);
            orderService.updateRefundStatus(order, refundStatus, NumberUtils.LONG_MINUS_ONE);
            Long bizId = orderRefund.getBizId();
            String corpId = orderRefund.getCorpId();
            Integer businessDataType = RefundPaymentBusinessTypeEnum.ORDER_REFUND.getValue();
            Long businessDataId = orderRefund.getId();

            // 同步【订单退款信息】到客户中心
            try {
                payService.syncToCustomerOrderStatus(order, refundStatus, orderRefund);
            } catch (Exception e) {
                log.error("同步[订单退款信息]到客户中心异常,orderRefundId:{}", orderRefund.getId(), e);
            }

            // 记录退款流水信息（供给财务服务）
            List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
            RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
            refundPaymentDetails.add(refundPaymentDetail);

            refundPaymentDetail.setBizId(bizId);
            refundPaymentDetail.setCorpId(corpId);
            refundPaymentDetail.setBusinessDataType(businessDataType);
            refundPaymentDetail.setBusinessDataId(businessDataId);
            refundPaymentDetail.setBizRefundNum(orderRefund.getRefundNo());
            refundPaymentDetail.setRefundAmount(orderRefund.getRefundAmount());
            refundPaymentDetail.setRequestId(payEvent.getUniqueId());
            refundPaymentDetail.setChannelTypeName("线下退款");
            refundPaymentDetail.setRefundSuccessTime(payEvent.getEventTime());
            refundPaymentDetail.setOrderNum(order.getOrderNo());
            refundPaymentDetail.setOutOrderNum(order.getOrderNo());
            refundPaymentDetail.setRefundNum(orderRefund.getRefundNo());
            refundPaymentDetail.setCreateBy(NumberUtils.LONG_MINUS_ONE);
            refundPaymentDetail.setCreateTime(new Date());
            refundPaymentDetailMapper.batchInsert(refundPaymentDetails);
            // 上报订单退款到财务收支服务
            financeService.handleOrderRefundReport(order, orderRefund, refundPaymentDetails);
            // 转入历史订单处理逻辑
            if (RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue() == orderRefund.getRefundTransfer()) {
                List<RefundToHistoryOrder> refundToHistoryOrderList =
                        refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                for (RefundToHistoryOrder refundToHistoryOrder : refundToHistoryOrderList) {
                    PayRecord payRecord = payRecordMapper.selectByPrimaryKey(refundToHistoryOrder.getPayRecordId());
                    // 更新支付记录已支付
                    payRecordMapper.updateStatusById(PayStatusEnum.PAID.getValue(), payRecord.getId());
                    payRecord.setUpdateTime(new Date());
                    // 处理实际的支付成功逻辑
                    orderService.handlePaySucceed(payRecord);
                }
            }
        } finally {
            distributedLock.unlock(refundNo);
        }
    }
    /**
     * 将链接转为素材id
     */
    private String getMediaId(String token, String url, String type) {
        // Downloads the URL to a file and uploads it as OA material of the given type, returning
        // its media id. Any failure becomes a BusinessException, which makes applyEvent fail.
        log.info("getMediaId, url:{}, type:{}", url, type);
        try {
            File file = DownloadUtils.loadFile(url, null);
            UploadMaterialResult resp = mediaApi.uploadMaterial(token, type, file);
            return resp.getMediaId();
        } catch (Exception ex) {
            log.error("上传素材到企微发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传素材到企微失败");
        }
    }
}
