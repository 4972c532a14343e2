/*
 * Carries one row of the order receivables report, pairing amounts due with amounts paid; Lombok
 * @Data generates accessors and value methods.
 */
package cn.mirevo.trade.sal.finance.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 订单应收统计报表model
 */
@Data
public class OrderReceivingReportRespDto {

    private String orderNo;

    private String studentName;

    private String protocolCode;

    private String protocolName;

    /**
     * 应收学费/费用
     */
    private Long tuitionFee;
    private Long extraFee;

    /**
     * 该流水需要支付的总额
     */
    private Long shouldPayAmount;

    /**
     * Stored as a boxed Integer rather than a boolean, so it may be null when unset.
     */
    private Integer isTransferEntry;

    private String payChannelName;
    /**
     * 已实际支付总额
     */
    private Long paidAmount;
    /**
     * Paid amounts are split into tuition and extra fee, mirroring the due fields above.
     */
    private Long paidTuitionFee;
    private Long paidExtraFee;


    private String originOrderNo;

    private String salesBranchSchoolName;

    private String entryBranchSchoolName;

    private String performanceSchoolName;

    /**
     * 销售人员
     */
    private String salesName;

    private String remark;

    private Date payTime;

}
