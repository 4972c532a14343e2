/*
 * Request for creating an adjustment against a refund. validateAddParams both checks the fields
 * and fills defaults, so callers should run it before reading the fields. The account fields are
 * required only for the ADJUST_REFUND type; for other types they may arrive null and stay so.
 */
package cn.mirevo.trade.sal.adjust.dto.req;

import cn.mirevo.trade.common.enums.AdjustTypeEnum;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AdjustAddReqDto {
    /**
     * 退款单号
     */
    private String refundNo;

    /**
     * 调账类型 {@link AdjustTypeEnum}
     */
    private Integer adjustType;

    /**
     * 调账金额
     */
    private Long adjustPrice;

    /**
     * 调账原因
     */
    private String adjustReason;

    /**
     * 账号类型 {@link cn.mirevo.trade.common.enums.AccountTypeEnum}
     */
    private Integer accountType;

    /**
     * 账户姓名
     */
    private String accountName;

    /**
     * 收款账号
     */
    private String accountNo;

    /**
     * 开户行
     */
    private String bankName;

    /**
     * 附件链接
     */
    private String attachmentUrls;

    /**
     * Each check throws IllegalArgumentException on the first failure. The method also rewrites
     * adjustReason and attachmentUrls, so it changes the object as well as checking it.
     */
    public void validateAddParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(refundNo), "退款单号不能为空");
        Preconditions.checkArgument(Objects.nonNull(adjustType), "调账类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(AdjustTypeEnum.get(adjustType)), "调账类型不正确");
        // Must come before the next line, because "adjustPrice > 0" unboxes the Long and would
        // throw NullPointerException on null; zero and negative amounts such as -5 fail the next
        // check.
        Preconditions.checkArgument(Objects.nonNull(adjustPrice), "调账金额不能为空");
        Preconditions.checkArgument(adjustPrice > 0, "调账金额需大于0");
        // Objects.equals compares the boxed values, so a null adjustType would not match, though
        // it has already been rejected above. Unlike AdjustAccountModeReqDto, accountType is only
        // null-checked here, not looked up in its enum, and bankName is not checked.
        if (Objects.equals(AdjustTypeEnum.ADJUST_REFUND.getValue(), adjustType)) {
            Preconditions.checkArgument(accountType != null, "账号类型不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(accountNo), "账号不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(accountName), "账户名不能为空");
        }
        // After this, a missing reason or attachment list reads as "" rather than null.
        if (adjustReason == null) {
            adjustReason = "";
        }
        if (attachmentUrls == null) {
            attachmentUrls = "";
        }
    }
}
