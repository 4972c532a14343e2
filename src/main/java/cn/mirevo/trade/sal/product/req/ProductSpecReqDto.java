/*
 * Holds the product specification criteria (project, exam type and product type codes, class
 * hours, days, nights and a 0/1 stay flag) as a Lombok bean described for Swagger. validateParams
 * checks the fields in declaration order and stops at the first missing one.
 */
package cn.mirevo.trade.sal.product.req;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 产品规格dto
 *
 */
@Data
@ApiModel("产品规格")
public class ProductSpecReqDto {

    /**
     * 项目编码
     */
    @ApiModelProperty("项目编码")
    private String bizUnitCode;

    /**
     * 考试类型编码
     */
    @ApiModelProperty("考试类型编码")
    private String examTypeCode;

    /**
     * 产品类型编码
     */
    @ApiModelProperty("产品类型编码")
    private String productTypeCode;

    /**
     * 课时
     */
    @ApiModelProperty("课时")
    private Float classHour;

    /**
     * 天
     */
    @ApiModelProperty("天")
    private Float days;

    /**
     * 晚
     */
    @ApiModelProperty("晚")
    private Float nights;

    /**
     * 是否包住宿 0:否 1:是
     */
    @ApiModelProperty("是否包住宿 0:否 1:是")
    private Integer isStay;

    /**
     * Each Guava check throws IllegalArgumentException carrying its message, so callers see only
     * the first failing field.
     */
    public void validateParams() {
        // isNotBlank rejects null, empty and whitespace-only codes alike.
        Preconditions.checkArgument(StringUtils.isNotBlank(bizUnitCode), "项目编码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型编码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(productTypeCode), "产品类型编码不能为空");
        // Only null is rejected here: zero or negative hours, days and nights pass.
        Preconditions.checkArgument(Objects.nonNull(classHour), "课时不能为空");
        Preconditions.checkArgument(Objects.nonNull(days), "天数不能为空");
        Preconditions.checkArgument(Objects.nonNull(nights), "晚数不能为空");
        // The 0/1 range of isStay is not enforced, so any non-null integer is accepted.
        Preconditions.checkArgument(Objects.nonNull(isStay), "包住宿不能为空");
    }
}
