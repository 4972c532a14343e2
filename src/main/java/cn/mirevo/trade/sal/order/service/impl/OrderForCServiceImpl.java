/*
 * Serves the customer-facing order pages opened from an official-account login. userAuthRedirect
 * writes openId, bizId, corpId, appId and unionId into a Redis hash keyed by prefix + "openId:" +
 * openId, puts the openId on the HTTP session, and redirects to the order list or the bind-mobile
 * page. Most other entry points call getRedisStoreData first to read that hash back, resolve the
 * student by openId and then by unionId, and scope their queries to that student. The order list
 * and order detail are read-only views. payOrder opens a WeChat JSAPI payment through PayService,
 * and cancelPay closes one at the pay gateway before marking the local record canceled. detail
 * needs no session, because it starts from an SMS link number.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.pay.business.component.PayCertBackgroundService;
import cn.mirevo.pay.business.dto.request.OrderCloseRequest;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import cn.mirevo.pay.business.dto.response.OrderCloseData;
import cn.mirevo.pay.business.enums.PayChannelType;
import cn.mirevo.pay.business.service.PayOrderService;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ContractSignStatusEnum;
import cn.mirevo.trade.common.enums.ContractTypeEnum;
import cn.mirevo.trade.common.enums.ContractUsedTypeEnum;
import cn.mirevo.trade.common.enums.OrderTypeEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.IpUtils;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.course.dto.CourseQueryResult;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.OrderContractSms;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderQualifier;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderContractSmsMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderQualifierMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dto.StudentInfoRespDto;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.JudgeFunctionEnum;
import cn.mirevo.trade.sal.discount.dto.QualifierDto;
import cn.mirevo.trade.sal.order.dto.OrderDto;
import cn.mirevo.trade.sal.order.dto.PayRecordDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.JsApiConfigDataReqDto;
import cn.mirevo.trade.sal.order.req.OrderPayForCReqDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.ContractRespDto;
import cn.mirevo.trade.sal.order.resp.OrderContractRespDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailForCRespDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.resp.OrderPayForCRespDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.order.service.OrderDiscountService;
import cn.mirevo.trade.sal.order.service.OrderForCService;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.PayService;
import cn.mirevo.trade.sal.order.service.StudentService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.service.TradeStudentService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmOfficialMsgService;
import com.kuaike.scrm.common.service.ScrmOfficialService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.JsApiCofnigData;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class OrderForCServiceImpl implements OrderForCService {
    private static final Logger log = LoggerFactory.getLogger(OrderForCServiceImpl.class);

    @Autowired
    private OrderContractMapper orderContractMapper;
    @Resource
    private OrderMapper orderMapper;
    @Autowired
    private OrderContractSmsMapper orderContractSmsMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private StudentMapper studentMapper;
    /**
     * Redirect target used by userAuthRedirect when no unionId is known, or when the unionId finds
     * no student with a mobile number.
     */
    @Value("${trade.order.bindMobileUrl}")
    private String bindMobileUrl;

    /**
     * Redirect target used by userAuthRedirect when the unionId resolves to a student who already
     * has a mobile number.
     */
    @Value("${trade.order.orderListUrl}")
    private String orderListUrl;

    /**
     * Session attribute that holds the openId. It is the only link from an HTTP session to the
     * Redis login hash, so removing it ends the login even while the hash still exists.
     */
    private static final String CLIENT_OAUTH_OPEN_ID = "CLIENT_OAUTH_OPEN_ID";
    @Autowired
    private TradeStudentService tradeStudentService;

    @Autowired
    private PayService payService;

    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;

    @Resource
    private ProductProtocolRuleService productProtocolRuleService;

    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;

    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;

    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private StudentService studentService;

    @Resource
    private OrderQualifierMapper orderQualifierMapper;

    @Resource
    private OrderDiscountService orderDiscountService;

    @Resource
    private NodeService nodeService;

    @Autowired
    private ScrmOfficialService scrmOfficialService;

    @Resource
    private PayChannelMapper payChannelMapper;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Autowired
    private ScrmOfficialMsgService scrmOfficialMsgService;

    /**
     * Stores the per-openId login hash that userAuthRedirect writes and getRedisStoreData reads.
     */
    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Prefix of the login hash key. The full key, prefix + "openId:" + openId, is built the same
     * way in getSession, userAuthRedirect and getRedisStoreData, so a change to the format must be
     * made in all three.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Resource
    private PayCertBackgroundService payCertBackgroundService;

    @Resource
    private PayOrderService payOrderService;

    @Resource
    private OrderService orderService;

    /**
     * Builds one order's detail for the logged-in student. It resolves the student from the
     * session, loads the order by code within the student's corpId and checks ownership. It then
     * adds order amounts, student info, the optional qualifier, payment records and the current
     * contract.
     */
    @Override
    public OrderDetailRespDto orderDetail(StrIdDto reqDto, HttpSession session) {
        //获取订单id
        String orderNo = reqDto.getId();
        log.info("order detail orderNo:{}", orderNo);

        //获取redis数据
        Map<String, String> redisStoreData = getRedisStoreData(session);
        String openId = redisStoreData.get("openId");
        // The hash gets a 120-minute lifetime at login. Once it is gone, entries is empty, bizId
        // is null and this parse throws NumberFormatException.
        Long bizId = Long.parseLong(redisStoreData.get("bizId"));
        String unionId = redisStoreData.get("unionId");
        // 获取学员
        StudentInfoRespDto studentInfoRespDto = tradeStudentService.getStudentInfoByOfficialOpenId(bizId,
                openId);

        // Falls back to the unionId only when the openId lookup misses. The unionId is tried only
        // when it is non-blank, because userAuthRedirect may have stored an empty one.
        if (studentInfoRespDto == null && StringUtils.isNotBlank(unionId)) {
            studentInfoRespDto = tradeStudentService.getStudentInfoByUnionId(bizId, unionId);
        }

        if (studentInfoRespDto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "学员信息不存在");
        }

        String corpId = studentInfoRespDto.getCorpId();
        //获取订单
        Order order = orderMapper.selectByCode(corpId, orderNo);
        Assert.notNull(order, "订单不存在");
        Student orderStudent = studentMapper.selectByPrimaryKey(order.getStudentId());
        // An order counts as the caller's only when its student has the same mobile as the session
        // student. A mismatch raises the same "order does not exist" message as a missing order,
        // so a foreign order looks the same as an absent one.
        if (orderStudent == null || !StringUtils.equals(orderStudent.getMobile(), studentInfoRespDto.getMobile())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单不存在");
        }

        //获取订单课程
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
        Assert.notNull(orderCourse, "订单课程不存在");

        // An order with a pay record still in progress is shown as PAYING. The status is changed
        // only on the in-memory entity, and nothing here writes it back.
        final List<Long> payingOrderIds = payRecordMapper.selectPayingBizIdsByIds(corpId, Sets.newHashSet(order.getId()), PayRecordBusinessTypeEnum.ORDER.getValue());
        if (payingOrderIds.contains(order.getId())) {
            order.setPayStatus(PayStatusEnum.PAYING.getValue());
        }


        OrderDetailRespDto respDto = new OrderDetailRespDto();
        //订单信息
        OrderDto orderDto = getOrderDto(order, orderCourse);
        respDto.setOrderDto(orderDto);
        //学员信息
        StudentDto studentDto = studentService.getStudentInfo(order.getStudentId());
        respDto.setStudentDto(studentDto);

        //资格审核相关
        OrderQualifier orderQualifier = orderQualifierMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.nonNull(orderQualifier)) {
            QualifierDto qualifierDto = new QualifierDto();
            BeanUtils.copyProperties(orderQualifier, qualifierDto);
            respDto.setQualifierDto(qualifierDto);
        }

        //支付流水
        List<PayRecordDto> payRecordDtos = payService.getPayRecordDtos(corpId, order.getId(), PayRecordBusinessTypeEnum.ORDER.getValue());
        respDto.setPaymentDtos(payRecordDtos);

        //合同
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(bizId, order.getOrderNo(), ContractUsedTypeEnum.ORDER.getValue());
        if (Objects.nonNull(orderContract)) {
            OrderContractRespDto orderContractRespDto = new OrderContractRespDto();
            BeanUtils.copyProperties(orderContract, orderContractRespDto);
            if (orderContract.getIsArchived() == 1) {
                orderContractRespDto.setIsArchivedDsc("已归档");
            } else {
                orderContractRespDto.setIsArchivedDsc("未归档");
            }
            orderContractRespDto.setContractTypeDesc("正常合同");
            // Contract type 2 gets the abolition-contract label. Any other value keeps the
            // normal-contract label set just above.
            if (NumberUtils.INTEGER_TWO.equals(orderContract.getContractType())) {
                orderContractRespDto.setContractTypeDesc("废除合同");
            }
            orderContractRespDto.setSignStatus(orderContract.getStatus());
            orderContractRespDto.setSignStatusDesc(ContractSignStatusEnum.get(orderContractRespDto.getSignStatus()).getDesc());
            //废除合同的时候，原合同的状态与废除合同的状态和描述
            orderContractRespDto.setOriginContractSignStatus(orderContract.getStatus());
            orderContractRespDto.setOriginContractSignStatusDesc(ContractSignStatusEnum.get(orderContract.getStatus()).getDesc());
            if (NumberUtils.INTEGER_TWO.equals(orderContract.getContractType())) {
                // For an abolition contract, the original is loaded by originContractId and its
                // approval number is shown. The approval status is copied only when that number is
                // non-blank.
                OrderContract originOrderContract = orderContractMapper.selectByBizIdAndContractId(bizId, orderContract.getOriginContractId());
                orderContractRespDto.setOriginContractSignStatus(originOrderContract.getStatus());
                orderContractRespDto.setOriginContractSignStatusDesc(ContractSignStatusEnum.get(originOrderContract.getStatus()).getDesc());
                //当前合同是废除合同时，合同的审批编号应该显示原始合同的审批编号
                orderContractRespDto.setApproveNo(originOrderContract.getApproveNo());
                if (StringUtils.isNotBlank(originOrderContract.getApproveNo())) {
                    orderContractRespDto.setApproveStatus(originOrderContract.getStatus());
                }
            }
            respDto.setOrderContractRespDto(orderContractRespDto);
        }

        return respDto;
    }

    /**
     * Reads the login values, then deletes both the Redis hash and the session attribute and
     * returns the values joined without separators. For example, openId o1, bizId 7, appId wx1 and
     * corpId c1 give "openId:o1bizId:7appId:wx1corpId:c1".
     */
    @Override
    public String getSession(HttpSession session) {
        Map<String, String> redisStoreData = getRedisStoreData(session);
        String openId = redisStoreData.get("openId");
        Long bizId = Long.parseLong(redisStoreData.get("bizId"));
        String corpId = redisStoreData.get("corpId");
        String appId = redisStoreData.get("appId");
        String result = "openId:" + openId +"bizId:" + bizId +"appId:" + appId + "corpId:" + corpId;
        String tokenKey = redisKeyPrefix + "openId:" + openId;
        // The hash and the session attribute are both removed. After this, any call through
        // getRedisStoreData fails with "please log in" because the attribute is gone.
        redisTemplate.delete(tokenKey);
        session.removeAttribute(CLIENT_OAUTH_OPEN_ID);
        return result;
    }

    /**
     * Order amount fields are computed by OrderService, so the list, detail and payment views
     * share one calculation.
     */
    private OrderDto getOrderDto(Order order, OrderCourse orderCourse){
        return orderService.getOrderDto(order, orderCourse);
    }


    /**
     * Builds the contract-signing view reached from an SMS link. The link's num finds the SMS
     * record, which supplies the corpId, order number and usage type, so no session or student
     * lookup is involved.
     */
    @Override
    public OrderDetailForCRespDto detail(StrIdDto reqDto) {
        log.info("order detailForC reqDto:{}", reqDto);
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }

        //通过num查找到订单信息
        OrderContractSms orderContractSms = orderContractSmsMapper.selectByNum(reqDto.getId());
        if (Objects.isNull(orderContractSms)) {
            log.info("根据num:{}未查询到记录", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        //获取订单信息
        Order order = orderMapper.selectByCode(orderContractSms.getCorpId(), orderContractSms.getOrderNo());
        // 查询课程商品信息
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(orderContractSms.getCorpId(), order.getId());
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        Product product = productMapper.selectByPrimaryKey(orderCourse.getProductId());

        // 查询学员信息
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());


        OrderDetailForCRespDto respDto = new OrderDetailForCRespDto();
        respDto.setCourseName(course.getCourseName());
        respDto.setCourseStartTime(course.getStartDate());
        respDto.setCourseEndTime(course.getEndDate());
        respDto.setClassHour(product.getClassHour());
        respDto.setAddress(student.getAddress());

        respDto.setOrderNo(order.getOrderNo());
        respDto.setPrice(product.getPrice());
        respDto.setDiscountAmount(order.getDiscountAmount());
        respDto.setPaidAmount(order.getPaidAmount());

        respDto.setStudentName(student.getStudentName());
        respDto.setMobile(student.getMobile());
        respDto.setIdNo(student.getIdNo());
        respDto.setAddress(student.getAddress());
        respDto.setUsedType(orderContractSms.getUsedType());

        // Signing is allowed by default, which also covers orders that have no contracts yet.
        int isCanSign = 1;

        //获取全部合同
        List<OrderContract> orderContracts = orderContractMapper.selectByBizIdAndOrderNo(order.getBizId(), order.getOrderNo(),orderContractSms.getUsedType());
        if (CollectionUtils.isNotEmpty(orderContracts)) {
            List<ContractRespDto> contracts = Lists.newArrayList();
            respDto.setContracts(contracts);
            for (OrderContract orderContract : orderContracts) {
                ContractRespDto contractRespDto = new ContractRespDto();
                contracts.add(contractRespDto);
                contractRespDto.setContractId(orderContract.getContractId());
                contractRespDto.setViewUrl(orderContract.getViewUrl());
                contractRespDto.setDownloadUrl(orderContract.getDownloadUrl());
                contractRespDto.setContractType(orderContract.getContractType());
                // Type and status descriptions come from the enum lookups. Each stored code
                // therefore needs a matching enum entry for the description to resolve.
                contractRespDto.setContractTypeDesc(ContractTypeEnum.get(orderContract.getContractType()).getDesc());
                contractRespDto.setStatus(orderContract.getStatus());
                contractRespDto.setStatusDesc(ContractSignStatusEnum.get(orderContract.getStatus()).getDesc());
            }

            //判断合同是否可以签署
            OrderContract latelyContract = orderContracts.get(orderContracts.size() - 1);
            if (latelyContract.getStatus() == ContractSignStatusEnum.SIGNED.getValue() || latelyContract.getStatus() == ContractSignStatusEnum.ARCHIVED.getValue()) {
                isCanSign = 0;
            }

        }
        respDto.setIsCanSign(isCanSign);

        return respDto;
    }

    /**
     * Lists every order whose student has the session student's mobile within the session corpId.
     * Unlike orderDetail, an unresolved student yields an empty list instead of an error.
     */
    @Override
    public List<OrderListRespDto> list(HttpSession session) {
        Map<String, String> redisStoreData = getRedisStoreData(session);
        String openId = redisStoreData.get("openId");
        Long bizId = Long.parseLong(redisStoreData.get("bizId"));
        String unionId = redisStoreData.get("unionId");
        String corpId = redisStoreData.get("corpId");

        //openId获取手机号
        StudentInfoRespDto studentInfoRespDto = tradeStudentService.getStudentInfoByOfficialOpenId(bizId,
                openId);

        if (studentInfoRespDto == null && StringUtils.isNotBlank(unionId)) {
            studentInfoRespDto = tradeStudentService.getStudentInfoByUnionId(bizId, unionId);
        }

        if (studentInfoRespDto == null) {
            log.info("没有找到学员信息: openId:{}, unionId: {}", openId, unionId);
            return Collections.emptyList();
        }
        log.info("query client c order list corpId:{}, mobile: {}", corpId, studentInfoRespDto.getMobile());

        //获取订单
        List<OrderQueryResult> orderQueryResults = orderMapper.queryOrderListByMobile(corpId, studentInfoRespDto.getMobile());


        List<OrderListRespDto> resultList = Lists.newArrayList();

        // Student, course and order ids are gathered in one pass. Students, courses, paying
        // records and protocol rules can then each be fetched in a single batch query instead of
        // one query per order.
        Set<Long> studentIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> orderIds = new HashSet<>();
        for (OrderQueryResult o : orderQueryResults) {
            OrderListRespDto respDto = new OrderListRespDto();
            studentIds.add(o.getStudentId());
            orderIds.add(o.getId());
            courseIds.add(o.getCourseId());
        }

        List<Student> students = studentMapper.selectByIds(studentIds);


        log.info("query client c order list  corpId: {}, courseIds:{}", corpId, courseIds);
        List<Course> courses = courseMapper.selectByIds(corpId, courseIds);
        // Collectors.toMap throws IllegalStateException on duplicate keys. These maps rely on ids
        // being unique in the returned rows.
        Map<Long, Course> courseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));

        final List<Long> payingOrderIds = payRecordMapper.selectPayingBizIdsByIds(corpId, orderIds, PayRecordBusinessTypeEnum.ORDER.getValue());

        Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
        // The protocol-rule map is keyed by order id, so at most one rule per order is expected.
        // It stays empty when no order has a rule.
        List<OrderProtocolRule> orderProtocolRules = orderProtocolRuleMapper.selectByOrderIds(corpId, orderIds);
        if (CollectionUtils.isNotEmpty(orderProtocolRules)) {
            oprMap = orderProtocolRules.stream().collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
        }
        for (OrderQueryResult o : orderQueryResults) {
            // As in orderDetail, an order with an in-progress pay record is shown as PAYING. This
            // status then feeds the pay-button rule below.
            if(payingOrderIds.contains(o.getId())){
                o.setPayStatus(PayStatusEnum.PAYING.getValue());
            }
            OrderListRespDto respDto = new OrderListRespDto();
            BeanUtils.copyProperties(o, respDto);
            //学员名字
            respDto.setStudentName(studentMap.get(o.getStudentId()).getStudentName());
            //商品名字
            if (courseMap.get(o.getCourseId()) != null) {
                respDto.setCourseName(courseMap.get(o.getCourseId()).getCourseName());
            }

            //支付状态描述
            respDto.setPayStatusDesc(PayStatusEnum.get(o.getPayStatus()).getDesc());
            if (respDto.getPayStatus() == PayStatusEnum.PAID.getValue()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }
            if (RefundStatusEnum.NONE.getValue() != respDto.getRefundStatus()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }
            // Paying is offered only for orders with no refund that are unpaid or part-paid. For
            // example, a PAID order or one with any refund status gets false here and skips the
            // protocol check.
            respDto.setCanPayRequest(RefundStatusEnum.NONE.getValue() == o.getRefundStatus() && (PayStatusEnum.UN_PAY.getValue() == o.getPayStatus() || PayStatusEnum.PART_PAID.getValue() == o.getPayStatus()));
            if (respDto.getCanPayRequest()) {
                // Only orders with a down-payment protocol are narrowed further. Before the down
                // payment, paying stays allowed. Afterwards, it is allowed only while the
                // protocol's current action is payment or paymentRemain and that action is
                // unfinished. Orders without a rule keep the result above.
                Optional.ofNullable(oprMap.get(o.getId())).ifPresent(opr -> {
                    if (opr.getDownPayProtocol()) {
                        if (!opr.getDownPaid()) {
                            respDto.setCanPayRequest(true);
                        } else {
                            boolean isCanPayRequest = (ActionEnum.payment.name().equals(opr.getAction()) ||
                                    ActionEnum.paymentRemain.name().equals(opr.getAction())) &&
                                    !opr.getActionFinished() ? true : false;
                            respDto.setCanPayRequest(isCanPayRequest);
                        }
                    }
                });
            }
            //剩余支付金额
            respDto.setRemainAmount(
                    respDto.getTotalAmount() + respDto.getStayFee() -
                            respDto.getDiscountAmount() - respDto.getPaidAmount());


            //最新的订单金额
            respDto.setTotalAmount(respDto.getTotalAmount() + respDto.getStayFee());

            // The remainder is total + stay fee − discount − paid. For example, 10000 + 500 − 1000
            // − 3000 gives 6500, and the shown total becomes 10500. The recomputation replaces the
            // values set at the earlier checks, so paid or refund-status orders are forced back to
            // 0 here.
            if (respDto.getPayStatus() == PayStatusEnum.PAID.getValue()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }
            if (RefundStatusEnum.NONE.getValue() != respDto.getRefundStatus()) {
                respDto.setRemainAmount(NumberUtils.LONG_ZERO);
            }

            resultList.add(respDto);
        }
        return resultList;
    }

    /**
     * Opens a JSAPI payment for an order. It resolves the student and order, fills a pay request
     * from the order amounts, channel and client details, and asks PayService to create the pay
     * record. That record's extra data goes back to the page as payData.
     */
    @Override
    @Transactional
    public OrderPayForCRespDto payOrder(OrderPayForCReqDto reqDto, HttpSession session,
                                        HttpServletRequest request) {
        reqDto.validateParams();
        //获取openId
        Map<String, String> redisStoreData = getRedisStoreData(session);
        String openId = redisStoreData.get("openId");
        Long bizId = Long.parseLong(redisStoreData.get("bizId"));
        String appId = redisStoreData.get("appId");
        String unionId = redisStoreData.get("unionId");

        // getRedisStoreData checks only the session attribute. An expired or incomplete hash can
        // still yield no openId, which is caught here.
        if (StringUtils.isEmpty(openId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请先登录");
        }
        // 获取学员
        StudentInfoRespDto studentInfoRespDto = tradeStudentService.getStudentInfoByOfficialOpenId(bizId,
                openId);
        // Here the unionId fallback runs without a blank check, unlike the other lookups.
        if (studentInfoRespDto == null) {
            studentInfoRespDto = tradeStudentService.getStudentInfoByUnionId(bizId, unionId);
        }

        Order order = orderMapper.selectByCode(studentInfoRespDto.getCorpId(), reqDto.getOrderNo());
        if (order == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "订单不存在");
        }
        // Course code, name and the amount parts come from OrderService.queryOrderAmount. The
        // total below is derived from them.
        QueryOrderAmountRespDto amountRespDto = queryOrderAmount(order);
        PayRequestReqDto payRequestReqDto = new PayRequestReqDto();
        payRequestReqDto.setBizOrderNum(order.getOrderNo());
        // The charged amount is the client's requested amount, which may be less than the payable
        // total below, so part payments are possible.
        payRequestReqDto.setAmount(reqDto.getAmount());
        payRequestReqDto.setBusinessType(PayRecordBusinessTypeEnum.ORDER.getValue());
        payRequestReqDto.setBusinessDataId(order.getId());
        payRequestReqDto.setProductId(amountRespDto.getCourseCode());
        payRequestReqDto.setSubject(amountRespDto.getCourseName());
        // The payable total is total + stay fee − discount − carried amount − price spread. For
        // example, 10000 + 500 − 1000 − 2000 − 0 gives 7500.
        payRequestReqDto.setTotalAmount(
                amountRespDto.getTotalAmount()
                        + amountRespDto.getStayFee() -
                        amountRespDto.getDiscountAmount() - amountRespDto.getCarriedAmount()
                        - order.getPriceSpreadAmount()
        );
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        payRequestReqDto.setBizUnitCode(orderCourse.getBizUnitCode());
        // The pay channel is the bizId's WeChat JSAPI channel. A business without one gets a
        // business error before any pay record is created.
        PayChannel payChannel = payChannelMapper.selectPayByChannelType(bizId, PayChannelType.WEIXIN_JSAPI.getValue());
        if (payChannel == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户没配置公众号支付");
        }
        payRequestReqDto.setPayChannelId(payChannel.getId());
        payRequestReqDto.setBizId(bizId);
        payRequestReqDto.setCorpId(order.getCorpId());

        // The client IP, openId and app id are passed to the pay layer as a JSON string in
        // extraParams.
        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("spbillCreateIp", IpUtils.getIp(request));
        extraParams.put("openid", openId);
        extraParams.put("wxAppId", appId);

        payRequestReqDto.setExtraParams(JsonUtil.toStr(extraParams));
        log.info("payRequestReqDto: {}", JSON.toJSONString(payRequestReqDto));

        PayRecord payRecord = payService.pay(payRequestReqDto);
        String extra = payRecord.getExtraData();
        log.info("pay order get extra: {}", extra);
        OrderPayForCRespDto respDto = new OrderPayForCRespDto();
        respDto.setPayId(payRecord.getId());
        respDto.setPayData(extra);
        return respDto;
    }

    /**
     * Closes an in-progress payment for the logged-in student. The pay record must belong to an
     * order of the same student. The close request is signed and sent to the pay gateway, and the
     * local record becomes CANCELED only after the gateway reports success.
     */
    @Override
    public void cancelPay(IdDto reqDto, HttpSession session) {
        reqDto.validateParams();
        log.info("cancel req: {}", JSON.toJSONString(reqDto));
        Map<String, String> redisStoreData = getRedisStoreData(session);
        Long bizId = Long.parseLong(redisStoreData.get("bizId"));
        StudentInfoRespDto studentInfoRespDto = tradeStudentService.getStudentInfoByOfficialOpenId(bizId,
                redisStoreData.get("openId"));
        if (studentInfoRespDto == null && StringUtils.isNotBlank(redisStoreData.get("unionId"))) {
            studentInfoRespDto = tradeStudentService.getStudentInfoByUnionId(bizId, redisStoreData.get("unionId"));
        }
        PayRecord payRecord = payRecordMapper.selectByPrimaryKey(reqDto.getId());
        if (payRecord == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "支付记录不存在");
        }
        Order order = orderMapper.selectByPrimaryKey(payRecord.getBusinessDataId());
        // 只能取消本人订单的支付单
        Student orderStudent = order == null ? null : studentMapper.selectByPrimaryKey(order.getStudentId());
        // The record counts as the caller's only when the order's student has the same corpId and
        // mobile as the session student. Every failing case gives the same "pay record does not
        // exist" message as a missing record.
        if (studentInfoRespDto == null || orderStudent == null
                || !StringUtils.equals(orderStudent.getCorpId(), studentInfoRespDto.getCorpId())
                || !StringUtils.equals(orderStudent.getMobile(), studentInfoRespDto.getMobile())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "支付记录不存在");
        }
        // 关闭支付单
        OrderCloseRequest orderCloseRequest = new OrderCloseRequest();
        orderCloseRequest.setOrderNum(payRecord.getOutTradeNum());
        // The request id is the business type's mark followed by a UUID with its hyphens removed,
        // which is 32 hex characters.
        String requestId = PayRecordBusinessTypeEnum.get(payRecord.getBusinessType()).getMark() + UUID
                .randomUUID()
                .toString()
                .replace("-", "");
        orderCloseRequest.setRequestId(requestId);
        // The business unit code and sign node select the pay setting whose appId and secret
        // authenticate the close request.
        String bizUnitCode = getBizUnitCode(payRecord.getCorpId(), payRecord.getBusinessType(),
                payRecord.getBusinessDataId());
        Long signNodeId = payService.getSignNodeId(payRecord.getBusinessType(), payRecord.getBusinessDataId());
        PaySetting paySetting = payService.getPaySetting(payRecord.getCorpId(), payRecord.getBizId(), bizUnitCode,
                signNodeId, order.getCompanyTag());
        orderCloseRequest.setAppId(paySetting.getAppId());
        orderCloseRequest.setSecret(paySetting.getSecret());
        log.info("cancelPay,orderNum:{}, requestId:{}", payRecord.getOutTradeNum(), requestId);

        BaseResponse<OrderCloseData> baseResponse = null;
        // Signing and closing share one try block. An exception in either is logged and rethrown
        // as a business error with a generic "try again later" message.
        try {
            String sign = payCertBackgroundService.getSign(orderCloseRequest);
            orderCloseRequest.setSign(sign);
            baseResponse = payOrderService.closeOrder(orderCloseRequest);
            log.info("cancelPay,baseResponse:{}",baseResponse);
        } catch (Exception e) {
            log.error("关闭支付单失败，失败原因", e);
            String tipMsg = "系统开小差了，请稍后重试";
            if(Objects.nonNull(baseResponse)){
                tipMsg = baseResponse.getMsg();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        // The gateway answered but refused the close. Its message is passed on, and the local
        // record keeps its status.
        if (!baseResponse.isSuccess()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, baseResponse.getMsg());
        }
        // The local record is marked canceled only after the gateway confirmed the close. This
        // keeps the two sides in step.
        payRecordMapper.updateStatusById(PayStatusEnum.CANCELED.getValue(), reqDto.getId());
    }

    /**
     * Returns the order course's business unit code for ORDER pay records. It returns an empty
     * string for other business types or when the order is missing.
     */
    private String getBizUnitCode(String corpId, Integer businessType, Long businessDataId) {
        String result = "";
        if (PayRecordBusinessTypeEnum.ORDER.getValue() == businessType) {
            Order order = orderMapper.selectByPrimaryKey(businessDataId);
            if (order != null) {
                OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
                result = orderCourse.getBizUnitCode();
            }
        }
        return result;
    }

    /**
     * Login entry from the official-account OAuth callback. It stores the caller's identity in a
     * Redis hash, ties the session to it through the openId attribute, and redirects based on
     * whether the student already has a mobile number.
     */
    @Override
    public void userAuthRedirect(Long bizId, String appId, String openId, String corpId, HttpServletResponse response, HttpSession session) throws IOException {
        log.info("公众访问我的订单 openId:{}, bizId:{}, appId: {}", openId, bizId, appId);
        HashOperations<String, String, String> hash = redisTemplate.opsForHash();
        String tokenKey = redisKeyPrefix + "openId:" + openId;

        hash.put(tokenKey, "openId", openId);
        hash.put(tokenKey, "bizId", bizId.toString());
        hash.put(tokenKey, "corpId", corpId);
        String queryAppId = appId;
        // A comma-separated appId keeps only its second part. For example, "wxA,wxB" gives "wxB",
        // which is both stored and used to look up the unionId.
        if (appId.contains(",")) {
            queryAppId = appId.split(",")[1];
        }
        hash.put(tokenKey, "appId", queryAppId);

        log.info("set session: openId:{}, bizId: {}, appId: {}, corpId: {}", openId, bizId, queryAppId, corpId);
        // The unionId is resolved from the app id and openId. It may be blank, which later sends
        // the caller to the bind-mobile page.
        String unionId = scrmOfficialMsgService.queryUnionIdAppIdOpenId(queryAppId, openId);
        hash.put(tokenKey, "unionId", unionId);
        // This attribute is what getRedisStoreData reads. Without it, the hash written above can't
        // be reached from this session.
        session.setAttribute(CLIENT_OAUTH_OPEN_ID, openId);

        // 根据unionId查询学员，已有手机号则跳转订单列表，否则跳转绑定手机号
        redisTemplate.expire(tokenKey, 120L, TimeUnit.MINUTES);
        // The hash now lives 120 minutes from this login, and each new login resets that time.
        // Only a unionId that finds a student with a mobile leads to the order list.
        if (StringUtils.isNotBlank(unionId)) {

            // 获取学员
            StudentInfoRespDto studentInfoRespDto = tradeStudentService.getStudentInfoByUnionId(bizId, unionId);
            if (studentInfoRespDto != null && StringUtils.isNotBlank(studentInfoRespDto.getMobile())) {
                response.sendRedirect(orderListUrl);
                return;
            }
        }
        response.sendRedirect(bindMobileUrl);
    }

    /**
     * Builds JS-API configuration for the given page url under the session's bizId. The page uses
     * it to call the official-account JS interfaces, such as starting a payment.
     */
    @Override
    public JsApiCofnigData getJsApiConfigData(JsApiConfigDataReqDto reqDto, HttpSession session) {
        reqDto.validateParams();
        Map<String, String> redisStoreData = getRedisStoreData(session);
        JsApiCofnigData jsApiConfigData = scrmOfficialService.generateJsApiData(Long.parseLong(redisStoreData.get("bizId")), reqDto.getUrl());
        log.info("jsApiConfigData: {}", jsApiConfigData);
        return jsApiConfigData;
    }

    /**
     * Public helper that delegates to OrderService. payOrder uses it to get the course and amount
     * parts of the payable total.
     */
    public QueryOrderAmountRespDto queryOrderAmount(Order order) {
        return orderService.queryOrderAmount(order);
    }

    /**
     * Returns the login hash for the session's openId. It throws "please log in" when the session
     * has no openId attribute.
     */
    @Override
    public Map<String, String> getRedisStoreData(HttpSession session) {
        //获取openId
        String openId = (String) session.getAttribute(CLIENT_OAUTH_OPEN_ID);
        log.info("openid get store data openId: {}", openId);
        if (StringUtils.isBlank(openId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请先登录");
        }
        HashOperations<String, String, String> hash = redisTemplate.opsForHash();
        String tokenKey = redisKeyPrefix + "openId:" + openId;

        // entries returns an empty map when the key has expired or was deleted. Callers then get
        // null for every field instead of an error here.
        return hash.entries(tokenKey);
    }
}
