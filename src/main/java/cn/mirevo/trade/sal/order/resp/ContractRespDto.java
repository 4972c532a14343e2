/*
 * Returns a contract's number, preview and download links, type and signing status to the student
 * side.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 学员端合同信息
 */
@Data
public class ContractRespDto {

    @ApiModelProperty(value = "合同编号")
    private String contractId;

    @ApiModelProperty(value = "合同预览地址")
    private String viewUrl;

    @ApiModelProperty(value = "合同下载地址")
    private String downloadUrl;

    @ApiModelProperty(value = "合同类型")
    private Integer contractType;
    private String contractTypeDesc;

    @ApiModelProperty(value = "合同签署状态 0：未签署 1：已签署 2：已废弃")
    private Integer status;
    /**
     * statusDesc and contractTypeDesc are readable labels carried beside their codes, without API
     * doc annotations.
     */
    private String statusDesc;
}
