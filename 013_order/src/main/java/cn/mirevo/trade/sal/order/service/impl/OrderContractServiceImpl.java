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

@Slf4j
@Service
public class OrderContractServiceImpl implements OrderContractService {

    @Resource
    private ScrmSmsService scrmSmsService;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private IdGen idGen;
    @Resource
    private ScrmContractService scrmContractService;
    @Resource
    private ProductProtocolRuleService productProtocolRuleService;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private OaApi oaApi;
    @Resource
    private RedisDistributedLock distributedLock;
    @Resource
    private FadadaClient fadadaClient;
    @Resource
    private OrderContractSmsMapper orderContractSmsMapper;
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderProtocolRuleService orderProtocolRuleService;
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
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;
    @Resource
    private ContractTemplateMapper contractTemplateMapper;
    @Value("${normal.sms}")
    private String normalContractSmsContent;
    @Value("${abandon.sms}")
    private String abandonContractSmsContent;
    @Value("${resign.sms}")
    private String resignContractSmsContent;
    @Value("${scrm.domain.protocol}${scrm.domain.scrm-manager}/contract?p=")
    private String orderDetailUrl;
    @Value("${refresh.sign.url.interval}")
    private Integer refreshSignUrlInterval;
    @Value("${permission.prefix}")
    private String permissionPrefix;

    @Override
    public List<SmsRespDto> smsList(StrIdDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("smsList, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }

        // 获取订单短信列表
        List<OrderContractSms> smsList = orderContractSmsMapper.selectListByBizIdAndOrderNo(userInfo.getBizId(),
                reqDto.getId());
        if (CollectionUtils.isEmpty(smsList)) {
            return Collections.emptyList();
        }

        // 获取短信发送状态
        Set<Long> detailIds = smsList.stream().map(OrderContractSms::getSmsTaskDetailId).collect(Collectors.toSet());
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
            if (MapUtils.isNotEmpty(creatorId2NameMap) && creatorId2NameMap.containsKey(contractSms.getCreateBy())) {
                smsRespDto.setCreatorName(creatorId2NameMap.get(contractSms.getCreateBy()));
            }
            smsRespDto.setStatus(NumberUtils.INTEGER_ZERO);
            smsRespDto.setStatusDesc("发送中");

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

    @Override
    public void sendSignSms(ContractCommonReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        reqDto.validateParams();
        log.info("order contract sendSignSms reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        String corpId = userInfo.getCorpId();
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
        String num = idGen.getNum();
        String content = "";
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
                content = MessageFormat.format(abandonContractSmsContent, orderContract.getOriginContractId(),orderDetailUrl + num);
            } else if (orderContract.getStatus() == ContractSignStatusEnum.SIGNED.getValue() ||
                orderContract.getStatus() == ContractSignStatusEnum.ARCHIVED.getValue()) {
                // 作废合同已签约或已归档，按重新签约发送短信
                content = MessageFormat.format(resignContractSmsContent, orderContract.getOriginContractId(),orderDetailUrl + num);

                //查询这笔订单是否已经生成了未签约的普通合同
                boolean hasNotSignedResignContract = orderContractMapper.hasNotSignedCommonContract(order.getBizId(), order.getOrderNo());
                if (!hasNotSignedResignContract) {
                    // 这地方需要生成合同
                    CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(order.getCorpId(), order.getProtocolCode());
                    createContract(order, student, corpProtocol, orderContract.getOriginContractId(), reqDto.getUsedType(), "");
                    orderContractMapper.updateIsCurrent(NumberUtils.INTEGER_ZERO, orderContract.getId());
                }
            }
        }
        scrmSendSmsReqDto.setContent(content);
        String signTaskId;
        try {
            signTaskId = fadadaClient.createSignTaskWithTemplate(orderContract.getContractId(), contractTemplate.getTemplateName(), reqDto.getOpenCorpId(), actorTempInfoList);
            if (Objects.nonNull(signTaskId)) {
                orderMapper.updateContractSignSmsFlag(NumberUtils.INTEGER_ONE, order.getId());
            }
        } catch (Exception e) {
            log.error("调用scrm sendCustomSms接口发生异常:", e);
            String tipMsg = "短信发送失败，请联系管理员";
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
            orderContractSms.setSmsTaskDetailId(Long.valueOf(signTaskId));
            orderContractSms.setCreateBy(userInfo.getId());
            orderContractSms.setCreateTime(new Date());
            orderContractSms.setType(NumberUtils.INTEGER_ONE);
            orderContractSms.setUsedType(reqDto.getUsedType());
            orderContractSms.setSignTaskId(signTaskId);
            orderContractSmsMapper.insert(orderContractSms);
        }
    }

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
        if (Objects.nonNull(orderContractSms) && orderContractSms.getId() > 0) {
            urlRespDto.setUrl(orderContractSms.getContent());
        }
        return urlRespDto;
    }

    @Override
    public OrderContractUrlRespDto generateContractUrl(ContractCommonReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("order contract generateContractUrl reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        if (StringUtils.isBlank(reqDto.getId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不能为空");
        }
        if(reqDto.getUsedType() == ContractUsedTypeEnum.INSURANCE.getValue() && StringUtils.isBlank(reqDto.getTemplateId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "模板id不能为空");
        }
        String corpId = userInfo.getCorpId();
        Order order = orderMapper.selectByCode(corpId, reqDto.getId());

        // 查询当前合同
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(userInfo.getBizId(), order.getOrderNo(), reqDto.getUsedType());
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
        if (Objects.nonNull(orderContractSms) && orderContractSms.getId() > 0) {
            urlRespDto.setUrl(orderContractSms.getContent());
            return urlRespDto;
        }

        // 校验是否可以发起签约
        checkIsCanSign(order, userInfo.getBizId(), corpId, reqDto.getId(), reqDto.getUsedType());

        String num = idGen.getNum();
        String url = orderDetailUrl + num;

        // 把合同sms 持久化
        orderContractSms = new OrderContractSms();
        orderContractSms.setBizId(userInfo.getBizId());
        orderContractSms.setCorpId(corpId);
        orderContractSms.setNum(num);
        orderContractSms.setOrderNo(order.getOrderNo());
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
}
