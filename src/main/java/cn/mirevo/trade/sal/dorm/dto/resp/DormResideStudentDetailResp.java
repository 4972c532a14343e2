/*
 * Response object carrying one dormitory stay record, together with the student, class, head
 * teacher, room and bed it belongs to, plus a door-lock password as an extension field. It holds
 * data only and has no behaviour of its own.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;

import java.util.Date;

@Data
public class DormResideStudentDetailResp {

    /**
     * 主键ID
     */
    private Long id;

    /**
     * 住宿类型
     */
    private Integer livingType;

    /**
     * 入住时间
     */
    private Date checkinTime;

    /**
     * 离宿时间
     */
    private Date checkoutTime;

    /**
     * 实际离宿时间
     */
    private Date realCheckoutTime;

    /**
     * 押金状态
     */
    private Integer depositStatus;

    /**
     * 押金状态描述
     */
    private String depositStatusDesc;

    /**
     * 居住人员类型
     */
    private Integer residentType;
    /**
     * 学生姓名
     */
    private String studentName;
    /**
     * 学生手机号
     */
    private String studentMobile;
    /**
     * 班级名称
     */
    private String className;
    /**
     * 班级编号
     */
    private String classCode;
    /**
     * 班主任姓名
     */
    private String teacherName;
    /**
     * 房间号
     */
    private String roomNo;
    /**
     * 床位号
     */
    private String bedNo;
    /**
     * 床位状态
     */
    private Integer bedStatus;
    /**
     * 床位状态描述
     */
    private String bedStatusDesc;


    /***** 扩展字段 *****/

    /**
     * 门锁密码
     */
    private String lockPwd;
}
