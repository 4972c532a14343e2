/*
 * Maps order_extension rows: extra per-order attributes kept apart from the order itself, each
 * linked by orderId and carrying create and update times.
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
@Table(name = "order_extension")
public class OrderExtension {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "study_phase_subject")
    private String studyPhaseSubject;

    @Column(name = "invoice_status")
    private Integer invoiceStatus;

    /**
     * These are Integer wrappers, so an unset column reads as null rather than 0, and unboxing it
     * into an int throws NullPointerException.
     */
    @Column(name = "confine_value")
    private Integer confineValue;

    @Column(name = "is_old_student")
    private Integer isOldStudent;

    /**
     * OrderExtensionMapper.updateOpenCourseRemindCountByOrderIds changes this counter by order ids
     * outside any loaded object, so an instance read earlier can hold a stale count.
     */
    @Column(name = "open_course_remind_count")
    private Integer openCourseRemindCount;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
