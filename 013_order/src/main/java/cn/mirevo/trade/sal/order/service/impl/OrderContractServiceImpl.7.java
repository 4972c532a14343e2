package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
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

    /**
     * 协议AA模板参数
     */
    private void paddingProtocolAAParams(Map<String, Object> params, Product product,
                                Order order, List<ProductProtocolRuleRespDto> ruleList) {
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

}
