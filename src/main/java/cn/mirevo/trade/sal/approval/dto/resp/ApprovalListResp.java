/*
 * Carries one approval for list display: it inherits every field of ApproveRecord and adds names,
 * status descriptions, payee bank details and template info, with Lombok @Data generating the
 * accessors.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import cn.mirevo.trade.dal.approve.entity.ApproveRecord;

import lombok.Data;

import java.util.List;

@Data
public class ApprovalListResp extends ApproveRecord {

    /**
     * 申请人
     */
    private String applyerName;

    /**
     * 支付状态描述
     */
    private String payStatusDesc;

    /**
     * 审批状态描述
     */
    private String spStatusDesc;

    /**
     * These lists stay null until a caller fills them.
     */
    private List<ApprovalSpRecord> adaptSpRecord;

    private List<ApprovalApplyData> adaptApplyData;

    private String bankNo;

    private String payCompany;

    private String accountName;

    private String bankName;

    private Integer templateType;

    private String templateName;

    private Float totalAmount;

    /**
     * 是否需要支付
     */
    private Integer isNeedPay;
}
