/*
 * Plain response row for a product list: Lombok's @Data generates its getters, setters, equals,
 * hashCode and toString, and the Swagger annotations describe each field in the generated API
 * docs.
 */
package cn.mirevo.trade.sal.product.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@ApiModel("产品列表响应")
@Data
public class ProductListRespDto {

    private Long id;
    
    @ApiModelProperty("产品编号")
    private String productCode;

    @ApiModelProperty("产品名称")
    private String name;
    
    @ApiModelProperty("项目编码")
    private String bizUnitCode;

    @ApiModelProperty("项目名称")
    private String bizUnitName;

    @ApiModelProperty("考试类型编码")
    private String examTypeCode;

    @ApiModelProperty("考试类型名称")
    private String examTypeName;

    @ApiModelProperty("产品类型编码")
    private String productTypeCode;

    @ApiModelProperty("产品类型名称")
    private String productTypeName;

    @ApiModelProperty("产品周期")
    private String examPeriod;

    @ApiModelProperty("协议类型编码")
    private String protocolCode;

    @ApiModelProperty("协议类型名称")
    private String protocolName;

    /**
     * Each numeric code is paired with a text field (statusDesc, approveStatusDesc) carrying its
     * readable form.
     */
    @ApiModelProperty("状态")
    private Integer status;

    @ApiModelProperty("状态描述")
    private String statusDesc;

    @ApiModelProperty("课时")
    private Float classHour;

    @ApiModelProperty("天")
    private Float days;

    @ApiModelProperty("晚")
    private Float nights;

    /**
     * Amounts are whole Long values in the unit the annotations name; price is documented as
     * tuitionFee plus extraFee, for example 1000000 + 50000 = 1050000, but this class neither
     * computes nor checks that sum.
     */
    @ApiModelProperty("学费，单位为毫")
    private Long tuitionFee;

    @ApiModelProperty("杂费，单位为毫")
    private Long extraFee;

    /**
     * Boxed 0/1 flags can also be null.
     */
    @ApiModelProperty("是否包住宿，0:否 1:是")
    private Integer isStay;

    @ApiModelProperty("住宿费，单位为毫")
    private Long stayFee;

    @ApiModelProperty("学费合计=学费+杂费")
    private Long price;

    @ApiModelProperty("定金")
    private Long frontMoney;

    @ApiModelProperty("备注")
    private String remark;
    @ApiModelProperty("审批状态")
    private Integer approveStatus;

    @ApiModelProperty("审批状态描述")
    private String approveStatusDesc;

    @ApiModelProperty("更新人id")
    private String updaterName;

    @ApiModelProperty("更新时间")
    private Date updateTime;
    @ApiModelProperty("是否已删除 0:否 1:是")
    private Integer isDeleted;
    @ApiModelProperty("省级节点名称")
    private String provinceOfficeNodeName;

    /**
     * These three fields have no Swagger description.
     */
    private Long provinceOfficeNodeId;

    private String areaList;

    private String areaNameList;
}
