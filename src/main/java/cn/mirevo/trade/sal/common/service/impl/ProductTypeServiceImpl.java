/*
 * Manages product types scoped to the logged-in user's corp: seeding, listing, creating, renaming
 * and switching status. Every public method except initProductType reads the current user from
 * LoginUtils and passes that user's corpId to each mapper call. list and simpleList build a query
 * condition from the request, return an empty list when nothing matches, and otherwise write the
 * total count back into the request's page object. add checks name and code uniqueness before
 * inserting. mod and enableOrDisable load the record by corp and id, refuse records whose isSystem
 * is 1, and write the whole row back with updateByPrimaryKey.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.common.enums.CommonStatusEnum;
import cn.mirevo.trade.dal.common.dto.ProductTypeQueryCondition;
import cn.mirevo.trade.dal.common.dto.SimpleProductTypeDto;
import cn.mirevo.trade.dal.common.entity.ProductType;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.IdStatusReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeAddReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeListReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeModReqDto;
import cn.mirevo.trade.sal.common.resp.ProductTypeRespDto;
import cn.mirevo.trade.sal.common.service.ProductTypeService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductTypeServiceImpl implements ProductTypeService {

    private static final Logger log = LoggerFactory.getLogger(ProductTypeServiceImpl.class);

    @Autowired
    private ProductTypeMapper productTypeMapper;
    /**
     * Used only by list, to turn creator and updater ids into display names.
     */
    @Autowired
    private ScrmUserService scrmUserService;

    /**
     * Takes bizId and corpId from the request rather than the login context, so it is the one
     * public method that does not call LoginUtils.
     */
    @Override
    public void initProductType(BizIdAndCorpIdDto reqDto) {
        log.info("initProductType,reqDto:{}", reqDto);
        productTypeMapper.initProductType(reqDto.getBizId(), reqDto.getCorpId());
    }

    @Override
    public List<ProductTypeRespDto> list(ProductTypeListReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("list,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());
        ProductTypeQueryCondition queryCondition = reqDto.convert2QueryCondition(currentUserInfo.getCorpId());
        List<ProductType> productTypes = productTypeMapper.selectListByQueryCondition(queryCondition);
        // Returning here skips the count query, so the page object's count is left untouched when
        // no row matches.
        if (CollectionUtils.isEmpty(productTypes)) {
            log.warn("根据查询条件:{}未查询到记录", queryCondition);
            return Collections.emptyList();
        }

        // The count uses the same condition as the row query. The result travels back through the
        // mutated page object inside the request, not through the return value.
        if (Objects.nonNull(reqDto.getPageDto())) {
            int count = productTypeMapper.getCountByQueryCondition(queryCondition);
            reqDto.getPageDto().setCount(count);
        }

        // Creator and updater ids go into one set so each user is looked up once. For example,
        // rows with createBy 5/updateBy 7 and createBy 5/updateBy 5 yield the set {5, 7}.
        Set<Long> userIds = Sets.newHashSet();
        userIds.addAll(productTypes.stream().map(ProductType::getCreateBy).collect(Collectors.toSet()));
        userIds.addAll(productTypes.stream().map(ProductType::getUpdateBy).collect(Collectors.toSet()));
        Map<Long, String> userId2NameMap = scrmUserService.getNameByIds(userIds);
        return buildResult(productTypes, userId2NameMap);
    }

    @Override
    public void add(ProductTypeAddReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("add,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());

        // Runs before any database call, so malformed input fails without touching the mapper.
        reqDto.validateParams();

        // Preconditions.checkArgument throws IllegalArgumentException carrying the message. The
        // name is checked before the code, so a request that duplicates both reports only the
        // name.
        boolean isProductTypeNameExist = productTypeMapper.isProductTypeNameExist(currentUserInfo.getCorpId(), reqDto.getProductTypeName());
        Preconditions.checkArgument(!isProductTypeNameExist, "产品类型名称重复");

        boolean isProductTypeCodeExist = productTypeMapper.isProductTypeCodeExist(currentUserInfo.getCorpId(), reqDto.getProductTypeCode());
        Preconditions.checkArgument(!isProductTypeCodeExist, "产品类型编码重复");

        ProductType productType = buildProductType(reqDto, currentUserInfo);
        // Any insert failure is logged with its cause and replaced by a BusinessException with a
        // generic retry message.
        try {
            productTypeMapper.insert(productType);
        } catch (Exception ex) {
            log.error("新增产品类型失败：", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新建产品类型失败，请稍后重试");
        }
    }

    @Override
    public void mod(ProductTypeModReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("mod,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());

        reqDto.validateParams();

        // Lookup is scoped to the caller's corp, so an id belonging to another corp is treated as
        // not found and rejected as a parameter error.
        ProductType productType = productTypeMapper.selectByCorpIdAndId(currentUserInfo.getCorpId(), reqDto.getId());
        if (Objects.isNull(productType)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // INTEGER_ONE.equals means a null isSystem counts as editable; only the exact value 1
        // blocks the edit.
        if (NumberUtils.INTEGER_ONE.equals(productType.getIsSystem())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能编辑系统内置的产品类型");
        }

        // the new name may only be held by this record itself
        List<ProductType> productTypes = productTypeMapper.selectByCorpIdNameAndStatus(currentUserInfo.getCorpId(), reqDto.getProductTypeName());
        // Rejects when two or more rows match, or when the single match has a different id. For
        // example, with request id 9, a result of [id 9] passes, [id 4] fails, and [id 9, id 4]
        // fails.
        if (CollectionUtils.isNotEmpty(productTypes)
                && (productTypes.size() > NumberUtils.INTEGER_ONE || !productTypes.get(0).getId().equals(reqDto.getId()))) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "产品类型名称重复");
        }

        // Only name, remark and the update stamp change; the type code cannot be edited here.
        // Because updateByPrimaryKey writes the loaded entity back, every other column keeps its
        // stored value.
        productType.setProductTypeName(reqDto.getProductTypeName());
        productType.setUpdateTime(new Date());
        productType.setUpdateBy(currentUserInfo.getId());
        productType.setRemark(reqDto.getRemark());
        productTypeMapper.updateByPrimaryKey(productType);
    }

    @Override
    public void enableOrDisable(IdStatusReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("discard,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());

        reqDto.validateParams();

        // Unlike mod, an unknown id is only logged and the call returns without error.
        ProductType productType = productTypeMapper.selectByCorpIdAndId(currentUserInfo.getCorpId(), reqDto.getId());
        if (Objects.isNull(productType)) {
            log.warn("根据corpId:{},num:{}未查询到记录", currentUserInfo.getCorpId(), reqDto.getId());
            return;
        }

        if (NumberUtils.INTEGER_ONE.equals(productType.getIsSystem())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能启用/禁用系统内置的产品类型");
        }

        // An unchanged status returns early, so updateBy and updateTime are not bumped by a
        // repeated request.
        if (productType.getStatus().equals(reqDto.getIsEnabled())) {
            return;
        }

        productType.setStatus(reqDto.getIsEnabled());
        productType.setUpdateBy(currentUserInfo.getId());
        productType.setUpdateTime(new Date());
        productTypeMapper.updateByPrimaryKey(productType);
    }

    /**
     * Follows the same query and paging flow as list, but the mapper returns the projection DTOs
     * directly and no user names are resolved.
     */
    @Override
    public List<SimpleProductTypeDto> simpleList(ProductTypeListReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("simpleList,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());

        ProductTypeQueryCondition queryCondition = reqDto.convert2QueryCondition(currentUserInfo.getCorpId());
        List<SimpleProductTypeDto> simpleProductTypeDtos = productTypeMapper.selectSimpleInfoByQueryCondition(queryCondition);
        if (CollectionUtils.isEmpty(simpleProductTypeDtos)) {
            log.warn("根据查询条件:{}未查询到记录", queryCondition);
            return Collections.emptyList();
        }

        if (Objects.nonNull(reqDto.getPageDto())) {
            int count = productTypeMapper.getCountByQueryCondition(queryCondition);
            reqDto.getPageDto().setCount(count);
        }
        return simpleProductTypeDtos;
    }

    /**
     * A new type always starts enabled and non-system. The creator is also recorded as the last
     * updater; the two timestamps come from separate Date instances, so they can differ by a few
     * milliseconds.
     */
    private ProductType buildProductType(ProductTypeAddReqDto reqDto, CurrentUserInfo currentUserInfo) {
        ProductType productType = new ProductType();
        productType.setBizId(currentUserInfo.getBizId());
        productType.setCorpId(currentUserInfo.getCorpId());
        productType.setProductTypeName(reqDto.getProductTypeName());
        productType.setProductTypeCode(reqDto.getProductTypeCode());
        productType.setStatus(CommonStatusEnum.ENABLED.getValue());
        productType.setIsSystem(NumberUtils.INTEGER_ZERO);
        productType.setRemark(reqDto.getRemark());
        productType.setCreateBy(currentUserInfo.getId());
        productType.setCreateTime(new Date());
        productType.setUpdateBy(currentUserInfo.getId());
        productType.setUpdateTime(new Date());
        return productType;
    }

    /**
     * Keeps the mapper's row order, one response per row. The status description comes from
     * CommonStatusEnum for each row's status value.
     */
    private List<ProductTypeRespDto> buildResult(List<ProductType> productTypes, Map<Long, String> userId2NameMap) {
        List<ProductTypeRespDto> productTypeRespDtos = Lists.newArrayListWithCapacity(productTypes.size());
        for (ProductType productType : productTypes) {
            ProductTypeRespDto productTypeRespDto = new ProductTypeRespDto();
            // Adding the DTO before filling it is harmless because the list holds the reference,
            // so later setters still show up in the result.
            productTypeRespDtos.add(productTypeRespDto);
            productTypeRespDto.setId(productType.getId());
            productTypeRespDto.setProductTypeName(productType.getProductTypeName());
            productTypeRespDto.setProductTypeCode(productType.getProductTypeCode());
            productTypeRespDto.setStatus(productType.getStatus());
            productTypeRespDto.setStatusDesc(CommonStatusEnum.get(productType.getStatus()).getDesc());
            productTypeRespDto.setIsSystem(productType.getIsSystem());
            productTypeRespDto.setRemark(productType.getRemark());
            productTypeRespDto.setCreateTime(productType.getCreateTime());
            productTypeRespDto.setUpdateTime(productType.getUpdateTime());
            // Names are filled only when the lookup returned something. An id absent from a
            // non-empty map leaves that name null.
            if (MapUtils.isNotEmpty(userId2NameMap)) {
                productTypeRespDto.setCreatorName(userId2NameMap.get(productType.getCreateBy()));
                productTypeRespDto.setUpdaterName(userId2NameMap.get(productType.getUpdateBy()));
            }
        }
        return productTypeRespDtos;
    }

}
