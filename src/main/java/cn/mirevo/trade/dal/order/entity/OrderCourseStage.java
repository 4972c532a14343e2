/*
 * Maps order_course_stage rows, which tie an order and course to a subjectUnitStageId with a
 * classStatus flag. OrderCourseStageMapper in this document batch-inserts, lists and updates these
 * rows by bizId and orderId.
 */
package cn.mirevo.trade.dal.order.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "order_course_stage")
public class OrderCourseStage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "order_id")
    private Long orderId;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "subject_unit_stage_id")
    private Long subjectUnitStageId;

    /**
     * Held as a Boolean here, while OrderCourseStageMapper.updateOrderCourseStage passes
     * classStatus as an Integer.
     */
    @Column(name = "class_status")
    private Boolean classStatus;
}
