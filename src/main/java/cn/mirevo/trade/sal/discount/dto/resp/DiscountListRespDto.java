/*
 * Holds one discount scheme as a row of a list response. Each coded field (type, way, approval
 * status, enabled flag, status) has a matching description string beside it. The two per-row flags
 * start with defaults: selectable is 1 and order detail viewing is 0, until a caller sets them.
 */
package cn.mirevo.trade.sal.discount.dto.resp;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok generates getters, setters, toString, equals and hashCode over every field, so two rows
 * with the same values, including the defaulted flags, compare equal.
 */
@Data
@ToString
@EqualsAndHashCode
public class DiscountListRespDto {
  /**
   * This is a boxed Long, so it stays null until set, and two rows that both lack an id still
   * compare equal.
   */
  private Long id;
  /**
   * 优惠方案编号
   */
  private String discountNo;
  /**
   * 事业部code
   */
  private String bizUnitCode;
  /**
   * 事业部名称
   */
  private String bizUnitName;

  /**
   * 名称
   */
  private String discountName;

  /**
   * 类型
   */
  private Integer type;

  /**
   * 类型描述
   */
  private String typeDesc;

  /**
   * 优惠条件
   */
  private String condition;

  /**
   * 手机号
   */
  private String mobile;

  /**
   * 学员姓名
   */
  private String studentName;

  /**
   * 优惠方式
   */
  private Integer way;

  /**
   * 优惠方式描述
   */
  private String wayDesc;

  /**
   * 金额
   */
  private Long amount;

  /**
   * 适用范围
   */
  private Boolean applyScope;

  /**
   * 优惠库存
   */
  private Integer stock;

  /**
   * 销售个数
   */
  private Integer saleCount;

  /**
   * 有效期开始和结束
   */
  private Date validateDateStart;
  /**
   * This is the end of the validity window whose start is the field just above, and the shared
   * comment there covers both fields.
   */
  private Date validateDateEnd;

  /**
   * 备注
   */
  private String remark;

  /**
   * 审批状态
   */
  private Integer approveStatus;

  /**
   * 审批状态描述
   */
  private String approveStatusDesc;

  /**
   * 审批编号
   */
  private String approveNo;

  /**
   * 启用标识
   */
  private Integer isEnabled;

  /**
   * 启用标识描述
   */
  private String isEnabledDesc;

  /**
   * 状态
   */
  private Integer status;

  /**
   * 状态描述
   */
  private String statusDesc;

  /**
   * 更新时间
   */
  private Date updateTime;

  /**
   * 操作人
   */
  private String updaterName;

  /**
   * 关联订单优惠记录ID
   */
  private Long orderForDiscountId;

  /**
   * 是否可选
   */
  private Integer isCanSelect = 1;

  /**
   * 考试类型名称
   */
  private String examTypeName;

  /**
   * 订单优惠ID
   */
  private Long orderDiscountId;

  /**
   * 是否可查看订单详情
   */
  private Integer isCanShowOrderDetail = 0;

}
