package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.ContractSignStatusEnum;
import cn.mirevo.trade.common.enums.ContractUsedTypeEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.GetContractUrlTypeEnum;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.entity.CorpProtocol;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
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
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.order.req.AbandonContractReqDto;
import cn.mirevo.trade.sal.order.req.GetUrlReqDto;
import cn.mirevo.trade.sal.order.resp.OrderContractUrlRespDto;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmContractService;
import com.kuaike.scrm.common.service.dto.req.ContractSignReqDto;
import com.kuaike.scrm.common.service.dto.req.CreateContractReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContractRespDto;
import com.kuaike.scrm.common.service.dto.resp.ContractSignRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderContractServiceImpl implements OrderContractService {

    private static final Logger log = LoggerFactory.getLogger(OrderContractServiceImpl.class);

    @Resource
    private ScrmContractService scrmContractService;

    @Resource
    private RedisDistributedLock distributedLock;

    @Resource
    private OrderContractSmsMapper orderContractSmsMapper;

    @Resource
    private CorpProtocolMapper corpProtocolMapper;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private OrderContractMapper orderContractMapper;

    @Resource
    private StudentMapper studentMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    @Resource
    private CourseMapper courseMapper;

    @Resource
    private ProductMapper productMapper;

    @Resource
    private ExamTypeMapper examTypeMapper;

    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;

    @Value("${refresh.sign.url.interval}")
    private Integer refreshSignUrlInterval;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public OrderContractUrlRespDto getUrl(GetUrlReqDto reqDto) {
        log.info("order contract getUrl reqDto:{}", reqDto);
        reqDto.validateParams();
        GetContractUrlTypeEnum getContractUrlTypeEnum = GetContractUrlTypeEnum.get(reqDto.getType());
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
        if (StringUtils.isBlank(student.getIdNo()) || StringUtils.isBlank(student.getAddress())) {
            if (ContractUsedTypeEnum.ORDER.getValue() == orderContractSms.getUsedType()) {
                log.info("学员id:{}的idNo:{}, address:{}", student.getId(), student.getId(), student.getAddress());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "身份证号、现居住址不能为空");
            }
        }
        CorpProtocol corpProtocol = corpProtocolMapper.selectByCorpIdAndCode(orderContractSms.getCorpId(), order.getProtocolCode());
        String templateId = orderContractSms.getTemplateId();
        if (ContractUsedTypeEnum.ORDER.getValue() == orderContractSms.getUsedType()) {
            templateId = corpProtocol.getContractTemplateId();
        }

        //锁住当前单
        String key = String.format("order_contract_%s_%s", order.getCorpId(), order.getOrderNo());
        distributedLock.lock(key, "", 3, 120, 10 * 1000);
        try {
            if (StringUtils.isBlank(student.getCustomerId())) {
                String fddOpenId = "trade_" + student.getMobile() + "_" + System.currentTimeMillis();
                String customerId = scrmContractService.registerCustomerAccount(student.getBizId(), student.getCorpId(), fddOpenId);
                student.setCustomerId(customerId);
                student.setFddOpenId(fddOpenId);
                studentMapper.updateByPrimaryKey(student);
            }
            OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(orderContractSms.getBizId(), orderContractSms.getOrderNo(), orderContractSms.getUsedType());
            //无合同则走合同创建流程
            if (Objects.isNull(orderContract)) {
                CreateContractReqDto contractReqDto = new CreateContractReqDto();
                contractReqDto.setBizId(order.getBizId());
                contractReqDto.setCorpId(order.getCorpId());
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

                Map<String, Object> params = getParams(ContractUsedTypeEnum.ORDER.getValue() == orderContractSms.getUsedType() ? corpProtocol.getCode() : "", order, student);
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
            } else if (orderContract.getApproveStatus() == ApproveStatusEnum.PASSED.getValue()) {
                //合同废除审批已通过，则生成废除合同
                orderContract.setIsCurrent(0);
                orderContract.setUpdateTime(new Date());
                orderContract.setUpdateBy(-1L);
                orderContractMapper.updateByPrimaryKey(orderContract);

                CreateContractReqDto contractReqDto = new CreateContractReqDto();
                contractReqDto.setBizId(order.getBizId());
                contractReqDto.setCorpId(order.getCorpId());
                contractReqDto.setUserId(-1L);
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
                    respDto.setUrl(orderContract.getFddSignUrl());
                    //检查该订单合同的地址是否已经失效,若失效则重新获取
                    if (orderContract.getSignUrlCreateTime().getTime() + 3600 * refreshSignUrlInterval * 1000 < System.currentTimeMillis()) {
                        ContractSignReqDto contractSignReqDto = new ContractSignReqDto();
                        contractSignReqDto.setContractId(orderContract.getContractId());
                        contractSignReqDto.setBizId(orderContract.getBizId());
                        contractSignReqDto.setIdNo(student.getIdNo());
                        try {
                            ContractSignRespDto contractSignRespDto = scrmContractService.getContractSignUrl(contractSignReqDto);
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
            distributedLock.unlock(key);
        }
    }


    @Override
    public void abandonContract(AbandonContractReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("abandonContract, reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Set<String> keys;
        try {
            keys = scrmContractService.getTemplateKeys(userInfo.getBizId(), userInfo.getCorpId(), "", 2);
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "废除合同模板还未进行文本域命名，请联系管理员先进行设置");
        }
        if (!Conf.ABANDON_CONTRACT_KEYS.equals(keys)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "废除合同模板文本域命名不正确，请联系管理员先进行修正");
        }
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
        OrderContract orderContract = orderContractMapper.selectCurrentContractByBizIdAndOrderNoAndUsedType(userInfo.getBizId(), order.getOrderNo(), ContractUsedTypeEnum.ORDER.getValue());
        if (Objects.isNull(orderContract)) {
            log.info("订单orderNo:{}还未生成合同，无需废除", order.getOrderNo());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单还未生成合同无需废除");
        }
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
        orderContract.setAbandonReason(reqDto.getAbandonReason());
        orderContract.setUpdateBy(userInfo.getId());
        //存在废除合同审批流程，则走废除合同审批流程
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        Product product = productMapper.selectByPrimaryKey(orderCourse.getProductId());
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(order.getCorpId(), product.getExamTypeCode());
        applyEvent(userInfo, templateDetail, orderContract, student.getStudentName(), course.getCourseName(), examType.getExamTypeName());
    }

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
        if (ApproveStatusEnum.PASSED.getValue() == spStatus) {
            orderContract.setStatus(ContractSignStatusEnum.WAIT_ABANDON.getValue());
        }
        orderContractMapper.updateByPrimaryKey(orderContract);
    }
}
