/*
 * Response bean for one row of a product list, whose accessors, equals, hashCode and toString come
 * from Lombok's @Data while Swagger annotations label each field in the API docs.
 */
package cn.mirevo.trade.sal.product.resp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("产品列表响应")
@Data
public class SimpleProductRespDto {

    /**
     * Unlike the other fields, the id has no Swagger label, so it shows in the API docs without a
     * description.
     */
    private Long id;

    @ApiModelProperty("产品编号")
    private String productCode;
    @ApiModelProperty("产品名称")
    private String name;
    @ApiModelProperty("项目")
    private String bizUnitCode;
    @ApiModelProperty("考试类型编码")
    private String examTypeCode;
    @ApiModelProperty("产品类型")
    private String productTypeCode;
    @ApiModelProperty("协议类型编码")
    private String protocolCode;

    @ApiModelProperty("课时")
    private Float classHour;
    @ApiModelProperty("天")
    private Float days;
    @ApiModelProperty("晚")
    private Float nights;
    /**
     * The label marks this as a sum of tuition and fees; money uses Long, while hours, days and
     * nights use Float so they can hold fractions.
     */
    @ApiModelProperty("学费合计=学费+杂费")
    private Long price;

    @ApiModelProperty("定金")
    private Long frontMoney;

}
