/*
 * Holds the filter and paging criteria for price-spread lookups in a Lombok data holder with
 * generated accessors, and every field is a reference type that may stay null.
 */
package cn.mirevo.trade.dal.refund.dto;

import java.util.Set;

import lombok.Data;

@Data
public class PriceSpreadQuery {

    private Long bizId;
    private Set<Long> manageUserIds;
    private String refundNo;
    private String orderNo;
    private Integer approveStatus;
    private Integer paymentStatus;
    private Integer refundReasonId;
    private Set<Long> studentIds;
    private String protocolCode;
    private Integer offset;
    private Integer limit;
    private Set<String> bizUnitCodes;
}
