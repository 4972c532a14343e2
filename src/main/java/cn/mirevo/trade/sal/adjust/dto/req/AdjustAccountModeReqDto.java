/*
 * Request body naming the account used for an adjustment, checked by validateParams before use;
 * each failed check throws IllegalArgumentException with its message, and the first failing check
 * stops the rest.
 */
package cn.mirevo.trade.sal.adjust.dto.req;

import cn.mirevo.trade.common.enums.AccountTypeEnum;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AdjustAccountModeReqDto {
    /**
     * 调账单号
     */
    private String adjustNo;

    /**
     * 账号类型 {@link AccountTypeEnum}
     */
    private Integer accountType;

    /**
     * Required by validateParams.
     */
    private String accountNo;

    private String accountName;

    /**
     * Optional: validateParams never checks it, so it may stay null or blank.
     */
    private String bankName;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(adjustNo), "调账单号不能为空");
        Preconditions.checkArgument(Objects.nonNull(accountType), "账号类型不能为空");
        // Runs after the null check, so the enum lookup always gets a non-null code; a code it
        // resolves to null is rejected.
        Preconditions.checkArgument(Objects.nonNull(AccountTypeEnum.get(accountType)), "账号类型值不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(accountName), "账号姓名不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(accountNo), "收款账号不能为空");
    }
}
