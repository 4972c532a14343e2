/*
 * Carries an approval's full detail as a Lombok data class: applicant, status, payment account and
 * outcome fields, plus nested lists of records, applied data and comments.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ApprovalDetailResp {

    private String spNo;

    private Date applyTime;

    private String applyerWeworkUserId;

    private String applyerName;

    private String spName;

    private List<ApprovalSpRecord> adaptSpRecord;

    /**
     * The numeric status travels beside its text in spStatusDesc, as payStatus does with
     * payStatusDesc; nothing here keeps each pair in step.
     */
    private Integer spStatus;

    private String spStatusDesc;

    private String templateId;

    private Date createTime;

    private String notifyer;

    private Integer payStatus;

    private String payStatusDesc;

    private List<ApprovalApplyData> adaptApplyData;

    private String bankNo;

    private String payCompany;

    private String accountName;

    private String bankName;

    private Integer templateType;

    private String templateName;

    private Float totalAmount;

    private String payFailedReason;

    private String accountTypeStr;

    private List<ApprovalComment> comments;

    private String payWsFileUrl; //附件URL
}
