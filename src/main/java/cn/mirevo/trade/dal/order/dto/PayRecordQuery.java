/*
 * Holds the filter, join and paging criteria for a pay-record query as a mutable bean whose
 * getters, setters, equals, hashCode and toString are generated by Lombok's @Data.
 */
package cn.mirevo.trade.dal.order.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

@Data
public class PayRecordQuery {

    private String corpId;
    
    private Date createStartDate;
    
    private Date createEndDate;
    
    private Long payChannelId;
    
    private Integer status;
    
    private Long salesId;
    
    private String mobile;
    
    private String studentName;
    
    private Long salesNodeId;

    private String bizUnitCode;

    private String examTypeCode;

    private String productTypeCode;
    /**
     * 已选课程查询条件
     */
    private String courseQuery;

    /**
     * Boxed Integer, so the lower and upper amount bounds can each be left null, unlike the
     * primitive join flags.
     */
    private Integer minAmount;

    private Integer maxAmount;

    private PageDto pageDto;

    /**
     * true 关联产品查询
     */
    private boolean joinProduct = false;

    /**
     * Primitive boolean, so the course join is always either on or off and stays off unless set.
     */
    private boolean joinCourse  = false;

    private String queryCourse;
    /**
     * 协议编码
     */
    private String protocolCode;
    /**
     * 订单号
     */
    private String orderNo;
    /**
     * 业务线编码列表
     */
    private Set<String> bizUnitCodes;

    /**
     * 分页开始偏移量
     */
    private Integer offset;
    /**
     * 分页每页条数
     */
    private Integer limit;

    private Collection<Long> ids;
    /**
     * 课程编码列表
     */
    private List<String> courseCodeList;
    /**
     * 支付信息回传状态
     */
    private Integer payStatus;

    /**
     * A Set keeps duplicate manager ids out, while the school ids below accept any Collection.
     */
    private Set<Long> manageUserIds;

    private Collection<Long> manageSchoolIds;
    private Long userId;
    private Long userSchoolId;
    
}
