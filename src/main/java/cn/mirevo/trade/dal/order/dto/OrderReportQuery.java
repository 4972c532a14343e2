/*
 * Order report filters: bizId, order number, an isCurrent code and a remark.
 */
package cn.mirevo.trade.dal.order.dto;

import lombok.Data;

@Data
public class OrderReportQuery {
    private Long bizId;
    private String orderNo;
    private Integer isCurrent;
    private String remark;
}
