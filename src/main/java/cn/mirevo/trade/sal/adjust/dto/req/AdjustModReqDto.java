/*
 * Carries the fields of a request to modify an adjustment; validateParams throws
 * IllegalArgumentException with a message at the first rule that fails. It also replaces a null
 * reason or null attachment string with an empty string.
 */
package cn.mirevo.trade.sal.adjust.dto.req;

import cn.mirevo.trade.common.enums.AdjustTypeEnum;

import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class AdjustModReqDto {
    /**
     * 调账单号
     */
    private String adjustNo;

    /**
     * 调账金额
     */
    private Long adjustPrice;

    /**
     * 调账原因
     */
    private String adjustReason;

    /**
     * 附件地址
     */
    private String attachmentUrls;

    /**
     * 调账类型
     * @see AdjustTypeEnum
     */
    private Integer adjustType;

    /**
     * 账号类型
     */
    private Integer accountType;

    /**
     * 账户名
     */
    private String accountName;

    /**
     * 账号
     */
    private String accountNo;

    /**
     * 开户行
     */
    private String bankName;

    public void validateParams(){
        Preconditions.checkArgument(StringUtils.isNotBlank(adjustNo),"调账单号不能为空");
        Preconditions.checkArgument(Objects.nonNull(adjustType),"调账类型不能为空");
        // A type value that AdjustTypeEnum.get does not resolve is rejected.
        Preconditions.checkArgument(Objects.nonNull(AdjustTypeEnum.get(adjustType)),"调账类型不正确");
        Preconditions.checkArgument(Objects.nonNull(adjustPrice),"调账金额不能为空");
        // Zero and negative amounts fail; the null check above must run first, because unboxing a
        // null adjustPrice here would throw NullPointerException instead.
        Preconditions.checkArgument(adjustPrice>0,"调账金额需大于0");
        // Only refund adjustments require payee details, and bankName is never checked.
        if (Objects.equals(AdjustTypeEnum.ADJUST_REFUND.getValue(), adjustType)) {
            Preconditions.checkArgument(accountType !=null ,"账号类型不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(accountNo) ,"账号不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(accountName) ,"账户名不能为空");
        }
        // Validation changes the object itself, so callers read empty strings instead of null
        // afterwards.
        if (adjustReason == null) {
            adjustReason = "";
        }
        if (attachmentUrls == null) {
            attachmentUrls = "";
        }
    }
}
