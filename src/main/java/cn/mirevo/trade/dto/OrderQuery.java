/*
 * Holds the filter criteria, paging values and boolean join switches of an order list request as
 * one serializable bean. Lombok's @Data generates the getters, setters, equals, hashCode and
 * toString, so every field takes part in equality and printing. Boxed filters such as Integer,
 * Long and Date start as null, while the primitive join flags start as false.
 */
package cn.mirevo.trade.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

@ApiModel("订单列表请求")
@Data
public class OrderQuery implements Serializable {

    private String corpId;

    @ApiModelProperty("订单编号")
    private String orderNo;

    @ApiModelProperty("手机号")
    private String mobile;

    @ApiModelProperty("名字")
    private String studentName;

    @ApiModelProperty("报名分校ID")
    private Long entryNodeId;

    @ApiModelProperty("支付状态")
    private Integer payStatus;

    @ApiModelProperty("订单对应课程退费状态")
    private Integer refundStatus;

    /**
     * The explicit false is the same as the primitive default, and a primitive flag can never be
     * null, unlike the Integer status filters.
     */
    private boolean joinProduct = false;
    /**
     * 产品查询条件
     */
    @ApiModelProperty("项目编码")
    private String bizUnitCode;

    @ApiModelProperty("考试类型编码")
    private String examTypeCode;

    @ApiModelProperty("产品类型编码")
    private String productTypeCode;

    @ApiModelProperty("协议类型编码")
    private String protocolCode;

    @ApiModelProperty("创建开始日期")
    private Date createStartDate;

    @ApiModelProperty("创建日期结束时间")
    private Date createEndDate;

    @ApiModelProperty("成单人")
    private Long salesId;

    @ApiModelProperty("成单分校")
    private Long salesNodeId;

    /** 订单上的课程开课时间 **/
    @ApiModelProperty("开课起始时间1")
    private Date classStartDate1;
    /**
     * The numbered start dates pair up as one class start range, and the two end dates below pair
     * up the same way, each nullable.
     */
    @ApiModelProperty("开课起始时间2")
    private Date classStartDate2;

    /** 订单上的课程结课时间 **/
    @ApiModelProperty("结课起始时间1")
    private Date classEndDate1;
    @ApiModelProperty("结课起始时间2")
    private Date classEndDate2;

    /**
     * Boxed Integer, so paging can stay null when unset instead of defaulting to 0 as an int
     * would.
     */
    private Integer offset;

    private Integer limit;

    /**
     * Typed as the Collection interface, so serialising this object only succeeds when the
     * collection assigned here is itself serializable.
     */
    private Collection<Long> ids;

    private List<String> courseCodeList;

    private String queryCourse;

    private boolean joinCourse = false;

    private Collection<Long> manageUserIds;

    private Collection<String> bindingIds;

    private Set<String> bizUnitCodes;

    private Long userId;

    private boolean joinStudent = false;

    private Integer verifyStatus;

    private Long branchSchoolId;

    /** 查询订单合同 **/
    private boolean joinOrderContract;

    private Integer signStatus;

    /** 查询订单协议规则 **/
    private boolean joinOrderProtocolRule;

    /** 订单缴费状态 **/
    private Integer downPaidStatus;

    private Long positionId;

    /**
     * 是否需要关联订单岗位关系
     */
    private boolean joinPosition = false;

    /**
     * 是否需要查询面试信息
     */
    private boolean joinPositionInterview = false;

    private Integer interviewStatus;

    private String recruitCode;

    private Integer scoreStatus;

    /**
     * 是否需要关联查询考试成绩
     */
    private boolean joinScore = false;

    private Integer orderType;

    private String examPeriod;

    private Collection<String> examPeriods;

    /*** 分享查询 **/
    private Set<Long> shareIds;

    /** 退费状态（多选） **/
    private Set<Integer> refundStatusSet;

    private boolean joinOrderRefund = false;

    /** 合同短信发送状态 **/
    private Integer contractSmsFlag;

    private Integer isWidthPosition;

    /**
     * true 查询所有一级订单信息
     * false 查询所有订单信息
     */
    private boolean onlyPrimaryOrder;

    /** 筛选子订单 **/
    private Integer isSubOrder;

    /** 查询共享订单 **/
    private boolean queryShareOrder;

    /** 报名协议/合同签署分校 **/
    private Long signNodeId;

    /** 用户关联分校ID **/
    private Long userSchoolId;

    /** 用户关联分校ID集合 **/
    private Collection<Long> manageSchoolIds;

    /**
     * Like the other String filters, it starts as null, and the generated equals and hashCode
     * compare it too.
     */
    @ApiModelProperty("公司标签")
    private String companyTag;
}
