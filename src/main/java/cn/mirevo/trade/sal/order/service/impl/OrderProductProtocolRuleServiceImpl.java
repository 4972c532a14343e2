/*
 * Builds the list of protocol rules shown for an order's product, fills in amounts and attached
 * data, and renders those amounts as text. list resolves the order from the current user's corp
 * and the order code. It then either delegates to ProductProtocolRuleService or, when a completed
 * price-spread record exists, calls innerList with that record's id. innerList takes rule
 * definitions from ProtocolService and joins order-level amount rows. For supply and exam-type
 * rules it adds data from product-level rule rows, using supplyDetail for the supply case.
 * getApplyEventStr formats the result of list into one line per rule that carries an amount.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.common.dto.SimpleExamTypeDto;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.product.dto.ProductProtocolRuleQuery;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductProtocolRule;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductProtocolRuleMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.DataTypeEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.enums.SpecialMarkEnum;
import cn.mirevo.trade.sal.common.resp.ProtocolRuleRespDto;
import cn.mirevo.trade.sal.common.service.ProtocolService;
import cn.mirevo.trade.sal.order.service.OrderProductProtocolRuleService;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleSupplyRespDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.product.service.ProductService;
import cn.mirevo.trade.sal.product.service.ProductSpecService;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class OrderProductProtocolRuleServiceImpl implements OrderProductProtocolRuleService {

    private static final Logger log = LoggerFactory.getLogger(OrderProductProtocolRuleServiceImpl.class);

    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;

    @Resource
    private OrderRefundPriceSpreadMapper orderRefundPriceSpreadMapper;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    @Resource
    private ProductProtocolRuleMapper productProtocolRuleMapper;

    @Resource
    private ExamTypeMapper examTypeMapper;

    @Resource
    private ProductMapper productMapper;

    @Resource
    private ProductProtocolRuleService productProtocolRuleService;

    @Resource
    private ProtocolService protocolService;

    @Resource
    private ProductService productService;

    @Resource
    private ProductSpecService productSpecService;

    /**
     * 最近一次申请退款的协议规则数据
     */
    @Override
    public List<ProductProtocolRuleRespDto> list(StrIdDto reqDto) {
        // The current login supplies both the corp id that scopes every query below and the
        // operator id that is logged.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("orderProductProtocolRule list reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        String corpId = userInfo.getCorpId();
        String orderNo = reqDto.getId();
        Order order = orderMapper.selectByCode(userInfo.getCorpId(), orderNo);
        if (order == null) {
            log.warn("根据corpId:{},orderNo:{}未查询到订单", userInfo.getCorpId(), orderNo);
            return Collections.emptyList();
        }
        // A course row is required for the order, because its product id is read below without a
        // null check.
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(corpId, order.getId());
        // 查询订单最近一次完成的差价记录
        Long priceSpreadId = orderRefundPriceSpreadMapper.latelyCompletedRecordId(order.getBizId(), orderNo);
        // Without a completed price-spread record, rules and amounts come from the product-level
        // service instead of order-level rows.
        if (priceSpreadId == null) {
            return productProtocolRuleService.list(
                    corpId, orderCourse.getProductId(), order.getProtocolCode());
        }
        // A null protocolRuleId keeps every rule, and false for onlyAmount attaches supply
        // details. Amounts are read from order-level rows stored under priceSpreadId.
        return innerList(corpId, orderCourse.getProductId(), order.getProtocolCode(),
                null, false, priceSpreadId);
    }

    @Override
    public String getApplyEventStr(StrIdDto reqDto) {
        StringBuilder sb = new StringBuilder();
        // Reuses list, so the same login context and order lookup apply, and an unknown order
        // gives an empty string.
        List<ProductProtocolRuleRespDto> list = this.list(reqDto);
        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(item -> {
                // Rules without an amount produce no line.
                if (item.getAmount() != null) {
                    sb.append(item.getRuleDescription());
                    sb.append("：");
                    // The stored amount is divided by 10000 as a float and rounded half-down to
                    // two places. For example, 1500000 gives "150.00" and 1234500 gives "123.45",
                    // so a line reads as the rule description, the separator and that value.
                    sb.append(BigDecimal.valueOf(
                            (item.getAmount().longValue() / 10000.0F)
                    ).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
                    sb.append("\n");
                }
            });
        }
        return sb.toString();
    }

    private List<ProductProtocolRuleRespDto> innerList(
            String corpId, Long productId, String protocolCode,
            Long protocolRuleId, boolean onlyAmount, Long priceSpreadId) {
        // Protocol codes for which ProtocolCodeEnum.hasRule is false yield an empty list before
        // any lookup.
        if (!ProtocolCodeEnum.hasRule(protocolCode)) {
            return Collections.emptyList();
        }
        List<ProtocolRuleRespDto> rules = protocolService.ruleDetail(protocolCode);
        // A non-null protocolRuleId narrows the result to that single rule; list always passes
        // null.
        if (Objects.nonNull(protocolRuleId)) {
            rules = rules.stream().filter(e->e.getId().equals(protocolRuleId)).collect(Collectors.toList());
        }
        // Amounts are only looked up for rules whose action ActionEnum.needAmount accepts, so
        // every other rule keeps a null amount.
        List<Long> ruleIds = rules.stream()
                .filter(e-> ActionEnum.needAmount(e.getAction()))
                .map(ProtocolRuleRespDto::getId)
                .collect(Collectors.toList());

        List<OrderProductProtocolRule> orderProductProtocolRules =
                orderProductProtocolRuleMapper.selectByQuery(priceSpreadId, ruleIds, DataTypeEnum.amount.name());
        // Collectors.toMap throws IllegalStateException if two rows share a protocol rule id.
        // Long.valueOf throws NumberFormatException if a stored value is not a whole number.
        Map<Long, Long> amountMap = orderProductProtocolRules.stream().collect(Collectors.toMap(
                OrderProductProtocolRule::getProtocolRuleId, e -> Long.valueOf(e.getDataValue())));

        // The output keeps the order of the rules returned by ProtocolService, one entry per rule.
        List<ProductProtocolRuleRespDto> respDtos = new ArrayList<>(rules.size());
        rules.forEach(e->{
            ProductProtocolRuleRespDto respDto = new ProductProtocolRuleRespDto();
            // Copies the same-named properties from the rule definition; the amount and attached
            // lists are set afterwards.
            BeanUtils.copyProperties(e, respDto);
            respDtos.add(respDto);

            Optional.ofNullable(amountMap.get(e.getId())).ifPresent(a->respDto.setAmount(a));

            // Supply rules get the extra products and specs configured for this product and rule,
            // unless onlyAmount is set.
            if (ActionEnum.supply.name().equals(e.getAction()) && !onlyAmount) {
                ProductProtocolRuleSupplyRespDto supplyRespDto = supplyDetail(productId, e.getId(), corpId);
                respDto.setSimpleProductRespDtos(supplyRespDto.getSimpleProductRespDtos());
                respDto.setProductSpecRespDtos(supplyRespDto.getProductSpecRespDtos());
            }
            // Exam-type lists come from product-level rule rows of data type examTypeCode for this
            // product and rule, resolved to exam types by code. This happens whether or not an
            // amount was found.
            if (SpecialMarkEnum.examTypeList.name().equals(e.getSpecialMark())) {
                ProductProtocolRuleQuery qry = new ProductProtocolRuleQuery();
                qry.setCorpId(corpId);
                qry.setProductId(productId);
                qry.setProtocolRuleId(e.getId());
                qry.setDataType(DataTypeEnum.examTypeCode.name());
                List<ProductProtocolRule> pRules = productProtocolRuleMapper.selectByQuery(qry);

                List<String> examTypeCodes = pRules.stream().map(ProductProtocolRule::getDataValue)
                        .collect(Collectors.toList());
                List<SimpleExamTypeDto> examTypes =
                        examTypeMapper.selectSimpleListByCodes(corpId, examTypeCodes);
                respDto.setSimpleExamTypeDtos(examTypes);
            }
        });
        return respDtos;
    }

    private ProductProtocolRuleSupplyRespDto supplyDetail(Long productId, Long protocolRuleId, String corpId) {
        ProductProtocolRuleSupplyRespDto detailRespDto = new ProductProtocolRuleSupplyRespDto();
        detailRespDto.setProtocolRuleId(protocolRuleId);
        Product product = productMapper.selectById(corpId, productId);
        // A missing product fails with IllegalArgumentException carrying the message shown, which
        // propagates out of innerList and list.
        Assert.notNull(product, "产品不存在");

        ProductProtocolRuleQuery query = new ProductProtocolRuleQuery();
        query.setCorpId(corpId);
        query.setProductId(product.getId());
        query.setProtocolRuleId(protocolRuleId);
        //处理补充产品
        List<ProductProtocolRule> productProtocolRules = productProtocolRuleMapper.selectByQuery(query);
        // Rows are grouped by data type so that product ids and spec ids are handled separately. A
        // type with no rows leaves the matching field of the result unset.
        Map<String, List<ProductProtocolRule>> collect = productProtocolRules.stream()
                .collect(Collectors.groupingBy(ProductProtocolRule::getDataType));
        if (CollectionUtils.isNotEmpty(collect.get(DataTypeEnum.productId.name()))) {
            List<ProductProtocolRule> rules = collect.get(DataTypeEnum.productId.name());
            // Stored values are strings parsed as Long ids. For example, rows holding "12" and
            // "15" load products 12 and 15 within the caller's corp.
            List<Long> productIds = rules.stream().map(ProductProtocolRule::getDataValue)
                    .map(Long::valueOf).collect(Collectors.toList());
            List<Product> products = productMapper.selectByIds(corpId, productIds);
            List<ProductListRespDto> respDtos = productService.buildList(corpId, products);
            detailRespDto.setSimpleProductRespDtos(respDtos);
        }
        if (CollectionUtils.isNotEmpty(collect.get(DataTypeEnum.productSpecId.name()))) {
            List<ProductProtocolRule> rules = collect.get(DataTypeEnum.productSpecId.name());
            List<Long> productSpecIds = rules.stream().map(ProductProtocolRule::getDataValue)
                    .map(Long::valueOf).collect(Collectors.toList());
            // Spec details come from ProductSpecService, scoped by the same corp id.
            List<ProductSpecRespDto> productSpecRespDtos =
                    productSpecService.queryByIds(productSpecIds, corpId);
            detailRespDto.setProductSpecRespDtos(productSpecRespDtos);
        }
        return detailRespDto;
    }


}
