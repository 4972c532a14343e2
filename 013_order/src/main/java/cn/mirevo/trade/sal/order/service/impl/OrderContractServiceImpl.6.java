package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.sal.order.service.OrderContractService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OrderContractServiceImpl implements OrderContractService {

    @Resource
    private ExamTypeMapper examTypeMapper;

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
}
