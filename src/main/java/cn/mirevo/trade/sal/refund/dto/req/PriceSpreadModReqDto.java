/*
 * Holds a request to change a price-spread refund, including the payee account, and checks and
 * normalises it before use. validateModAccountParams checks only the refund number and the account
 * fields. validateParams runs those checks, then checks the order number and reason, sets the
 * refund way to transfer and turns a null remark or attachment list into empty strings. Because
 * validateParams changes fields, it should run before those values are read.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.RefundPriceSpreadReasonEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class PriceSpreadModReqDto {
    /**
     * 退款单号
     */
    private String refundNo;

    /**
     * 订单编号
     */
    private String orderNo;

    /**
     * 退款原因id
     */
    private Integer refundReasonId;

    /**
     * 申请退款的金额
     */
    private Long refundAmount;

    /**
     * 退款方式
     */
    private Integer refundWay;

    /**
     * 备注
     */
    private String remark;

    /**
     * 协议规则
     */
    private List<OrderProductProtocolRuleAddReqDto> ruleAddReqDtos;

    /**
     * 附件
     */
    private String attachmentUrls;

    /**
     * 账户类型
     * @see cn.mirevo.trade.common.enums.AccountTypeEnum
     */
    private Integer accountType;

    /**
     * 账户姓名
     */
    private String accountName;

    /**
     * 账户
     */
    private String accountNo;

    /**
     * 开户行
     */
    private String bankName;

    /**
     * Requires a non-blank refund number, an accountType that AccountTypeEnum.get maps to a
     * constant, and a non-blank account name and number, while bankName is not checked. Each
     * failure throws IllegalArgumentException with the given message.
     */
    public void validateModAccountParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(refundNo), "退款单号不能为空");
        // The null check comes before the lookup so a missing type gets its own message rather
        // than the invalid-value one.
        Preconditions.checkArgument(accountType!=null,"帐号类型不能为空");
        AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(accountType);
        Preconditions.checkArgument(accountTypeEnum!=null,"帐号类型值不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(accountName),"帐号姓名不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(accountNo),"帐号不能为空");
    }

    /**
     * 校验参数
     */
    public void validateParams(){

        // Account rules run first, so a request with a bad account fails before the order and
        // reason checks.
        validateModAccountParams();

        Preconditions.checkArgument(orderNo != null, "订单编号不能为空");
        Preconditions.checkArgument(refundReasonId != null, "退差价原因不能为空");
        RefundPriceSpreadReasonEnum spreadReasonEnum = RefundPriceSpreadReasonEnum.get(refundReasonId);
        Preconditions.checkArgument(spreadReasonEnum != null, "退差价原因不合法");
        // 退款方式固定为转账
        refundWay = RefundWayEnum.TRANSFER.getValue();
        // A null remark or attachment list becomes an empty string, so code that reads these
        // fields after validation never gets null.
        if (remark == null) {
            remark = "";
        }

        if (attachmentUrls == null) {
            attachmentUrls = "";
        }
    }
}
