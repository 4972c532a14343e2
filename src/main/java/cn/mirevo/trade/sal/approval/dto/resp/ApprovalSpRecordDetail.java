/*
 * One approver's entry in a step: name, avatar, speech, status and integer time.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import lombok.Data;

@Data
public class ApprovalSpRecordDetail {
    private String  spStatusDesc;
    private String  approverName;
    private String  avatar;
    private String  speech;
    private Integer spStatus;
    private Integer spTime;
}
