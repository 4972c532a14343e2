/*
 * Holds one approval record for a report row: it inherits the stored fields from ApproveRecord and
 * adds display fields such as names, amounts and invoice count. Lombok @Data generates the
 * accessors.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import cn.mirevo.trade.dal.approve.entity.ApproveRecord;
import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@Data
public class ApprovalReportResp extends ApproveRecord implements Serializable {

    private String num;

    private String applyerName;

    private String summary;

    private String payCompany;

    private Integer templateType;

    private String templateName;

    private Float totalAmount;

    private String feeTypeName;

    private List<ApprovalApplyData> adaptApplyData;

    /**
     * Uses the same type, so a report row can nest sub-rows to any depth.
     */
    private List<ApprovalReportResp> children;

    private String nodeStr;

    private String projectStr;

    //审批通过支出的金额
    private BigDecimal checkAmount;
    //请款名称
    private String checkLoanName;
    //请款账户
    private String checkLoanAccount;
    //张数
    private Integer invoiceCount;

    private String researchName;
    //填写实际支出日
    private Date payTime;


}
