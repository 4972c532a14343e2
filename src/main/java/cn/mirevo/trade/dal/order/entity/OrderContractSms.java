/*
 * Maps order_contract_sms: one SMS row for an order number. It holds the mobile, content, template
 * id, sign task id, SMS task detail id, type and usedType codes, a num string, biz and corp scope,
 * and only creation audit columns.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_contract_sms")
public class OrderContractSms {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * Links by the orderNo string, not by Order's numeric id.
     */
    @Column(name = "order_no")
    private String orderNo;

    @Column(name = "num")
    private String num;

    @Column(name = "type")
    private Integer type;

    @Column(name = "used_type")
    private Integer usedType;

    @Column(name = "mobile")
    private String mobile;

    @Column(name = "content")
    private String content;

    @Column(name = "template_id")
    private String templateId;

    @Column(name = "sign_task_id")
    private String signTaskId;

    @Column(name = "sms_task_detail_id")
    private Long smsTaskDetailId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
