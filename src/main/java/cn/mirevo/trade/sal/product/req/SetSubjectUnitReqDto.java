/*
 * Carries a product code and the set of subject-unit ids to assign to it. validateParams requires
 * both before use.
 */
package cn.mirevo.trade.sal.product.req;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 产品设置科目/单元 入参dto
 *
 */
@Data
@ApiModel("产品设置科目")
public class SetSubjectUnitReqDto {

    /**
     * 产品code
     */
    @ApiModelProperty("产品code")
    private String productCode;

    /**
     * 科目单元id集合
     */
    @ApiModelProperty("科目单元id集合")
    private Set<Long> subjectUnitIds;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(productCode), "产品编号不能为空");
        // Because the ids are a Set, duplicate ids collapse to one. A null or empty set fails the
        // check, but the individual elements are not checked.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitIds), "科目单元集合不能为空");
    }
}
