/*
 * Maps one row of class_course, a link between a class id and a course id within a corp, as a
 * Lombok @Data bean with no audit columns. ClassCourseMapper inserts and deletes these rows in
 * batches keyed by corpId and classId.
 */
package cn.mirevo.trade.dal.teaching.entity;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "class_course")
public class ClassCourse {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "class_id")
    private Long classId;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;
}
