package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderQualifier;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderQualifierMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.Value;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.req.CreateContractReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContractRespDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class OrderContractServiceImpl implements OrderContractService {

    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private ProductProtocolRuleService productProtocolRuleService;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private OaApi oaApi;
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private OrderQualifierMapper orderQualifierMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;

    private Map<String, Object> getParams(String protocolCode, Order order, Student student) {
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Product product = productMapper.selectByPrimaryKey(orderCourse.getProductId());
        Map<String, Object> params = Maps.newHashMap();
        params.put("乙方", student.getStudentName());
        params.put("联系电话", student.getMobile());
        params.put("身份证号", student.getIdNo());
        params.put("现居住址", student.getAddress());
        params.put("紧急电话", student.getEmergencyContact());
        params.put("报考职位", StringUtils.EMPTY);
        params.put("职位代码", StringUtils.EMPTY);
        params.put("准考证号", StringUtils.EMPTY);
        params.put("学员名字", student.getStudentName());
        // 签署日期
        params.put("日期", DateUtil.dateToDateString(new Date(), "yyyy年MM月dd日"));

        // 报考职位信息
        if (Objects.nonNull(orderCourse.getPositionId()) && orderCourse.getPositionId() > 0) {
            Position position = positionMapper.selectById(order.getCorpId(), orderCourse.getPositionId());
            params.put("报考职位", position.getPositionName());
            params.put("职位代码", position.getRecruitCode());
        }
        // 准考证号
        OrderQualifier orderQualifier = orderQualifierMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.nonNull(orderQualifier)) {
            params.put("准考证号", orderQualifier.getAdmissionNumber());
        }
        List<ProductProtocolRuleRespDto> ruleList = productProtocolRuleService.list(product.getCorpId(), product.getId(), product.getProtocolCode());
        // 再读最近的一个已完成的调价ID
        Long priceSpreadId = this.priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        // 存在调价ID，则用调价记录中的金额覆盖规则默认金额
        if (priceSpreadId != null) {
            // 读调价记录
            List<OrderProductProtocolRule> orderProductProtocolRules = this.orderProductProtocolRuleMapper.selectListByPriceSpreadId(priceSpreadId);
            // 调价记录覆盖规则中的默认金额
            if (!CollectionUtils.isEmpty(orderProductProtocolRules)) {
                Map<Long, OrderProductProtocolRule> protocolRuleId2RuleMap = orderProductProtocolRules.stream().collect(
                        Collectors.toMap(OrderProductProtocolRule::getProtocolRuleId, Functions.identity()));
                for (ProductProtocolRuleRespDto rule : ruleList) {
                    if (protocolRuleId2RuleMap.containsKey(rule.getId())) {
                        rule.setAmount(Long.parseLong(protocolRuleId2RuleMap.get(rule.getId()).getDataValue()));
                    }
                }
            }
        }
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


    private void applyEvent(CurrentUserInfo userInfo,
                            FlowTemplateDetail templateDetail, OrderContract orderContract,
                            String studentName, String courseName, String examTypeName) {
        Set<String> firstApprover = Sets.newHashSet();
        Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                Sets.newHashSet("课程顾问（内勤岗）"));
        if (org.apache.commons.collections4.MapUtils.isEmpty(roleName2WeworkUserIds) ||
                !roleName2WeworkUserIds.containsKey("课程顾问（内勤岗）")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
        }
        firstApprover.addAll(roleName2WeworkUserIds.get("课程顾问（内勤岗）"));

        try {
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(),
                    TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());

            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(userInfo.getWeworkUserId());
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            applyEventReq.setNotifyType(NumberUtils.INTEGER_ONE);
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
                Value value = new Value();
                String textName = control.getProperty().getTitle().get(0).getText();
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
            orderContract.setApproveNo(applyEventResp.getSpNo());
            orderContract.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderContract.setUpdateTime(new Date());
            orderContractMapper.updateByPrimaryKey(orderContract);
        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起废除合同审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }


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
        if (money < 0) {
            money = 0;
        }
        // 除以10000 保留两位小数
        params.put("笔试不过退费金额", BigDecimal.valueOf(money / 10000F).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

    }

}
