/*
 * Mutable data holder for one order's course score record, carrying the score and pass flag, the
 * matched protocol rule, attachments, approval status and creator details; Lombok generates
 * accessors, equality and toString over every field.
 */
package cn.mirevo.trade.dal.order.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Generated equals and hashCode cover all fields, so changing any field alters the hash of an
 * instance already stored in a hash-based collection.
 */
@ToString
@Setter
@Getter
@EqualsAndHashCode
public class ScoreResult {

    @ApiModelProperty(value = "订单课程成绩id")
    private Long scoreId;

    @ApiModelProperty(value = "订单编号")
    private String orderNo;

    private Long productId;

    @ApiModelProperty(value = "产品类型")
    private String productTypeCode;

    /**
     * As a wrapper type this can also be null, besides true and false.
     */
    @ApiModelProperty(value = "是否通过 0:否 1:是")
    private Boolean examPass;

    /**
     * Generated equals uses BigDecimal.equals, which compares scale, so 90.0 and 90.00 make two
     * results unequal.
     */
    @ApiModelProperty(value = "分数")
    private BigDecimal examScore;

    @ApiModelProperty(value = "成绩命中的协议规则")
    private Long protocolRuleId;

    @ApiModelProperty(value = "附件1地址")
    private String attachment1Url;

    @ApiModelProperty(value = "附件1名称")
    private String attachment1Name;

    @ApiModelProperty(value = "附件2地址")
    private String attachment2Url;

    @ApiModelProperty(value = "附件3地址")
    private String attachment3Url;

    @ApiModelProperty(value = "审批状态")
    private Integer approveStatus;

    @ApiModelProperty(value = "创建人")
    private String creatorName;

    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    @ApiModelProperty(value = "创建人Id")
    private Long createBy;

    private String examTypeText;
}
