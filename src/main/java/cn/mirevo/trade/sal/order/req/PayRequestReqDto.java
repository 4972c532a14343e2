/*
 * Carries a request to collect payment against a business document. Caller fields come first, and
 * the hidden fields after them are omitted from the generated API docs.
 */
package cn.mirevo.trade.sal.order.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import org.springframework.util.Assert;

import java.util.Date;
import java.util.Optional;

/**
 * 发起收款请求
 */
@ApiModel("发起收款请求")
@Data
public class PayRequestReqDto {

    @ApiModelProperty("业务单号（订单号/优惠购买记录编号/调账单号）")
    private String id;
    @ApiModelProperty("本次收款金额")
    private Long amount;
    @ApiModelProperty("订单总金额")
    private Long totalAmount;
    @ApiModelProperty("支付渠道id")
    private Long payChannelId;
    @ApiModelProperty("支付渠道类型")
    private Integer payChannelType;
    @ApiModelProperty("支付时间（线下收款）")
    private Date payTime;
    @ApiModelProperty("备注")
    private String remark;
    @ApiModelProperty("额外参数（json）")
    private String extraParams;

    /**
     * These fields are hidden from the generated API docs, and nothing in this class sets or
     * validates them.
     */
    @ApiModelProperty(value = "商户id", hidden = true)
    private Long bizId;
    @ApiModelProperty(value = "企业id", hidden = true)
    private String corpId;
    @ApiModelProperty(value = "业务订单号", hidden = true)
    private String bizOrderNum;
    @ApiModelProperty(value = "事业部编码", hidden = true)
    private String bizUnitCode;
    @ApiModelProperty(value = "业务单据类型", hidden = true)
    private Integer businessType;
    @ApiModelProperty(value = "业务单据id", hidden = true)
    private Long businessDataId;
    @ApiModelProperty(value = "订单id", hidden = true)
    private Long orderId;
    @ApiModelProperty(value = "商品id（课程编号/优惠编号/退款单号）", hidden = true)
    private String productId;
    @ApiModelProperty(value = "主题", hidden = true)
    private String subject;

    public void validateParams() {
        Assert.hasText(id, "业务单号必传");
        Assert.notNull(payChannelId, "支付渠道必传");
        // amount is checked for null before the positive check, because comparing a null Long
        // would throw NullPointerException on unboxing instead of giving this message.
        Assert.notNull(amount, "收款金额必传");
        Assert.isTrue(amount > 0, "收款金额需大于0");
        // A null remark becomes an empty string; payTime and extraParams stay as sent, and
        // totalAmount is not checked.
        remark = Optional.ofNullable(remark).orElse("");
    }
}
