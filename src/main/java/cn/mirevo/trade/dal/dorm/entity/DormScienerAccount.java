package cn.mirevo.trade.dal.dorm.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps dorm_sciener_account: a username and password pair per bizId, with a generated id and no
 * audit columns.
 */
@Data
@Table(name = "dorm_sciener_account")
public class DormScienerAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "sciener_username")
    private String scienerUsername;

    @Column(name = "sciener_password")
    private String scienerPassword;

    @Column(name = "biz_id")
    private Long bizId;
}
