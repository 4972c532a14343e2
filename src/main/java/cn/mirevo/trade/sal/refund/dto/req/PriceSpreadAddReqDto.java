/*
 * Holds a price-difference refund request. validateParams checks the required fields in a fixed
 * order and throws IllegalArgumentException carrying the first failed message. On success it
 * forces the refund way to transfer and turns a null remark or null attachments into empty
 * strings. Call it before the fields are used downstream.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.RefundPriceSpreadReasonEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 退差价入参
 */
@Data
public class PriceSpreadAddReqDto {

    /**
     * 订单编号
     */
    private String orderNo;

    /**
     * 退差价原因id
     */
    private Integer refundReasonId;

    /**
     * 退款金额
     */
    private Long refundAmount;

    /**
     * 退款方式，校验时固定为转账
     */
    private Integer refundWay;

    /**
     * 账号类型
     * @see cn.mirevo.trade.common.enums.AccountTypeEnum
     */
    private Integer accountType;

    /**
     * 账号名称
     */
    private String accountName;

    /**
     * 账号
     */
    private String accountNo;

    /**
     * 备注信息
     */
    private String remark;

    /**
     * 开户银行
     */
    private String bankName;

    /**
     * 协议适配
     */
    private List<OrderProductProtocolRuleAddReqDto> ruleAddReqDtos;

    /**
     * 退款单附件
     */
    private String attachmentUrls;

    /**
     * refundAmount, bankName and ruleAddReqDtos are not checked here. A failed check stops before
     * refundWay and the defaults are set.
     */
    public void validateParams() {
        // orderNo is only checked for null, so an empty string passes. accountName and accountNo
        // must also be non-blank.
        Preconditions.checkArgument(this.orderNo != null, "订单编号不能为空");
        Preconditions.checkArgument(this.refundReasonId != null, "退差价原因不能为空");
        // A null result from the enum lookup means the id matches no known reason.
        RefundPriceSpreadReasonEnum spreadReasonEnum = RefundPriceSpreadReasonEnum.get(this.refundReasonId);
        Preconditions.checkArgument(spreadReasonEnum != null, "退差价原因不合法");
        Preconditions.checkArgument(this.accountType != null, "帐号类型不能为空");
        AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(this.accountType);
        Preconditions.checkArgument(accountTypeEnum != null, "帐号类型值不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.accountName), "帐号名称不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.accountNo), "帐号不能为空");
        // Overwrites any refundWay the caller sent.
        this.refundWay = RefundWayEnum.TRANSFER.getValue();
        // Only null is replaced. A blank remark is kept as it is.
        if (this.remark == null) {
            this.remark = "";
        }
        if (attachmentUrls == null) {
            attachmentUrls = "";
        }
    }
}
