/*
 * Maps one row of class_course_order, which ties a student and an order to a class and a course,
 * as a Lombok @Data bean. Many ClassCourseOrderMapper filters and updates take onClassStatus and
 * isOccupyStock as arguments. Rows are looked up by id, orderId, studentId, classId or the num
 * string.
 */
package cn.mirevo.trade.dal.teaching.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "class_course_order")
public class ClassCourseOrder {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "student_id")
    private Long studentId;

    @Column(name = "class_id")
    private Long classId;

    @Column(name = "on_class_status")
    private Integer onClassStatus;

    @Column(name = "course_id")
    private Long courseId;

    @Column(name = "order_id")
    private Long orderId;

    /**
     * joinClassTime and quitClassTime sit beside inClassTime and outClassTime as separate columns.
     * ClassCourseOrderMapper.updateClassCourseOrder takes stayDay, inClassTime and outClassTime as
     * arguments together.
     */
    @Column(name = "join_class_time")
    private Date joinClassTime;

    @Column(name = "quit_class_time")
    private Date quitClassTime;

    /**
     * A Float, so fractional days such as 0.5 are kept exactly, but values like 0.1 are rounded.
     * ClassCourseOrderMapper.fixStayDay takes a list of these rows.
     */
    @Column(name = "stay_day")
    private Float stayDay;

    @Column(name = "pay_status")
    private Integer payStatus;

    @Column(name = "biz_unit_code")
    private String bizUnitCode;

    /**
     * A String key, matched by the nums collections that queryListByNums and queryListByCorpAndNum
     * take.
     */
    @Column(name = "num")
    private String num;

    @Column(name = "order_course_id")
    private Long orderCourseId;

    @Column(name = "refund_status")
    private Integer refundStatus;

    @Column(name = "is_occupy_stock")
    private Integer isOccupyStock;

    @Column(name = "in_class_time")
    private Date inClassTime;

    @Column(name = "out_class_time")
    private Date outClassTime;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "corp_id")
    private String corpId;

    @Column(name = "is_deleted")
    private Integer isDeleted;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
