/*
 * Carries the contract SMS number and link type a student uses to fetch a contract link;
 * validateParams requires a non-blank id and a non-null type.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

import java.util.Objects;

@Data
public class GetUrlReqDto {

    /**
     * 合同短信编号
     */
    private String id;

    /**
     * 链接类型 GetContractUrlTypeEnum
     */
    private Integer type;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "请求参数不能为空");
        Preconditions.checkArgument(Objects.nonNull(type), "链接类型不能为空");
    }
}
