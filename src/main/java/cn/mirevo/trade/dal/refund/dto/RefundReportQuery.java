/*
 * Carries the filter fields and paging window for a refund report query; Lombok's @Data generates
 * its accessors, equals, hashCode and toString.
 */
package cn.mirevo.trade.dal.refund.dto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

@Data
public class RefundReportQuery {
    private String corpId;
    private String discountOrderNo;
    private String orderNo;
    private String studentName;
    private Integer isTransferRefund;
    private String newOrderNo;
    private String protocolCode;
    private Date startTime;
    private Date endTime;
    /**
     * Boxed Integer, so offset and limit can stay null when no page is set.
     */
    private Integer offset;
    private Integer limit;
    private Set<String> bizUnitCodes;
}
