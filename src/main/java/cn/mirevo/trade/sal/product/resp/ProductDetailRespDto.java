/*
 * Extends the product list response with detail-only fields: discount policy, protocol rule remark
 * and rules, linked positions and assigned subject-unit ids. With callSuper = false, the generated
 * equals and hashCode compare only the fields declared here, not the inherited ones.
 */
package cn.mirevo.trade.sal.product.resp;

import cn.mirevo.trade.sal.common.resp.PositionListRespDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * @description: 产品详情响应
 *
 */
@EqualsAndHashCode(callSuper = false)
@Data
@ApiModel("产品详情响应")
public class ProductDetailRespDto extends ProductListRespDto {

    /**
     * 优惠政策
     */
    @ApiModelProperty("优惠政策")
    private String discountPolicy;

    /**
     * 协议规则备注
     */
    @ApiModelProperty("协议规则备注")
    private String protocolRuleRemark;

    /**
     * 协议规则列表
     */
    @ApiModelProperty("协议规则列表")
    private List<ProductProtocolRuleRespDto> productProtocolRuleRespDtos;

    /**
     * 关联职位列表
     */
    @ApiModelProperty("关联职位列表")
    private List<PositionListRespDto> positionListRespDtos;

    /**
     * 设置科目单元集合
     */
    @ApiModelProperty("设置科目单元集合")
    private Set<Long> subjectUnitIds;

    /**
     * This is a boxed Boolean, so an unset value stays null rather than false.
     */
    @ApiModelProperty("能否编辑所有")
    private Boolean canModAll;

}
