/*
 * Maps one row of flow_template_config. A template id, name and Integer type are tied to a biz and
 * corp, along with a pay-apply flag and audit columns for creator and updater. The database
 * generates id on insert.
 */
package cn.mirevo.trade.dal.common.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "flow_template_config")
public class FlowTemplateConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "template_type")
    private Integer templateType;

    @Column(name = "template_name")
    private String templateName;

    @Column(name = "template_id")
    private String templateId;

    /**
     * The pay-apply flag is stored as an Integer, not a Boolean.
     */
    @Column(name = "is_pay_apply")
    private Integer isPayApply;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
