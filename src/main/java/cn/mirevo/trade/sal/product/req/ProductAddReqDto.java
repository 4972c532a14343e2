/*
 * Request body for adding a product. validateParam rejects missing required fields, checks that
 * the fee total matches its parts, fills blank optional text fields and removes duplicate position
 * ids. toEntity copies the matching properties onto a new Product and stamps tenant, editor, time
 * and default status fields. Call validateParam first so the defaults it fills reach the entity.
 */
package cn.mirevo.trade.sal.product.req;

import cn.mirevo.trade.common.enums.SaleStatusEnum;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.util.Assert;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@ApiModel("产品新增请求")
public class ProductAddReqDto {

    @ApiModelProperty(value = "考试周期")
    private String examPeriod;

    @ApiModelProperty(value = "产品名称")
    private String name;

    @ApiModelProperty(value = "项目编码")
    private String bizUnitCode;

    @ApiModelProperty(value = "考试类型编码")
    private String examTypeCode;

    @ApiModelProperty(value = "产品类型编码")
    private String productTypeCode;

    // 协议规则相关
    @ApiModelProperty(value = "协议类型编码")
    private String protocolCode;

    @ApiModelProperty(value = "课时")
    private Float classHour;

    @ApiModelProperty(value = "天")
    private Float days;

    @ApiModelProperty(value = "晚")
    private Float nights;

    @ApiModelProperty(value = "学费，单位为毫")
    private Long tuitionFee;

    @ApiModelProperty(value = "杂费，单位为毫")
    private Long extraFee;

    /**
     * Only the value 1 makes stayFee required; after validation a null here becomes 0.
     */
    @ApiModelProperty(value = "是否包住宿，0:否 1:是")
    private Integer isStay;

    @ApiModelProperty(value = "住宿费，单位为毫")
    private Long stayFee;

    /**
     * Checked against tuitionFee + extraFee only, so stayFee is not part of this total.
     */
    @ApiModelProperty(value = "学费合计=学费+杂费")
    private Long price;

    @ApiModelProperty(value = "定金")
    private Long frontMoney;

    @ApiModelProperty(value = "协议规则补充说明")
    private String protocolRuleRemark;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty("科目设置id集合")
    private Set<Long> subjectUnitIds;

    @ApiModelProperty("优惠政策")
    private String discountPolicy;


    @ApiModelProperty("职位ids")
    private List<String> positionIds;

    @ApiModelProperty("源产品编号")
    private String originProductCode;

    /**
     * Required only when ProtocolCodeEnum.hasRule accepts protocolCode.
     */
    @ApiModelProperty("产品协议规则设定")
    private List<ProductProtocolRuleAddReqDto> productProtocolRuleAddReqDtos;

    @ApiModelProperty("省级节点")
    private Long provinceOfficeNodeId;

    @ApiModelProperty("pca地区")
    private String areaList;

    /**
     * Each failed Assert throws with its message and stops at the first failure, so later defaults
     * are never applied to a rejected request.
     */
    public void validateParam(){
        Assert.hasText(name, "产品名称必传");
        Assert.hasText(bizUnitCode, "项目编码必传");
        Assert.hasText(examTypeCode, "考试类型编码必传");
        // A blank exam period is allowed and is normalised to an empty string instead of being
        // rejected.
        if (StringUtils.isBlank(examPeriod)) {
            examPeriod = "";
        }
        Assert.hasText(productTypeCode, "必传");
        Assert.hasText(protocolCode, "必传");
        Assert.notNull(classHour, "必传");
        Assert.notNull(days, "必传");
        Assert.notNull(nights, "必传");
        Assert.notNull(tuitionFee, "必传");
        Assert.notNull(extraFee, "必传");
        Assert.notNull(provinceOfficeNodeId, "省级节点必传");
		// This runs before isStay is defaulted, so a null isStay skips the stayFee requirement.
		if (Objects.equals(isStay, 1)) {
			Assert.notNull(stayFee, "必传");
		}
        Assert.notNull(price, "学费合计必传");
		// The sum is a primitive long, so price is unboxed and compared by value; for example,
		// tuitionFee 10000 and extraFee 500 require price 10500.
		Assert.isTrue(price == tuitionFee + extraFee, "学费合计=学费+杂费");
        Assert.notNull(frontMoney, "定金必传");

        if (ProtocolCodeEnum.hasRule(protocolCode)) {
            Assert.notEmpty(productProtocolRuleAddReqDtos, "产品协议规则设定必传");
        }

        // Null optional fields are replaced with 0 or an empty string so the entity never receives
        // nulls for them.
        isStay = Optional.ofNullable(isStay).orElse(0);
        protocolRuleRemark = Optional.ofNullable(protocolRuleRemark).orElse("");
        remark = Optional.ofNullable(remark).orElse("");
        discountPolicy = Optional.ofNullable(discountPolicy).orElse("");

        if (CollectionUtils.isNotEmpty(positionIds)) {
            // distinct keeps the first occurrence in order, so ["a","b","a"] becomes ["a","b"].
            positionIds = positionIds.stream().distinct().collect(Collectors.toList());
        }
    }

    public Product toEntity(CurrentUserInfo userInfo, Date now) {
        Product entity = new Product();
        // Copies every property with a matching name and type; the setters below then override
        // tenant, audit and status values.
        BeanUtils.copyProperties(this, entity);
        entity.setBizId(userInfo.getBizId());
        entity.setCorpId(userInfo.getCorpId());
        // New products always start offline, whatever the request holds.
        entity.setStatus(SaleStatusEnum.OFFLINE.getValue());
        entity.setUpdateBy(userInfo.getId());
        entity.setUpdateTime(now);
        entity.setIsDeleted(NumberUtils.INTEGER_ZERO);
        // 添加默认备案信息
        entity.setApproveNo("");
        // Filing number and approval status start empty and 0.
        entity.setApproveStatus(0);
        // 添加默认课时信息
        entity.setClassHour(classHour);
        entity.setNights(nights);
        entity.setDays(days);
        // The single subject unit id is set to zero; subjectUnitIds is not mapped here.
        entity.setSubjectUnitId(NumberUtils.LONG_ZERO);
        return entity;
    }


}
