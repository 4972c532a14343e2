package cn.mirevo.trade.dal.order.dto;

import lombok.Data;

/**
 * 订单相关金额统计
 */
@Data
public class OrderStatisticsAmountResult {

  /**
   * 总金额
   */
  private Long totalAmount;
  /**
   * 已回款
   */
  private Long paidAmount;
  /**
   * 折扣金额
   */
  private Long discountAmount;
  /**
   * 待回款
   */
  private Long remainAmount;

  /**
   * 价格差额
   */
  private Long priceSpreadAmount;
}
