/*
 * Returns a short summary of a discount purchase record: its number, student, amounts and discount
 * method.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 优惠购买记录简要信息
 */
@ApiModel("优惠购买记录简要信息")
@Data
public class OrderForDiscountSimpleInfoRespDto {

    @ApiModelProperty("优惠购买记录编号")
    private String id;
    @ApiModelProperty("学员")
    private String studentName;
    @ApiModelProperty("手机号")
    private String mobile;
    @ApiModelProperty("优惠金额")
    private Long amount;
    @ApiModelProperty("定金")
    private Long frontMoney;
    /**
     * way is the discount method code, and wayDesc is its readable label.
     */
    @ApiModelProperty("优惠方式")
    private Integer way;
    @ApiModelProperty("优惠方式描述")
    private String wayDesc;
}
