/*
 * Describes one payment record for API output: channel, status and label, merchant and transaction
 * numbers, timing, entry code, amount, and whether it can still be cancelled or closed.
 */
package cn.mirevo.trade.sal.order.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 支付记录
 */
@ApiModel("支付记录")
@Data
public class PayRecordDto {

    @ApiModelProperty("支付记录id")
    private Long id;
    @ApiModelProperty("支付渠道id")
    private Long payChannelId;
    @ApiModelProperty("支付渠道名称")
    private String payChannelName;
    @ApiModelProperty("支付状态")
    private Integer payStatus;
    @ApiModelProperty("支付状态描述")
    private String payStatusDesc;
    @ApiModelProperty("商户订单号")
    private String outTradeNum;
    @ApiModelProperty("支付流水号")
    private String tradeNum;
    @ApiModelProperty("备注")
    private String remark;
    @ApiModelProperty("支付成功时间")
    private Date paySuccessTime;
    @ApiModelProperty("创建时间")
    private Date createTime;
    @ApiModelProperty("支付入口码")
    private String payEnterCode;
    @ApiModelProperty("支付金额")
    private Long payAmount;
    /**
     * This is an Integer flag rather than a boolean, with 0 meaning no and 1 meaning yes.
     */
    @ApiModelProperty("是否可以取消或关闭 0:否 1:是")
    private Integer isCanCancelOrClose;
}
