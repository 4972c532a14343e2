/*
 * Validates a request to change a refund's receiving account. It runs the inherited bank account
 * checks, then requires a refund number and a known account type.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.sal.refund.dto.BankAccountDto;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;

@Data
@EqualsAndHashCode(callSuper = false)
public class ModAccountReqDto extends BankAccountDto {

    private Integer accountType;
    private String refundNo;

    @Override
    public void validateParams() {
        super.validateParams();
        Preconditions.checkArgument(StringUtils.isNotBlank(refundNo), "退款单号不能为空");
        Preconditions.checkArgument(Objects.nonNull(accountType), "收款帐号类型不能为空");
        AccountTypeEnum accountTypeEnum = AccountTypeEnum.get(accountType);
        Preconditions.checkArgument(accountTypeEnum != null, "收款帐号类型值不合法");
        // Only the bank card type needs a valid bank number. Other account types skip this check.
        if (AccountTypeEnum.BANK_CARD.getValue() == accountTypeEnum.getValue()) {
            validateBankNo();
        }
    }
}
