/*
 * Saves course-pool product specs stamped with the current user's biz, corp and creator. It also
 * reads specs back with display names for their business unit, exam type and product type.
 * addBatch returns the new spec ids, which the protocol-rule service stores as productSpecId rule
 * values, and queryByIds resolves such ids back into responses for a corp.
 */
package cn.mirevo.trade.sal.product.service.impl;

import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.product.entity.ProductSpec;
import cn.mirevo.trade.dal.product.mapper.ProductSpecMapper;
import cn.mirevo.trade.sal.product.req.ProductSpecReqDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;
import cn.mirevo.trade.sal.product.service.ProductSpecService;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class ProductSpecServiceImpl implements ProductSpecService {
    private static final Logger log = LoggerFactory.getLogger(ProductSpecServiceImpl.class);

    @Resource
    private ProductSpecMapper productSpecMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;

    @Override
    public List<Long> addBatch(List<ProductSpecReqDto> reqDtos) {
        // Needs a logged-in user. Every spec saved in one call gets the same creation time.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        List<ProductSpec> productSpecs = new ArrayList<>(reqDtos.size());
        Date now = new Date();
        for (ProductSpecReqDto reqDto : reqDtos) {
            ProductSpec productSpec = new ProductSpec();
            BeanUtils.copyProperties(reqDto, productSpec);
            productSpec.setBizId(currentUser.getBizId());
            productSpec.setCorpId(currentUser.getCorpId());
            productSpec.setCreateBy(currentUser.getId());
            productSpec.setCreateTime(now);
            productSpecs.add(productSpec);
        }
        productSpecMapper.batchAddSave(productSpecs);
        // The ids are read from the entity objects after the batch insert, in the same order as
        // reqDtos, so the result depends on batchAddSave writing the generated keys into those
        // entities.
        return productSpecs.stream().map(ProductSpec::getId).collect(Collectors.toList());
    }

    @Override
    public List<ProductSpecRespDto> queryByIds(List<Long> ids, String corpId) {
        // Only specs in corpId are returned, and ids that match none are left out without an
        // error.
        List<ProductSpec> productSpecs = productSpecMapper.selectByIds(corpId, ids);
        if (CollectionUtils.isEmpty(productSpecs)) {
            return Collections.emptyList();
        }
        // Codes are gathered into sets so each of the three name lookups runs once for all specs.
        // For example, ten specs sharing two exam types resolve both names in one call.
        Set<String> bizUnitCodes =
                productSpecs.stream().map(ProductSpec::getBizUnitCode).collect(Collectors.toSet());
        Map<String, String> bizUnitCode2NameMap = bizUnitMapper.queryCodeAndName(corpId, bizUnitCodes);
        Set<String> examTypeCodes =
                productSpecs.stream().map(ProductSpec::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes =
                productSpecs.stream().map(ProductSpec::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);

        List<ProductSpecRespDto> respDtos = new ArrayList<>(productSpecs.size());
        productSpecs.forEach(e -> {
            ProductSpecRespDto respDto = new ProductSpecRespDto();
            BeanUtils.copyProperties(e, respDto);

            // A code with no entry in its map leaves that name null.
            respDto.setBizUnitName(bizUnitCode2NameMap.get(e.getBizUnitCode()));
            respDto.setExamTypeName(examTypeCode2NameMap.get(e.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCode2NameMap.get(e.getProductTypeCode()));
            respDtos.add(respDto);
        });
        return respDtos;
    }
}
