/*
 * Carries edits to a discount purchase record: its number, a remark and nested StudentDto details,
 * which this class does not validate.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.sal.order.dto.StudentDto;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 优惠购买记录修改请求
 */
@ApiModel("优惠购买记录修改请求")
@Data
public class OrderForDiscountModReqDto {

    @ApiModelProperty("优惠购买记录编号")
    private String orderNo;
    @ApiModelProperty("备注")
    private String remark;
    @ApiModelProperty("学员信息")
    private StudentDto studentDto;
}
