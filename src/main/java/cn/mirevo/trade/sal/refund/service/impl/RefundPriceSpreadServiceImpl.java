/*
 * Manages price-spread refunds on orders, from request through approval, payout and reporting. add
 * and mod validate the order with checkIsCanRefundPriceSpread and take a per-order Redis lock.
 * They then write the OrderRefundPriceSpread row and its protocol-rule amounts, and call
 * applyEvent, which submits an approval through oaApi and stores the returned approval number with
 * status IN_APPROVAL. updateApproveStatus takes the approval result and, on a pass, applyPayment
 * hands the money to RefundPaymentService as a same-way refund or a transfer. handlePayEvent then
 * moves the payment status as pay events arrive: wrong-account failures open the record for
 * modAccount, and mark-deal events record an offline completion. The read methods scope their
 * queries to the current user's biz or corp id, add managed-user and business-unit filters for the
 * list views, and fill names from batched lookups.
 */
package cn.mirevo.trade.sal.refund.service.impl;

import cn.mirevo.pay.business.dto.vo.ApproveResult;
import cn.mirevo.pay.business.dto.vo.TransWrongAccountDto;
import cn.mirevo.pay.business.enums.PayEventType;
import cn.mirevo.pay.business.event.PayEvent;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.InvoiceStatusEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundPriceSpreadReasonEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductProtocolRule;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.dto.PriceSpreadPaymentQueryResult;
import cn.mirevo.trade.dal.refund.dto.PriceSpreadQuery;
import cn.mirevo.trade.dal.refund.dto.PriceSpreadRecordListQuery;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentRecord;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentDetailMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundPaymentRecordMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.DataTypeEnum;
import cn.mirevo.trade.sal.common.enums.JudgeFunctionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.resp.ProtocolRuleRespDto;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.CommonService;
import cn.mirevo.trade.sal.common.service.ProtocolService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.finance.dto.resp.PriceSpreadPaymentRecordRespDto;
import cn.mirevo.trade.sal.finance.service.PriceSpreadFinanceService;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.refund.dto.RefundOrTransDto;
import cn.mirevo.trade.sal.refund.dto.req.OrderProductProtocolRuleAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadAddReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadListReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadModReqDto;
import cn.mirevo.trade.sal.refund.dto.req.PriceSpreadPaymentRecordListReqDto;
import cn.mirevo.trade.sal.refund.dto.resp.PriceSpreadDetailRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.PriceSpreadListRespDto;
import cn.mirevo.trade.sal.refund.dto.resp.RefundPriceSpreadRespDto;
import cn.mirevo.trade.sal.refund.service.RefundPaymentService;
import cn.mirevo.trade.sal.refund.service.RefundPriceSpreadService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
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
import cn.mirevo.wework.sdk.entity.oa.Value;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.util.DateUtils;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.BaseUtils;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service whose only state is the injected collaborators and the constant reminder pattern.
 * Everything per call comes from the method arguments or from LoginUtils.getCurrentUser, so the
 * same bean serves web requests and pay-event consumers. Event paths such as updateApproveStatus
 * and handlePayEvent never read the current user and stamp their updates with -1.
 */
@Service
public class RefundPriceSpreadServiceImpl implements RefundPriceSpreadService {

    private static final Logger log = LoggerFactory.getLogger(RefundPriceSpreadServiceImpl.class);
    /**
     * Reads and writes OrderRefundPriceSpread rows. State changes here go through insert, a full
     * updateByPrimaryKey of a loaded row, or updatePaymentStatusById for payment-only moves.
     */
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private ProtocolMapper protocolMapper;
    @Resource
    private RefundPaymentRecordMapper refundPaymentRecordMapper;
    @Resource
    private RefundPaymentDetailMapper refundPaymentDetailMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private OrderCourseScoreMapper scoreMapper;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private IdGen idGen;
    @Resource
    private OaApi oaApi;
    /**
     * Redis lock used in two ways. add, mod and modAccount use order_price_spread_ keys, and
     * handleMarkRefundSuccessEvent uses the bare refund number. Each use releases its lock in a
     * finally block, so an exception inside cannot leave the key held by this call.
     */
    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private ProtocolService protocolService;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private CommonService commonService;
    @Resource
    private OrderService orderService;
    @Resource
    private RefundPaymentService refundPaymentService;
    @Resource
    private PriceSpreadFinanceService priceSpreadFinanceService;
    @Resource
    private WwMaterialApi mediaApi;
    @Resource
    private  ProtocolRuleMapper protocolRuleMapper;
    @Autowired
    private ScrmRemindService scrmRemindService;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;

    /**
     * MessageFormat pattern for the reminder sent to the record's creator, where {0} is the refund
     * number and {1} the failure reason. Element 0 is the only entry and is read by the reject
     * branch of handlePayEvent and by handleRefundTransWrongAccountEvent.
     */
    private final String[] REFUND_FAILED_REMIND_STR = {
            "【退差价失败提醒】你提交的退差价申请支付失败，请关注。 " + "\n 申请编号：{0}  \n 失败原因：{1} \n"
    };

