/*
 * Returns one row of the discount purchase list, combining the student, discount, payment, refund
 * and audit details.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 优惠购买记录列表
 */
@ApiModel("优惠购买记录列表")
@Data
public class OrderForDiscountListRespDto {

    @ApiModelProperty("优惠购买记录编号")
    private String id;
    @ApiModelProperty("学员")
    private String studentName;
    @ApiModelProperty("手机号")
    private String mobile;
    @ApiModelProperty("优惠编号")
    private String discountNo;
    @ApiModelProperty("优惠名称")
    private String discountName;
    @ApiModelProperty("优惠金额")
    private Long amount;
    @ApiModelProperty("优惠方式")
    private Integer way;
    @ApiModelProperty("优惠方式描述")
    private String wayDesc;
    @ApiModelProperty("定金")
    private Long frontMoney;
    @ApiModelProperty("事业部")
    private String bizUnitName;
    @ApiModelProperty("考试类别")
    private String examTypeName;
    /**
     * isUsed and isRefund are Integer flags; refundWay and payStatus each come with a Desc field
     * that holds their readable label.
     */
    @ApiModelProperty("是否已使用")
    private Integer isUsed;
    @ApiModelProperty("是否已退款")
    private Integer isRefund;
    @ApiModelProperty("退款方式")
    private Integer refundWay;
    @ApiModelProperty("退款方式描述")
    private String refundWayDesc;
    @ApiModelProperty("支付状态")
    private Integer payStatus;
    @ApiModelProperty("支付状态描述")
    private String payStatusDesc;
    /**
     * payChannelId is returned together with payChannelName, so a client can both identify and
     * display the channel.
     */
    @ApiModelProperty("支付渠道id")
    private Long payChannelId;
    @ApiModelProperty("支付渠道")
    private String payChannelName;
    /**
     * salesName is the person who closed the order, while updaterName and updateTime record the
     * latest change.
     */
    @ApiModelProperty("成单人")
    private String salesName;
    @ApiModelProperty("更新人")
    private String updaterName;
    @ApiModelProperty("更新时间")
    private Date updateTime;
    @ApiModelProperty("备注")
    private String remark;
}
