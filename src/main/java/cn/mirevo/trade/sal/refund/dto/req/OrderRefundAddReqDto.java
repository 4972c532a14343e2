/*
 * Request body for adding an order refund, whose validateParams method checks required fields and
 * also fills in derived ones. It sets refundTransfer from refundType, historyOrderNo and
 * discountNo, replaces refundReason for transfer-type refunds, and forces deductAmount to zero for
 * protocol refunds. Depending on whether refundAmount is positive, it either validates
 * bankAccountDto or blanks its empty fields. Run validateParams before reading refundTransfer,
 * refundReason or deductAmount, since it may change them.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.refund.dto.BankAccountDto;

import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

@Data
public class OrderRefundAddReqDto {

    private String orderNo;
    /**
     * {@link cn.mirevo.trade.common.enums.RefundTypeEnum}
     */
    private Integer refundType;

    /**
     * {@link cn.mirevo.trade.common.enums.RefundTransferEnum}
     */
    private Integer refundTransfer;

    private String refundReason;
    private Long refundAmount;

    /**
     * {@link RefundWayEnum}
     */
    private Integer refundWay;
    private Long deductAmount;
    private String remark;
    private String discountNo;
    private Integer accountType;
    private BankAccountDto bankAccountDto;

    @ApiModelProperty("新订单信息")
    private OrderAddReqDto orderAddReqDto;

    private String attachmentUrls;

    private Boolean examPass;

    private Long protocolRuleId;

    private String examTypeText;

    private String historyOrderNo;

    private Long refundToHistoryOrderAmount;

    private String stayTuitionOrderNo;
    private Long refundToStayTuitionOrderAmount;
    private Long historyOrderId;

    /**
     * Stops at the first failed check with an IllegalArgumentException, which both Guava
     * Preconditions and Spring Assert throw.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "订单编号不能为空");
        Preconditions.checkArgument(Objects.nonNull(refundAmount), "退款金额不能为空");
        // Zero is accepted and later selects the branch that skips account validation.
        Preconditions.checkArgument(refundAmount >= 0, "退款金额需大于等于0");

        Preconditions.checkArgument(Objects.nonNull(refundType), "退款类型不能为空");

        RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(refundType);
        Preconditions.checkArgument(refundTypeEnum != null, "退款类型值不合法");

        if (RefundTypeEnum.isTransfer(refundType)) {
            // For transfers the client's reason is overwritten by the type description, so the
            // blank-reason check below can only reject non-transfer requests.
            refundReason = refundTypeEnum.getDesc();
            // A history order number takes precedence over orderAddReqDto, and its amount must be
            // strictly positive, so 0 is rejected.
            if (StringUtils.isNotBlank(historyOrderNo)) {
                Preconditions.checkArgument(refundToHistoryOrderAmount != null && refundToHistoryOrderAmount > 0,
                        "转到历史订单的金额不合法");
                refundTransfer = RefundTransferEnum.TRANSFER_2_OLD_ORDER.getValue();
            } else {
                Assert.notNull(orderAddReqDto, "转购课程，必传新订单的信息");
                refundTransfer = RefundTransferEnum.TRANSFER_COURSE.getValue();
            }
        } else if (StringUtils.isNotEmpty(discountNo)) {
            refundTransfer = RefundTransferEnum.TRANSFER_DISCOUNT.getValue();
        } else {
            refundTransfer = RefundTransferEnum.ONLY_REFUND.getValue();
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(refundReason), "退款原因不能为空");

        if (RefundTypeEnum.isProtocol(refundType)) {
            // Any deduction sent by the client is discarded for protocol refunds.
            this.deductAmount = 0L;
        } else {
            Preconditions.checkArgument(Objects.nonNull(deductAmount), "扣款金额不能为空");
            Preconditions.checkArgument(deductAmount >= 0, "扣款金额不能小于0");
        }

        Preconditions.checkArgument(accountType != null, "账号类型不能为空");
        // 如果实际退款金额大于0，则校验账号信息，否则直接置为空字符串
        AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(accountType);
        Preconditions.checkArgument(accountTypeEnum != null, "账号类型值不合法");

        // Both branches dereference bankAccountDto, so it must be non-null even for zero refunds;
        // with refundAmount 0 and a null bankNo, bankNo becomes "" and no validation runs.
        if (refundAmount > 0){
            bankAccountDto.validateParams();
            // Bank card accounts additionally need their card number checked.
            if (accountTypeEnum.getValue() == AccountTypeEnum.BANK_CARD.getValue()){
                bankAccountDto.validateBankNo();
            }
        } else {
            if (StringUtils.isBlank(bankAccountDto.getBankNo())) {
                bankAccountDto.setBankNo("");
            }
            if (StringUtils.isBlank(bankAccountDto.getBankName())) {
                bankAccountDto.setBankName("");
            }
            if (StringUtils.isBlank(bankAccountDto.getAccountName())) {
                bankAccountDto.setAccountName("");
            }
        }

        // refundWay is optional, but when it is given only TRANSFER is accepted.
        if (Objects.nonNull(refundWay)) {
            Preconditions.checkArgument(refundWay.intValue() == RefundWayEnum.TRANSFER.getValue(), "退款方式值不合法");
        }

    }

}
