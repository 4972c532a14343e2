/*
 * Maps order_qualifier rows, which hold an admission number, an interview score and one attachment
 * name/url pair for an order within a corp.
 */
package cn.mirevo.trade.dal.order.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_qualifier")
public class OrderQualifier {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "admission_number")
    private String admissionNumber;

    /**
     * Float is binary floating point, so 85.3 is stored only approximately; equality checks on it
     * can fail and need a tolerance.
     */
    @Column(name = "interview_score")
    private Float interviewScore;

    @Column(name = "attachment_name")
    private String attachmentName;

    @Column(name = "attachment_url")
    private String attachmentUrl;
}
