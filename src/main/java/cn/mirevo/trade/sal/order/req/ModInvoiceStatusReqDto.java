/*
 * Request to set the invoice status of one order.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ModInvoiceStatusReqDto {

    private String orderNo;

    private Integer invoiceStatus;

    public void validate() {
        // 参数校验
        Preconditions.checkArgument(StringUtils.isNotBlank(orderNo), "订单编号不能为空");
        // Any non-null status passes; its value is not range-checked here.
        Preconditions.checkArgument(invoiceStatus != null, "发票状态不能为空");
    }
}
