/*
 * Maps one row of pay_channel, a named channel with an Integer type, scoped to a biz and corp,
 * plus a Boolean online-pay flag. The database generates id on insert.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "pay_channel")
public class PayChannel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "channel_type")
    private Integer channelType;

    /**
     * Unlike the Integer flags elsewhere, this flag maps to a Boolean field.
     */
    @Column(name = "is_wework_pay_online")
    private Boolean isWeworkPayOnline;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;
}
