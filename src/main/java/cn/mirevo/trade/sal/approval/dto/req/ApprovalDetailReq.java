/*
 * Request for one approval's detail, keyed by its approval number and validated as non-blank.
 */
package cn.mirevo.trade.sal.approval.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ApprovalDetailReq {

    /**
     * 审批单号
     */
    private String spNo;

    /**
     * Whitespace-only spNo fails like null, raising IllegalArgumentException.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(spNo), "审批单号不能为空");
    }
}
