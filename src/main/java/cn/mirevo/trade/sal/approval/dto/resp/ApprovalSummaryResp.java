/*
 * Holds total, paid and remaining amounts as BigDecimal, with Lombok-generated accessors.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import lombok.Data;

import java.math.BigDecimal;

@Data
public class ApprovalSummaryResp {

    private BigDecimal totalAmount;

    private BigDecimal paidAmount;

    private BigDecimal remainAmount;
}
