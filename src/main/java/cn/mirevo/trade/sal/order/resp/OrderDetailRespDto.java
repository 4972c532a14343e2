/*
 * Bundles the full view of one order into a single API response: student, qualification, order,
 * payment, course, product, position, discount and contract data. Swagger annotations describe
 * each part, and Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package cn.mirevo.trade.sal.order.resp;

import cn.mirevo.trade.sal.common.resp.PositionListRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.discount.dto.QualifierDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.order.dto.OrderDto;
import cn.mirevo.trade.sal.order.dto.PayRecordDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@ApiModel("订单详情响应")
@Data
public class OrderDetailRespDto {

    @ApiModelProperty("学员信息")
    private StudentDto studentDto;

    @ApiModelProperty("学员资格信息")
    private QualifierDto qualifierDto;

    @ApiModelProperty("订单信息")
    private OrderDto orderDto;

    @ApiModelProperty("支付信息")
    private List<PayRecordDto> paymentDtos;

    @ApiModelProperty("课程信息")
    private CourseListRespDto courseListRespDto;

    @ApiModelProperty("产品信息")
    private ProductListRespDto productListRespDto;

    @ApiModelProperty("职位信息")
    private PositionListRespDto positionListRespDto;

    @ApiModelProperty("优惠信息")
    private List<DiscountListRespDto> discountListRespDtos;

    @ApiModelProperty("订单合同信息")
    private List<OrderContractRespDto> orderContractRespDtos;

    /**
     * Holds one contract beside the list above and, unlike the other fields, has no Swagger
     * description.
     */
    private OrderContractRespDto orderContractRespDto;

    @ApiModelProperty("短信提醒次数")
    private Integer smsRemindCount;

    /**
     * A primitive int, so it defaults to 0 and is never null, unlike the Integer count above it.
     */
    @ApiModelProperty("短信提醒开课次数")
    private int openCourseRemindCount;


}
