/*
 * Request to add a missing order record against a protocol order number and course code.
 * validateParam rejects blank values through Spring Assert, which throws IllegalArgumentException.
 */
package cn.mirevo.trade.sal.order.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Optional;

import lombok.Data;

import org.springframework.util.Assert;

/**
 * 订单补录
 */
@ApiModel("订单补录请求")
@Data
public class OrderSupplyReqDto {
    @ApiModelProperty("协议订单编号")
    private String protocolOrderNo;

    @ApiModelProperty("课程编号")
    private String courseCode;

    @ApiModelProperty("职位id")
    private String positionId;

    public void validateParam() {
        Assert.hasText(protocolOrderNo, "协议订单编号必传");
        Assert.hasText(courseCode, "课程编号必传");
        // A null positionId becomes an empty string, so later code never sees null. Blank values
        // are kept as they are.
        positionId = Optional.ofNullable(positionId).orElse("");
    }
}
