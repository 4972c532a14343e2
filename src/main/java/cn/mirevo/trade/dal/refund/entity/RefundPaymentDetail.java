/*
 * Maps one row of refund_payment_detail as a Lombok @Data bean. The row carries create audit
 * fields but no update_by or update_time, and it points to its source only through
 * businessDataType plus businessDataId.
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
@Table(name = "refund_payment_detail")
public class RefundPaymentDetail {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    /**
     * The pair businessDataType and businessDataId is the only link from this row to another
     * record, and no JPA relation is declared for it.
     */
    @Column(name = "business_data_type")
    private Integer businessDataType;

    @Column(name = "business_data_id")
    private Long businessDataId;

    @Column(name = "request_id")
    private String requestId;

    @Column(name = "biz_refund_num")
    private String bizRefundNum;

    @Column(name = "refund_num")
    private String refundNum;

    @Column(name = "order_num")
    private String orderNum;

    @Column(name = "out_order_num")
    private String outOrderNum;

    @Column(name = "channel_type_name")
    private String channelTypeName;

    @Column(name = "refund_amount")
    private Long refundAmount;

    @Column(name = "refund_success_time")
    private Date refundSuccessTime;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;
}
