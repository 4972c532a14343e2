/*
 * Stores and reads the per-product values that a protocol's rules need: amounts, course-pool
 * products or product specs, and exam-type codes. Each value is saved as one ProductProtocolRule
 * row, keyed by product and protocol rule, with a data type saying what its string data value
 * holds. Writes walk the rule definitions from protocolService.ruleDetail and match request
 * entries to them by rule id. modBatch deletes all of a product's rows before rebuilding, while
 * modOnlySupply deletes only supply data types and rebuilds without amount rows. Reads build one
 * response per rule definition, filling in amounts, course-pool contents through supplyDetail, and
 * exam-type names.
 */
package cn.mirevo.trade.sal.product.service.impl;

import cn.mirevo.trade.dal.common.dto.SimpleExamTypeDto;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.dal.product.dto.ProductProtocolRuleQuery;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductProtocolRule;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductProtocolRuleMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.DataTypeEnum;
import cn.mirevo.trade.sal.common.enums.JudgeFunctionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.enums.SpecialMarkEnum;
import cn.mirevo.trade.sal.common.resp.ProtocolRuleRespDto;
import cn.mirevo.trade.sal.common.service.ProtocolService;
import cn.mirevo.trade.sal.product.req.ProductProtocolRuleAddReqDto;
import cn.mirevo.trade.sal.product.resp.DownPayRuleDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleSupplyRespDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.trade.sal.product.service.ProductService;
import cn.mirevo.trade.sal.product.service.ProductSpecService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class ProductProtocolRuleServiceImpl implements ProductProtocolRuleService {
    private static final Logger log = LoggerFactory.getLogger(ProductProtocolRuleServiceImpl.class);

    @Resource
    private ProductMapper productMapper;
    @Resource
    private ProtocolService protocolService;
    @Resource
    private ProductProtocolRuleMapper productProtocolRuleMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private ProtocolRuleMapper protocolRuleMapper;
    @Resource
    private ProductService productService;
    @Resource
    private ProductSpecService productSpecService;

    @Override
    @Transactional
    public void addBatch(Product product, List<ProductProtocolRuleAddReqDto> reqDtos) {
        // Unlike modBatch, no existing rows are deleted before the insert.
        this.innerAddBatch(product, reqDtos, false);
    }

    @Override
    @Transactional
    public void modBatch(Product product, List<ProductProtocolRuleAddReqDto> reqDtos) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // A null data-type filter is passed here, whereas modOnlySupply passes the supply data
        // types. The delete and the re-insert share this transaction, so an Assert failure in
        // innerAddBatch rolls the delete back as well, because Assert throws
        // IllegalArgumentException, a runtime exception.
        productProtocolRuleMapper.deleteByProductId(currentUser.getCorpId(), product.getId(), null);
        this.innerAddBatch(product, reqDtos, false);
    }

    /**
     * Builds every row for the product from the request and inserts them in one batch. With
     * onlySupply true the amount branch is skipped, so no amount rows are created and the downPay
     * check does not run. Course-pool rows and exam-type rows are built in both modes.
     */
    private void innerAddBatch(Product product, List<ProductProtocolRuleAddReqDto> reqDtos, boolean onlySupply) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Date now = new Date();
        String protocolCode = product.getProtocolCode();
        // A protocol without rules must receive an empty request list.
        if (!ProtocolCodeEnum.hasRule(protocolCode)) {
            // 非协议无规则
            Assert.isTrue(CollectionUtils.isEmpty(reqDtos), "非协议无规则");
        }

        // Indexing by rule id means Collectors.toMap throws IllegalStateException when two request
        // entries share a rule id.
        Map<Long, ProductProtocolRuleAddReqDto> ruleAddReqDtoMap =
                reqDtos.stream().collect(Collectors.toMap(ProductProtocolRuleAddReqDto::getProtocolRuleId, Function.identity()));
        // The protocol's rule definitions drive the loop. Each definition is matched to at most
        // one request entry, and entries whose id matches no definition are ignored.
        List<ProtocolRuleRespDto> respDtos = protocolService.ruleDetail(protocolCode);
        List<ProductProtocolRule> productProtocolRules = new ArrayList<>(respDtos.size());
        for (ProtocolRuleRespDto e : respDtos) {
            // This row is a template. The branches below copy its common fields into new rows with
            // BeanUtils.copyProperties, then set the data type and value on each copy.
            ProductProtocolRule rule = new ProductProtocolRule();
            rule.setBizId(currentUser.getBizId());
            rule.setCorpId(currentUser.getCorpId());
            rule.setProductId(product.getId());
            rule.setProtocolRuleId(e.getId());
            rule.setCreateBy(currentUser.getId());
            rule.setCreateTime(now);

            ProductProtocolRuleAddReqDto reqDto = ruleAddReqDtoMap.get(e.getId());
            // A rule that the request leaves out gets no rows at all.
            if (reqDto == null) {
                continue;
            }
            if (ActionEnum.needAmount(e.getAction()) && !onlySupply) {
                // 金额规则
                Assert.isTrue(reqDto.getAmount() != null, String.format("[%s]规则需要填写金额", e.getRuleDescription()));
                // A downPay amount must be at least the product's front money. For example, front
                // money 5000 accepts 5000 or 8000 and rejects 3000.
                if (JudgeFunctionEnum.downPay.name().equals(e.getJudgeFunction())) {
                    Assert.isTrue(reqDto.getAmount() >= product.getFrontMoney(), "先交金额需大于等于定金");
                }
                ProductProtocolRule r = new ProductProtocolRule();
                BeanUtils.copyProperties(rule, r);
                // The template itself becomes the amount row. Later exam-type copies overwrite
                // both data fields, so the values set here do not carry into those rows.
                rule.setDataType(DataTypeEnum.amount.name());
                rule.setDataValue(String.valueOf(reqDto.getAmount()));
                productProtocolRules.add(rule);
            } else if (ActionEnum.supply.name().equals(e.getAction())) {
                // 选课池规则
                if (CollectionUtils.isNotEmpty(reqDto.getProductCodes())) {
                    // Codes that match no product are not reported; only the products returned get
                    // rows.
                    List<Product> products = productMapper.selectListByCode(currentUser.getCorpId(), reqDto.getProductCodes());
                    products.forEach(o -> {
                        // Each course-pool product must itself be a product whose protocol has no
                        // rules. When the rule carries an action param, the product's type code
                        // must equal it.
                        Assert.isTrue(!ProtocolCodeEnum.hasRule(o.getProtocolCode()), "选课池产品必须为非协议类型");
                        if (!StringUtils.isEmpty(e.getActionParam())) {
                            Assert.isTrue(e.getActionParam().equals(o.getProductTypeCode()), "选课池产品不满足协议规则条件");
                        }

                        ProductProtocolRule r = new ProductProtocolRule();
                        BeanUtils.copyProperties(rule, r);
                        r.setDataType(DataTypeEnum.productId.name());
                        r.setDataValue(String.valueOf(o.getId()));
                        productProtocolRules.add(r);
                    });
                }
                if (CollectionUtils.isNotEmpty(reqDto.getProductSpecs())) {
                    // 校验类型
                    reqDto.getProductSpecs().forEach(s -> {
                        if (!StringUtils.isEmpty(e.getActionParam())) {
                            Assert.isTrue(e.getActionParam().equals(s.getProductTypeCode()), "选课池产品不满足协议规则条件");
                        }
                    });
                    // New spec rows are created on every call, and their generated ids become the
                    // data values of productSpecId rows. They are written inside the caller's
                    // transaction, so a later Assert failure undoes them too.
                    List<Long> productSpecIds = productSpecService.addBatch(reqDto.getProductSpecs());
                    productSpecIds.forEach(o -> {
                        ProductProtocolRule r = new ProductProtocolRule();
                        BeanUtils.copyProperties(rule, r);
                        r.setDataType(DataTypeEnum.productSpecId.name());
                        r.setDataValue(String.valueOf(o));

                        productProtocolRules.add(r);
                    });
                }
            }

            // This check is independent of the action branches, so one rule can have both amount
            // or supply rows and exam-type rows. A non-null but empty code list passes the
            // assertion and produces no rows.
            if (SpecialMarkEnum.examTypeList.name().equals(e.getSpecialMark())) {
                Assert.isTrue(reqDto.getExamTypeCodes() != null, String.format("[%s]规则需要填写考试类型列表", e.getRuleDescription()));
                reqDto.getExamTypeCodes().forEach(o -> {
                    ProductProtocolRule r = new ProductProtocolRule();
                    BeanUtils.copyProperties(rule, r);
                    r.setDataType(DataTypeEnum.examTypeCode.name());
                    r.setDataValue(String.valueOf(o));
                    productProtocolRules.add(r);
                });
            }
        }
        // Nothing is inserted when no rule matched the request, for example a protocol without
        // rules given an empty list.
        if (CollectionUtils.isNotEmpty(productProtocolRules)) {
            productProtocolRuleMapper.insertBatch(productProtocolRules);
        }
    }

    @Override
    @Transactional
    public void modOnlySupply(Product product, List<ProductProtocolRuleAddReqDto> reqDtos) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Only the data types from DataTypeEnum.getSupplyDataTypes are deleted. The rebuild then
        // runs with onlySupply true, which creates no amount rows.
        productProtocolRuleMapper.deleteByProductId(currentUser.getCorpId(), product.getId(), DataTypeEnum.getSupplyDataTypes());
        this.innerAddBatch(product, reqDtos, true);
    }

    @Override
    public List<ProductProtocolRuleRespDto> list(String corpId, Long productId, String protocolCode) {
        return innerList(corpId, productId, protocolCode, null, false);
    }

    @Override
    public List<ProductProtocolRuleRespDto> listOnlyAmount(String corpId, Long productId, String protocolCode) {
        // This differs from list only in skipping the course-pool lookup; amounts and exam types
        // are still filled in.
        return innerList(corpId, productId, protocolCode, null, true);
    }

    /**
     * Builds one response per rule definition of the protocol, optionally narrowed to
     * protocolRuleId. It returns null rather than an empty list when no definition remains, and
     * detail and detailOnlyAmount pass that null on.
     */
    private List<ProductProtocolRuleRespDto> innerList(String corpId, Long productId, String protocolCode, Long protocolRuleId, boolean onlyAmount) {
        List<ProtocolRuleRespDto> rules = protocolService.ruleDetail(protocolCode);
        if (Objects.nonNull(protocolRuleId)) {
            rules = rules.stream().filter(e -> e.getId().equals(protocolRuleId)).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(rules)) {
            return null;
        }
        // Amounts are read in one query covering every amount rule, then matched to definitions by
        // rule id.
        List<Long> ruleIds = rules.stream().filter(e -> ActionEnum.needAmount(e.getAction())).map(ProtocolRuleRespDto::getId).collect(Collectors.toList());
        ProductProtocolRuleQuery query = new ProductProtocolRuleQuery();
        query.setCorpId(corpId);
        query.setProductId(productId);
        query.setProtocolRuleIds(ruleIds);
        query.setDataType(DataTypeEnum.amount.name());
        log.info("innerList query:{}", JSON.toJSONString(query));
        List<ProductProtocolRule> productProtocolRules = productProtocolRuleMapper.selectByQuery(query);
        // Collectors.toMap throws IllegalStateException if one rule has two amount rows.
        // Long.valueOf throws NumberFormatException on a non-numeric value.
        Map<Long, Long> amountMap = productProtocolRules.stream().collect(Collectors.toMap(ProductProtocolRule::getProtocolRuleId, e -> Long.valueOf(e.getDataValue())));
        List<ProductProtocolRuleRespDto> respDtos = new ArrayList<>(rules.size());
        rules.forEach(e -> {
            ProductProtocolRuleRespDto respDto = new ProductProtocolRuleRespDto();
            BeanUtils.copyProperties(e, respDto);
            respDtos.add(respDto);
            // The lookup is by rule id. For example, a stored row with rule 7 and value "5000"
            // sets amount 5000 on the response for rule 7.
            Optional.ofNullable(amountMap.get(e.getId())).ifPresent(a -> respDto.setAmount(a));
            if (ActionEnum.supply.name().equals(e.getAction()) && !onlyAmount) {
                // 选课池
                ProductProtocolRuleSupplyRespDto supplyRespDto = supplyDetail(productId, e.getId(), corpId);
                respDto.setSimpleProductRespDtos(supplyRespDto.getSimpleProductRespDtos());
                respDto.setProductSpecRespDtos(supplyRespDto.getProductSpecRespDtos());
            }

            // This runs even when onlyAmount is true. It costs two queries per such rule: one for
            // the stored codes and one for their names.
            if (SpecialMarkEnum.examTypeList.name().equals(e.getSpecialMark())) {
                // 考试类型列表
                ProductProtocolRuleQuery qry = new ProductProtocolRuleQuery();
                qry.setCorpId(corpId);
                qry.setProductId(productId);
                qry.setProtocolRuleId(e.getId());
                qry.setDataType(DataTypeEnum.examTypeCode.name());
                List<ProductProtocolRule> pRules = productProtocolRuleMapper.selectByQuery(qry);
                List<String> examTypeCodes = pRules.stream().map(ProductProtocolRule::getDataValue).collect(Collectors.toList());
                List<SimpleExamTypeDto> examTypes = examTypeMapper.selectSimpleListByCodes(corpId, examTypeCodes);
                respDto.setSimpleExamTypeDtos(examTypes);
            }
        });
        return respDtos;
    }

    @Override
    public ProductProtocolRuleRespDto detail(String corpId, Long productId, String protocolCode, Long protocolRuleId) {
        // innerList is narrowed to one rule id, and the first entry is returned. The result is
        // null when the protocol has no rule with that id.
        List<ProductProtocolRuleRespDto> list = innerList(corpId, productId, protocolCode, protocolRuleId, false);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public ProductProtocolRuleRespDto detailOnlyAmount(String corpId, Long productId, String protocolCode, Long protocolRuleId) {
        // Same as detail, but without the course-pool lookup.
        List<ProductProtocolRuleRespDto> list = innerList(corpId, productId, protocolCode, protocolRuleId, true);
        if (CollectionUtils.isNotEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public ProductProtocolRuleSupplyRespDto supplyDetail(Long productId, Long protocolRuleId, String corpId) {
        // Collects the course pool stored for one product and rule. Rows are grouped by data type;
        // productId rows are resolved to product list entries and productSpecId rows to spec
        // responses. Other data types, such as exam-type codes, are ignored. With no rows, both
        // lists stay unset.
        ProductProtocolRuleSupplyRespDto detailRespDto = new ProductProtocolRuleSupplyRespDto();
        detailRespDto.setProtocolRuleId(protocolRuleId);

        Product product = productMapper.selectById(corpId, productId);
        // Throws IllegalArgumentException when the product does not exist in corpId.
        Assert.notNull(product, "产品不存在");
        ProductProtocolRuleQuery query = new ProductProtocolRuleQuery();
        query.setCorpId(corpId);
        query.setProductId(product.getId());
        query.setProtocolRuleId(protocolRuleId);
        List<ProductProtocolRule> productProtocolRules = productProtocolRuleMapper.selectByQuery(query);
        Map<String, List<ProductProtocolRule>> collect =
                productProtocolRules.stream().collect(Collectors.groupingBy(ProductProtocolRule::getDataType));

        if (CollectionUtils.isNotEmpty(collect.get(DataTypeEnum.productId.name()))) {
            List<ProductProtocolRule> rules = collect.get(DataTypeEnum.productId.name());
            // Data values are parsed back into ids, and Long.valueOf throws NumberFormatException
            // on a non-numeric value.
            List<Long> productIds = rules.stream().map(ProductProtocolRule::getDataValue).map(Long::valueOf).collect(Collectors.toList());
            List<Product> products = productMapper.selectByIds(corpId, productIds);
            List<ProductListRespDto> respDtos = productService.buildList(corpId, products);
            detailRespDto.setSimpleProductRespDtos(respDtos);
        }

        if (CollectionUtils.isNotEmpty(collect.get(DataTypeEnum.productSpecId.name()))) {
            List<ProductProtocolRule> rules = collect.get(DataTypeEnum.productSpecId.name());
            List<Long> productSpecIds =
                    rules.stream().map(ProductProtocolRule::getDataValue).map(Long::valueOf).collect(Collectors.toList());
            List<ProductSpecRespDto> productSpecRespDtos = productSpecService.queryByIds(productSpecIds, corpId);
            detailRespDto.setProductSpecRespDtos(productSpecRespDtos);
        }
        return detailRespDto;
    }

    /**
     * 根据产品 id列表 查询产品金额规则的描述
     *
     * @param productIds the productIds
     * @return the map
     */
    @Override
    public Map<Long, String> getProductId2AmountRuleDesc(Collection<Long> productIds) {
        // Builds a text for each product that has amount rows: every rule description followed by
        // its amount divided by 10000, with the parts joined by "/".
        List<ProductProtocolRule> productProtocolRules = productProtocolRuleMapper.selectAmountRulesByProductIds(productIds);
        Set<Long> protocolIds = productProtocolRules.stream()
                .map(ProductProtocolRule::getProtocolRuleId)
                .collect(Collectors.toSet());
        // Descriptions are fetched in one call for all rule ids rather than once per row.
        Map<Long, String> protocolId2RuleDesc = protocolRuleMapper.getProtocolRuleDescById(protocolIds);
        Map<Long, List<ProductProtocolRule>> productId2ProductProtocolRuleMap = productProtocolRules.stream()
                .collect(Collectors.groupingBy(ProductProtocolRule::getProductId));
        Map<Long, String> result = Maps.newHashMap();
        for (Map.Entry<Long, List<ProductProtocolRule>> entry : productId2ProductProtocolRuleMap.entrySet()) {
            Long productId = entry.getKey();
            List<String> rules = Lists.newArrayList();
            List<ProductProtocolRule> productProtocolRuleItems = entry.getValue();
            for (int i = 0; i < productProtocolRuleItems.size(); i++) {
                // Rows whose rule has no description are skipped. A product whose rows all lack
                // one still maps to an empty string.
                if (protocolId2RuleDesc.get(productProtocolRuleItems.get(i).getProtocolRuleId()) != null) {
                    // Dividing by 10000f gives a float, so dataValue "25000" appends 2.5 and
                    // "20000" appends 2.0 after the description. Long.parseLong throws
                    // NumberFormatException on a non-numeric value.
                    rules.add(protocolId2RuleDesc.get(productProtocolRuleItems.get(i).getProtocolRuleId()) +
                            Long.parseLong(productProtocolRuleItems.get(i).getDataValue()) / 10000f);
                }
            }
            // Products with no amount rows do not appear in the map.
            result.put(productId, rules.stream().collect(Collectors.joining("/")));
        }
        return result;
    }

    @Override
    public DownPayRuleDto getDownPayRule(String corpId, Long productId, String protocolCode) {
        // A protocol with no downPay definition yields null. More than one definition fails the
        // assertion below.
        List<ProtocolRule> protocolRules = protocolRuleMapper.selectListByQuery(protocolCode, 0L, JudgeFunctionEnum.downPay.name());
        if (CollectionUtils.isNotEmpty(protocolRules)) {
            Assert.isTrue(protocolRules.size() == 1, "协议规则配置错误");
            ProtocolRule protocolRule = protocolRules.get(0);
            ProductProtocolRuleQuery qry = new ProductProtocolRuleQuery();
            qry.setCorpId(corpId);
            qry.setProductId(productId);
            qry.setProtocolRuleId(protocolRule.getId());
            List<ProductProtocolRule> productProtocolRules = productProtocolRuleMapper.selectByQuery(qry);
            // The product must store exactly one row for that rule; zero rows or several rows
            // throw IllegalArgumentException.
            Assert.isTrue(CollectionUtils.isNotEmpty(productProtocolRules) && productProtocolRules.size() == 1, "产品协议规则配置错误");
            ProductProtocolRule ppr = productProtocolRules.get(0);
            // Combines the definition's action with the product's stored value, which is parsed as
            // a Long amount.
            return new DownPayRuleDto(ppr.getProtocolRuleId(), protocolRule.getAction(), Long.valueOf(ppr.getDataValue()));
        }
        return null;
    }
}
