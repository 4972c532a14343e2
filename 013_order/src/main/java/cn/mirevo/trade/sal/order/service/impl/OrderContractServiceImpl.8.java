package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.common.entity.CorpProtocol;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmContractService;
import com.kuaike.scrm.common.service.dto.req.CreateContractReqDto;
import com.kuaike.scrm.common.service.dto.resp.ContractRespDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Builds protocol parameter maps for the different contract kinds, the abandon-contract
 * parameters, and creates order contracts.
 */
@Service
public class OrderContractServiceImpl implements OrderContractService {

    private static final Logger log = LoggerFactory.getLogger(OrderContractServiceImpl.class);

    @Resource
    private ScrmContractService scrmContractService;

    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;

    /**
     * 填充协议类型JC的参数
     */
    private void paddingProtocolJCParams(Map<String, Object> params, Product product,
                                         Order order, List<ProductProtocolRuleRespDto> ruleList) {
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
        params.put("笔试不过退费金额", BigDecimal.valueOf((notHiredRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
        params.put("面试不过退费金额", BigDecimal.valueOf((notPassedRefundMoney / 10000F)).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }

    /**
     * 填充协议类型E的参数
     */
    private void paddingProtocolEParams(Map<String, Object> params, Product product,
                                        Order order, List<ProductProtocolRuleRespDto> ruleList) {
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
            contractReqDto.setTemplateId(corpProtocol.getContractTemplateId());
        } else {
            contractReqDto.setTemplateId(corpProtocol.getContractTemplateId());
        }
        contractReqDto.setIdNo(student.getIdNo());
        contractReqDto.setCustomerName(student.getStudentName());
        contractReqDto.setBusinessDateType(NumberUtils.INTEGER_ONE);
        contractReqDto.setBusinessDateId(order.getId());
        contractReqDto.setBusinessDataNo(order.getOrderNo());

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
