/*
 * Serializable flattened form control used in approval responses and stored as JSON on each
 * record. All three fields are plain strings.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 审批表单中的一个控件：控件类型、标题、取值（文本；表格为每行控件列表的JSON）
 */
@Data
public class ApprovalApplyData implements Serializable {

    private String control;

    private String title;

    private String value;
}
