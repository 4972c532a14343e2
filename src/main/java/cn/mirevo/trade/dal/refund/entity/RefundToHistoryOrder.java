/*
 * Maps one row of refund_to_history_order, which links refund, order and payment record ids with a
 * carried amount. Lombok @Data generates the accessors.
 */
package cn.mirevo.trade.dal.refund.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name ="refund_to_history_order")
public class RefundToHistoryOrder {
    /**
     * The database identity column assigns this value on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name ="order_refund_id")
    private Long orderRefundId;
    @Column(name ="refund_order_id")
    private Long refundOrderId;
    @Column(name ="to_order_id")
    private Long toOrderId;
    @Column(name ="to_order_no")
    private String toOrderNo;
    @Column(name ="pay_record_id")
    private Long payRecordId;
    @Column(name ="carried_amount")
    private Long carriedAmount;
}
