/*
 * Shared request object for contract operations on an order.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import java.util.Objects;

@Data
public class ContractCommonReqDto {

    /**
     * 订单编号
     */
    private String id;

    /**
     * 使用类型 ContractUsedTypeEnum
     */
    private Integer usedType;

    /**
     * 合同模板id
     */
    private String templateId;

    /**
     * 法大大企业id
     */
    private String openCorpId;

    /**
     * Only id and usedType are required; templateId and openCorpId are optional here and may be
     * null.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "订单编号不能为空");
        Preconditions.checkArgument(Objects.nonNull(usedType), "使用类型不能为空");
    }
}
