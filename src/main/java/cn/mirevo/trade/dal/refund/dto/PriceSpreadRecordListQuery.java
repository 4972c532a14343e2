/*
 * Holds the filters for listing price-spread records, such as a refund date range, amount bounds
 * and paging, in a Lombok data holder with generated accessors.
 */
package cn.mirevo.trade.dal.refund.dto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

@Data
public class PriceSpreadRecordListQuery {
    private String corpId;
    private Date refundStartDate;
    private Date refundEndDate;
    private Long salesId;
    private String mobile;
    private String studentName;
    private Long salesNodeId;
    private String bizUnitCode;
    private String examTypeCode;
    private String productTypeCode;
    private String courseQuery;
    /**
     * The amount bounds are Integer wrappers, so either end can stay null, while the two join
     * flags below are primitives that start as false.
     */
    private Integer minAmount;
    private Integer maxAmount;
    /**
     * 是否需要关联产品
     */
    private boolean joinProduct = false;
    /**
     * 是否需要关联课程查询
     */
    private boolean joinCourse = false;
    private Integer offset;
    private Integer limit;
    /**
     * 员工id集合
     */
    private Set<Long> manageUserIds;
    /**
     * 退款原因id
     */
    private Integer refundReasonId;
    /**
     * 业务单元
     */
    private Set<String> bizUnitCodes;
}
