/*
 * Holds the filter, join and paging criteria for a refund-record list query as a plain mutable
 * bean.
 */
package cn.mirevo.trade.dal.refund.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Lombok generates getters, setters, equals, hashCode and toString; the primitive boolean flags
 * get isJoinProduct and isJoinCourse getters.
 */
@Data
public class OrderRefundRecordListQuery {
    private String corpId;
    private Date createStartDate;
    private Date createEndDate;
    private Long salesId;
    private String mobile;
    private String studentName;
    private Long salesNodeId;
    private String bizUnitCode;
    private String examTypeCode;
    /** 产品类型code */
    private String productTypeCode;
    /** 课程code或者名称 */
    private String courseQuery;
    private Integer minAmount;
    private Integer maxAmount;
    private PageDto pageDto;

    /**
     * Both join flags start false, so a newly built query has them off until a caller sets them.
     */
    private boolean joinProduct = false;
    private boolean joinCourse = false;
    private String queryCourse;

    private String protocolCode;

    private String orderNo;

    /**
     * Being a Set, repeated unit codes collapse to one entry.
     */
    private Set<String> bizUnitCodes;
    private Integer offset;
    private Integer limit;

    private Collection<Long> ids;

    /**
     * 课程code列表
     */
    private List<String> courseCodeList;

    /**
     * 管理员userId
     */
    private Set<Long> manageUserIds;
}
