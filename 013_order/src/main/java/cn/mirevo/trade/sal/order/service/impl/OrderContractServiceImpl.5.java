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

/**
 * Contract service implementation. The paddingProtocol*Params helpers fill the parameter
 * map of a protocol from exam type, price, discount and refund rule data.
 */
@Service
public class OrderContractServiceImpl implements OrderContractService {

    @Resource
    private ExamTypeMapper examTypeMapper;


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
        money = ruleList.get(0).getAmount() - order.getDiscountAmount();
        if (money < 0){
            money = 0;
        }
        params.put("笔试不过退费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");
    }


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

    private void paddingProtocolJMParams(Map<String, Object> params, Product product, Order order, List<ProductProtocolRuleRespDto> ruleList) {
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(product.getCorpId(), product.getExamTypeCode());
        //考试名称
        String examName = product.getExamPeriod() + examType.getExamTypeName();
        params.put("考试名称", examName);

        //交费金额 产品价格 - 代金券金额 - 差价补贴
        long money = product.getPrice() - order.getDiscountAmount() - order.getPriceSpreadAmount();
        params.put("交费金额", BigDecimal.valueOf(money / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

    }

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
        if (notHiredRefundMoney < 0){
            notHiredRefundMoney = 0;
        }
        params.put("面试不过退费金额", BigDecimal.valueOf(notHiredRefundMoney / 10000f).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue() + "");

    }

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
}
