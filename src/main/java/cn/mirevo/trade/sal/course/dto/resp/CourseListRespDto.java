/*
 * Holds one row of a course listing response: course identity, business unit, exam type, product
 * type, protocol, branch school and teacher, schedule and length, price and deposit, order counts,
 * sale quantities and status. It is plain mutable data with no logic of its own. Every field
 * starts null except the two flags for showing sale counts and requiring a position, which start
 * at 0, so they carry a value even when the code filling the row never sets them.
 */
package cn.mirevo.trade.sal.course.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, plus a
 * no-argument constructor because no field is final. Equality compares every field, so two rows
 * with the same course code are unequal if any count or status differs.
 */
@Data
public class CourseListRespDto {
    /**
     * 课程code
     */
    private String courseCode;
    /**
     * 课程名称
     */
    private String courseName;
    /**
     * 业务单元code
     */
    private String bizUnitCode;
    /**
     * 业务单元名称
     */
    private String bizUnitName;
    /**
     * 考试类型code
     */
    private String examTypeCode;
    /**
     * 考试类型名称
     */
    private String examTypeName;
    /**
     * 考试期
     */
    private String examPeriod;
    /**
     * 产品类型code
     */
    private String productTypeCode;
    /**
     * 产品类型名称
     */
    private String productTypeName;
    /**
     * 协议code
     */
    private String protocolCode;
    /**
     * 协议名称
     */
    private String protocolName;
    /**
     * 分校id
     */
    private Long branchSchoolId;
    /**
     * 分校名称
     */
    private String branchSchoolName;
    /**
     * 班主任id
     */
    private Long teacherId;
    /**
     * 班主任名称
     */
    private String teacherName;
    /**
     * 开课日期
     */
    private Date startDate;
    /**
     * 结课日期
     */
    private Date endDate;
    /**
     * 课时
     */
    private Float classHour;
    /**
     * 天数
     */
    private Float days;
    /**
     * 晚数
     */
    private Float nights;
    /**
     * 课程价格
     */
    private Long price;
    /**
     * 定金
     */
    private Long frontMoney;
    /**
     * 待支付订单量
     */
    private Integer needPayOrderCount;
    /**
     * 已支付单量
     */
    private Integer paidOrderCount;
    /**
     * 总单量
     */
    private Integer totalOrderCount;
    /**
     * 备注
     */
    private String remark;
    /**
     * 下架原因
     */
    private String offlineReason;
    /**
     * 封面图
     */
    private String coverUrl;
    /**
     * 状态
     */
    private Integer status;
    /**
     * 状态描述
     */
    private String statusDesc;
    /**
     * 产品code
     */
    private String productCode;
    /**
     * 是否住宿
     */
    private Integer isStay;
    /**
     * 可售数量
     */
    private Integer canSaleCount;
    /**
     * 实际可售数量
     */
    private Integer realCanSaleCount;
    /**
     * 持有数
     */
    private Integer holderCount;
    /**
     * 是否展示售课数量
     */
    private Integer isShowSaleCourseCount = 0;
    /**
     * 是否要求岗位
     */
    private Integer isPositionRequired = 0;
    /**
     * 进面成功的数量
     */
    private Integer enterInterviewSuccessCount;
}
