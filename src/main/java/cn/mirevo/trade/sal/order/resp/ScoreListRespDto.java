/*
 * Carries one row of an exam score list, linking a score record to its order, product protocol,
 * attachments and approval state, with Lombok generating the accessors.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

/**
 * 成绩列表数据响应
 *
 */
@ApiModel("成绩列表响应")
@Data
public class ScoreListRespDto {
    private Long scoreId;
    @ApiModelProperty("订单编号")
    private String orderNo;
    @ApiModelProperty("产品类型")
    private String productTypeCode;
    @ApiModelProperty("产品协议CODE")
    private String protocolCode;
    /**
     * As a wrapper Boolean this can also be null, a third state besides the 0 and 1 its
     * description names.
     */
    @ApiModelProperty("是否通过 0:否 1:是")
    private Boolean examPass;
    @ApiModelProperty("分数")
    private BigDecimal examScore;
    @ApiModelProperty("成绩命中的协议规则")
    private Long protocolRuleId;
    @ApiModelProperty("附件1地址")
    private String attachment1Url;
    @ApiModelProperty("附件2地址")
    private String attachment2Url;
    @ApiModelProperty("附件3地址")
    private String attachment3Url;
    @ApiModelProperty("附件1名称")
    private String attachment1Name;
    /**
     * Nothing here keeps this code and approveStatusDesc in step, so whoever fills the DTO sets
     * both.
     */
    @ApiModelProperty(value = "审批状态")
    private Integer approveStatus;
    @ApiModelProperty(value = "审批状态描述")
    private String approveStatusDesc;
    private Long createBy;
    private String examTypeText;
}
