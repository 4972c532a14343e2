/*
 * Maps one row of order_course_score to a Lombok bean: an exam score and pass flag, approval
 * fields, three attachment name/url pairs and audit columns. OrderCourseScoreMapper in this
 * document extends Mapper<OrderCourseScore>, so the generic mapper builds its SQL from the @Table,
 * @Id and @Column names here. Renaming a Java field keeps the column, but editing a @Column name
 * changes the SQL.
 */
package cn.mirevo.trade.dal.order.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_course_score")
public class OrderCourseScore {

    /**
     * IDENTITY leaves key generation to the database: the id stays null until an insert, and then
     * the generic mapper writes the generated key back into this field.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "product_id")
    private Long productId;

    @Column(name = "product_type_code")
    private String productTypeCode;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "protocol_rule_id")
    private Long protocolRuleId;

    @Column(name = "exam_type_text")
    private String examTypeText;

    /**
     * BigDecimal keeps the score exact, so 59.5 stays 59.5, unlike the Float used for
     * interviewScore in OrderQualifier.
     */
    @Column(name = "exam_score")
    private BigDecimal examScore;

    @Column(name = "exam_pass")
    private Boolean examPass;

    @Column(name = "approve_no")
    private String approveNo;

    @Column(name = "approve_status")
    private Integer approveStatus;

    @Column(name = "approve_time")
    private Date approveTime;

    /**
     * Attachments are three fixed column pairs rather than a collection, so a fourth file would
     * need new columns and fields.
     */
    @Column(name = "attachment1_name")
    private String attachment1Name;

    @Column(name = "attachment1_url")
    private String attachment1Url;

    @Column(name = "attachment2_name")
    private String attachment2Name;

    @Column(name = "attachment2_url")
    private String attachment2Url;

    @Column(name = "attachment3_name")
    private String attachment3Name;

    @Column(name = "attachment3_url")
    private String attachment3Url;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
