/*
 * Holds refund-query filter criteria and paging values as nullable fields, with Lombok generating
 * accessors, toString, and equals and hashCode over every field.
 */
package cn.mirevo.trade.dal.refund.dto;

import java.util.Date;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class OrderRefundQuery {
    private String corpId;
    private Set<Long> manageUserIds;
    private String refundNo;
    private String orderNo;
    private Integer approveStatus;
    private Integer paymentStatus;
    private Integer refundType;
    private Set<Long> studentIds;
    private String protocolCode;
    /**
     * Boxed Integer, so offset and limit stay null until set instead of defaulting to zero.
     */
    private Integer offset;
    private Integer limit;
    private Set<String> bizUnitCodes;

    private Date createStartDate;
    private Date createEndDate;
    private String queryCourse;
    private String bizUnitCode;
    private String examTypeCode;
}
