/*
 * Request to change the payee account name on one approval. validateParams requires both fields to
 * be non-blank before the service uses them.
 */
package cn.mirevo.trade.sal.approval.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改收款户名
 */
@Data
public class ApprovalAccountNameReq {

    /**
     * 审批单号
     */
    private String spNo;

    /**
     * 收款户名
     */
    private String accountName;

    /**
     * Checks run in order, so a missing spNo is reported before accountName. Whitespace-only
     * strings count as blank. Failures raise IllegalArgumentException with the given message.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(spNo), "审批单号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(accountName), "收款户名不能为空");
    }
}
