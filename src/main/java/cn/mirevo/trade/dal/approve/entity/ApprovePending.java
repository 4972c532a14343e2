/*
 * Maps one row of approve_pending, which pairs a biz id with an sp number.
 */
package cn.mirevo.trade.dal.approve.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "approve_pending")
public class ApprovePending {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    /**
     * The only field here besides bizId, stored as text.
     */
    @Column(name = "sp_no")
    private String spNo;
}