    /**
     * Returns every price-spread record of one order number within the caller's biz id, with
     * display texts added. Business-unit names and creator names are each fetched in one batch
     * call rather than per row.
     */
    @Override
    public List<RefundPriceSpreadRespDto> getListByOrderNo(StrIdDto reqDto) {
        // 在当前业务单元按照业务code查询
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        log.info("getListByOrderNo, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        // Scoped by biz id and order number only; unlike list, no managed-user or business-unit
        // filter applies here.
        List<OrderRefundPriceSpread> priceSpreads = priceSpreadMapper.selectByBizIdAndOrderNo(bizId, reqDto.getId());
        if (CollectionUtils.isEmpty(priceSpreads)) {
            log.info("根据bizId:{}, orderNo:{}未查询到记录", bizId, reqDto.getId());
            return Collections.emptyList();
        }
        Set<String> bizUnitCodes = priceSpreads.stream().map(OrderRefundPriceSpread::getBizUnitCode).collect(Collectors.toSet());
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndName(userInfo.getCorpId(), bizUnitCodes);
        Set<Long> creatorIds = priceSpreads.stream().map(OrderRefundPriceSpread::getCreateBy).collect(Collectors.toSet());
        Map<Long, String> creatorId2NameMap;
        // A failing remote name lookup falls back to an empty map, so the list still returns and
        // every creatorName is simply null.
        try {
            creatorId2NameMap = scrmUserService.getNameByIds(creatorIds);
        } catch (Exception ex) {
            log.error("调用scrm getNameByIds接口发生异常:", ex);
            creatorId2NameMap = Maps.newHashMap();
        }
        List<RefundPriceSpreadRespDto> spreadRespDtos = Lists.newArrayList();
        for (OrderRefundPriceSpread priceSpread : priceSpreads) {
            RefundPriceSpreadRespDto refundPriceSpreadRespDto = new RefundPriceSpreadRespDto();
            spreadRespDtos.add(refundPriceSpreadRespDto);
            // Same-named properties are copied first. The fields below then turn stored codes into
            // description texts, and a code with no matching enum leaves its description null
            // where a null check guards it.
            BeanUtils.copyProperties(priceSpread, refundPriceSpreadRespDto);
            refundPriceSpreadRespDto.setRefundReason(RefundPriceSpreadReasonEnum.get(priceSpread.getRefundReasonId()).getDesc());
            if (bizUnitCode2NameMap != null) {
                refundPriceSpreadRespDto.setBizUnitName(bizUnitCode2NameMap.get(priceSpread.getBizUnitCode()));
            }
            if (Objects.nonNull(priceSpread.getRefundWay())) {
                refundPriceSpreadRespDto.setRefundWay(priceSpread.getRefundWay());
                RefundWayEnum refundWayEnum = RefundWayEnum.get(priceSpread.getRefundWay());
                if (refundWayEnum != null) {
                    refundPriceSpreadRespDto.setRefundWayDesc(refundWayEnum.getDesc());
                }
            }
            if (Objects.nonNull(priceSpread.getAccountType())) {
                AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(priceSpread.getAccountType());
                refundPriceSpreadRespDto.setAccountTypeDesc(accountTypeEnum.getDesc());
            }
            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(priceSpread.getApproveStatus());
            if (approveStatusEnum != null) {
                refundPriceSpreadRespDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }
            if (Objects.nonNull(priceSpread.getPaymentStatus())) {
                PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(priceSpread.getPaymentStatus());
                if (paymentStatusEnum != null) {
                    refundPriceSpreadRespDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
                }
            }
            refundPriceSpreadRespDto.setCreatorId(priceSpread.getCreateBy());
            if (creatorId2NameMap != null) {
                refundPriceSpreadRespDto.setCreatorName(creatorId2NameMap.get(priceSpread.getCreateBy()));
            }
        }
        return spreadRespDtos;
    }

    /**
     * Creates one price-spread refund and submits it for approval inside a single transaction.
     * Cheap validation runs before the lock, and the pending-record check runs again under the
     * lock, so two concurrent requests for the same order cannot both pass it. Any exception,
     * including a failed approval submission in applyEvent, rolls back the inserted row, its rule
     * rows and the order flag.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(PriceSpreadAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add priceSpread, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Order order = checkIsCanRefundPriceSpread(userInfo, reqDto.getRuleAddReqDtos(), reqDto.getOrderNo(),
                reqDto.getRefundAmount());
        // The key is per biz id and order number; for example, biz 7 and order A100 give
        // order_price_spread_7_A100. mod builds the same key, so add and mod on one order run one
        // at a time.
        String key = String.format("order_price_spread_%d_%s", userInfo.getBizId(), order.getOrderNo());
        distributedLock.lock(key, "", 3, 120L, 3000L);
        try {
            // 再次判断是否已经发起过退差价了
            OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(userInfo.getBizId(), order.getOrderNo());
            if (existOrderRefundPriceSpread != null) {
                if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在审批中的退差价单，暂不能发起退差价操作");
                }
                // 审核通过且退款未完成
                if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                        && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在退款未完成的退差价单，暂不能发起退差价操作");
                }
            }
            // The order flag is written only while it is still 0, so later requests on the same
            // order issue no further update.
            if (NumberUtils.INTEGER_ZERO.equals(order.getIsRefundPriceSpread())) {
                // 将该订单的标志该订单已发起过退差价操作
                orderMapper.updateIsRefundPriceSpreadByOrderId(NumberUtils.INTEGER_ONE, order.getId());
            }
            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(userInfo.getCorpId(), order.getId());
            // 构建退差价单
            OrderRefundPriceSpread orderRefundPriceSpread = buildOrderRefundPriceSpread(userInfo, reqDto, order, orderCourse);
            // 保存设置的规则
            addSaveRules(orderRefundPriceSpread.getId(), orderCourse, reqDto.getRuleAddReqDtos(), userInfo);
            Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
            // 发起审批
            applyEvent(orderRefundPriceSpread, userInfo, student, order, reqDto.getRuleAddReqDtos());
        } finally {
            distributedLock.unlock(key);
        }

    }

    /**
     * Paged search over price-spread records. Optional student filters are first resolved to a set
     * of student ids. The query is then narrowed by the caller's managed users and visible
     * business units before records are loaded and enriched.
     */
    @Override
    public List<PriceSpreadListRespDto> list(PriceSpreadListReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("list,params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        String corpId = userInfo.getCorpId();
        PriceSpreadQuery priceSpreadQuery = reqDto.convert2OrderRefundQuery(userInfo.getBizId());
        // 学员手机号或学员名称不为空
        if (StringUtils.isNotBlank(reqDto.getMobile()) || StringUtils.isNotBlank(reqDto.getStudentName())) {
            StudentQuery studentQuery = new StudentQuery();
            studentQuery.setCorpId(corpId);
            studentQuery.setMobile(reqDto.getMobile());
            studentQuery.setStudentName(reqDto.getStudentName());
            Set<Long> studentIds = studentMapper.selectByQueryCondition(studentQuery);
            // When a student filter matches no student, nothing can match, so the method returns
            // an empty list without querying records.
            if (CollectionUtils.isEmpty(studentIds)) {
                log.info("根据studentQuery:{}未查询到学员", studentQuery);
                return Collections.emptyList();
            }
            priceSpreadQuery.setStudentIds(studentIds);
        }
        // If the managed-user set cannot be loaded, the method returns an empty page rather than
        // running the query without that restriction.
        try {
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            priceSpreadQuery.setManageUserIds(manageUserIds);
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return Collections.emptyList();
        }

        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        priceSpreadQuery.setBizUnitCodes(bizUnitCodes);
        List<OrderRefundPriceSpread> priceSpreads = priceSpreadMapper.queryListByQueryParams(priceSpreadQuery);
        if (CollectionUtils.isEmpty(priceSpreads)) {
            log.info("根据priceSpreadQuery:{}未查询到记录", priceSpreadQuery);
            return Collections.emptyList();
        }
        // The total is counted only after a non-empty page. A page past the end therefore returns
        // an empty list and leaves the page count unset.
        int count = priceSpreadMapper.selectCountByQueryParams(priceSpreadQuery);
        reqDto.getPageDto().setCount(count);
        // 构建列表返回数据
        return buildPriceSpreadListResult(priceSpreads, corpId);
    }

    /**
     * Loads one record by refund number within the caller's biz id and combines it with the order
     * detail from OrderService. An unknown refund number fails with PARAM_ERROR instead of
     * returning null.
     */
    @Override
    public PriceSpreadDetailRespDto detail(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("detail,params:{},operatorId:{}", reqDto, userInfo.getId());
        String refundNo = reqDto.getId();
        Assert.notNull(refundNo, "退差价单号不能为空");
        OrderRefundPriceSpread priceSpread = priceSpreadMapper.selectByBizIdAndRefundNo(userInfo.getBizId(), refundNo);
        if (Objects.isNull(priceSpread)) {
            log.warn("根据bizId:{}, refundNo:{}未查询到记录", userInfo.getBizId(), refundNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "退差价单号不合法");
        }
        OrderDetailRespDto orderDetailRespDto = orderService.detail(priceSpread.getOrderNo());
        RefundPaymentRecord refundPaymentRecord = null;
        // The refund payment record is looked up only once the payment is COMPLETED_PAYMENT. Its
        // creation time becomes the shown payment time; other statuses show no payment time.
        if (priceSpread.getPaymentStatus() == PaymentStatusEnum.COMPLETED_PAYMENT.getValue()) {
            refundPaymentRecord = refundPaymentRecordMapper.selectByParams(userInfo.getCorpId(),
                    RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue(), priceSpread.getId());
        }
        Map<Long, String> userId2NameMap = null;
        try {
            Long createBy = priceSpread.getCreateBy();
            if (createBy != null) {
                // The creator is looked up only when one is set. A lookup failure yields an empty
                // map, and a missing creator leaves the map null; both leave creatorName unset.
                userId2NameMap = scrmUserService.getNameByIds(Lists.newArrayList(createBy));
            }
        } catch (Exception ex) {
            userId2NameMap = Maps.newHashMap();
            log.error("调用scrm getNameByIds发生异常：", ex);
        }
        PriceSpreadDetailRespDto respDto = new PriceSpreadDetailRespDto();
        respDto.setOrderDetailRespDto(orderDetailRespDto);
        // Stored reason text wins over the plain enum description. buildOrderRefundPriceSpread
        // stores that text, possibly prefixed with the creator's organization name.
        if (StringUtils.isNotBlank(priceSpread.getRefundReason())) {
            respDto.setRefundReason(priceSpread.getRefundReason());
        } else {
            respDto.setRefundReason(RefundPriceSpreadReasonEnum.get(priceSpread.getRefundReasonId()).getDesc());
        }
        RefundWayEnum refundWayEnum = RefundWayEnum.get(priceSpread.getRefundWay());
        respDto.setRefundWayDesc(refundWayEnum.getDesc());
        respDto.setRefundAmount(priceSpread.getRefundAmount());
        respDto.setApproveNo(priceSpread.getApproveNo());
        respDto.setBankName(priceSpread.getBankName());

        ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(priceSpread.getApproveStatus());
        respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
        PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(priceSpread.getPaymentStatus());
        if (Objects.nonNull(paymentStatusEnum)) {
            respDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
        }
        if (Objects.nonNull(refundPaymentRecord)) {
            respDto.setPaymentTime(refundPaymentRecord.getCreateTime());
        }
        respDto.setRemark(priceSpread.getRemark());
        respDto.setAccountType(priceSpread.getAccountType());
        respDto.setAccountTypeDesc(AccountTypeEnum.get(priceSpread.getAccountType()).getDesc());
        respDto.setAccountName(priceSpread.getAccountName());
        respDto.setAccountNo(priceSpread.getAccountNo());
        respDto.setAccountName(priceSpread.getAccountName());
        respDto.setCreateTime(priceSpread.getCreateTime());
        if (userId2NameMap != null) {
            respDto.setCreatorName(userId2NameMap.get(priceSpread.getCreateBy()));
        }
        respDto.setUpdateTime(priceSpread.getUpdateTime());
        respDto.setAttachmentUrls(priceSpread.getAttachmentUrls());
        return respDto;
    }

    /**
     * Applies the approval result received for an approval number. Records are matched by corp id
     * and the spNo that applyEvent saved. Unknown numbers are ignored, and a pass triggers the
     * payout inside the same transaction.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        log.info("update refundPriceSpreadService corpId:{}, spNo:{}, spStatus:{}", corpId, spNo, spStatus);
        OrderRefundPriceSpread orderRefundPriceSpread = priceSpreadMapper.selectByCorpIdAndApproveNo(corpId, spNo);
        if (orderRefundPriceSpread == null) {
            log.info("根据corpId:{}, spNo:{}未查询到退差价单", corpId, spNo);
            return;
        }
        // Statuses are compared as numbers, so the stored value only ever moves upward. For
        // example, a stored 2 with an incoming 1 or 2 is skipped, which also makes repeated
        // callbacks no-ops.
        if (orderRefundPriceSpread.getApproveStatus() >= spStatus) {
            log.info("退差价单refundNo:{}的审批状态为:{}, spStatus:{}", orderRefundPriceSpread.getRefundNo(),
                    orderRefundPriceSpread.getApproveStatus(), spStatus);
            return;
        }
        Date now = new Date();
        orderRefundPriceSpread.setApproveStatus(spStatus);
        orderRefundPriceSpread.setApproveTime(now);
        // -1 stands for a system update here and in the other event-driven writes of this class.
        orderRefundPriceSpread.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        orderRefundPriceSpread.setUpdateTime(now);
        priceSpreadMapper.updateByPrimaryKey(orderRefundPriceSpread);

        // applyPayment runs in this transaction, so an exception from the payout call also undoes
        // the approval status just written.
        if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
            // 审批通过则发起支付
            applyPayment(orderRefundPriceSpread);
        }
    }

    /**
     * Maps pay events for one refund number to payment status changes. Audit passes move
     * WAIT_PAYMENT to ON_PAYMENT, wrong-account events mark the payout FAILED and editable, and
     * audit rejects move WAIT_PAYMENT to REFUSED_PAYMENT with a reason. Mark-deal events record an
     * offline completion.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void handlePayEvent(String refundNo, ConsumerRecord consumerRecord, Acknowledgment ack, PayEvent payEvent) {
        log.info("priceSpread handlePayEvent refundNo:{}, payEvent:{}", refundNo, payEvent);
        PayEventType payEventType = PayEventType.getByType(payEvent.getEventType());
        String body = payEvent.getBody();
        // The default failure reason is the event type's description. A non-blank body may replace
        // it below with a more specific message.
        String refuseReason = PayEventType.getByType(payEvent.getEventType()).getDesc();
        switch (payEventType) {
            case RefundAuditPass:
            case TransAuditPass:
                // updatePaymentStatus changes the record only while it is WAIT_PAYMENT. A pass
                // arriving in any other state leaves it as it is.
                updatePaymentStatus(refundNo, "", PaymentStatusEnum.ON_PAYMENT.getValue());
                break;
            case TransWrongAccount:
                // The third-party message from the body, when present, becomes the reason. A body
                // that cannot be parsed is logged, and the default reason is kept.
                if (StringUtils.isNotBlank(body)) {
                    try {
                        TransWrongAccountDto transWrongAccountDto =
                                JacksonUtil.str2Obj(body, TransWrongAccountDto.class);
                        if (StringUtils.isNotBlank(transWrongAccountDto.getTransChannelResult().getThirdPartMsg())) {
                            refuseReason = transWrongAccountDto.getTransChannelResult().getThirdPartMsg();
                        }
                    } catch (Exception ex) {
                        log.error("body:{}转换成TransWrongAccountDto发生异常:", body, ex);
                    }
                }
                handleRefundTransWrongAccountEvent(refundNo, refuseReason);
                break;
            case RefundAuditReject:
            case TransAuditReject:

                // The record's creator is resolved to a WeWork user id so the failure reminder
                // reaches the person who raised the refund.
                OrderRefundPriceSpread priceSpread = priceSpreadMapper.selectByRefundNo(refundNo);
                String target = scrmUserService.getWeworkUserIdByUserId(priceSpread.getCreateBy());

                // 先解析拒绝原因
                if (StringUtils.isNotBlank(body)) {
                    try {
                        ApproveResult approveResult =
                                JacksonUtil.str2Obj(body, ApproveResult.class);
                        if (StringUtils.isNotBlank(approveResult.getRemark())) {
                            refuseReason = approveResult.getRemark();
                        }
                        scrmRemindService.sendMsg(priceSpread.getCorpId(), target,
                                MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
                    } catch (Exception ex) {
                        log.error("body:{}转换成ApproveResult发生异常:", body, ex);
                    }
                }
                updatePaymentStatus(refundNo, refuseReason, PaymentStatusEnum.REFUSED_PAYMENT.getValue());
                break;
            // Both mark-deal types record the payout as completed offline, including the payment
            // detail and the order amount update.
            case RefundMarkDeal:
            case TransMarkDeal:
                handleMarkRefundSuccessEvent(refundNo, payEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the payee account of a failed payout and puts the record back to WAIT_PAYMENT so
     * the payout can proceed again. Only records that handleRefundTransWrongAccountEvent left
     * FAILED with isNeedModAccount raised qualify. The flag is cleared on success, so each failure
     * allows one edit.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modAccount(PriceSpreadModReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("priceSpread modAccount, params:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateModAccountParams();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        String refundNo = reqDto.getRefundNo();

        OrderRefundPriceSpread priceSpread = priceSpreadMapper.selectByBizIdAndRefundNo(bizId, refundNo);
        if (Objects.isNull(priceSpread)) {
            log.warn("根据refundNo:{}未查询到退差价单", refundNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "退差价单号不合法");
        }
        Order order = orderMapper.selectByPrimaryKey(priceSpread.getOrderId());
        // The key is built from the refund number, not the order number, so concurrent account
        // edits of the same refund run one at a time.
        String key = String.format("order_price_spread_%d_%s", bizId, refundNo);
        distributedLock.lock(key, "", 3, 180L, 3000L);
        try {
            // 修改账号信息前需要判断该单状态是否还是退款失败状态
            if (PaymentStatusEnum.FAILED.getValue() != priceSpread.getPaymentStatus()) {
                log.warn("退差价单refundNo:{}退款状态不为退款失败", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退款状态为退款失败的退差价单才能编辑账号信息");
            }
            // 修改账号信息前需要判断该单是否需要编辑账号信息
            if (NumberUtils.INTEGER_ZERO.equals(priceSpread.getIsNeedModAccount())) {
                log.warn("退差价单refundNo:{}不需要编辑账号信息", refundNo);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑该退差价单账号信息");
            }
            // 修改状态为待退款，并将是否可编辑账号状态标志改为0
            priceSpread.setPaymentStatus(PaymentStatusEnum.WAIT_PAYMENT.getValue());
            priceSpread.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
            priceSpread.setFailReason("");
            priceSpread.setUpdateTime(new Date());
            priceSpread.setUpdateBy(userInfo.getId());
            priceSpread.setAccountName(reqDto.getAccountName());
            priceSpread.setAccountNo(reqDto.getAccountNo());
            priceSpread.setAccountType(reqDto.getAccountType());
            // A null bank name is stored as an empty string, matching how records are created and
            // edited elsewhere.
            priceSpread.setBankName(Optional.ofNullable(reqDto.getBankName()).orElse(""));
            priceSpreadMapper.updateByPrimaryKey(priceSpread);
            RefundWayEnum refundWayEnum = RefundWayEnum.get(priceSpread.getRefundWay());
            /** 若退款方式为按原路返回则需将账户信息更新到原订单打款记录中
             否则修改退差价打款记录中信息*/
            if (RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.updateTransAccountInfo(corpId, priceSpread.getOrderNo(), reqDto.getAccountName(),
                        reqDto.getAccountNo(), null, reqDto.getAccountType(), priceSpread.getBizUnitCode()
                        , order.getBizId(), order.getSignNodeId(), reqDto.getBankName()
                );
            } else {
                refundPaymentService.updateTransAccountInfo(corpId, null, reqDto.getAccountName(),
                        reqDto.getAccountNo(), RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark() + refundNo,
                        reqDto.getAccountType(), priceSpread.getBizUnitCode(), order.getBizId(), order.getSignNodeId(),
                        reqDto.getBankName());
            }
        } finally {
            distributedLock.unlock(key);
            log.info("priceSpread modAccount unlock key:{} success", key);
        }
    }

