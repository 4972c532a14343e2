/*
 * Maps one row of org_pay_channel, which links an org id to a pay channel id and stores a url for
 * that pair.
 */
package cn.mirevo.trade.dal.common.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "org_pay_channel")
public class OrgPayChannel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "org_id")
    private Long orgId;

    @Column(name = "pay_channel_id")
    private Long payChannelId;

    @Column(name = "url")
    private String url;
}
