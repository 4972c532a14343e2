/*
 * Maps one row of refund_payment_record as a Lombok @Data bean. Each row holds a payment amount
 * recorded against a business record, with the operator and operate time kept apart from the
 * create and update audit columns.
 */
package cn.mirevo.trade.dal.refund.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "refund_payment_record")
public class RefundPaymentRecord {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * This class uses the names businessType and bizRefundNo, where RefundPaymentDetail uses
     * businessDataType and bizRefundNum. Copying between the two classes must map these fields by
     * hand.
     */
    @Column(name = "business_type")
    private Integer businessType;

    @Column(name = "business_data_id")
    private Long businessDataId;

    @Column(name = "request_id")
    private String requestId;

    @Column(name = "biz_refund_no")
    private String bizRefundNo;

    @Column(name = "payment_amount")
    private Long paymentAmount;

    @Column(name = "operator_id")
    private Long operatorId;

    @Column(name = "operate_time")
    private Date operateTime;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
