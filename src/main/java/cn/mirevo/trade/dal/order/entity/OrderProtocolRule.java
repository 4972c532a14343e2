/*
 * Maps order_protocol_rule rows: a per-order record of the currentRuleId, an action string and
 * three Boolean progress flags, scoped by corpId.
 */
package cn.mirevo.trade.dal.order.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_protocol_rule")
public class OrderProtocolRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "current_rule_id")
    private Long currentRuleId;

    @Column(name = "action")
    private String action;

    /**
     * The flags are nullable Boolean wrappers, so a row can hold null distinct from false, and a
     * test such as if (actionFinished) throws NullPointerException when it is null.
     */
    @Column(name = "action_finished")
    private Boolean actionFinished;

    @Column(name = "down_pay_protocol")
    private Boolean downPayProtocol;

    @Column(name = "down_paid")
    private Boolean downPaid;
}
