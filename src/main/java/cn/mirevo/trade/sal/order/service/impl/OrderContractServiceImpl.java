/*
 * Runs the electronic-contract lifecycle of an order: sign preconditions, sign SMS and link
 * records, remote contract creation, abandon approval and status callbacks. sendSignSms and
 * generateContractUrl write OrderContractSms rows keyed by a generated num. getUrl later resolves
 * such a num, creates the contract through scrmContractService when the order has none of that
 * used type, and returns a sign, view or download URL. Abandoning runs abandonContract, then the
 * updateApproveStatus callback, then getUrl creating the abandon contract, then
 * handleContractStatus marking the origin abandoned. getParams picks one paddingProtocol helper
 * per protocol code to fill the template fields.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ContractSignStatusEnum;
import cn.mirevo.trade.common.enums.ContractTypeEnum;
import cn.mirevo.trade.common.enums.ContractUsedTypeEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.CorpProtocol;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.OrderContractSms;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderContractSmsMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderQualifierMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.order.req.ContractCommonReqDto;
import cn.mirevo.trade.sal.order.resp.OrderContractUrlRespDto;
import cn.mirevo.trade.sal.order.resp.SmsRespDto;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import cn.mirevo.trade.sal.order.service.OrderProtocolRuleService;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.wework.sdk.api.OaApi;

import com.fasc.open.api.bean.common.Actor;
import com.fasc.open.api.v5_1.req.signtask.AddActorsTempInfo;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmContractService;
import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.kuaike.scrm.common.utils.FadadaClient;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.kuaike.scrm.dal.contract.entity.ContractTemplate;
import com.kuaike.scrm.dal.contract.mapper.ContractTemplateMapper;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.GetContractUrlTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderQualifier;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.order.req.AbandonContractReqDto;
import cn.mirevo.trade.sal.order.req.GetUrlReqDto;
import cn.mirevo.trade.sal.order.req.TransferProtocolDto;
import cn.mirevo.trade.sal.order.resp.OrderContractRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import com.google.common.base.Functions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.service.dto.req.ContractSignReqDto;
import com.kuaike.scrm.common.service.dto.req.CreateContractReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContractRespDto;
import com.kuaike.scrm.common.service.dto.resp.ContractSignRespDto;
import com.kuaike.scrm.common.service.dto.resp.ContractStatusDto;
import java.math.BigDecimal;
import java.util.Optional;
import org.springframework.transaction.annotation.Transactional;

/**
 * Contract service implementation. The paddingProtocol*Params helpers fill the parameter
 * map of a protocol from exam type, price, discount and refund rule data.
 * Builds protocol parameter maps for the different contract kinds, the abandon-contract
 * parameters, and creates order contracts.
 */
@Slf4j
@Service
public class OrderContractServiceImpl implements OrderContractService {