    /**
     * Returns one page of price-spread payment records visible to the current user, filtered by
     * corp id, visible business units and managed users. The count query runs first. The page's
     * count is filled only when the request carries a page, and a count below 1 returns an empty
     * list without loading rows.
     */
    @Override
    public List<PriceSpreadPaymentRecordRespDto> paymentRecordList(PriceSpreadPaymentRecordListReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("paymentRecordList, reqDto:{}, operatorId:{}", reqDto, currentUser.getId());

        PriceSpreadRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        // 当前用户可见的业务单元code列表
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUser.getBizId(), currentUser.getId());
        // 管理用户列表
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);

        int count = priceSpreadMapper.selectPaymentSuccessCount(query);
        if (reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(count);
        }
        if (count < 1) {
            return Collections.emptyList();
        }

        List<PriceSpreadPaymentQueryResult> list = priceSpreadMapper.selectPaymentSuccessRecords(query);
        return buildList(currentUser, list);
    }

    /**
     * Sums refunded amounts over the same visibility filters as paymentRecordList, ignoring
     * paging. The value from the mapper is returned as is.
     */
    @Override
    public Long refundSuccessTotalAmount(PriceSpreadPaymentRecordListReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("paymentRecordList, reqDto:{}, operatorId:{}", reqDto, currentUser.getId());
        PriceSpreadRecordListQuery query = reqDto.toQuery(currentUser.getCorpId());
        // 当前用户可见的业务单元code列表
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUser.getBizId(), currentUser.getId());
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        query.setManageUserIds(manageUserIds);
        query.setBizUnitCodes(bizUnitCodes);
        return priceSpreadMapper.refundSuccessTotalAmount(query);
    }

    /**
     * Writes all matching payment records as an xlsx download into the response. Rows are fetched
     * page by page through paymentRecordList, so the export sees exactly what the user could list.
     * Failures are logged rather than thrown.
     */
    @Override
    public void export(PriceSpreadPaymentRecordListReqDto reqDto, HttpServletRequest request,
                       HttpServletResponse response) {
        log.info("exportFile,operatorId:{}", LoginUtils.getCurrentUser().getId());
        response.setContentType("application/vnd.ms-excel");
        response.setCharacterEncoding("utf-8");

        // The file name is the current date in yyyy-MM-dd form followed by _refundPrice.xlsx.
        String fileName = String.format("%s_refundPrice", DateUtils.format(new Date(), "yyyy-MM-dd"), "UTF-8") + ".xlsx";
        // This second call replaces the content type set above, so the response declares the xlsx
        // type with utf-8.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");

        response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
        ExcelWriter excelWriter = null;
        WriteSheet writeSheet = EasyExcel.writerSheet("退差价单").build();
        try {
            excelWriter = EasyExcel.write(response.getOutputStream(), PriceSpreadPaymentRecordRespDto.class).build();

            // Pages of 100 are read from page 1 upward until a page comes back empty. Each read
            // goes through paymentRecordList again, which reapplies the user's filters and
            // recounts.
            PageDto pageDto = new PageDto();
            pageDto.setPageNum(1);
            pageDto.setPageSize(100);
            reqDto.setPageDto(pageDto);
            List<PriceSpreadPaymentRecordRespDto> paymentRecordRespDtos = this.paymentRecordList(reqDto);
            // With no data, a single empty row is written so the sheet is still produced with its
            // column headers rather than as an empty download.
            if (CollectionUtils.isEmpty(paymentRecordRespDtos)) {
                PriceSpreadPaymentRecordRespDto priceSpreadPaymentRecordRespDto =
                        new PriceSpreadPaymentRecordRespDto();
                paymentRecordRespDtos = Lists.newArrayList();
                paymentRecordRespDtos.add(priceSpreadPaymentRecordRespDto);
                excelWriter.write(paymentRecordRespDtos, writeSheet);
            } else {
                while (CollectionUtils.isNotEmpty(paymentRecordRespDtos)) {
                    excelWriter.write(paymentRecordRespDtos, writeSheet);
                    pageDto.setPageNum(pageDto.getPageNum() + 1);
                    reqDto.setPageDto(pageDto);
                    paymentRecordRespDtos = this.paymentRecordList(reqDto);
                }
            }
        } catch (Exception e) {
            // The response headers are already set, so on failure the client receives whatever
            // rows were written before the error.
            log.error("导出退差价单异常:", e);
        } finally {
            if (excelWriter != null) {
                // 千万别忘记finish 会帮忙关闭流
                excelWriter.finish();
            }
        }
    }

    /**
     * Edits an existing record of an order and resubmits it for approval. Records in approval or
     * already passed cannot be edited. The same order checks, lock key and latest-record guard as
     * add apply, and the rule rows are replaced rather than merged.
     */
    @Override
    public void mod(PriceSpreadModReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("price spread mod params:{},operatorId:{}", reqDto,
                userInfo.getId());
        reqDto.validateParams();
        Order order = checkIsCanRefundPriceSpread(userInfo, reqDto.getRuleAddReqDtos(),
                reqDto.getOrderNo(), reqDto.getRefundAmount());
        String key = String.format("order_price_spread_%d_%s", userInfo.getBizId(),
                order.getOrderNo());
        distributedLock.lock(key, "", 3, 120L, 3000L);
        try {
            OrderRefundPriceSpread oldRecord = priceSpreadMapper.selectByBizIdAndRefundNo(userInfo.getBizId(), reqDto.getRefundNo());
            // The refund number must belong to the order named in the request, so the order checks
            // above apply to the record actually being edited.
            if (oldRecord == null || !Objects.equals(oldRecord.getOrderId(), order.getId())) {
                log.info("根据退差价单号:{}未查询到退差价单", reqDto.getRefundNo());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退差价单号不正确");
            }
            // 审批中或审批通过的退差价单不能编辑
            if (ApproveStatusEnum.IN_APPROVAL.getValue() == oldRecord.getApproveStatus()
                    || ApproveStatusEnum.PASSED.getValue() == oldRecord.getApproveStatus()) {
                log.info("退差价单:{}的审批状态为:{} 不支持编辑", reqDto.getRefundNo(), oldRecord.getPaymentStatus());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前退差价单暂不能编辑");
            }
            // 再次判断是否已经发起过退差价了
            OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(userInfo.getBizId(), order.getOrderNo());
            if (existOrderRefundPriceSpread != null) {
                if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在审批中的退差价单，暂不能编辑该退差价单");
                }
                // 审核通过且退款未完成
                if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                        && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在退款未完成的退差价单，暂不能编辑该退差价");
                }
            }
            if (NumberUtils.INTEGER_ZERO.equals(order.getIsRefundPriceSpread())) {
                // 将该订单的标志该订单已发起过退差价操作
                orderMapper.updateIsRefundPriceSpreadByOrderId(NumberUtils.INTEGER_ONE, order.getId());
            }
            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(userInfo.getCorpId(), order.getId());
            // 只编辑退款单其他信息
            this.updateOrderRefundPriceSpreadRecord(oldRecord, userInfo, reqDto, order);
            // 删除原协议规则
            orderProductProtocolRuleMapper.delByPriceSpreadId(oldRecord.getId());
            // 保存设置的规则
            this.addSaveRules(oldRecord.getId(), orderCourse, reqDto.getRuleAddReqDtos(), userInfo);
            Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
            // 发起审批
            this.applyEvent(oldRecord, userInfo, student, order, reqDto.getRuleAddReqDtos());
        } finally {
            distributedLock.unlock(key);
        }
    }

    /**
     * Overwrites the editable fields of an existing record and saves it. The old total and paid
     * amounts are recomputed from the order at edit time, net of priceSpreadAmount. Refund way,
     * refund number, business unit and protocol code keep their creation values.
     */
    private void updateOrderRefundPriceSpreadRecord(OrderRefundPriceSpread priceSpread, CurrentUserInfo userInfo, PriceSpreadModReqDto reqDto,
                                                    Order order) {
        priceSpread.setRefundReasonId(reqDto.getRefundReasonId());
        priceSpread.setRefundAmount(reqDto.getRefundAmount());
        // For example, an order total of 50000 with 5000 already refunded as price spread stores
        // 45000.
        priceSpread.setOldTotalAmount(order.getTotalAmount() - order.getPriceSpreadAmount());
        priceSpread.setOldPaidAmount(order.getPaidAmount() - order.getPriceSpreadAmount());
        priceSpread.setAccountType(reqDto.getAccountType());
        priceSpread.setAccountName(reqDto.getAccountName());
        priceSpread.setAccountNo(reqDto.getAccountNo());
        priceSpread.setRemark(reqDto.getRemark());
        priceSpread.setUpdateBy(userInfo.getId());
        priceSpread.setUpdateTime(new Date());
        priceSpread.setApproveNo("");
        priceSpread.setApproveStatus(NumberUtils.INTEGER_ZERO);
        priceSpread.setPaymentStatus(NumberUtils.INTEGER_ZERO);
        priceSpread.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
        priceSpread.setFailReason("");
        priceSpread.setBankName(Optional.ofNullable(reqDto.getBankName()).orElse(""));
        // Like creation, the reason text is prefixed with the editor's organization name when one
        // comes back, otherwise it is the plain enum description.
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userInfo.getId());
        String refundReason = RefundPriceSpreadReasonEnum.get(reqDto.getRefundReasonId()).getDesc();
        if (orgRespDto != null && StringUtils.isNotBlank(orgRespDto.getName())) {
            refundReason = orgRespDto.getName() + "-" + refundReason;
        }
        priceSpread.setRefundReason(refundReason);
        priceSpread.setAttachmentUrls(reqDto.getAttachmentUrls());
        priceSpreadMapper.updateByPrimaryKey(priceSpread);
    }

    /**
     * Loads the order by corp id and number and rejects it if it is invoiced, not effective, has
     * no net paid amount, has too small a paid amount, or lacks required rules. It also rejects
     * orders whose refund status is not NONE or that have a paying record. Failures throw
     * BusinessException, or IllegalArgumentException from Assert for the rule list, and the order
     * is returned for use under the lock.
     */
    private Order checkIsCanRefundPriceSpread(CurrentUserInfo userInfo, List<OrderProductProtocolRuleAddReqDto> ruleReqDtos,
                                              String orderNo, Long refundAmount) {
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), orderNo);
        if (order == null) {
            log.warn("根据corpId:{}, orderNo:{}未查询到记录", userInfo.getCorpId(), orderNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单编号不合法");
        }
        // 已开票订单不能退款
        OrderExtension orderExtension = orderExtensionMapper.queryByOrderId(order.getId());
        // An order without an extension row is not treated as invoiced and passes this check.
        if(orderExtension != null  && orderExtension.getInvoiceStatus() == InvoiceStatusEnum.HAS_INVOICE.getValue()) {
            log.warn("已开票订单不能退差价 orderNo:{}, userId: {}", orderNo, userInfo.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "已开票订单不能退差价，请联系财务人员");
        }
        if (NumberUtils.INTEGER_ZERO.equals(order.getIsEffective())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无效订单不能进行退款");
        }
        log.info("paidAmount:{}, priceSpreadAmount:{}", order.getPaidAmount(), order.getPriceSpreadAmount());
        // The net paid amount subtracts earlier price-spread refunds. For example, paid 10000 with
        // 3000 refunded leaves 7000, so a refund of 8000 fails the next check while 7000 passes.
        long currentPaidAmount = order.getPaidAmount() - order.getPriceSpreadAmount();
        if (currentPaidAmount <= 0L) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已收金额小于等于0不能进行退差价操作");
        }
        if (currentPaidAmount - refundAmount < 0L) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "退差价的金额大于订单已收金额");
        }
        // Rule entries are required only when the order's protocol code has rules; otherwise the
        // list may be empty.
        if (ProtocolCodeEnum.hasRule(order.getProtocolCode())) {
            Assert.notEmpty(ruleReqDtos, "协议规则设定必传");
        }
        // Only orders whose refund status maps to NONE qualify. An order in any other refund state
        // is refused with a message about normal enrollment.
        RefundStatusEnum refundStatusEnum = RefundStatusEnum.get(order.getRefundStatus());
        if (!RefundStatusEnum.NONE.equals(refundStatusEnum)) {
            log.info("订单orderNo:{}的退费状态为:{}暂不能发起退差价操作", order.getOrderNo(), refundStatusEnum.getDesc());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名状态为正常的订单才能发起退差价操作");
        }
        // A payment still in progress on the order blocks the refund, so a payout cannot be
        // computed against a paid amount that is about to change.
        boolean hasPayingRecord = payRecordMapper.hasPayingRecord(order.getCorpId(), order.getId(),
                PayRecordBusinessTypeEnum.ORDER.getValue());
        if (hasPayingRecord) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单存在支付中的支付单，暂不能进行退差价操作");
        }
        orderContractMapper.hasNotSignedCommonContract(order.getBizId(), order.getOrderNo());
        OrderCourseScore score = scoreMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (score != null) {
            log.info("订单orderNo:{}存在审批中/审批通过的成绩，不能进行退差价操作", order.getOrderNo());
        }
        return order;
    }

    /**
     * Builds and inserts a new record in its initial state: approval and payment status 0, empty
     * approval number and fail reason, edit-account flag 0. The refund number comes from idGen.
     * The business unit is copied from the order's course row, and the protocol code from the
     * order.
     */
    private OrderRefundPriceSpread buildOrderRefundPriceSpread(CurrentUserInfo userInfo, PriceSpreadAddReqDto reqDto,
                                                               Order order, OrderCourse orderCourse) {
        OrderRefundPriceSpread priceSpread = new OrderRefundPriceSpread();
        priceSpread.setBizId(userInfo.getBizId());
        priceSpread.setCorpId(userInfo.getCorpId());
        priceSpread.setRefundNo(idGen.getNum());
        priceSpread.setRefundReasonId(reqDto.getRefundReasonId());
        priceSpread.setBizUnitCode(orderCourse.getBizUnitCode());
        priceSpread.setRefundAmount(reqDto.getRefundAmount());
        // 计算退款方式
        int refundWay = getRefundWay(reqDto, order);
        priceSpread.setRefundWay(refundWay);
        priceSpread.setOrderId(order.getId());
        priceSpread.setOrderNo(order.getOrderNo());
        // The old amounts are the order's total and paid amounts net of earlier price-spread
        // refunds. For example, total 50000 with 5000 already refunded stores 45000.
        priceSpread.setOldTotalAmount(order.getTotalAmount() - order.getPriceSpreadAmount());
        priceSpread.setOldPaidAmount(order.getPaidAmount() - order.getPriceSpreadAmount());
        priceSpread.setAccountType(reqDto.getAccountType());
        priceSpread.setAccountName(reqDto.getAccountName());
        priceSpread.setAccountNo(reqDto.getAccountNo());
        priceSpread.setRemark(reqDto.getRemark());
        priceSpread.setCreateBy(userInfo.getId());
        priceSpread.setUpdateBy(userInfo.getId());
        Date curDate = new Date();
        priceSpread.setCreateTime(curDate);
        priceSpread.setUpdateTime(curDate);
        priceSpread.setApproveNo("");
        priceSpread.setApproveStatus(NumberUtils.INTEGER_ZERO);
        priceSpread.setPaymentStatus(NumberUtils.INTEGER_ZERO);
        priceSpread.setIsNeedModAccount(NumberUtils.INTEGER_ZERO);
        priceSpread.setFailReason("");
        priceSpread.setProtocolCode(order.getProtocolCode());
        // When the user service returns an organization name, the reason text becomes that name, a
        // hyphen and the reason description; otherwise it is just the description.
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userInfo.getId());
        String refundReason = RefundPriceSpreadReasonEnum.get(reqDto.getRefundReasonId()).getDesc();
        if (orgRespDto != null && StringUtils.isNotBlank(orgRespDto.getName())) {
            refundReason = orgRespDto.getName() + "-" + refundReason;
        }
        priceSpread.setRefundReason(refundReason);
        priceSpread.setAttachmentUrls(reqDto.getAttachmentUrls());
        priceSpread.setBankName(Optional.ofNullable(reqDto.getBankName()).orElse(""));
        priceSpreadMapper.insert(priceSpread);
        return priceSpread;
    }

    /**
     * Stores per-rule amounts for a record when the product's protocol has rules. Entries are
     * saved only for rules present both in the protocol's rule list and in the request and whose
     * action needs an amount. They follow the protocol's order, and request entries with unknown
     * rule ids are ignored.
     */
    private void addSaveRules(Long priceSpreadId, OrderCourse orderCourse, List<OrderProductProtocolRuleAddReqDto> rules,
                              CurrentUserInfo userInfo) {
        Product product = productMapper.selectByPrimaryKey(orderCourse.getProductId());
        if (!ProtocolCodeEnum.hasRule(product.getProtocolCode())) {
            return;
        }
        // Duplicate protocolRuleId values in the request make Collectors.toMap throw
        // IllegalStateException, which aborts the caller's work.
        Map<Long, OrderProductProtocolRuleAddReqDto> ruleAddReqDtoMap = rules.stream().collect(
                Collectors.toMap(OrderProductProtocolRuleAddReqDto::getProtocolRuleId, Function.identity()));
        List<ProtocolRuleRespDto> respDtos = protocolService.ruleDetail(product.getProtocolCode());
        Date curDate = new Date();
        List<OrderProductProtocolRule> productProtocolRules = new ArrayList<>(respDtos.size());
        for (ProtocolRuleRespDto e : respDtos) {
            OrderProductProtocolRuleAddReqDto reqDto = ruleAddReqDtoMap.get(e.getId());
            if (reqDto == null) {
                continue;
            }
            OrderProductProtocolRule rule = new OrderProductProtocolRule();
            rule.setBizId(userInfo.getBizId());
            rule.setPriceSpreadId(priceSpreadId);
            rule.setOrderId(orderCourse.getOrderId());
            rule.setProductId(product.getId());
            rule.setProtocolRuleId(e.getId());
            rule.setCreateBy(userInfo.getId());
            rule.setCreateTime(curDate);

            if (ActionEnum.needAmount(e.getAction())) {
                // A missing amount on an amount rule fails with IllegalArgumentException, which
                // rolls back add's transaction.
                Assert.isTrue(reqDto.getAmount() != null, String.format("[%s]规则需要填写金额", e.getRuleDescription()));

                // For the downPay rule, the amount must reach the product's deposit. For example,
                // frontMoney 2000 rejects 1500 and accepts 2000.
                if (JudgeFunctionEnum.downPay.name().equals(e.getJudgeFunction())) {
                    Assert.isTrue(reqDto.getAmount() >= product.getFrontMoney(), "先交金额需大于等于定金");
                }
                ProductProtocolRule r = new ProductProtocolRule();
                BeanUtils.copyProperties(rule, r);
                // Amounts are stored as text under data type amount; for example, 150000 is stored
                // as the string 150000.
                rule.setDataType(DataTypeEnum.amount.name());
                rule.setDataValue(String.valueOf(reqDto.getAmount()));
                productProtocolRules.add(rule);
            }
        }
        if (CollectionUtils.isNotEmpty(productProtocolRules)) {
            orderProductProtocolRuleMapper.insertBatch(productProtocolRules);
        }
    }

    /**
     * Builds the multi-line text for the approval form's rule field: one description, full-width
     * colon and amount line per requested rule, in request order. Descriptions are fetched in one
     * query for all rule ids. A rule id missing from that map appends the text null.
     */
    private String getProtocolRuleApplyEventStr(List<OrderProductProtocolRuleAddReqDto> rules) {
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(rules)) {
            Set<Long> ruleIds = rules.stream().map(OrderProductProtocolRuleAddReqDto::getProtocolRuleId).collect(Collectors.toSet());
            Map<Long, String> ruleId2DescMap = protocolRuleMapper.getProtocolRuleDescById(ruleIds);
            rules.forEach(item -> {
                sb.append(ruleId2DescMap.get(item.getProtocolRuleId()));
                sb.append("：");
                // Amounts are divided by 10000 and shown with two decimals; for example, 150000
                // gives 15.00. A null amount leaves the value empty.
                sb.append(item.getAmount() == null ? "" : BigDecimal.valueOf(item.getAmount() / 10000.0f)
                        .setScale(2, RoundingMode.HALF_DOWN).toString());
                sb.append("\n");
            });
        }

        return sb.toString();
    }

    /**
     * Submits the approval for a record through oaApi and saves the returned approval number with
     * IN_APPROVAL. The approver chain is passed explicitly: an optional first node for branch
     * course-adviser submitters, then the inner-office course-adviser node and the headquarters
     * finance node. Form fields are filled by matching each template control's first title text.
     */
    private void applyEvent(OrderRefundPriceSpread priceSpread, CurrentUserInfo userInfo, Student student, Order order,
                           List<OrderProductProtocolRuleAddReqDto> rules) {
        // The submitter must have a WeWork user id because it becomes both the creator and the
        // notified user of the approval.
        String weworkUserId = userInfo.getWeworkUserId();
        if (StringUtils.isBlank(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，暂不能发起退款审批流程");
        }
        // 查询审批模板
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(),
                FlowTemplateTypeEnum.REFUND.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置退款审批模板，暂不能发起退款审批流程");
        }
        // 审批流程
        // 1、分校课程顾问：【招生主管】/【分校校长】-【课程顾问（内勤岗）】-【总部财务】
        // 2、其他角色：【课程顾问（内勤岗）】-【总部财务】
        Set<String> firstApprover = Sets.newHashSet();
        Set<String> secondApprover = Sets.newHashSet();
        Set<String> thirdApprover = Sets.newHashSet();

        // 总部审批角色
        Map<String, List<String>> headWeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                Sets.newHashSet("营销主管", "课程顾问（内勤岗）", "总部财务"));
        // The flag stays 1 unless the current role is the branch course-adviser role. In that case
        // it becomes 0, a first approval node is added, and the value is also sent in the form's
        // Number control.
        int isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ONE;
        if ("课程顾问（分校）".equals(userInfo.getCurRole().getRoleName())) {
            Map<String, List<String>> branchSchoolWeworkUserIds = scrmUserService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(
                    userInfo.getCorpId(), userInfo.getId(), Sets.newHashSet("招生主管", "分校校长"));

            // At least one of the two branch roles must have users; users from either role, or
            // both, form the first node.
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
        // 第二级的审批人员
        if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("课程顾问（内勤岗）")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
        }
        secondApprover.addAll(headWeworkUserIds.get("课程顾问（内勤岗）"));
        // 第三级的审批人员
        if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("总部财务")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【总部财务】角色的用户");
        }
        thirdApprover.addAll(headWeworkUserIds.get("总部财务"));

        // 获取课程信息
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        Product product = productMapper.selectByPrimaryKey(course.getProductId());
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(order.getCorpId(), product.getExamTypeCode());
        try {
            // 解析退费功能审批模板详情
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(),
                    TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();
            // One access token serves both the attachment uploads and the approval submission.
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            // 上传企微获取附件id
            String attachmentUrls = priceSpread.getAttachmentUrls();
            List<String> mediaIds = new ArrayList<>();
            if(StringUtils.isNotBlank(attachmentUrls)) {
                // Attachments are stored as a bracketed, quoted list. For example, ["u1","u2"] is
                // stripped to "u1","u2", split on commas, and each quoted entry is stripped to u1
                // and u2 before upload.
                String[] attachments = attachmentUrls.substring(1, attachmentUrls.length() - 1).split(",");
                for (String url : attachments) {
                    mediaIds.add(this.getMediaId(token,
                            url.substring(1, url.length() - 1), "file"));
                }
            }

            // 提交审批流程
            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // With useTemplateApprover set to 0, the node list built below supplies the approvers.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            if(isBranchSchoolCourseAdviser == NumberUtils.INTEGER_ZERO) {
                // 第一级审批人员（招生主管/分校校长）
                NodeApprover nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                nodeApprover.setUserId(firstApprover);
                nodeApprovers.add(nodeApprover);
            }

            // 第二级审批人员（课程顾问内勤岗）
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(secondApprover);
            nodeApprovers.add(nodeApprover);

            // 第三级审批人员（总部财务）
            nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(thirdApprover);
            nodeApprovers.add(nodeApprover);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);

            // 填充退差价审批的表单内容
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                // 默认文本控件
                content.setControl("Text");
                Value value = new Value();
                String textName = control.getProperty().getTitle().get(0).getText();
                switch (textName) {
                    case "退款单类型":
                        value.setText("退差价");
                        break;
                    case "退款单编号":
                        value.setText(priceSpread.getRefundNo());
                        break;
                    case "订单编号":
                        value.setText(order.getOrderNo());
                        break;
                    case "协议退费规则":
                        StrIdDto strIdDto = new StrIdDto();
                        strIdDto.setId(order.getOrderNo());
                        value.setText(getProtocolRuleApplyEventStr(rules));
                        break;
                    // The student name, course name and refund reason cases also each add one
                    // summary entry, in the order their controls appear in the template.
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
                    case "退款原因":
                        value.setText(priceSpread.getRefundReason());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("退款原因：" + priceSpread.getRefundReason());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "退款类型":
                        value.setText("");
                        break;
                    // For example, a refund amount of 150000 is sent as 15.00, the same scaling as
                    // the rule text.
                    case "退款金额":
                        value.setText(BigDecimal.valueOf(priceSpread.getRefundAmount() / 10000.0f)
                                .setScale(2, RoundingMode.HALF_DOWN).toString());
                        break;
                    case "退款方式":
                        value.setText(RefundWayEnum.get(priceSpread.getRefundWay()).getDesc());
                        break;
                    case "账号姓名":
                        value.setText(priceSpread.getAccountName());
                        break;
                    case "收款账号":
                        value.setText(priceSpread.getAccountNo());
                        break;
                    case "新课程编号":
                        value.setText("");
                        break;
                    case "新课程名称":
                        value.setText("");
                        break;
                    case "优惠后总价":
                        value.setText("");
                        break;
                    case "成绩结果":
                        value.setText("");
                        break;
                    case "备注":
                        value.setText(priceSpread.getRemark());
                        break;
                    case "附件":
                        // The attachment control switches to type File and lists every media id
                        // uploaded above, in attachment order.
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
                        // 1为是0为否
                        content.setControl("Number");
                        value.setNewNumber(String.valueOf(isBranchSchoolCourseAdviser));
                        break;
                    default:
                        break;
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            applyEventReq.setNotifyType(1);
            // The submitter is the only user placed on the notify list.
            applyEventReq.setNotifyer(Lists.newArrayList(weworkUserId));
            log.info("applyEventReq:{}", applyEventReq);
            // Once this call returns, the approval exists. The row then stores its number and
            // IN_APPROVAL, and updateApproveStatus later finds the row by corp id and that number.
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);

            // 更新发起审批的申请编号
            priceSpread.setApproveNo(applyEventResp.getSpNo());
            priceSpread.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            priceSpread.setUpdateTime(new Date());
            priceSpreadMapper.updateByPrimaryKey(priceSpread);
        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起退差价审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }

    /**
     * 计算退款方式
     * 退款金额 + 已成功按原路返回的款项总金额  > 线上支付成功总金额  退款方式：转账
     * 退款金额 + 已成功按原路返回的款项总金额  <= 线上支付成功总金额 退款方式：按原路返回
     */
    private int getRefundWay(PriceSpreadAddReqDto reqDto, Order order) {
        // 前端手动选择退款方式
        if (Objects.nonNull(reqDto.getRefundWay())) {
            return reqDto.getRefundWay();
        }
        // 第三方线上支付成功总金额
        Long onlinePaidAmount = payRecordMapper.getOnlinePaidAmountByParams(order.getCorpId(), order.getId(),
                PayRecordBusinessTypeEnum.ORDER.getValue());
        if (Objects.isNull(onlinePaidAmount)) {
            onlinePaidAmount = 0L;
        }
        // 退差价单按原路返回退款成功总金额
        Long refundSuccessAmount = priceSpreadMapper.getRefundSuccessAmountByParams(order.getBizId(),
                order.getOrderNo(), RefundWayEnum.REFUND_THE_SAME_WAY.getValue());
        if (Objects.isNull(refundSuccessAmount)) {
            refundSuccessAmount = 0L;
        }
        if ((reqDto.getRefundAmount() + refundSuccessAmount) > onlinePaidAmount) {
            return RefundWayEnum.TRANSFER.getValue();
        }
        return RefundWayEnum.REFUND_THE_SAME_WAY.getValue();
    }

    /**
     * Turns a page of records into list rows using one batched query per related table: users,
     * protocols, order courses, courses, products and students. The results are keyed into maps,
     * so a missing related row only leaves its fields null. Collectors.toMap expects one order
     * course per order id and throws on duplicates.
     */
    private List<PriceSpreadListRespDto> buildPriceSpreadListResult(List<OrderRefundPriceSpread> priceSpreads,
                                                                    String corpId) {
        Set<Long> userIds = Sets.newHashSet();
        userIds.addAll(priceSpreads.stream().map(OrderRefundPriceSpread::getCreateBy).collect(Collectors.toSet()));
        userIds.addAll(priceSpreads.stream().map(OrderRefundPriceSpread::getSalesId).collect(Collectors.toSet()));
        Map<Long, String> userId2NameMap = null;
        try {
            // Creator and sales names share one lookup; if it fails, both name fields stay unset
            // for every row.
            userId2NameMap = scrmUserService.getNameByIds(userIds);
        } catch (Exception ex) {
            log.error("调用scrm getNameByIds接口发生异常:", ex);
        }
        Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();
        Set<Long> orderIds = priceSpreads.stream().map(OrderRefundPriceSpread::getOrderId).collect(Collectors.toSet());
        List<OrderCourse> orderCourses = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
        Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourses.stream().collect(
                Collectors.toMap(OrderCourse::getOrderId, Function.identity()));
        Set<Long> courseIds = orderCourses.stream().map(OrderCourse::getCourseId).collect(Collectors.toSet());
        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
        Map<Long, Course> courseId2CourseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
        Set<Long> productIds = orderCourses.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        Map<Long, Product> productId2ProductMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
        Set<Long> studentIds = priceSpreads.stream().map(OrderRefundPriceSpread::getStudentId).collect(Collectors.toSet());
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentId2StudentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));
        // Mobile masking is decided once, from the first student's biz id, and applied to every
        // row of the page.
        boolean isNeedMaskMobile = commonService.isNeedMaskMobile(students.get(0).getBizId());
        List<PriceSpreadListRespDto> priceSpreadListRespDtos = Lists.newArrayList();
        for (OrderRefundPriceSpread priceSpread : priceSpreads) {
            PriceSpreadListRespDto respDto = new PriceSpreadListRespDto();
            priceSpreadListRespDtos.add(respDto);
            respDto.setRefundNo(priceSpread.getRefundNo());
            respDto.setOrderNo(priceSpread.getOrderNo());
            respDto.setTuitionFee(priceSpread.getTotalAmount());
            respDto.setDiscountAmount(priceSpread.getDiscountAmount());
            respDto.setPaidAmount(priceSpread.getPaidAmount());
            respDto.setBankName(priceSpread.getBankName());
            if (MapUtils.isNotEmpty(protocolCode2NameMap)) {
                respDto.setProtocolTypeName(protocolCode2NameMap.get(priceSpread.getProtocolCode()));
            }
            if (MapUtils.isNotEmpty(studentId2StudentMap)) {
                Student student = studentId2StudentMap.get(priceSpread.getStudentId());
                if (Objects.nonNull(student)) {
                    respDto.setStudentName(student.getStudentName());
                    respDto.setMobile(student.getMobile());
                    // 开通隐藏手机号功能后列表手机号需要隐藏中间四位
                    if (isNeedMaskMobile) {
                        respDto.setMobile(BaseUtils.maskMobile(student.getMobile()));
                    }
                }
            }
            OrderCourse orderCourse = orderId2OrderCourseMap.get(priceSpread.getOrderId());
            if (Objects.nonNull(orderCourse)) {
                Course course = courseId2CourseMap.get(orderCourse.getCourseId());
                if (Objects.nonNull(course)) {
                    respDto.setCourseName(course.getCourseName());
                    respDto.setCourseStartDate(course.getStartDate());
                    respDto.setCourseEndDate(course.getEndDate());
                }
                Product product = productId2ProductMap.get(orderCourse.getProductId());
                if (Objects.nonNull(product)) {
                    respDto.setDays(product.getDays());
                    respDto.setNights(product.getNights());
                }
            }
            respDto.setRefundAmount(priceSpread.getRefundAmount());
            respDto.setRefundWay(priceSpread.getRefundWay());
            RefundWayEnum refundWayEnum = RefundWayEnum.get(priceSpread.getRefundWay());
            if (Objects.nonNull(refundWayEnum)) {
                respDto.setRefundWayDesc(refundWayEnum.getDesc());
            }
            respDto.setRefundReasonId(priceSpread.getRefundReasonId());
            RefundPriceSpreadReasonEnum spreadReasonEnum = RefundPriceSpreadReasonEnum.get(priceSpread.getRefundReasonId());
            if (Objects.nonNull(spreadReasonEnum)) {
                respDto.setRefundReason(spreadReasonEnum.getDesc());
            }
            // Stored reason text, when present, overrides the enum description set just above.
            if (StringUtils.isNotBlank(priceSpread.getRefundReason())) {
                respDto.setRefundReason(priceSpread.getRefundReason());
            }
            respDto.setApproveNo(priceSpread.getApproveNo());
            respDto.setApproveStatus(priceSpread.getApproveStatus());
            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(priceSpread.getApproveStatus());
            if (Objects.nonNull(approveStatusEnum)) {
                respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }
            respDto.setPaymentStatus(priceSpread.getPaymentStatus());
            PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(priceSpread.getPaymentStatus());
            if (Objects.nonNull(paymentStatusEnum)) {
                respDto.setPaymentStatusDesc(paymentStatusEnum.getDesc());
            }
            respDto.setRemark(priceSpread.getRemark());
            if (MapUtils.isNotEmpty(userId2NameMap)) {
                respDto.setSalesName(userId2NameMap.get(priceSpread.getSalesId()));
                respDto.setCreatorName(userId2NameMap.get(priceSpread.getCreateBy()));
            }
            respDto.setCreateTime(priceSpread.getCreateTime());
            respDto.setIsNeedModAccount(priceSpread.getIsNeedModAccount());
            respDto.setFailReason(priceSpread.getFailReason());
        }
        return priceSpreadListRespDtos;
    }

    /**
     * Starts the payout after approval passes. It runs only while the payment status is 0, so a
     * repeated pass callback does nothing. Positive amounts go to refundOrTrans for same-way
     * refunds and to trans otherwise, tagged with the PRICE_SPREAD mark plus the refund number.
     */
    private void applyPayment(OrderRefundPriceSpread priceSpread) {
        if (!NumberUtils.INTEGER_ZERO.equals(priceSpread.getPaymentStatus())) {
            log.warn("退差价单refundNo:{}的打款状态为:{}，已发起过退款操作", priceSpread.getRefundNo(),
                    priceSpread.getPaymentStatus());
            return;
        }
        RefundOrTransDto refundOrTransDto = new RefundOrTransDto();
        refundOrTransDto.setBizId(priceSpread.getBizId());
        refundOrTransDto.setCorpId(priceSpread.getCorpId());
        // 系统发起，操作人为-1
        refundOrTransDto.setUserId(NumberUtils.LONG_MINUS_ONE);
        refundOrTransDto.setBusinessType(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue());
        refundOrTransDto.setBusinessDataId(priceSpread.getId());
        refundOrTransDto.setBizRefundNo(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark() + priceSpread.getRefundNo());
        refundOrTransDto.setOrderNo(priceSpread.getOrderNo());
        refundOrTransDto.setRefundAmount(priceSpread.getRefundAmount());
        // The payout carries the enum reason description, not the stored reason text with its
        // organization prefix.
        refundOrTransDto.setRefundReason(RefundPriceSpreadReasonEnum.get(priceSpread.getRefundReasonId()).getDesc());
        refundOrTransDto.setAccountType(priceSpread.getAccountType());
        // 收款账号
        refundOrTransDto.setRecAccNo(priceSpread.getAccountNo());
        refundOrTransDto.setBankName(priceSpread.getBankName());
        // 账号姓名
        refundOrTransDto.setRecAccName(priceSpread.getAccountName());
        RefundWayEnum refundWayEnum = RefundWayEnum.get(priceSpread.getRefundWay());
        log.info("退差价单refundNo:{}退款方式为:{}", priceSpread.getRefundNo(), refundWayEnum.getDesc());
        // A zero amount sends no payout call at all.
        if (refundOrTransDto.getRefundAmount() > 0L) {
            if (RefundWayEnum.REFUND_THE_SAME_WAY.getValue() == refundWayEnum.getValue()) {
                refundPaymentService.refundOrTrans(refundOrTransDto, priceSpread.getBizUnitCode());
            } else {
                refundPaymentService.trans(refundOrTransDto, priceSpread.getBizUnitCode());
            }
        }
        // 待付款：退款金额是0时直接标记该笔支付单为已打款状态
        Integer status = refundOrTransDto.getRefundAmount() == 0L ?
                PaymentStatusEnum.COMPLETED_PAYMENT.getValue() : PaymentStatusEnum.WAIT_PAYMENT.getValue();
        priceSpreadMapper.updatePaymentStatusById(status, null, NumberUtils.LONG_MINUS_ONE, priceSpread.getId());
    }

    /**
     * Moves a record out of WAIT_PAYMENT only. A missing record or any other current status leaves
     * it untouched; for example, a reject arriving after ON_PAYMENT is ignored. The reason is
     * stored along with the new status.
     */
    private void updatePaymentStatus(String refundNo, String refuseReason, int paymentStatus) {
        OrderRefundPriceSpread priceSpread = priceSpreadMapper.selectByRefundNo(refundNo);
        if (priceSpread == null) {
            log.info("根据refundNo:{}未查询到记录", refundNo);
            return;
        }
        if (PaymentStatusEnum.WAIT_PAYMENT.getValue() != priceSpread.getPaymentStatus()) {
            log.info("退差价单refundNo:{}的退款状态为:{}", refundNo,
                    PaymentStatusEnum.get(priceSpread.getPaymentStatus()).getDesc());
            return;
        }
        priceSpreadMapper.updatePaymentStatusById(paymentStatus, refuseReason, NumberUtils.LONG_MINUS_ONE,
                priceSpread.getId());
    }


    /**
     * Records a payout that failed on the payee account. A missing record or one already completed
     * is left alone. Otherwise the record becomes FAILED with the reason stored and
     * isNeedModAccount raised, which modAccount requires before it accepts new account details.
     */
    private void handleRefundTransWrongAccountEvent(String refundNo, String refuseReason) {
        log.info("handleRefundTransWrongAccountEvent,refundNo:{}", refundNo);
        OrderRefundPriceSpread priceSpread = priceSpreadMapper.selectByRefundNo(refundNo);
        if (Objects.isNull(priceSpread)) {
            log.warn("根据refundNo:{}未查询到订单退差价单", refundNo);
            return;
        }
        if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == priceSpread.getPaymentStatus()) {
            log.warn("退款单:{}的退款状态为已退款，放弃处理", refundNo);
            return;
        }
        // 支付失败修改支付状态，并将点击编辑账号按钮的状态置为1
        priceSpread.setIsNeedModAccount(NumberUtils.INTEGER_ONE);
        String target = scrmUserService.getWeworkUserIdByUserId(priceSpread.getCreateBy());
        // A failed reminder is only logged, so the status change below still happens.
        try {
            scrmRemindService.sendMsg(priceSpread.getCorpId(), target,
                    MessageFormat.format(REFUND_FAILED_REMIND_STR[0], refundNo, refuseReason));
        } catch (Exception e) {
            log.error("remindForWaitPayOrder: 推送百家云提醒失败，e:", e);
        }
        priceSpread.setFailReason(refuseReason);
        priceSpread.setPaymentStatus(PaymentStatusEnum.FAILED.getValue());
        priceSpread.setUpdateTime(new Date());
        priceSpreadMapper.updateByPrimaryKey(priceSpread);
    }

    /**
     * Records a payout completed offline. Under a lock on the refund number, it skips missing or
     * already completed records. It then writes one payment detail, passes it to the finance
     * service, marks the record COMPLETED_PAYMENT and records the amount against the order.
     */
    private void handleMarkRefundSuccessEvent(String refundNo, PayEvent payEvent) {
        log.info("priceSpread handleMarkRefundSuccessEvent, refundNo:{}", refundNo);
        distributedLock.lock(refundNo, "", 3, 180L, 3000L);
        try {
            OrderRefundPriceSpread priceSpread = priceSpreadMapper.selectByRefundNo(refundNo);
            if (priceSpread == null) {
                log.warn("根据refundNo:{}未查询到订单退差价单", refundNo);
                return;
            }
            if (PaymentStatusEnum.COMPLETED_PAYMENT.getValue() == priceSpread.getPaymentStatus()) {
                log.warn("订单退差价单打款状态已经为已打款, 放弃处理");
                return;
            }
            // 组装打款记录数据
            List<RefundPaymentDetail> refundPaymentDetails = Lists.newArrayList();
            RefundPaymentDetail refundPaymentDetail = new RefundPaymentDetail();
            refundPaymentDetails.add(refundPaymentDetail);
            refundPaymentDetail.setBizId(priceSpread.getBizId());
            refundPaymentDetail.setCorpId(priceSpread.getCorpId());
            refundPaymentDetail.setBusinessDataType(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getValue());
            refundPaymentDetail.setBusinessDataId(priceSpread.getId());
            refundPaymentDetail.setBizRefundNum(priceSpread.getRefundNo());
            refundPaymentDetail.setRefundAmount(priceSpread.getRefundAmount());
            // The event's unique id is stored as the request id and its event time as the success
            // time; the creator is the system user -1.
            refundPaymentDetail.setRequestId(payEvent.getUniqueId());
            refundPaymentDetail.setChannelTypeName("线下退款");
            refundPaymentDetail.setRefundSuccessTime(payEvent.getEventTime());
            refundPaymentDetail.setOrderNum(priceSpread.getOrderNo());
            refundPaymentDetail.setOutOrderNum(priceSpread.getOrderNo());
            refundPaymentDetail.setRefundNum(priceSpread.getRefundNo());
            refundPaymentDetail.setCreateBy(NumberUtils.LONG_MINUS_ONE);
            refundPaymentDetail.setCreateTime(new Date());
            refundPaymentDetailMapper.batchInsert(refundPaymentDetails);

            // 调用退款流水记录接口
            priceSpreadFinanceService.handleRefundSuccessEvent(priceSpread, refundPaymentDetails);
            // 标记支付成功
            priceSpreadMapper.updatePaymentStatusById(PaymentStatusEnum.COMPLETED_PAYMENT.getValue(), null,
                    NumberUtils.LONG_MINUS_ONE, priceSpread.getId());
            // 更新该订单退差价总金额
            orderMapper.updatePriceSpreadAmountByOrderId(priceSpread.getRefundAmount(), priceSpread.getOrderId());
        } finally {
            distributedLock.unlock(refundNo);
        }

    }

    /**
     * Enriches payment query rows for display. Ids are collected first and each related table is
     * loaded once, keyed by id or code. Each row is then filled with names and with amounts
     * derived from the stored old values and the order's price-spread amount.
     */
    private List<PriceSpreadPaymentRecordRespDto> buildList(CurrentUserInfo currentUserInfo, List<PriceSpreadPaymentQueryResult> queryResults) {
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> salesIds = new HashSet<>();
        for (PriceSpreadPaymentQueryResult r : queryResults) {
            productIds.add(r.getProductId());
            courseIds.add(r.getCourseId());
            studentIds.add(r.getStudentId());
            // The sales id is optional. Null ids stay out of the name lookup, and their rows get
            // no sales name.
            Optional.ofNullable(r.getSalesId()).ifPresent(e -> salesIds.add(e));
        }
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));
        Map<Long, String> salesMap = scrmUserService.getNameByIds(salesIds);
        String corpId = currentUserInfo.getCorpId();
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        Set<String> examTypeCodes = products.stream().map(Product::getExamTypeCode).collect(Collectors.toSet());
        Map<Long, Product> productMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndNameByCorpId(corpId);
        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(corpId);
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndNameByCorpId(corpId);
        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Map<Long, Course> courseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));

        List<PriceSpreadPaymentRecordRespDto> respDtos = new ArrayList<>(queryResults.size());
        for (PriceSpreadPaymentQueryResult r : queryResults) {
            PriceSpreadPaymentRecordRespDto respDto = new PriceSpreadPaymentRecordRespDto();
            BeanUtils.copyProperties(r, respDto);
            respDto.setStudentName(studentMap.get(r.getStudentId()).getStudentName());
            respDto.setMobile(studentMap.get(r.getStudentId()).getMobile());
            if (Objects.nonNull(r.getSalesId())) {
                respDto.setSalesName(salesMap.get(r.getSalesId()));
            }
            Product product = productMap.get(r.getProductId());
            respDto.setBizUnitName(bizUnitCode2NameMap.get(product.getBizUnitCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(product.getProductTypeCode()));
            respDto.setProtocolName(protocolCode2NameMap.get(r.getProtocolCode()));
            respDto.setProductName(product.getName());
            respDto.setCourseName(courseMap.get(r.getCourseId()).getCourseName());
            respDto.setExamTypeName(examTypeCode2NameMap.get(product.getExamTypeCode()));
            // Worked example: old total 50000, discount 5000 and stay fee 2000 give 47000; a
            // price-spread amount of 3000 makes the new total 44000. With old paid 40000 the new
            // paid is 37000, leaving a remaining 7000, which is clamped to 0 if paid exceeds
            // total.
            respDto.setOldTotalAmount(r.getOldTotalAmount() - r.getDiscountAmount() + r.getStayFee());
            respDto.setNewTotalAmount(respDto.getOldTotalAmount() - r.getPriceSpreadAmount());
            respDto.setNewPaidAmount(r.getOldPaidAmount() - r.getPriceSpreadAmount());
            respDto.setRemainAmount(
                    (respDto.getNewTotalAmount() - respDto.getNewPaidAmount()) >= 0 ?
                            respDto.getNewTotalAmount() - respDto.getNewPaidAmount() :
                            0
            );
            respDto.setRefundReason(RefundPriceSpreadReasonEnum.get(r.getRefundReasonId()).getDesc());
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Downloads the attachment URL to a local file and uploads it as material of the given type,
     * returning the media id for the approval's File control. Any failure becomes a
     * BusinessException with an upload-failed message, which applyEvent passes on as the
     * user-facing message.
     */
    private String getMediaId(String token, String url, String type) {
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
