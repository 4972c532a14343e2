package cn.mirevo.trade.dal.dorm.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Maps a dorm_base row holding only a generated id, a name and the bizId that scopes it.
 */
@Data
@Table(name = "dorm_base")
public class DormBase {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "biz_id")
    private Long bizId;
}
