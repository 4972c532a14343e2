/*
 * Validates a request to refund a deposit discount. Fields are checked in a fixed order, so the
 * first failed check throws IllegalArgumentException with its message. A positive amount needs
 * full payee details, plus a digit-format card number when the account type is bank card. A zero
 * amount only turns blank payee fields into empty strings.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.sal.refund.dto.BankAccountDto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增定金退款的请求dto
 */
@Data
public class DiscountRefundAddReqDto {

    /**
     * 要退款的定金优惠编号
     */
    private String orderForDiscountNo;

    /**
     * 退款原因
     */
    private String refundReason;

    /**
     * 实退金额
     */
    private Long realRefundAmount;

    /**
     * 退款方式
     * @see cn.mirevo.trade.common.enums.RefundWayEnum
     */
    private Integer refundWay;

    /**
     * 账号类型
     */
    private Integer accountType;

    /**
     * 退款账号信息
     */
    private BankAccountDto bankAccountDto;

    /**
     * 备注
     */
    private String remark;

    /**
     * 校验参数
     */
    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(orderForDiscountNo), "要退款的定金优惠编号不能为空");
        // This must come before the >= and > comparisons below, which unbox the value and would
        // throw NullPointerException on null.
        Preconditions.checkArgument(Objects.nonNull(realRefundAmount) , "实退金额不能为空");
        Preconditions.checkArgument(realRefundAmount >= 0L, "实退金额不能小于0");
        Preconditions.checkArgument(StringUtils.isNotBlank(refundReason), "退款原因不能为空");
        // refundWay is optional, and when it is given only the TRANSFER value is accepted.
        if(Objects.nonNull(refundWay)){
            Preconditions.checkArgument(RefundWayEnum.TRANSFER.getValue() == refundWay.intValue(), "退款方式值不合法");
        }
        Preconditions.checkArgument(Objects.nonNull(accountType) , "账号类型不能为空");
        AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(accountType);
        // The later getValue call relies on this non-null result.
        Preconditions.checkArgument(accountTypeEnum != null , "账号类型值不合法");
        Preconditions.checkArgument(bankAccountDto != null, "账号信息不能为空");
        // Only a positive amount needs real payee details; for example, 0 goes to the else branch,
        // which fills blank fields with empty strings.
        if(realRefundAmount > 0L){
            bankAccountDto.validateParams();
            if(accountTypeEnum.getValue() == AccountTypeEnum.BANK_CARD.getValue()){
                bankAccountDto.validateBankNo();
            }
        }else{
            if(StringUtils.isBlank(bankAccountDto.getBankNo())){
                bankAccountDto.setBankNo("");
            }
            if(StringUtils.isBlank(bankAccountDto.getBankName())){
                bankAccountDto.setBankName("");
            }
            if(StringUtils.isBlank(bankAccountDto.getAccountName())){
                bankAccountDto.setAccountName("");
            }
        }
    }
}
