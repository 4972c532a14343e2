/*
 * Holds optional filter and paging values for an order query as a plain bean; Lombok's @Data
 * generates its accessors, equals, hashCode and toString.
 */
package cn.mirevo.trade.dal.order.dto;

import java.util.Collection;
import java.util.Set;

import lombok.Data;

@Data
public class OrderForDiscountQuery {



  private String orderForDiscountNo;
  private Integer payStatus;
  private String corpId;
  private Set<Long> studentIds;
  private Set<Long> discountIds;
  private Integer isUsed;
  private Integer offset;
  private Integer pageSize;

  /**
   * Unlike the Set filters above, these Collection filters may hold duplicate ids.
   */
  private Collection<Long> manageUserIds;
  private Collection<String> bindingIds;
  private Set<String> bizUnitCodes;
  private Long userId;
}
