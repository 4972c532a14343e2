package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.sal.course.dto.req.CourseListReqDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * Adds only the protocol order number to the inherited course list filters.
 */
@Data
@ApiModel(value = "补单课程列表请求")
public class CourseListForSupplyReqDto extends CourseListReqDto {

    /**
     * 协议订单编号
     */
    @ApiModelProperty("协议订单编号")
    private String protocolOrderNo;

}
