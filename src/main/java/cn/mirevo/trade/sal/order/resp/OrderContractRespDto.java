/*
 * Holds one contract's details for an order response; Lombok generates the accessors, and most
 * integer type or status codes sit beside a string field meant for their readable text.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 合同信息
 */
@Data
public class OrderContractRespDto {


    @ApiModelProperty(value = "合同编号")
    private String contractId;
	/**
	 * Sign time is kept as plain text, so no date type or format is enforced here.
	 */
	private String signTime;

    @ApiModelProperty(value = "合同类型")
    private Integer contractType;
    private String contractTypeDesc;

    @ApiModelProperty(value = "合同下载地址")
    private String downloadUrl;
	@ApiModelProperty(value = "合同预览地址")
    private String viewUrl;


    /**
     * The values 0, 1 and 2 are documented only on this code field, not on the description field
     * beside it.
     */
    @ApiModelProperty(value = "合同签署状态 0：未签署 1：已签署 2：已废弃")
    private Integer signStatus;
    private String signStatusDesc;

	@ApiModelProperty(value = "是否已归档 0：未归档 1：已归档")
    private Integer isArchived;
    private String isArchivedDsc;

	@ApiModelProperty(value = "废除原因")
	private String abandonReason;
	@ApiModelProperty(value = "原合同签署状态")
	private Integer originContractSignStatus;
	private String originContractSignStatusDesc;

    /**
     * 审核单号
     */
    private String approveNo;
    /**
     * 审核状态
     */
    private Integer approveStatus;
    private String approveStatusDesc;
    /**
     * 使用类型
     */
    private Integer usedType;
    private String usedTypeDesc;
}