    /**
     * Only smsList uses it, to read the send status of each SMS task detail; its failures are
     * logged and do not fail the list.
     */
    @Resource
    private ScrmSmsService scrmSmsService;
    /**
     * Resolves creator names for smsList and the wework user ids of the role whose members become
     * the first approver in applyEvent.
     */
    @Resource
    private ScrmUserService scrmUserService;
    /**
     * Supplies the num appended to orderDetailUrl and stored on the OrderContractSms row; getUrl
     * finds that row by the num alone.
     */
    @Resource
    private IdGen idGen;
    /**
     * Remote contract operations used here: opened and auto-sign checks, customer registration,
     * template keys, create, sign URL, transfer and abandon.
     */
    @Resource
    private ScrmContractService scrmContractService;
    /**
     * Supplies the product's protocol rules, which getParams adjusts with price-spread overrides
     * and hands to the padding helpers.
     */
    @Resource
    private ProductProtocolRuleService productProtocolRuleService;
    /**
     * Supplies the corp access token that applyEvent passes to oaApi.applyEvent.
     */
    @Resource
    private ApproveTokenService approveTokenService;
    /**
     * Opens the abandon approval in applyEvent; the sp number it returns is stored on the contract
     * and matched later by updateApproveStatus.
     */
    @Resource
    private OaApi oaApi;
    /**
     * Guards getUrl with a per-order key so concurrent link opens for one order do not each create
     * a contract.
     */
    @Resource
    private RedisDistributedLock distributedLock;
    /**
     * Used for the usage balance check in checkIsCanSign and to create the sign task in
     * sendSignSms.
     */
    @Resource
    private FadadaClient fadadaClient;
    /**
     * Rows of type 1 record sign tasks started by sendSignSms; rows of type 2 hold the link made
     * by generateContractUrl and read by getContractUrl and getUrl.
     */
    @Resource
    private OrderContractSmsMapper orderContractSmsMapper;
    /**
     * Maps an order's protocol code to a CorpProtocol, whose contract template id and code drive
     * contract creation and parameter filling.
     */
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private OrderMapper orderMapper;
    /**
     * Only consulted for downPaid, in the down-payment branch of checkIsCanSign.
     */
    @Resource
    private OrderProtocolRuleService orderProtocolRuleService;
    /**
     * One row per created contract; new rows start with isCurrent 1, and a replaced contract is
     * set to 0 so the current-contract lookups return its successor.
     */
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private OrderQualifierMapper orderQualifierMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    /**
     * Holds the abandon approval template JSON that applyEvent parses into form controls.
     */
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    /**
     * Receives the sign-contract event built by syncToCustomerEventBySignContract.
     */
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    /**
     * Read twice: checkIsCanSign blocks signing on an unfinished latest price-spread record, and
     * getParams uses the latest completed one to override rule amounts.
     */
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    /**
     * Per price-spread record overrides of protocol rule amounts, read in getParams.
     */
    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;
    /**
     * Only sendSignSms reads it, for the template name passed to the sign task.
     */
    @Resource
    private ContractTemplateMapper contractTemplateMapper;
    /**
     * MessageFormat pattern filled with the course name as {0} and the contract link as {1}.
     */
    @Value("${normal.sms}")
    private String normalContractSmsContent;
    /**
     * MessageFormat pattern filled with a contract id as {0} (the current or the origin one, by
     * branch) and the link as {1}.
     */
    @Value("${abandon.sms}")
    private String abandonContractSmsContent;
    /**
     * MessageFormat pattern filled with the origin contract id as {0} and the link as {1}.
     */
    @Value("${resign.sms}")
    private String resignContractSmsContent;
    /**
     * Two properties joined with /contract?p=; the generated num is appended, so num N yields a
     * link ending in /contract?p=N.
     */
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}/contract?p=")
    private String orderDetailUrl;
    /**
     * In hours: getUrl fetches a new sign URL once signUrlCreateTime is older than this; e.g. 2
     * means 7,200,000 ms.
     */
    @Value("${refresh.sign.url.interval}")
    private Integer refreshSignUrlInterval;
    /**
     * Sent as the source of the customer-center sign event.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;

    /**
     * Lists the contract SMS rows of an order for the user's business, adding creator name and
     * send status. Both remote lookups are best effort: an exception leaves its map null, so every
     * row then falls back to no creator name and status 0.
     */
    @Override
    public List<SmsRespDto> smsList(StrIdDto reqDto) {
        // Every lookup below is scoped by this user's business id, so an order number from another
        // business yields an empty list.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("smsList, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        // reqDto.getId() carries the order number here, not a numeric id.
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }

        // 获取订单短信列表
        List<OrderContractSms> smsList = orderContractSmsMapper.selectListByBizIdAndOrderNo(userInfo.getBizId(),
                reqDto.getId());
        // No rows returns an empty list without any remote call.
        if (CollectionUtils.isEmpty(smsList)) {
            return Collections.emptyList();
        }

        // 获取短信发送状态
        Set<Long> detailIds = smsList.stream().map(OrderContractSms::getSmsTaskDetailId).collect(Collectors.toSet());
        // Stays null when the call throws; the isNotEmpty checks below treat null like an empty
        // map.
        Map<Long, Integer> detailId2StatusMap = null;
        try {
            detailId2StatusMap = scrmSmsService.getSendStatusBySmsTaskDetailIds(detailIds);
        } catch (Exception e) {
            log.error("调用scrm getSendStatusBySmsTaskDetailIds接口发生异常:", e);
        }

        // 获取创建者姓名
        Set<Long> creatorIds = smsList.stream().map(OrderContractSms::getCreateBy).collect(Collectors.toSet());
        Map<Long, String> creatorId2NameMap = null;
        try {
            creatorId2NameMap = scrmUserService.getNameByIds(creatorIds);
        } catch (Exception e) {
            log.error("调用scrm getNameByIds接口发生异常:", e);
        }

        List<SmsRespDto> respDtos = Lists.newArrayList();
        for (OrderContractSms contractSms : smsList) {
            SmsRespDto smsRespDto = new SmsRespDto();
            respDtos.add(smsRespDto);
            smsRespDto.setContent(contractSms.getContent());
            smsRespDto.setCreateTime(contractSms.getCreateTime());
            // A creator missing from the map leaves creatorName unset instead of failing the whole
            // list.
            if (MapUtils.isNotEmpty(creatorId2NameMap) && creatorId2NameMap.containsKey(contractSms.getCreateBy())) {
                smsRespDto.setCreatorName(creatorId2NameMap.get(contractSms.getCreateBy()));
            }
            // Default for rows the status map does not cover; reported 1 becomes 成功, 2 becomes 失败,
            // and any other reported value is kept as status with the 发送中 text.
            smsRespDto.setStatus(NumberUtils.INTEGER_ZERO);
            smsRespDto.setStatusDesc("发送中");

            // Rows are matched by smsTaskDetailId, which sendSignSms fills with the numeric sign
            // task id and generateContractUrl with 0.
            if (MapUtils.isNotEmpty(detailId2StatusMap) && detailId2StatusMap.containsKey(contractSms.getSmsTaskDetailId())) {
                int status = detailId2StatusMap.get(contractSms.getSmsTaskDetailId());
                smsRespDto.setStatus(status);
                if (status == NumberUtils.INTEGER_ONE) {
                    smsRespDto.setStatusDesc("成功");
                } else if (status == NumberUtils.INTEGER_TWO) {
                    smsRespDto.setStatusDesc("失败");
                }
            }
        }
        return respDtos;
    }

    /**
     * Starts a sign task for the order's student through fadadaClient and, when a task id comes
     * back, flags the order and records a type 1 SMS row. checkIsCanSign runs first and returns
     * the current contract of the used type, which chooses the message template and may trigger
     * creation of a replacement contract.
     */
    @Override
    public void sendSignSms(ContractCommonReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // validateParams runs before anything is read, so an invalid request reaches no lookup.
        reqDto.validateParams();
        log.info("order contract sendSignSms reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        String corpId = userInfo.getCorpId();
        // reqDto.getId() is the order number; a missing order is rejected inside checkIsCanSign,
        // after its remote opened and balance checks.
        Order order = orderMapper.selectByCode(corpId, reqDto.getId());

        //校验是否可以发起签约
        OrderContract orderContract = checkIsCanSign(order, userInfo.getBizId(), corpId, reqDto.getId(), reqDto.getUsedType());
        // 获取订单购买这门课的学员
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        ContractTemplate contractTemplate = contractTemplateMapper.selectByPrimaryKey(reqDto.getTemplateId());

        List<AddActorsTempInfo> actorTempInfoList = Lists.newArrayList();
        AddActorsTempInfo addActorsTempInfo = new AddActorsTempInfo();
        Actor actor = new Actor();
        // The student is the single actor: a person allowed only to sign, whose account name and
        // notification address are the mobile, notified when the task starts and finishes.
        actor.setActorId("参与方2");
        actor.setActorType("person");
        actor.setActorName(student.getStudentName());
        actor.setPermissions(Arrays.asList("sign"));
        actor.setAccountName(student.getMobile());
        actor.setSendNotification(true);
        actor.setNotifyType(Arrays.asList("start","finish"));
        actor.setNotifyAddress(student.getMobile());
        addActorsTempInfo.setActor(actor);
        actorTempInfoList.add(addActorsTempInfo);
        // 组装短信请求参数
        ScrmSendSmsReqDto scrmSendSmsReqDto = new ScrmSendSmsReqDto();
        scrmSendSmsReqDto.setBizId(userInfo.getBizId());
        scrmSendSmsReqDto.setCorpId(userInfo.getCorpId());
        scrmSendSmsReqDto.setUserId(userInfo.getId());
        scrmSendSmsReqDto.setMobile(student.getMobile());
        // One num serves both the link in the message and the stored SMS row, so the link in the
        // text points back to this row.
        String num = idGen.getNum();
        String content = "";
        // Template choice: no current contract uses the normal text; a normal contract without
        // origin uses normal when not signed and abandon when waiting to abandon; a normal
        // contract with origin uses resign when not signed and abandon when waiting; any other
        // contract type uses abandon when not signed and resign when signed or archived. Any other
        // status leaves content empty.
        if (orderContract == null) {
            // 首次签约
            content = MessageFormat.format(normalContractSmsContent, course.getCourseName(), orderDetailUrl + num);
        } else if (orderContract.getContractType() == ContractTypeEnum.NORMAL.getValue()) {
            if (StringUtils.isBlank(orderContract.getOriginContractId())) {
                // 首次签约
                if (orderContract.getStatus() == ContractSignStatusEnum.NOT_SIGN.getValue()) {
                    // 未签约
                    content = MessageFormat.format(normalContractSmsContent, course.getCourseName(), orderDetailUrl + num);
                } else if (orderContract.getStatus() == ContractSignStatusEnum.WAIT_ABANDON.getValue()) {
                    // 待作废
                    content = MessageFormat.format(abandonContractSmsContent, orderContract.getContractId(),orderDetailUrl + num);
                }
            } else {
                // 有过签约
                if (orderContract.getStatus() == ContractSignStatusEnum.NOT_SIGN.getValue()) {
                    // 未签约
                    content = MessageFormat.format(resignContractSmsContent, orderContract.getOriginContractId(),orderDetailUrl + num);
                } else if (orderContract.getStatus() == ContractSignStatusEnum.WAIT_ABANDON.getValue()) {
                    // 待作废
                    content = MessageFormat.format(abandonContractSmsContent, orderContract.getContractId(),orderDetailUrl + num);
                }
            }
        } else {
            // 作废合同
            if (orderContract.getStatus() == ContractSignStatusEnum.NOT_SIGN.getValue()) {
                // For an abandon-type contract {0} is its origin contract id, whereas the
                // normal-contract waiting branches pass the current contract id.
                content = MessageFormat.format(abandonContractSmsContent, orderContract.getOriginContractId(),orderDetailUrl + num);
            } else if (orderContract.getStatus() == ContractSignStatusEnum.SIGNED.getValue() ||
                orderContract.getStatus() == ContractSignStatusEnum.ARCHIVED.getValue()) {
                // 作废合同已签约或已归档，按重新签约发送短信
                content = MessageFormat.format(resignContractSmsContent, orderContract.getOriginContractId(),orderDetailUrl + num);

                //查询这笔订单是否已经生成了未签约的普通合同
                boolean hasNotSignedResignContract = orderContractMapper.hasNotSignedCommonContract(order.getBizId(), order.getOrderNo());
                // A new normal contract is created only when none unsigned exists yet, so repeated
                // sends reuse it; the abandon contract then stops being current and later lookups
                // return the new one.
                if (!hasNotSignedResignContract) {
                    // 这地方需要生成合同
                    CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(order.getCorpId(), order.getProtocolCode());
                    // The empty template id makes createContract fall back to the CorpProtocol's
                    // contract template.
                    createContract(order, student, corpProtocol, orderContract.getOriginContractId(), reqDto.getUsedType(), "");
                    orderContractMapper.updateIsCurrent(NumberUtils.INTEGER_ZERO, orderContract.getId());
                }
            }
        }
        scrmSendSmsReqDto.setContent(content);
        String signTaskId;
        try {
            // 首次签约时还没有合同
            String contractId = Objects.isNull(orderContract) ? "" : orderContract.getContractId();
            // The task uses the template named in the request and the request's open corp id; a
            // non-null task id is the only success signal checked afterwards.
            signTaskId = fadadaClient.createSignTaskWithTemplate(contractId, contractTemplate.getTemplateName(), reqDto.getOpenCorpId(), actorTempInfoList);
            if (Objects.nonNull(signTaskId)) {
                // Flag 1 on the order records that a sign task was created for it.
                orderMapper.updateContractSignSmsFlag(NumberUtils.INTEGER_ONE, order.getId());
            }
        } catch (Exception e) {
            log.error("调用scrm sendCustomSms接口发生异常:", e);
            String tipMsg = "短信发送失败，请联系管理员";
            // IllegalArgumentException and BusinessException messages reach the user as they are;
            // any other failure shows the generic text. All are rethrown as BUSINESS_ERROR.
            if (e instanceof IllegalArgumentException) {
                tipMsg = e.getMessage();
            }else if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }

        // 把合同sms 持久化
        if (Objects.nonNull(signTaskId)) {
            OrderContractSms orderContractSms = new OrderContractSms();
            orderContractSms.setBizId(userInfo.getBizId());
            orderContractSms.setCorpId(corpId);
            orderContractSms.setNum(num);
            orderContractSms.setOrderNo(order.getOrderNo());
            orderContractSms.setMobile(student.getMobile());
            orderContractSms.setContent(content);
            // Long.valueOf requires the task id to be numeric; a non-numeric id throws
            // NumberFormatException here.
            orderContractSms.setSmsTaskDetailId(Long.valueOf(signTaskId));
            orderContractSms.setCreateBy(userInfo.getId());
            orderContractSms.setCreateTime(new Date());
            orderContractSms.setType(NumberUtils.INTEGER_ONE);
            orderContractSms.setUsedType(reqDto.getUsedType());
            orderContractSms.setSignTaskId(signTaskId);
            orderContractSmsMapper.insert(orderContractSms);
        }
    }

    /**
     * Returns the stored type 2 link for the order and used type, or a response without URL when
     * none exists; it never creates a link, generateContractUrl does.
     */
    @Override
    public OrderContractUrlRespDto getContractUrl(ContractCommonReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("order contract getContractUrl reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }
        OrderContractUrlRespDto urlRespDto = new OrderContractUrlRespDto();

        // 获取订单签约链接记录
        OrderContractSms orderContractSms = orderContractSmsMapper.selectByBizIdAndOrderNoAndType(userInfo.getBizId(),
                reqDto.getId(), NumberUtils.INTEGER_TWO, reqDto.getUsedType());
        // A row whose id is not positive counts as absent.
        if (Objects.nonNull(orderContractSms) && orderContractSms.getId() > 0) {
            urlRespDto.setUrl(orderContractSms.getContent());
        }
        return urlRespDto;
    }

    /**
     * Returns the order's type 2 link, creating it on first call. An existing link is returned
     * before checkIsCanSign runs, so the sign preconditions apply only when a new link is
     * generated.
     */
    @Override
    public OrderContractUrlRespDto generateContractUrl(ContractCommonReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("order contract generateContractUrl reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }
        // Insurance-use links need an explicit template id, because getUrl takes the template from
        // the link row for every used type except order use.
        if(reqDto.getUsedType() == ContractUsedTypeEnum.INSURANCE.getValue() && StringUtils.isBlank(reqDto.getTemplateId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "模板id不能为空");
        }
        String corpId = userInfo.getCorpId();
        Order order = orderMapper.selectByCode(corpId, reqDto.getId());

        // 查询当前合同
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(userInfo.getBizId(), order.getOrderNo(), reqDto.getUsedType());
        // The request's template id is passed on, so an insurance contract is regenerated from its
        // own template; a blank id makes createContract use the protocol's template.
        if (orderContract != null && ContractTypeEnum.ABANDON.getValue() == orderContract.getContractType()
            && (orderContract.getStatus()== ContractSignStatusEnum.SIGNED.getValue() || orderContract.getStatus() == ContractSignStatusEnum.ARCHIVED.getValue()))
        { // 作废合同已签约或已归档时，重新生成合同
            Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
            CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(corpId, order.getProtocolCode());
            createContract(order, student, corpProtocol, orderContract.getOriginContractId(), reqDto.getUsedType(), reqDto.getTemplateId());
            orderContractMapper.updateIsCurrent(NumberUtils.INTEGER_ZERO, orderContract.getId());
        }

        OrderContractUrlRespDto urlRespDto = new OrderContractUrlRespDto();
        // 获取订单签约链接记录
        OrderContractSms orderContractSms = orderContractSmsMapper.selectByBizIdAndOrderNoAndType(userInfo.getBizId(),
                reqDto.getId(), NumberUtils.INTEGER_TWO, reqDto.getUsedType());
        // An existing link is returned even when a contract was regenerated above; the link stays
        // valid because getUrl reads the current contract only when it is opened.
        if (Objects.nonNull(orderContractSms) && orderContractSms.getId() > 0) {
            urlRespDto.setUrl(orderContractSms.getContent());
            return urlRespDto;
        }

        // 校验是否可以发起签约
        checkIsCanSign(order, userInfo.getBizId(), corpId, reqDto.getId(), reqDto.getUsedType());

        // getUrl later finds this row by looking up its num, so the num alone identifies order,
        // used type and template.
        String num = idGen.getNum();
        String url = orderDetailUrl + num;

        // 把合同sms 持久化
        orderContractSms = new OrderContractSms();
        orderContractSms.setBizId(userInfo.getBizId());
        orderContractSms.setCorpId(corpId);
        orderContractSms.setNum(num);
        orderContractSms.setOrderNo(order.getOrderNo());
        // Link rows carry no mobile and a zero task detail id; type 2 is what getContractUrl and
        // this method search for.
        orderContractSms.setMobile("");
        orderContractSms.setUsedType(reqDto.getUsedType());
        orderContractSms.setContent(url);
        orderContractSms.setSmsTaskDetailId(NumberUtils.LONG_ZERO);
        orderContractSms.setCreateBy(userInfo.getId());
        orderContractSms.setCreateTime(new Date());
        orderContractSms.setType(NumberUtils.INTEGER_TWO);
        orderContractSms.setTemplateId(reqDto.getTemplateId());
        orderContractSmsMapper.insert(orderContractSms);
        urlRespDto.setUrl(url);
        return urlRespDto;
    }

    /**
     * Resolves a link num into a contract URL, creating the contract remotely when the order has
     * none of that used type, or creating the abandon contract once abandon approval has passed.
     * Runs in a transaction rolled back on any exception and holds a per-order distributed lock
     * while contracts are read and created.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public OrderContractUrlRespDto getUrl(GetUrlReqDto reqDto) {
        log.info("order contract getUrl reqDto:{}", reqDto);
        reqDto.validateParams();
        // Resolved before the lookups; the switch below leaves the URL empty for any type other
        // than SIGN, VIEW or DOWNLOAD.
        GetContractUrlTypeEnum getContractUrlTypeEnum = GetContractUrlTypeEnum.get(reqDto.getType());
        // getUrl never reads a logged-in user: the request id is the num, and corp, business,
        // order, used type and template all come from this row.
        OrderContractSms orderContractSms = orderContractSmsMapper.selectByNum(reqDto.getId());
        if (Objects.isNull(orderContractSms)) {
            log.info("根据num:{}未查询到orderContractSms记录", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        Order order = orderMapper.selectByCode(orderContractSms.getCorpId(), orderContractSms.getOrderNo());
        if (Objects.isNull(order)) {
            log.info("根据orderNo:{}未查询到order记录", orderContractSms.getOrderNo());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        // A missing id number or address blocks only order-use contracts; other used types
        // continue with blank values in the contract fields.
        if (StringUtils.isBlank(student.getIdNo()) || StringUtils.isBlank(student.getAddress())) {
            if (ContractUsedTypeEnum.ORDER.getValue() == orderContractSms.getUsedType()) {
                log.info("学员id:{}的idNo:{}, address:{}", student.getId(), student.getId(), student.getAddress());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "身份证号、现居住址不能为空");
            }
        }
        CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(orderContractSms.getCorpId(), order.getProtocolCode());
        String templateId = orderContractSms.getTemplateId();
        // Order-use contracts always take the protocol's template; other used types keep the
        // template stored on the link row.
        if (ContractUsedTypeEnum.ORDER.getValue() == orderContractSms.getUsedType()) {
            templateId = corpProtocol.getContractTemplateId();
        }

        //锁住当前单
        String key = String.format("order_contract_%s_%s", order.getCorpId(), order.getOrderNo());
        // The key joins corpId and orderNo, e.g. order_contract_c1_N1, so requests for one order
        // wait on each other instead of each finding no contract and creating one; the finally
        // block releases it even when creation throws.
        distributedLock.lock(key, "", 3, 120, 10 * 1000);
        try {
            // A student without a customer account is registered first under an open id built from
            // mobile and the current milliseconds, and the student row is saved so later calls
            // reuse the account.
            if (StringUtils.isBlank(student.getCustomerId())) {
                String fddOpenId = "trade_" + student.getMobile() + "_" + System.currentTimeMillis();
                String customerId = scrmContractService.registerCustomerAccount(student.getBizId(), student.getCorpId(), fddOpenId);
                student.setCustomerId(customerId);
                student.setFddOpenId(fddOpenId);
                studentMapper.updateByPrimaryKey(student);
            }
            // Read inside the lock so the existence check and the creation below see the same
            // state.
            OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(orderContractSms.getBizId(), orderContractSms.getOrderNo(), orderContractSms.getUsedType());
            //无合同则走合同创建流程
            if (Objects.isNull(orderContract)) {
                CreateContractReqDto contractReqDto = new CreateContractReqDto();
                contractReqDto.setBizId(order.getBizId());
                contractReqDto.setCorpId(order.getCorpId());
                // User -1 is the value this class uses for system-made changes; contract type 1
                // with an empty origin is a first normal contract, and business data type 1 ties
                // it to the order id and number.
                contractReqDto.setUserId(-1L);
                contractReqDto.setContractType(1);
                contractReqDto.setOriginContractId("");
                contractReqDto.setPersonalCustomerId(student.getCustomerId());
                contractReqDto.setTemplateId(templateId);
                contractReqDto.setIdNo(student.getIdNo());
                contractReqDto.setCustomerName(student.getStudentName());
                contractReqDto.setBusinessDateType(1);
                contractReqDto.setBusinessDateId(order.getId());
                contractReqDto.setBusinessDataNo(order.getOrderNo());

                // Protocol fields are filled only for order-use contracts; other used types pass
                // an empty code, so getParams returns only the common student fields.
                Map<String, Object> params = getParams(ContractUsedTypeEnum.ORDER.getValue() == orderContractSms.getUsedType() ? corpProtocol.getCode() : "", order, student);
                contractReqDto.setParams(params);
                try {
                    ContractRespDto contractRespDto = scrmContractService.createContract(contractReqDto);
                    // resignFlag 0 marks a first contract, while createContract passes 1 for
                    // replacements.
                    orderContract = buildOrderContract(contractRespDto, contractReqDto, 0, orderContractSms.getUsedType());
                    orderContractMapper.insertSelective(orderContract);
                } catch (Exception e) {
                    log.info("createContract发生异常:", e);
                    String tipMsg = "系统开小差了，请稍后重试";
                    if (e instanceof BusinessException) {
                        tipMsg = e.getMessage();
                    }
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
                }
            } else if (orderContract.getApproveStatus() == ApproveStatusEnum.PASSED.getValue()) {
                //合同废除审批已通过，则生成废除合同
                orderContract.setIsCurrent(0);
                orderContract.setUpdateTime(new Date());
                orderContract.setUpdateBy(-1L);
                // The approved contract is saved as not current before the abandon contract is
                // inserted as current, so afterwards the abandon contract is the order's current
                // one.
                orderContractMapper.updateByPrimaryKey(orderContract);

                CreateContractReqDto contractReqDto = new CreateContractReqDto();
                contractReqDto.setBizId(order.getBizId());
                contractReqDto.setCorpId(order.getCorpId());
                contractReqDto.setUserId(-1L);
                // Type 2 is the abandon contract; originContractId points at the approved
                // contract, which handleContractStatus later marks abandoned through that link.
                contractReqDto.setContractType(2);
                contractReqDto.setOriginContractId(orderContract.getContractId());
                contractReqDto.setPersonalCustomerId(student.getCustomerId());
                contractReqDto.setIdNo(student.getIdNo());
                contractReqDto.setCustomerName(student.getStudentName());
                contractReqDto.setBusinessDateType(1);
                contractReqDto.setBusinessDateId(order.getId());
                contractReqDto.setBusinessDataNo(order.getOrderNo());

                // 获取废除合同的参数
                Map<String, Object> params = buildAbandonContractParams(student, orderContract);
                contractReqDto.setParams(params);
                try {
                    ContractRespDto contractRespDto = scrmContractService.createContract(contractReqDto);
                    orderContract = buildOrderContract(contractRespDto, contractReqDto, 0, orderContractSms.getUsedType());
                    orderContractMapper.insertSelective(orderContract);
                } catch (Exception e) {
                    log.info("createContract发生异常:", e);
                    String tipMsg = "系统开小差了，请稍后重试";
                    if (e instanceof BusinessException) {
                        tipMsg = e.getMessage();
                    }
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
                }
            }

            OrderContractUrlRespDto respDto = new OrderContractUrlRespDto();
            switch (getContractUrlTypeEnum) {
                case SIGN:
                    // Starts with the stored URL, which is replaced below only when it has aged
                    // past the interval.
                    respDto.setUrl(orderContract.getFddSignUrl());
                    //检查该订单合同的地址是否已经失效,若失效则重新获取
                    if (orderContract.getSignUrlCreateTime().getTime() + 3600 * refreshSignUrlInterval * 1000 < System.currentTimeMillis()) {
                        ContractSignReqDto contractSignReqDto = new ContractSignReqDto();
                        contractSignReqDto.setContractId(orderContract.getContractId());
                        contractSignReqDto.setBizId(orderContract.getBizId());
                        contractSignReqDto.setIdNo(student.getIdNo());
                        try {
                            ContractSignRespDto contractSignRespDto = scrmContractService.getContractSignUrl(contractSignReqDto);
                            // The new URL and its creation time are saved, so the next call
                            // measures age from them.
                            orderContractMapper.updateFddSignUrlById(contractSignRespDto.getSignUrl(), contractSignRespDto.getSignUrlCreateTime(), orderContract.getId());
                            respDto.setUrl(contractSignRespDto.getSignUrl());
                        } catch (Exception e) {
                            log.info("调用getContractSignUrl接口发生异常:", e);
                            String tipMsg = "系统开小差了，请稍后重试";
                            if (e instanceof BusinessException) {
                                tipMsg = e.getMessage();
                            }
                            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
                        }
                    }
                    break;
                case VIEW:
                    respDto.setUrl(orderContract.getViewUrl());
                    break;
                case DOWNLOAD:
                    respDto.setUrl(orderContract.getDownloadUrl());
                    break;
                default:
                    break;
            }
            return respDto;
        } finally {
            // Runs on every exit path, including the BusinessException rethrows above.
            distributedLock.unlock(key);
        }
    }


    /**
     * Opens the abandon approval for the order's current order-use contract. Before reading the
     * order it requires remote abandon-template field names equal to Conf.ABANDON_CONTRACT_KEYS, a
     * corp abandon approval template with content, and a wework user id for the caller.
     */
    @Override
    public void abandonContract(AbandonContractReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("abandonContract, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Set<String> keys;
        try {
            // Any failure fetching the keys is reported as the template fields not being named
            // yet.
            keys = scrmContractService.getTemplateKeys(userInfo.getBizId(), userInfo.getCorpId(), "", 2);
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "废除合同模板还未进行文本域命名，请联系管理员先进行设置");
        }
        // Set equality: every expected name must be present and no extra name may exist.
        if (!Conf.ABANDON_CONTRACT_KEYS.equals(keys)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "废除合同模板文本域命名不正确，请联系管理员先进行修正");
        }
        // The template JSON is required because applyEvent parses it into form controls.
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(), FlowTemplateTypeEnum.ABANDON_CONTRACT_APPLY.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            log.info("当前商户bizId:{}还未配置废除审批流程", userInfo.getBizId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未配置废除合同审批流程");
        }
        if (StringUtils.isBlank(userInfo.getWeworkUserId())) {
            log.info("当前用户userId:{}不是企微用户不能发起废除合同审批", userInfo.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户还没有企业微信id，不能发起废除合同审批流程");
        }
        //判断当前订单是否已生成合同
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), reqDto.getId());
        if (Objects.isNull(order)) {
            log.info("根据corpId:{}, orderNo:{}未查询到订单记录", userInfo.getCorpId(), reqDto.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        // Only the order-use contract can be abandoned through this path.
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(userInfo.getBizId(), order.getOrderNo(), ContractUsedTypeEnum.ORDER.getValue());
        if (Objects.isNull(orderContract)) {
            log.info("订单orderNo:{}还未生成合同，无需废除", order.getOrderNo());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单还未生成合同无需废除");
        }
        // Contract type 2 is already an abandon contract, status 2 an already abandoned contract
        // and approve status 1 an approval in progress; each rejects a second request.
        if (NumberUtils.INTEGER_TWO.equals(orderContract.getContractType())) {
            log.info("订单orderNo:{}当前合同类型为废除合同", reqDto.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单当前合同类型已为废除合同");
        }
        if (NumberUtils.INTEGER_TWO.equals(orderContract.getStatus())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单当前合同已经处于废除状态");
        }
        if (NumberUtils.INTEGER_ONE.equals(orderContract.getApproveStatus())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单当前合同已经处于废除审批中");
        }
        // Reason and updater are set here but saved by applyEvent together with the approval
        // number; applyEvent also reads the reason into the form, so this must come first.
        orderContract.setAbandonReason(reqDto.getAbandonReason());
        orderContract.setUpdateBy(userInfo.getId());
        //存在废除合同审批流程，则走废除合同审批流程
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        Product product = productMapper.selectByPrimaryKey(orderCourse.getProductId());
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(order.getCorpId(), product.getExamTypeCode());
        // Course, product and exam type only supply display names for the approval form.
        applyEvent(userInfo, templateDetail, orderContract, student.getStudentName(), course.getCourseName(), examType.getExamTypeName());
    }

    /**
     * Approval callback: stores the reported status on the contract matched by corp and sp number,
     * and ignores an unknown number. On PASSED the sign status moves to WAIT_ABANDON, which
     * checkIsCanSign lets through and sendSignSms answers with the abandon text; getUrl, keyed on
     * the PASSED approve status, then creates the abandon contract.
     */
    @Override
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        log.info("order contract updateApproveStatus corpId:{}, spNo:{}, spStatus:{}", corpId, spNo, spStatus);
        OrderContract orderContract = orderContractMapper.selectByCorpIdAndApproveNo(corpId, spNo);
        if (Objects.isNull(orderContract)) {
            log.info("根据corpId:{},spNo:{}未查询到记录", corpId, spNo);
            return;
        }
        orderContract.setApproveStatus(spStatus);
        orderContract.setUpdateBy(-1L);
        orderContract.setUpdateTime(new Date());
        // Any other approval status is only stored as approve status; the sign status stays as it
        // was.
        if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
            orderContract.setStatus(ContractSignStatusEnum.WAIT_ABANDON.getValue());
        }
        orderContractMapper.updateByPrimaryKey(orderContract);
    }

    /**
     * Maps every contract row of the order and used type, not just the current one, to a DTO; type
     * 2 is labelled 废除合同, all others 正常合同, and the sign status text comes from
     * ContractSignStatusEnum.
     */
    @Override
    public List<OrderContractRespDto> contractList(ContractCommonReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("contract list reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不能为空");
        }
        List<OrderContract> orderContracts = orderContractMapper.selectByBizIdAndOrderNo(userInfo.getBizId(), reqDto.getId(), reqDto.getUsedType());
        if (CollectionUtils.isEmpty(orderContracts)) {
            return Collections.emptyList();
        }
        List<OrderContractRespDto> orderContractRespDtos = Lists.newArrayList();
        for (OrderContract orderContract : orderContracts) {
            OrderContractRespDto orderContractRespDto = new OrderContractRespDto();
            orderContractRespDtos.add(orderContractRespDto);
            orderContractRespDto.setContractId(orderContract.getContractId());
            orderContractRespDto.setSignTime(orderContract.getSignTime());
            orderContractRespDto.setContractType(orderContract.getContractType());
            orderContractRespDto.setContractTypeDesc("正常合同");
            if (NumberUtils.INTEGER_TWO.equals(orderContract.getContractType())) {
                orderContractRespDto.setContractTypeDesc("废除合同");
            }
            orderContractRespDto.setViewUrl(orderContract.getViewUrl());
            orderContractRespDto.setDownloadUrl(orderContract.getDownloadUrl());
            orderContractRespDto.setSignStatus(orderContract.getStatus());
            orderContractRespDto.setSignStatusDesc(ContractSignStatusEnum.get(orderContract.getStatus()).getDesc());
            orderContractRespDto.setAbandonReason(orderContract.getAbandonReason());
        }
        return orderContractRespDtos;
    }

    /**
     * Moves the current order-use contract of the original order to a new order number, first
     * locally and then remotely. The local update runs inside the transaction, so a runtime
     * exception from the remote transfer rolls it back.
     */
    @Transactional
    @Override
    public void transferProtocol(TransferProtocolDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("transferProtocol reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        // Only orderNo changes on the found row; contract id, status and URLs stay, and the new
        // order must exist under the user's corp.
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(userInfo.getBizId(), reqDto.getOriginOrderNo(), ContractUsedTypeEnum.ORDER.getValue());
        if (orderContract == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "合同不存在");
        }
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), reqDto.getNewOrderNo());
        if (order == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新订单不存在");
        }
        orderContract.setOrderNo(reqDto.getNewOrderNo());
        orderContract.setUpdateTime(new Date());
        orderContract.setUpdateBy(userInfo.getId());
        orderContractMapper.updateByPrimaryKey(orderContract);
        scrmContractService.transferContract(orderContract.getBizId(), orderContract.getContractId(), reqDto.getNewOrderNo(), order.getId());
    }

    /**
     * Applies a remote status callback to the contract found by business and contract id, ignoring
     * unknown contracts. Every applied callback on a contract with an origin marks that origin
     * ABANDON locally and abandons it remotely. A personal sign status of SIGNED also sends a sign
     * event to the customer center, whose failures are only logged.
     */
    @Override
    public void handleContractStatus(ContractStatusDto statusDto) {
        log.info("handleContractStatus, reqDto:{}", statusDto);
        OrderContract orderContract = orderContractMapper.selectByBizIdAndContractId(statusDto.getBizId(), statusDto.getContractId());
        if (Objects.isNull(orderContract)) {
            log.info("根据bizId:{}, contractId:{}未查询到记录", statusDto.getBizId(), statusDto.getContractId());
            return;
        }
        // Only a late status 1 is dropped: e.g. stored 3 with incoming 1 returns early, while
        // incoming 1 over stored 0 or 1, or any other incoming status, is applied.
        if (statusDto.getStatus() == 1 && statusDto.getStatus() < orderContract.getStatus()) {
            log.info("handleContractStatus, contractId:{}, originStatus:{}, newStatus:{}", orderContract.getContractId(), orderContract.getStatus(), statusDto.getStatus());
            return;
        }
        orderContract.setStatus(statusDto.getStatus());
        orderContract.setCorpSignStatus(statusDto.getCorpSignStatus());
        orderContract.setPersonalSignStatus(statusDto.getPersonalSignStatus());
        orderContract.setIsArchived(statusDto.getIsArchived());
        orderContract.setSignTime(statusDto.getSignTime());
        orderContract.setStatus(statusDto.getStatus());
        // -1 marks a system change.
        orderContract.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        orderContract.setUpdateTime(new Date());
        orderContractMapper.updateByPrimaryKey(orderContract);
        // The origin is read by the callback's business id, so it must belong to the same business
        // as the contract.
        if (StringUtils.isNotBlank(orderContract.getOriginContractId())) {
            OrderContract originContract = orderContractMapper.selectByBizIdAndContractId(statusDto.getBizId(), orderContract.getOriginContractId());
            if (originContract != null) {
                originContract.setStatus(ContractSignStatusEnum.ABANDON.getValue());
                originContract.setUpdateBy(-1L);
                originContract.setUpdateTime(new Date());
                orderContractMapper.updateByPrimaryKey(originContract);
                // 作废原合同
                scrmContractService.abandonContract(statusDto.getBizId(), originContract.getContractId());
            }
        }
        // The personal sign status, not the overall status, decides whether the sign event is
        // sent.
        if (ContractSignStatusEnum.SIGNED.getValue() == statusDto.getPersonalSignStatus()) {
            try {
                syncToCustomerEventBySignContract(statusDto, orderContract);
            } catch (Exception e) {
                log.error("同步合同签订事件到客户中心异常", e);
            }
        }
    }

    /**
     * Builds the SIGN_CONTRACT event from the order and student behind the contract and sends it;
     * a missing order or student logs a warning and sends nothing.
     */
    void syncToCustomerEventBySignContract(ContractStatusDto statusDto, OrderContract orderContract) {
        Order order = orderMapper.selectByCode(orderContract.getCorpId(), orderContract.getOrderNo());
        if (order == null) {
            log.warn("同步合同签订事件到客户中心失败，通过orderContract查不到Order，orderContract.OrderNo:{}", orderContract.getOrderNo());
            return;
        }
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        if (student == null) {
            log.warn("同步合同签订事件到客户中心失败，通过Order查不到Student，OrderId:{}", order.getId());
            return;
        }
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(orderContract.getBizId());
        req.setProductLineId("");
        req.setSource(permissionPrefix);
        req.setUserId(-1L);
        req.setWeworkUserNum("");
        req.setCustomerNum(student.getCustomerNum());
        req.setEventType(EventType.SIGN_CONTRACT.getCode());
        // The sign time string is parsed as yyyy-MM-dd HH:mm:ss, so the event time is the
        // contract's sign time rather than the callback time.
        Date signTime = DateUtil.getDate(statusDto.getSignTime(), "yyyy-MM-dd HH:mm:ss");
        req.setEventTime(signTime);
        EventData eventData = new EventData();
        eventData.setOrderNo(order.getOrderNo());
        eventData.setContactId(statusDto.getContractId());
        eventData.setUserName(student.getStudentName());
        req.setEventData(eventData);
        log.info("syncToCustomerEventBySignContract req:{}", req);
        ccCustomerEventService.add(req);
    }

    /**
     * 签署合同前置检查
     *
     * @param usedType 合同使用类型
     */
    private OrderContract checkIsCanSign(Order order, Long bizId, String corpId, String orderNo, Integer usedType) {
        // 判断是否开通电子合同
        boolean isOpened;
        // Runs the sign preconditions in this order and throws BusinessException at the first
        // failure: contract app opened, positive usage balance, order present, no refund, no
        // signed normal contract, protocol rules for order use, corp auto-sign authorization, no
        // open price spread. Returns the current contract of the used type, or null, for the
        // caller to choose a template or action.
        try {
            isOpened = scrmContractService.isOpenedContract(bizId);
        } catch (Exception ex) {
            log.info("调用scrm isOpenedContract接口发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        if (!isOpened) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未开通电子合同应用");
        }
        // 判断可用余额是否足够
        long usageAvailablenum = 0L;
        try {
            // A failed balance query leaves 0, so it is reported as insufficient balance rather
            // than as an error.
            usageAvailablenum = fadadaClient.getUsageAvailablenum(corpId);
        } catch (Exception e) {
            log.info("查询合同可用余额报错:", e);
        }
        if (usageAvailablenum <= 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户可用余额不足,请及时充值");
        }
        // Callers pass the order without checking it; this is where a missing order becomes
        // PARAM_ERROR.
        if (Objects.isNull(order)) {
            log.warn("根据corpId:{}, orderNo:{}未查询到记录", corpId, orderNo);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        // Any refund status other than NONE blocks signing.
        if (RefundStatusEnum.NONE.getValue() != order.getRefundStatus()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "报名状态为正常的订单才能签署电子合同");
        }
        // A normal contract blocks a new sign only once it is past NOT_SIGN and not WAIT_ABANDON;
        // abandon-type contracts never block here.
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(bizId, orderNo, usedType);
        if (Objects.nonNull(orderContract)
            && orderContract.getContractType() == ContractTypeEnum.NORMAL.getValue()
            && orderContract.getStatus() != ContractSignStatusEnum.NOT_SIGN.getValue()
            && orderContract.getStatus() != ContractSignStatusEnum.WAIT_ABANDON.getValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单学员已经签署了合同，请勿重复发送");
        }
        // 订单使用协议判断
        CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(corpId, order.getProtocolCode());
        // The CorpProtocol is looked up for every used type but read only for order use; other
        // used types skip straight to the authorization check.
        if (ContractUsedTypeEnum.ORDER.getValue() == usedType) {
            if (StringUtils.isBlank(corpProtocol.getContractTemplateId())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该订单对应的协议类型未关联合同模板");
            }

            // 非协议订单
            if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "非协议的订单不需要签署电子合同");
            }
            // 先交后补协议
            if (ProtocolCodeEnum.isDownPayProtocol(order.getProtocolCode())) {
                // Down-payment protocols need only the down payment to be paid; the others must be
                // fully paid with a non-zero paid amount.
                boolean downPaid = orderProtocolRuleService.downPaid(order);
                if (!downPaid) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "先交后补协议的订单需要付完首付款才能签署电子合同");
                }
            } else {
                // 非先交后补协议的协议订单 判断是否已经付款 付款金额是否为0
                if (PayStatusEnum.PAID.getValue() != order.getPayStatus()) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "非先交后补协议的协议订单支付完后才能签署电子合同");
                }
                if (PayStatusEnum.PAID.getValue() == order.getPayStatus() && order.getPaidAmount() == 0) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "支付金额为0的订单不需要签署电子合同");
                }
            }
        }
        // 判断企业是否进行了自动签授权
        boolean isAutoSignAuthorized;
        try {
            isAutoSignAuthorized = scrmContractService.isCorpAutoSignAuthorized(bizId);
        } catch (Exception ex) {
            log.error("调用scrm isCorpAutoSignAuthorized方法发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
        }
        if (!isAutoSignAuthorized) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前商户还未进行自动签授权,请联系管理员进行自动签授权");
        }
        // 判断是否存在未完结的退差价单
        OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper.queryLatestRecordByBizIdAndOrderNo(bizId, order.getOrderNo());
        // Only the latest price-spread record counts: one in approval blocks signing, and so does
        // a passed one whose payment status is in Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.
        if (existOrderRefundPriceSpread != null) {
            if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在审批中的退差价单，暂不能发起签合同操作");
            }
            if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS.contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "存在退款未完成的退差价单，暂不能发起签合同操作");
            }
        }
        return orderContract;
    }

    /**
     * Builds the template field map: common student fields, position and admission number when
     * present, then protocol fields from the matching paddingProtocol helper. A blank code, or one
     * with no branch below, returns only the common fields.
     */
    private Map<String, Object> getParams(String protocolCode, Order order, Student student) {
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Product product = productMapper.selectByPrimaryKey(orderCourse.getProductId());
        Map<String, Object> params = Maps.newHashMap();
        params.put("乙方", student.getStudentName());
        params.put("联系电话", student.getMobile());
        params.put("身份证号", student.getIdNo());
        params.put("现居住址", student.getAddress());
        params.put("紧急电话", student.getEmergencyContact());
        // Empty defaults keep these fields in the map even when the order has no position or
        // admission number.
        params.put("报考职位", StringUtils.EMPTY);
        params.put("职位代码", StringUtils.EMPTY);
        params.put("准考证号", StringUtils.EMPTY);
        params.put("学员名字", student.getStudentName());
        // 签署日期
        params.put("日期", DateUtil.dateToDateString(new Date(), "yyyy年MM月dd日"));

        // 报考职位信息
        if (Objects.nonNull(orderCourse.getPositionId()) && orderCourse.getPositionId() > 0) {
            // A positive positionId replaces the two empty defaults with the position's name and
            // recruit code.
            Position position = positionMapper.selectById(order.getCorpId(), orderCourse.getPositionId());
            params.put("报考职位", position.getPositionName());
            params.put("职位代码", position.getRecruitCode());
        }
        // 准考证号
        OrderQualifier orderQualifier = orderQualifierMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.nonNull(orderQualifier)) {
            // Taken from the order's qualifier row only when one exists.
            params.put("准考证号", orderQualifier.getAdmissionNumber());
        }
        // Rules of the product's own protocol code. Before any helper reads them, their amounts
        // are overwritten in place from the latest completed price-spread record; older records
        // are ignored. Helpers select from this list by action or description, and some by
        // position, so its order matters.
        List<ProductProtocolRuleRespDto> ruleList = productProtocolRuleService.list(product.getCorpId(), product.getId(), product.getProtocolCode());
        // 再读最近的一个已完成的调价ID
        Long priceSpreadId = this.priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        // 存在调价ID，则用调价记录中的金额覆盖规则默认金额
        if (priceSpreadId != null) {
            // 读调价记录
            List<OrderProductProtocolRule> orderProductProtocolRules = this.orderProductProtocolRuleMapper.selectListByPriceSpreadId(priceSpreadId);
            // 调价记录覆盖规则中的默认金额
            if (!CollectionUtils.isEmpty(orderProductProtocolRules)) {
                // Keyed by protocolRuleId; two overrides for one rule make toMap throw
                // IllegalStateException. Each dataValue must parse as a long: e.g. "1500000" sets
                // amount 1,500,000 on the rule with that id.
                Map<Long, OrderProductProtocolRule> protocolRuleId2RuleMap = orderProductProtocolRules.stream().collect(
                        Collectors.toMap(OrderProductProtocolRule::getProtocolRuleId, Functions.identity()));
                for (ProductProtocolRuleRespDto rule : ruleList) {
                    if (protocolRuleId2RuleMap.containsKey(rule.getId())) {
                        rule.setAmount(Long.parseLong(protocolRuleId2RuleMap.get(rule.getId()).getDataValue()));
                    }
                }
            }
        }
        // Codes sharing a helper: GQ and SQ use Q; GJ and SJ use DJ; GK uses K; CA and CB use C;
        // NL and SN use N.
        if (StringUtils.isNotBlank(protocolCode)) {
            if (ProtocolCodeEnum.B.name().equals(protocolCode)) {
                paddingProtocolBParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.M.name().equals(protocolCode)) {
                paddingProtocolMParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.DM.name().equals(protocolCode)) {
                paddingProtocolDMParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.SM.name().equals(protocolCode)) {
                paddingProtocolSMParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.Q.name().equals(protocolCode)) {
                paddingProtocolQParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.GQ.name().equals(protocolCode)) {
                paddingProtocolQParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.SQ.name().equals(protocolCode)) {
                paddingProtocolQParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JQ.name().equals(protocolCode)) {
                paddingProtocolJQParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.S.name().equals(protocolCode)) {
                paddingProtocolSParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.QA.name().equals(protocolCode)) {
                paddingProtocolQAParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.D.name().equals(protocolCode)) {
                paddingProtocolDPrams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.DJ.name().equals(protocolCode)) {
                paddingProtocolDJPrams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.DY.name().equals(protocolCode)) {
                paddingProtocolDYPrams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.GJ.name().equals(protocolCode)) {
                paddingProtocolDJPrams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.SJ.name().equals(protocolCode)) {
                paddingProtocolDJPrams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JW.name().equals(protocolCode)) {
                paddingProtocolJWPrams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.W.name().equals(protocolCode)) {
                paddingProtocolWParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.G.name().equals(protocolCode)) {
                paddingProtocolGParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.X.name().equals(protocolCode)) {
                paddingProtocolXParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.DK.name().equals(protocolCode)) {
                paddingProtocolDKParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.Y.name().equals(protocolCode)) {
                paddingProtocolYParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.SY.name().equals(protocolCode)) {
                paddingProtocolSYParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.Z.name().equals(protocolCode)) {
                paddingProtocolZParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.AZ.name().equals(protocolCode)) {
                paddingProtocolAZParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JZ.name().equals(protocolCode)) {
                paddingProtocolJZParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.H.name().equals(protocolCode)) {
                paddingProtocolHParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.L.name().equals(protocolCode)) {
                paddingProtocolLParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.K.name().equals(protocolCode)) {
                paddingProtocolKParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.GK.name().equals(protocolCode)) {
                paddingProtocolKParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.J.name().equals(protocolCode)) {
                paddingProtocolJParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JD.name().equals(protocolCode)) {
                paddingProtocolJDParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JC.name().equals(protocolCode)) {
                paddingProtocolJCParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.C.name().equals(protocolCode)) {
                paddingProtocolCParams(params, product, order, ruleList);

            } else if (ProtocolCodeEnum.CA.name().equals(protocolCode)) {
                paddingProtocolCParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.CB.name().equals(protocolCode)) {
                paddingProtocolCParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.CD.name().equals(protocolCode)) {
                paddingProtocolCDParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.N.name().equals(protocolCode)) {
                paddingProtocolNParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.NL.name().equals(protocolCode)) {
                paddingProtocolNParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.SN.name().equals(protocolCode)) {
                paddingProtocolNParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.ND.name().equals(protocolCode)) {
                paddingProtocolNDParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.A.name().equals(protocolCode)) {
                paddingProtocolAParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.E.name().equals(protocolCode)) {
                paddingProtocolEParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.I.name().equals(protocolCode)) {
                paddingProtocolIParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.O.name().equals(protocolCode)) {
                paddingProtocolOParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.P.name().equals(protocolCode)) {
                paddingProtocolPParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.SP.name().equals(protocolCode)) {
                paddingProtocolSPParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.AA.name().equals(protocolCode)) {
                paddingProtocolAAParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.R.name().equals(protocolCode)) {
                paddingProtocolRParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.T.name().equals(protocolCode)) {
                paddingProtocolTParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JS.name().equals(protocolCode)) {
                paddingProtocolJSParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JN.name().equals(protocolCode)) {
                paddingProtocolJNParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JM.name().equals(protocolCode)) {
                paddingProtocolJMParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.JA.name().equals(protocolCode)) {
                paddingProtocolJAParams(params, product, order, ruleList);
            } else if (ProtocolCodeEnum.U.name().equals(protocolCode)) {
                paddingProtocolUParams(params, product, order, ruleList);
            }
        }
        return params;
    }

    /**
     * Joins the remote response (contract id and URLs) with the request (business, order number,
     * origin, type, params) into a new row that is always current. paramMap keeps the params as
     * JSON, which applyEvent later shows as 原合同信息 in the abandon form. getUrl passes resignFlag 0,
     * createContract passes 1.
     */
    private OrderContract buildOrderContract(ContractRespDto contractRespDto, CreateContractReqDto contractReqDto,
                                             Integer resignFlag, Integer usedType) {
        OrderContract orderContract = new OrderContract();
        orderContract.setBizId(contractReqDto.getBizId());
        orderContract.setCorpId(contractReqDto.getCorpId());
        orderContract.setOrderNo(contractReqDto.getBusinessDataNo());
        orderContract.setContractId(contractRespDto.getContractId());
        orderContract.setOriginContractId(contractReqDto.getOriginContractId());
        orderContract.setDownloadUrl(contractRespDto.getDownloadUrl());
        orderContract.setViewUrl(contractRespDto.getViewUrl());
        orderContract.setContractType(contractReqDto.getContractType());
        orderContract.setIsCurrent(NumberUtils.INTEGER_ONE);
        orderContract.setCreateTime(new Date());
        orderContract.setUpdateTime(new Date());
        orderContract.setFddSignUrl(contractRespDto.getFddSignUrl());
        orderContract.setSignUrlCreateTime(contractRespDto.getSignUrlCreateTime());
        orderContract.setParamMap(JsonUtil.toStr(contractReqDto.getParams()));
        orderContract.setResignFlag(resignFlag);
        orderContract.setUsedType(usedType);
        return orderContract;
    }


    /**
     * Submits an abandon approval through oaApi with the members of role 课程顾问（内勤岗） as the first
     * approver node, the caller as creator and notifier, and one text entry per template control.
     * On success the contract gets the sp number and IN_APPROVAL status and is saved, which is
     * also when abandonContract's reason and updater are written.
     */
    private void applyEvent(CurrentUserInfo userInfo,
                            FlowTemplateDetail templateDetail, OrderContract orderContract,
                            String studentName, String courseName, String examTypeName) {
        Set<String> firstApprover = Sets.newHashSet();
        Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                Sets.newHashSet("课程顾问（内勤岗）"));
        // A missing role or empty result stops before any remote approval call.
        if (org.apache.commons.collections4.MapUtils.isEmpty(roleName2WeworkUserIds) ||
                !roleName2WeworkUserIds.containsKey("课程顾问（内勤岗）")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
        }
        firstApprover.addAll(roleName2WeworkUserIds.get("课程顾问（内勤岗）"));

        try {
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(),
                    TemplateDetailResp.class);
            // The stored template JSON decides the form fields; each control becomes a Text entry
            // whose value is chosen by the control's first title text.
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());

            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(userInfo.getWeworkUserId());
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            applyEventReq.setNotifyType(NumberUtils.INTEGER_ONE);
            // The creator is also the only notifier.
            applyEventReq.setNotifyer(Lists.newArrayList(userInfo.getWeworkUserId()));

            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(firstApprover);
            nodeApprovers.add(nodeApprover);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                cn.mirevo.wework.sdk.entity.oa.Value value = new cn.mirevo.wework.sdk.entity.oa.Value();
                String textName = control.getProperty().getTitle().get(0).getText();
                // Titles other than the six listed still get an entry, with an empty value.
                switch (textName) {
                    case "订单编号":
                        value.setText(orderContract.getOrderNo());
                        break;
                    case "课程名称":
                        value.setText(courseName);
                        break;
                    case "考试类型":
                        value.setText(examTypeName);
                        break;
                    case "学员姓名":
                        value.setText(studentName);
                        break;
                    case "原合同信息":
                        // Shows the stored paramMap JSON of the contract being abandoned.
                        value.setText(orderContract.getParamMap());
                        break;
                    case "废除原因":
                        value.setText(orderContract.getAbandonReason());
                        break;
                    default:
                        break;
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);

            log.info("applyEventReq:{}", applyEventReq);
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            // updateApproveStatus later finds this contract by the stored sp number.
            orderContract.setApproveNo(applyEventResp.getSpNo());
            orderContract.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderContract.setUpdateTime(new Date());
            orderContractMapper.updateByPrimaryKey(orderContract);
        } catch (Exception e) {
            // Every failure here, including JSON parsing and the remote call, is rethrown as
            // BUSINESS_ERROR; a BusinessException keeps its message, others show the generic retry
            // text.
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起废除合同审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }


    /**
     * Fills 考试名称 (exam period plus exam type name), 交费金额 and 笔试不过退费金额. 交费金额 is price minus
     * discount minus price spread, divided by 10000 and printed from a float; e.g. 3,000,000 −
     * 200,000 − 0 = 2,800,000 gives "280.0". The refund is the first rule with action refund minus
     * the discount; at least one such rule must exist or get(0) throws IndexOutOfBoundsException.
     */
    private void paddingProtocolBParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        // 除以10000 保留两位小数
        params.put("交费金额", BigDecimal.valueOf(money / 10000F).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        // 笔试不过退费金额
        ruleList = ruleList.stream()
                .filter(r -> ActionEnum.refund.name().equals(r.getAction()))
                .collect(Collectors.toList());
        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        // Floored at 0: e.g. rule 100,000 with discount 200,000 gives −100,000, printed as "0.0".
        if (money < 0) {
            money = 0;
        }
        // 除以10000 保留两位小数
        params.put("笔试不过退费金额", BigDecimal.valueOf(money / 10000F).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

    }

    /**
     * Same fields and arithmetic as the B helper: exam name, payment net of discount and price
     * spread, and the first refund-action rule net of discount, floored at 0, as 笔试不过退费金额.
     */
    private void paddingProtocolTParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //笔试不过退费金额
        ruleList = ruleList.stream().filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction())).collect(Collectors.toList());
        // Needs at least one refund-action rule; the refund subtracts the discount again but not
        // the price spread.
        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0){
            money = 0;
        }
        params.put("笔试不过退费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }


    /**
     * Exam name and net payment as in B; the first refund-action rule net of discount, floored at
     * 0, goes to 面试不过退费金额 and must exist.
     */
    private void paddingProtocolMParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        ruleList = ruleList.stream().filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction())).collect(Collectors.toList());
        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0){
            money = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * Same output as the M helper: exam name, net payment and 面试不过退费金额 from the first
     * refund-action rule, which must exist.
     */
    private void paddingProtocolDMParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        ruleList = ruleList.stream().filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction())).collect(Collectors.toList());
        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0){
            money = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * Same output as the M helper: exam name, net payment and 面试不过退费金额 from the first
     * refund-action rule, which must exist.
     */
    private void paddingProtocolSMParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        ruleList = ruleList.stream().filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction())).collect(Collectors.toList());
        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0){
            money = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * Fills only the exam name and the payment net of discount and price spread.
     */
    private void paddingProtocolJMParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

    }

    /**
     * Same output as the M helper: exam name, net payment and 面试不过退费金额 from the first
     * refund-action rule, which must exist.
     */
    private void paddingProtocolRParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        ruleList = ruleList.stream().filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction())).collect(Collectors.toList());
        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0){
            money = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * Serves codes Q, GQ and SQ. Needs at least two refund-action rules: the first gives 笔试不过退费金额
     * and the second 面试不过退费金额, each net of discount and floored at 0, so their meaning rests on
     * the order productProtocolRuleService returns.
     */
    private void paddingProtocolQParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //笔试不过退费金额
        ruleList = ruleList.stream().filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction())).collect(Collectors.toList());
        long notPassedRefundMoney = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (notPassedRefundMoney < 0){
            notPassedRefundMoney = 0;
        }
        params.put("笔试不过退费金额", BigDecimal.valueOf(notPassedRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        long notHiredRefundMoney = ruleList.get(1).getAmount() - order.getDiscountAmount();
        // e.g. rules 500,000 and 1,000,000 with discount 100,000 give "40.0" and "90.0".
        if (notHiredRefundMoney < 0){
            notHiredRefundMoney = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(notHiredRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

    }

    /**
     * Same output as the Q helper, with the same need for two refund-action rules in order.
     */
    private void paddingProtocolJQParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //笔试不过退费金额
        ruleList = ruleList.stream().filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction())).collect(Collectors.toList());
        long notPassedRefundMoney = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (notPassedRefundMoney < 0){
            notPassedRefundMoney = 0;
        }
        params.put("笔试不过退费金额", BigDecimal.valueOf(notPassedRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        long notHiredRefundMoney = ruleList.get(1).getAmount() - order.getDiscountAmount();
        if (notHiredRefundMoney < 0){
            notHiredRefundMoney = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(notHiredRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }


    /**
     * Picks rules by description, not position, so a missing rule counts as 0. The combined exam
     * name is the product's exam plus the gift courses of the first 未被录取赠送 rule joined with 、
     * (simple products give period plus type name, otherwise spec type names), stored under both
     * 两个考试名称 and 一个考试名称.
     */
    private void paddingProtocolSParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String twoExamName = product.getExamPeriod() + examType.getExamTypeName();
        String oneExamName = "";
        //未被录取赠送课程的名称
        List<ProductProtocolRuleRespDto> notHiredSends = ruleList.stream().filter(productProtocolRuleRespDto -> "未被录取赠送".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notHiredSends)) {
            ProductProtocolRuleRespDto productProtocolRuleRespDto = notHiredSends.get(0);
            if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getSimpleProductRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getSimpleProductRespDtos().stream().map(item -> item.getExamPeriod() + item.getExamTypeName()).collect(Collectors.joining("、"));
            } else if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getProductSpecRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getProductSpecRespDtos().stream().map(ProductSpecRespDto::getExamTypeName).collect(Collectors.joining("、"));
            }
        }
        if (StringUtils.isNotBlank(oneExamName)) {
            twoExamName = twoExamName + "、" + oneExamName;
        }
        params.put("两个考试名称", twoExamName);
        params.put("一个考试名称", twoExamName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //笔试不过退费金额
        List<ProductProtocolRuleRespDto> notPassedRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> "未进面试退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notPassedRefundMoney = 0;
        if (!CollectionUtils.isEmpty(notPassedRefunds)) {
            ProductProtocolRuleRespDto notPassedRefund = notPassedRefunds.get(0);
            notPassedRefundMoney = notPassedRefund.getAmount();
        }
        // Net of discount and floored at 0: e.g. 未进面试退 300,000 with discount 50,000 gives "25.0";
        // no such rule gives 0 − 50,000, printed as "0.0".
        notPassedRefundMoney = notPassedRefundMoney - order.getDiscountAmount() < 0 ? 0 : notPassedRefundMoney - order.getDiscountAmount();
        params.put("笔试不过退费金额", BigDecimal.valueOf(notPassedRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        List<ProductProtocolRuleRespDto> notHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> "未被录取退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(notHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = notHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
        params.put("面试不过退费金额", BigDecimal.valueOf(notHiredRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //录取奖励金额
        List<ProductProtocolRuleRespDto> hiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> "录取退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long hiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(hiredRefunds)) {
            ProductProtocolRuleRespDto hiredRefund = hiredRefunds.get(0);
            hiredRefundMoney = hiredRefund.getAmount();
        }
        // The 录取退 amount is shown as 录取奖励金额 without subtracting the discount.
        params.put("录取奖励金额", BigDecimal.valueOf(hiredRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }


    /**
     * Builds the combined exam name as the S helper does but stores it under 考试名称, then fills only
     * the net payment.
     */
    private void paddingProtocolQAParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String twoExamName = product.getExamPeriod() + examType.getExamTypeName();
        String oneExamName = "";
        //未被录取赠送课程的名称
        List<ProductProtocolRuleRespDto> notHiredSends = ruleList.stream().filter(productProtocolRuleRespDto -> "未被录取赠送".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notHiredSends)) {
            ProductProtocolRuleRespDto productProtocolRuleRespDto = notHiredSends.get(0);
            if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getSimpleProductRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getSimpleProductRespDtos().stream().map(item -> item.getExamPeriod() + item.getExamTypeName()).collect(Collectors.joining("、"));
            } else if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getProductSpecRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getProductSpecRespDtos().stream().map(ProductSpecRespDto::getExamTypeName).collect(Collectors.joining("、"));
            }
        }
        if (StringUtils.isNotBlank(oneExamName)) {
            twoExamName = twoExamName + "、" + oneExamName;
        }
        params.put("考试名称", twoExamName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

    }

    /**
     * Same fields and rule selection as the S helper: combined exam names, net payment, two
     * discounted and floored refunds, and the undiscounted 录取退 reward.
     */
    private void paddingProtocolJAParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String twoExamName = product.getExamPeriod() + examType.getExamTypeName();
        String oneExamName = "";
        //未被录取赠送课程的名称
        List<ProductProtocolRuleRespDto> notHiredSends = ruleList.stream().filter(productProtocolRuleRespDto -> "未被录取赠送".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notHiredSends)) {
            ProductProtocolRuleRespDto productProtocolRuleRespDto = notHiredSends.get(0);
            if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getSimpleProductRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getSimpleProductRespDtos().stream().map(item -> item.getExamPeriod() + item.getExamTypeName()).collect(Collectors.joining("、"));
            } else if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getProductSpecRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getProductSpecRespDtos().stream().map(ProductSpecRespDto::getExamTypeName).collect(Collectors.joining("、"));
            }
        }
        if (StringUtils.isNotBlank(oneExamName)) {
            twoExamName = twoExamName + "、" + oneExamName;
        }
        params.put("两个考试名称", twoExamName);
        params.put("一个考试名称", twoExamName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //笔试不过退费金额
        List<ProductProtocolRuleRespDto> notPassedRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> "未进面试退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notPassedRefundMoney = 0;
        if (!CollectionUtils.isEmpty(notPassedRefunds)) {
            ProductProtocolRuleRespDto notPassedRefund = notPassedRefunds.get(0);
            notPassedRefundMoney = notPassedRefund.getAmount();
        }
        notPassedRefundMoney = notPassedRefundMoney - order.getDiscountAmount() < 0 ? 0 : notPassedRefundMoney - order.getDiscountAmount();
        params.put("笔试不过退费金额", BigDecimal.valueOf(notPassedRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        List<ProductProtocolRuleRespDto> notHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> "未被录取退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(notHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = notHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
        params.put("面试不过退费金额", BigDecimal.valueOf(notHiredRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //录取奖励金额
        List<ProductProtocolRuleRespDto> hiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> "录取退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long hiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(hiredRefunds)) {
            ProductProtocolRuleRespDto hiredRefund = hiredRefunds.get(0);
            hiredRefundMoney = hiredRefund.getAmount();
        }
        params.put("录取奖励金额", BigDecimal.valueOf(hiredRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * Uses the exam type name alone and puts the period in 考试周期. setScale(2, 5) is ROUND_HALF_DOWN
     * by its constant value. 未录取退费金额 is the first 以下所有考试均未被录取退 rule net of discount, 0 when absent
     * or negative.
     */
    private void paddingProtocolDPrams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        //获取考试类型
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        params.put("一个考试名称", examType.getExamTypeName());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((float) money / 10000).setScale(2, 5).floatValue() + "");
        params.put("考试周期", product.getExamPeriod());

        //未录取退全款金额
        List<ProductProtocolRuleRespDto> allNotHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("以下所有考试均未被录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((float) notHiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * Serves DJ, GJ and SJ. Fills net payment, 录取奖励金额 from the first 录取退 rule without discount,
     * and 未录取退费金额 from the first 未被录取退 rule net of discount and floored at 0; absent rules count
     * as 0.
     */
    private void paddingProtocolDJPrams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        //获取考试类型
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((float) money / 10000).setScale(2, 5).floatValue() + "");

        //录取奖励金额
        List<ProductProtocolRuleRespDto> hiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long hiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(hiredRefunds)) {
            ProductProtocolRuleRespDto hiredRefund = hiredRefunds.get(0);
            hiredRefundMoney = hiredRefund.getAmount();
        }
        params.put("录取奖励金额", BigDecimal.valueOf((float) hiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");

        //未被录取退费金额
        List<ProductProtocolRuleRespDto> notHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("未被录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(notHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = notHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((float) notHiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * Fills net payment and 录取奖励金额 from the first 录取退 rule without discount; an absent rule counts
     * as 0.
     */
    private void paddingProtocolDYPrams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        //获取考试类型
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((float) money / 10000).setScale(2, 5).floatValue() + "");

        //录取奖励金额
        List<ProductProtocolRuleRespDto> hiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long hiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(hiredRefunds)) {
            ProductProtocolRuleRespDto hiredRefund = hiredRefunds.get(0);
            hiredRefundMoney = hiredRefund.getAmount();
        }
        params.put("录取奖励金额", BigDecimal.valueOf((float) hiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");

        //未被录取退费金额
        List<ProductProtocolRuleRespDto> notHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("未被录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(notHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = notHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
    }

    /**
     * Same output as the DJ helper: net payment, undiscounted 录取退 reward and discounted, floored
     * 未被录取退 refund.
     */
    private void paddingProtocolJWPrams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        //获取考试类型
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((float) money / 10000).setScale(2, 5).floatValue() + "");

        //录取退款金额
        List<ProductProtocolRuleRespDto> hiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long hiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(hiredRefunds)) {
            ProductProtocolRuleRespDto hiredRefund = hiredRefunds.get(0);
            hiredRefundMoney = hiredRefund.getAmount();
        }
        params.put("录取奖励金额", BigDecimal.valueOf((float) hiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");

        //未录取退款金额
        List<ProductProtocolRuleRespDto> notHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("未被录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(notHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = notHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((float) notHiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * Uses the product name as 课程名称. 未录取退费金额 is the first 1年内未被任一考试录取退 rule net of discount, 0
     * when missing or negative.
     */
    private void paddingProtocolWParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        params.put("课程名称", product.getName());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((float) money / 10000).setScale(2, 5).floatValue() + "");

        //1年内未被任一考试录取退
        List<ProductProtocolRuleRespDto> allNotHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("1年内未被任一考试录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((float) notHiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * Like the W helper but writes the exam period as 考试周期 instead of the course name.
     */
    private void paddingProtocolGParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        params.put("考试周期", product.getExamPeriod());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((float) money / 10000).setScale(2, 5).floatValue() + "");

        //1年内未被任一考试录取退
        List<ProductProtocolRuleRespDto> allNotHiredRefunds = ruleList.stream().filter(productProtocolRuleRespDto -> ("1年内未被任一考试录取退").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ? 0 : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((float) notHiredRefundMoney / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * 交费金额 is the first 先交 rule's amount (0 if absent), and 补缴金额 is price minus that amount,
     * discount and price spread, floored at 0. e.g. price 2,000,000, 先交 500,000, discount 100,000,
     * spread 0 give "50.0" and "140.0".
     */
    private void paddingProtocolXParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //先付
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream().filter(productProtocolRuleRespDto -> ("先交").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf((float) prePaidAmount / 10000).setScale(2, 5).floatValue() + "");

        //补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount) - order.getDiscountAmount() - order.getPriceSpreadAmount() < 0 ? 0 : (product.getPrice() - prePaidAmount) - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("补缴金额", BigDecimal.valueOf((float) bjAmount / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * Same exam name, 先交 amount and floored 补缴金额 as the X helper.
     */
    private void paddingProtocolDKParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //先付
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream().filter(productProtocolRuleRespDto -> ("先交").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf((float) prePaidAmount / 10000).setScale(2, 5).floatValue() + "");

        //补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount()) < 0 ? 0 : product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("补缴金额", BigDecimal.valueOf((float) bjAmount / 10000).setScale(2, 5).floatValue() + "");
    }


    /**
     * Same exam name, 先交 amount and floored 补缴金额 as the X helper.
     */
    private void paddingProtocolUParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //先付
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream().filter(productProtocolRuleRespDto -> ("先交").equals(productProtocolRuleRespDto.getRuleDescription())).collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf((float) prePaidAmount / 10000).setScale(2, 5).floatValue() + "");

        //补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount()) < 0 ? 0 : product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("补缴金额", BigDecimal.valueOf((float) bjAmount / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * The exam name gets the gift courses of the first 未被录取赠送 rule appended after 、 when present,
     * otherwise stays the product's own; the payment fields follow the X helper.
     */
    private void paddingProtocolPParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        String twoExamName = product.getExamPeriod() + examType.getExamTypeName();
        String oneExamName = "";
        String threeExamName = examName;

        List<ProductProtocolRuleRespDto> notHiredSends = ruleList.stream().filter(productProtocolRuleRespDto1 -> ("未被录取赠送").equals(productProtocolRuleRespDto1.getRuleDescription())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notHiredSends)) {
            ProductProtocolRuleRespDto productProtocolRuleRespDto = notHiredSends.get(0);
            if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getSimpleProductRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getSimpleProductRespDtos().stream().map(item -> item.getExamPeriod() + item.getExamTypeName()).collect(Collectors.joining("、"));
            } else if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getProductSpecRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getProductSpecRespDtos().stream().map(ProductSpecRespDto::getExamTypeName).collect(Collectors.joining("、"));
            }
        }

        if (StringUtils.isNotBlank(oneExamName)) {
            threeExamName = twoExamName + "、" + oneExamName;
        }

        params.put("考试名称", threeExamName);

        //先付
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream().filter(productProtocolRuleRespDto1 -> ("先交").equals(productProtocolRuleRespDto1.getRuleDescription())).collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf((float) prePaidAmount / 10000).setScale(2, 5).floatValue() + "");

        //补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount()) < 0 ? 0 : product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("补缴金额", BigDecimal.valueOf((float) bjAmount / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * As the P helper, plus 考试2名称 holding only the gift course names, an empty string when there
     * are none.
     */
    private void paddingProtocolSPParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        String twoExamName = product.getExamPeriod() + examType.getExamTypeName();
        String oneExamName = "";
        String threeExamName = examName;

        List<ProductProtocolRuleRespDto> notHiredSends = ruleList.stream().filter(productProtocolRuleRespDto1 -> ("未被录取赠送").equals(productProtocolRuleRespDto1.getRuleDescription())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notHiredSends)) {
            ProductProtocolRuleRespDto productProtocolRuleRespDto = notHiredSends.get(0);
            if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getSimpleProductRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getSimpleProductRespDtos().stream().map(item -> item.getExamPeriod() + item.getExamTypeName()).collect(Collectors.joining("、"));
            } else if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getProductSpecRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getProductSpecRespDtos().stream().map(ProductSpecRespDto::getExamTypeName).collect(Collectors.joining("、"));
            }
        }

        if (StringUtils.isNotBlank(oneExamName)) {
            threeExamName = twoExamName + "、" + oneExamName;
        }

        params.put("考试名称", threeExamName);
        params.put("考试2名称", oneExamName);

        //先付
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream().filter(productProtocolRuleRespDto1 -> ("先交").equals(productProtocolRuleRespDto1.getRuleDescription())).collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf((float) prePaidAmount / 10000).setScale(2, 5).floatValue() + "");

        //补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount()) < 0 ? 0 : product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("补缴金额", BigDecimal.valueOf((float) bjAmount / 10000).setScale(2, 5).floatValue() + "");
    }

    /**
     * 协议AA模板参数
     */
    private void paddingProtocolAAParams(Map<String, Object> params, Product product,
                                Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same output as the P helper: combined exam name, the 先交 amount as 交费金额 and the floored
        // remainder as 补缴金额, rounded with ROUND_HALF_DOWN named here instead of its value 5.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        String twoExamName = product.getExamPeriod() + examType.getExamTypeName();
        String oneExamName = "";
        String threeExamName = examName;

        List<ProductProtocolRuleRespDto> notHiredSends = ruleList.stream().filter(
                productProtocolRuleRespDto1 ->
                        "未被录取赠送"
                                .equals(productProtocolRuleRespDto1.getRuleDescription()))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notHiredSends)) {
            ProductProtocolRuleRespDto productProtocolRuleRespDto = notHiredSends.get(0);
            if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getSimpleProductRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getSimpleProductRespDtos().stream().map(
                        item -> item.getExamPeriod() + item.getExamTypeName())
                        .collect(Collectors.joining("、"));
            }
            else if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getProductSpecRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getProductSpecRespDtos().stream().map(
                        ProductSpecRespDto::getExamTypeName).collect(Collectors.joining("、"));
            }
        }
        if (StringUtils.isNotBlank(oneExamName)) {
            threeExamName = twoExamName + "、" + oneExamName;
        }
        params.put("考试名称", threeExamName);

        List<ProductProtocolRuleRespDto> respDtos =
                ruleList.stream().filter(productProtocolRuleRespDto1 -> "先交".equals(productProtocolRuleRespDto1.getRuleDescription())).collect(
                        Collectors.toList());
        long prePaidAmount = 0;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        // 交费金额
        params.put("交费金额",
                BigDecimal.valueOf(prePaidAmount / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                - order.getPriceSpreadAmount()) < 0 ? 0
                : (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                        - order.getPriceSpreadAmount());
        params.put("补缴金额", BigDecimal.valueOf(bjAmount / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议Y模板参数
     */
    private void paddingProtocolYParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Product's own exam name, the first 先交 amount (0 if absent) as 交费金额, and price minus that
        // amount, discount and price spread, floored at 0, as 补缴金额.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();

        params.put("考试名称", examName);

        List<ProductProtocolRuleRespDto> respDtos =
                ruleList.stream().filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long prePaidAmount = 0;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        // 交费金额
        params.put("交费金额",
                BigDecimal.valueOf(prePaidAmount / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                - order.getPriceSpreadAmount()) < 0 ? 0 :
                (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                        - order.getPriceSpreadAmount());
        params.put("补缴金额", BigDecimal.valueOf(bjAmount / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议SY模板参数
     */
    private void paddingProtocolSYParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same output as the Y helper: exam name, 先交 amount and floored 补缴金额.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();

        params.put("考试名称", examName);

        List<ProductProtocolRuleRespDto> respDtos =
                ruleList.stream().filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long prePaidAmount = 0;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        // 交费金额
        params.put("交费金额",
                BigDecimal.valueOf(prePaidAmount / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                - order.getPriceSpreadAmount()) < 0 ? 0 :
                (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                        - order.getPriceSpreadAmount());
        params.put("补缴金额", BigDecimal.valueOf(bjAmount / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议Z模板参数
     */
    private void paddingProtocolZParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // As the Y helper, but the floored remainder is written as 录取补缴金额.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();

        params.put("考试名称", examName);

        List<ProductProtocolRuleRespDto> respDtos =
                ruleList.stream().filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long prePaidAmount = 0;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        // 交费金额
        params.put("交费金额",
                BigDecimal.valueOf(prePaidAmount / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                - order.getPriceSpreadAmount()) < 0 ? 0 :
                (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                        - order.getPriceSpreadAmount());
        params.put("录取补缴金额", BigDecimal.valueOf(bjAmount / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议AZ模板参数
     */
    private void paddingProtocolAZParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // As the Z helper, plus 面试不过退费金额 from the first 未录取退 rule at its full amount, without
        // subtracting the discount or flooring; an absent rule gives "0.0".
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();

        params.put("考试名称", examName);

        List<ProductProtocolRuleRespDto> respDtos =
                ruleList.stream().filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long prePaidAmount = 0;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        // 交费金额
        params.put("交费金额",
                BigDecimal.valueOf(prePaidAmount / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                - order.getPriceSpreadAmount()) < 0 ? 0 :
                (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                        - order.getPriceSpreadAmount());
        params.put("录取补缴金额", BigDecimal.valueOf(bjAmount / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 面试不过退费金额
        List<ProductProtocolRuleRespDto> notHiredRefunds =
                ruleList.stream().filter(productProtocolRuleRespDto -> "未录取退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long notHiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(notHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = notHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        params.put("面试不过退费金额",
                BigDecimal.valueOf(notHiredRefundMoney / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议JZ模板参数
     */
    private void paddingProtocolJZParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same fields as the Z helper: exam name, 先交 amount and the floored remainder as 录取补缴金额.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        List<ProductProtocolRuleRespDto> respDtos =
                ruleList.stream().filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long prePaidAmount = 0;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        // 交费金额
        params.put("交费金额",
                BigDecimal.valueOf(prePaidAmount / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 补缴金额
        long bjAmount = (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                - order.getPriceSpreadAmount()) < 0 ? 0 :
                (product.getPrice() - prePaidAmount - order.getDiscountAmount()
                        - order.getPriceSpreadAmount());
        params.put("录取补缴金额", BigDecimal.valueOf(bjAmount / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议H模板参数
     */
    private void paddingProtocolHParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same output as the B helper: exam name, net payment and 笔试不过退费金额 from the first
        // refund-action rule, which must exist.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        // 交费金额
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //笔试不过退费金额
        ruleList = ruleList.stream().filter(
                productProtocolRuleRespDto ->
                        ActionEnum.refund.name()
                                .equals(productProtocolRuleRespDto.getAction()))
                .collect(Collectors.toList());

        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0) {
            money = 0;
        }
        params.put("笔试不过退费金额", BigDecimal.valueOf(money / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议L模板参数
     */
    private void paddingProtocolLParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // As the H helper, but the first refund-action rule net of discount goes to 面试不过退费金额.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        // 交费金额,减掉优惠金额
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        //面试不过退费金额
        ruleList = ruleList.stream().filter(
                productProtocolRuleRespDto ->
                        ActionEnum.refund.name()
                                .equals(productProtocolRuleRespDto.getAction()))
                .collect(Collectors.toList());

        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0) {
            money = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(money / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议K模板参数
     */
    private void paddingProtocolKParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Serves K and GK. 考试名称1 is the product's exam, 考试名称2 the gift course names, and 两个考试名称
        // both joined with 、, or empty when there are no gift courses. Refunds follow the S
        // helper: 未进面试退 and 未被录取退 net of discount and floored, 录取退 as an undiscounted reward.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(),
                product.getExamTypeCode());
        String twoExamName = product.getExamPeriod() + examType.getExamTypeName();
        String oneExamName = "";
        String threeExamName = "";

        List<ProductProtocolRuleRespDto> notHiredSends = ruleList.stream().filter(
                productProtocolRuleRespDto1 ->
                        "未被录取赠送"
                                .equals(productProtocolRuleRespDto1.getRuleDescription()))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(notHiredSends)) {
            ProductProtocolRuleRespDto productProtocolRuleRespDto = notHiredSends.get(0);
            if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getSimpleProductRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getSimpleProductRespDtos().stream().map(
                        item -> item.getExamPeriod() + item.getExamTypeName())
                        .collect(Collectors.joining("、"));
            }
            else if (!CollectionUtils.isEmpty(productProtocolRuleRespDto.getProductSpecRespDtos())) {
                oneExamName = productProtocolRuleRespDto.getProductSpecRespDtos().stream().map(
                        ProductSpecRespDto::getExamTypeName).collect(Collectors.joining("、"));
            }
        }

        // 两个考试名称
        if (StringUtils.isNotBlank(oneExamName)) {
            threeExamName = twoExamName + "、" + oneExamName;
        }
        params.put("两个考试名称", threeExamName);
        params.put("考试名称2", oneExamName);
        params.put("考试名称1", twoExamName);

        // 交费金额
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 笔试不过退费金额
        List<ProductProtocolRuleRespDto> notPassedRefunds =
                ruleList.stream().filter(productProtocolRuleRespDto1 -> "未进面试退".equals(productProtocolRuleRespDto1.getRuleDescription())).collect(
                        Collectors.toList());
        long notPassedRefundMoney = 0;
        if (!CollectionUtils.isEmpty(notPassedRefunds)) {
            ProductProtocolRuleRespDto notPassedRefund = notPassedRefunds.get(0);
            notPassedRefundMoney = notPassedRefund.getAmount();
        }
        notPassedRefundMoney = (notPassedRefundMoney - order.getDiscountAmount()) < 0 ? 0 :
                (notPassedRefundMoney - order.getDiscountAmount());
        params.put("笔试不过退费金额",
                BigDecimal.valueOf(notPassedRefundMoney / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 面试不过退费金额
        List<ProductProtocolRuleRespDto> notHiredRefunds =
                ruleList.stream().filter(productProtocolRuleRespDto1 -> "未被录取退".equals(productProtocolRuleRespDto1.getRuleDescription())).collect(
                        Collectors.toList());
        long notHiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(notHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = notHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney =
                (notHiredRefundMoney - order.getDiscountAmount()) < 0 ? 0 : (notHiredRefundMoney - order.getDiscountAmount());
        params.put("面试不过退费金额",
                BigDecimal.valueOf(notHiredRefundMoney / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 录取奖励金额
        List<ProductProtocolRuleRespDto> hiredRefunds =
                ruleList.stream().filter(productProtocolRuleRespDto1 -> "录取退".equals(productProtocolRuleRespDto1.getRuleDescription())).collect(
                        Collectors.toList());
        long hiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(hiredRefunds)) {
            ProductProtocolRuleRespDto hiredRefund = hiredRefunds.get(0);
            hiredRefundMoney = hiredRefund.getAmount();
        }
        params.put("录取奖励金额",
                BigDecimal.valueOf(hiredRefundMoney / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议J模板参数
     */
    private void paddingProtocolJParams(Map<String, Object> params, Product product,
                                    Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Course name, net payment, and 未录取退费金额 from the first 1年内未被任一考试录取退 rule net of discount,
        // 0 when missing or negative.
        params.put("课程名称", product.getName());

        // 交费金额
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        // 1年内未被任一考试录取退
        List<ProductProtocolRuleRespDto> allNotHiredRefunds =
                ruleList.stream().filter(productProtocolRuleRespDto -> "1年内未被任一考试录取退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long notHiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney =
                (notHiredRefundMoney - order.getDiscountAmount()) < 0 ? 0 : (notHiredRefundMoney - order.getDiscountAmount());
        params.put("未录取退费金额",
                BigDecimal.valueOf(notHiredRefundMoney / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 协议JD模板参数
     */
    private void paddingProtocolJDParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // As the J helper, but with the 2年内未被任一考试录取退 rule.
        params.put("课程名称", product.getName());

        // 交费金额
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000F).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        // 2年内未被任一考试录取退
        List<ProductProtocolRuleRespDto> allNotHiredRefunds =
                ruleList.stream().filter(productProtocolRuleRespDto -> "2年内未被任一考试录取退".equals(productProtocolRuleRespDto.getRuleDescription())).collect(
                        Collectors.toList());
        long notHiredRefundMoney = 0;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney =
                (notHiredRefundMoney - order.getDiscountAmount()) < 0 ? 0 : (notHiredRefundMoney - order.getDiscountAmount());
        params.put("未录取退费金额",
                BigDecimal.valueOf(notHiredRefundMoney / 10000F).setScale(2,
                        BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型JC的参数
     */
    private void paddingProtocolJCParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Course name and net payment, then two refunds taken by position from the full rule list:
        // element 0 gives 未进面退费金额 and element 1 未录取退费金额, each net of discount and floored at 0.
        // Fewer than two rules makes get throw IndexOutOfBoundsException.
        params.put("课程名称", product.getName());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((money / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        List<ProductProtocolRuleRespDto> allNotHiredRefunds = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "1年内未被任一考试录取退费".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long notPassedRefundMoney = ruleList.get(0).getAmount() - order.getDiscountAmount();
        notPassedRefundMoney = notPassedRefundMoney < 0 ? 0 : notPassedRefundMoney;
        long notHiredRefundMoney = ruleList.get(1).getAmount() - order.getDiscountAmount();
        notHiredRefundMoney = notHiredRefundMoney < 0 ? 0 : notHiredRefundMoney;
        params.put("未进面退费金额", BigDecimal.valueOf((notPassedRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        params.put("未录取退费金额", BigDecimal.valueOf((notHiredRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型C的参数
     */
    private void paddingProtocolCParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Serves C, CA and CB. Course name, net payment and 未录取退费金额 from the first 1年内未被任一考试录取退费
        // rule (this description ends in 费, unlike the J helper's) net of discount, floored at 0.
        params.put("课程名称", product.getName());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((money / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        List<ProductProtocolRuleRespDto> allNotHiredRefunds = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "1年内未被任一考试录取退费".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ?
                0L : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((notHiredRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型CD的参数
     */
    private void paddingProtocolCDParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // As the C helper, but with the 2年内未被任一考试录取退费 rule.
        params.put("课程名称", product.getName());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((money / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        List<ProductProtocolRuleRespDto> allNotHiredRefunds = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "2年内未被任一考试录取退费".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ?
                0L : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((notHiredRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型O的参数
     */
    private void paddingProtocolOParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same fields and rule description as the C helper.
        params.put("课程名称", product.getName());
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((money / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        List<ProductProtocolRuleRespDto> allNotHiredRefunds = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "1年内未被任一考试录取退费".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long notHiredRefundMoney = 0L;
        if (!CollectionUtils.isEmpty(allNotHiredRefunds)) {
            ProductProtocolRuleRespDto notHiredRefund = allNotHiredRefunds.get(0);
            notHiredRefundMoney = notHiredRefund.getAmount();
        }
        notHiredRefundMoney = notHiredRefundMoney - order.getDiscountAmount() < 0 ?
                0L : notHiredRefundMoney - order.getDiscountAmount();
        params.put("未录取退费金额", BigDecimal.valueOf((notHiredRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型N的参数
     */
    private void paddingProtocolNParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Serves N, NL and SN. Course name, the first 先交 amount as 交费金额 and the floored remainder
        // as 录取补缴金额; e.g. price 1,200,000, 先交 200,000, discount 1,100,000 give −100,000, printed
        // as "0.0".
        params.put("课程名称", product.getName());

        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf((prePaidAmount / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        long bjAmount = product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        bjAmount = bjAmount < 0 ? 0 : bjAmount;
        params.put("录取补缴金额", BigDecimal.valueOf(((float) bjAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型ND的参数
     */
    private void paddingProtocolNDParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same fields and arithmetic as the N helper.
        params.put("课程名称", product.getName());
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf(((float) prePaidAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        long bjAmount = product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        bjAmount = bjAmount < 0 ? 0 : bjAmount;
        params.put("录取补缴金额", BigDecimal.valueOf(((float) bjAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型JS的参数
     */
    private void paddingProtocolJSParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same fields and arithmetic as the N helper.
        params.put("课程名称", product.getName());
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf(((float) prePaidAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        long bjAmount = product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        bjAmount = bjAmount < 0 ? 0 : bjAmount;
        params.put("录取补缴金额", BigDecimal.valueOf(((float) bjAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型JN的参数
     */
    private void paddingProtocolJNParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Same fields and arithmetic as the N helper.
        params.put("课程名称", product.getName());
        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf(((float) prePaidAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        long bjAmount = product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        bjAmount = bjAmount < 0 ? 0 : bjAmount;
        params.put("录取补缴金额", BigDecimal.valueOf(((float) bjAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型A的参数
     */
    private void paddingProtocolAParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Exam name, net payment and two refunds from the first and second refund-action rules, as
        // 笔试不过 and 面试不过 amounts, each net of discount and floored at 0; fewer than two refund
        // rules makes get throw.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((money / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        ruleList = ruleList.stream()
                .filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction()))
                .collect(Collectors.toList());
        long notPassedRefundMoney = ruleList.get(0).getAmount() - order.getDiscountAmount();
        notPassedRefundMoney = notPassedRefundMoney < 0 ? 0L : notPassedRefundMoney;
        long notHiredRefundMoney = ruleList.get(1).getAmount() - order.getDiscountAmount();
        notHiredRefundMoney = notHiredRefundMoney < 0 ? 0L : notHiredRefundMoney;
        params.put("笔试不过退费金额", BigDecimal.valueOf((notPassedRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        params.put("面试不过退费金额", BigDecimal.valueOf((notHiredRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型E的参数
     */
    private void paddingProtocolEParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // Exam name, the first 先交 amount as 交费金额 and the floored remainder as 录取补缴金额.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        List<ProductProtocolRuleRespDto> respDtos = ruleList.stream()
                .filter(productProtocolRuleRespDto -> "先交".equals(productProtocolRuleRespDto.getRuleDescription()))
                .collect(Collectors.toList());
        long prePaidAmount = 0L;
        if (!CollectionUtils.isEmpty(respDtos)) {
            ProductProtocolRuleRespDto respDto = respDtos.get(0);
            prePaidAmount = respDto.getAmount();
        }
        params.put("交费金额", BigDecimal.valueOf(((float) prePaidAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        long bjAmount = product.getPrice() - prePaidAmount - order.getDiscountAmount() - order.getPriceSpreadAmount();
        bjAmount = bjAmount < 0 ? 0 : bjAmount;
        params.put("录取补缴金额", BigDecimal.valueOf(((float) bjAmount / 10000F)).setScale(2,
                BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型I的参数
     */
    private void paddingProtocolIParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
        // As the A helper, but the two refunds are written as 初试不过退费金额 and 复试不过退费金额.
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf((money / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

        ruleList = ruleList.stream()
                .filter(productProtocolRuleRespDto -> ActionEnum.refund.name().equals(productProtocolRuleRespDto.getAction()))
                .collect(Collectors.toList());
        long notPassedRefundMoney = ruleList.get(0).getAmount() - order.getDiscountAmount();
        notPassedRefundMoney = notPassedRefundMoney < 0 ? 0L : notPassedRefundMoney;
        long notHiredRefundMoney = ruleList.get(1).getAmount() - order.getDiscountAmount();
        notHiredRefundMoney = notHiredRefundMoney < 0 ? 0L : notHiredRefundMoney;
        params.put("初试不过退费金额", BigDecimal.valueOf((notPassedRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        params.put("复试不过退费金额", BigDecimal.valueOf((notHiredRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * Abandon contract fields: student identity, the original contract's sign time and id, the
     * reason stored by abandonContract, and today's date as yyyy-MM-dd.
     */
    private Map<String, Object> buildAbandonContractParams(Student student, OrderContract orderContract) {
        Map<String, Object> params = Maps.newHashMap();
        params.put("学员名字", student.getStudentName());
        params.put("联系电话", student.getMobile());
        params.put("身份证号", student.getIdNo());
        params.put("原合同签订时间", orderContract.getSignTime());
        params.put("原合同编号", orderContract.getContractId());
        params.put("解除原因", orderContract.getAbandonReason());
        params.put("本合同签订时间", DateUtil.getCurDate("yyyy-MM-dd"));
        return params;
    }

    /**
     * Creates a replacement normal contract remotely (type 1, resignFlag 1) with originContractId
     * naming the contract it replaces, and inserts it as current; callers then mark the old one
     * not current. A non-blank templateId wins over the protocol's template, and remote failures
     * are rethrown as BUSINESS_ERROR, keeping a BusinessException's message.
     */
    private void createContract(Order order, Student student, CorpProtocol corpProtocol,
                                String originContractId, Integer usedType, String templateId) {
        CreateContractReqDto contractReqDto = new CreateContractReqDto();
        contractReqDto.setBizId(order.getBizId());
        contractReqDto.setCorpId(order.getCorpId());
        contractReqDto.setUserId(NumberUtils.LONG_MINUS_ONE);
        contractReqDto.setContractType(NumberUtils.INTEGER_ONE);
        contractReqDto.setOriginContractId(originContractId);
        contractReqDto.setPersonalCustomerId(student.getCustomerId());
        if (StringUtils.isNotBlank(templateId)) {
            contractReqDto.setTemplateId(templateId);
        } else {
            contractReqDto.setTemplateId(corpProtocol.getContractTemplateId());
        }
        contractReqDto.setIdNo(student.getIdNo());
        contractReqDto.setCustomerName(student.getStudentName());
        contractReqDto.setBusinessDateType(NumberUtils.INTEGER_ONE);
        contractReqDto.setBusinessDateId(order.getId());
        contractReqDto.setBusinessDataNo(order.getOrderNo());

        // Unlike getUrl, the protocol code is used whatever the used type; a null code becomes "",
        // which leaves only the common fields.
        Map<String, Object> params = getParams(Optional.ofNullable(corpProtocol.getCode()).orElse(""), order, student);
        contractReqDto.setParams(params);

        try {
            ContractRespDto contractRespDto = scrmContractService.createContract(contractReqDto);
            OrderContract orderContract = buildOrderContract(contractRespDto, contractReqDto,
                    NumberUtils.INTEGER_ONE, usedType);
            orderContractMapper.insertSelective(orderContract);
        } catch (Exception ex) {
            log.info("createContract发生异常:", ex);
            String tipMsg = "系统开小差了，请稍后重试";
            if (ex instanceof BusinessException) {
                tipMsg = ex.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }
}
