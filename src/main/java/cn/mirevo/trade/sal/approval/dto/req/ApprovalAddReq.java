/*
 * Request to start a new approval, carrying a template type code and the form controls to submit.
 * validateParams demands both.
 */
package cn.mirevo.trade.sal.approval.dto.req;

import cn.mirevo.wework.sdk.api.req.Content;

import com.google.common.base.Preconditions;

import lombok.Data;

import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 发起审批（支出申请）
 */
@Data
public class ApprovalAddReq {

    /**
     * 申请类型 FlowTemplateTypeEnum
     */
    private Integer templateType;

    /**
     * 审批表单控件
     */
    private List<Content> contents;

    /**
     * Only presence is checked. Whether templateType has a configured template is decided later by
     * the service, which rejects it with a business error.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(templateType), "申请类型不能为空");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(contents), "申请内容不能为空");
    }
}
