/*
 * Defines a flat row of class-order export data: each field carries a FieldDesc description, Date
 * fields also carry a display pattern, and Lombok's @Data supplies the accessors used to fill and
 * read the row.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import com.kuaike.common.annotation.FieldDesc;
import lombok.Data;

import java.util.Date;

@Data
public class ClassOrderExportRespDto {

    @FieldDesc(desc = "班级名称")
    private String className;

    @FieldDesc(desc = "班级编号")
    private String classCode;

    @FieldDesc(desc = "订单编号")
    private String orderNo;

    @FieldDesc(desc = "课程名称")
    private String courseName;

    @FieldDesc(desc = "学员")
    private String studentName;

    @FieldDesc(desc = "性别")
    private String genderDesc;

    @FieldDesc(desc = "手机号")
    private String mobile;

    @FieldDesc(desc = "老学员")
    private String isOldStudentDesc;

    /**
     * The money fields here and below, including stayFee, are Strings, so they hold text, and any
     * formatting or rounding must be done by whoever sets them; this class does no arithmetic on
     * them.
     */
    @FieldDesc(desc = "学费合计")
    private String totalAmount;

    @FieldDesc(desc = "优惠金额")
    private String discountAmount;

    @FieldDesc(desc = "收款金额")
    private String paidAmount;

    @FieldDesc(desc = "尾款")
    private String remainAmount;

    @FieldDesc(desc = "备注")
    private String remark;

    @FieldDesc(desc = "支付状态")
    private String payStatusDesc;

    @FieldDesc(desc = "报名状态")
    private String refundStatusDesc;

    @FieldDesc(desc = "在班状态")
    private String onClassStatusDesc;

    @FieldDesc(desc = "教室")
    private String classroomName;

    /**
     * The pattern yyyy-MM-dd HH:mm has minute precision, so a time of 14:30:59 would appear as
     * 14:30, and the same holds for the other Date fields that use this pattern.
     */
    @FieldDesc(desc = "入班时间", dateFormat = "yyyy-MM-dd HH:mm")
    private Date joinClassTime;

    @FieldDesc(desc = "中途出班时间", dateFormat = "yyyy-MM-dd HH:mm")
    private Date quitClassTime;

    @FieldDesc(desc = "订单时间", dateFormat = "yyyy-MM-dd HH:mm")
    private Date createTime;

    @FieldDesc(desc = "成单人")
    private String salesName;

    @FieldDesc(desc = "成单分校")
    private String salesNodeName;

    @FieldDesc(desc = "实际入班时间", dateFormat = "yyyy-MM-dd HH:mm")
    private Date inClassTime;

    @FieldDesc(desc = "结课时间", dateFormat = "yyyy-MM-dd HH:mm")
    private Date outClassTime;

    @FieldDesc(desc = "是否住宿")
    private String isStayStr;

    /**
     * A boxed Float, so it can be null when unset and can hold fractional days such as 0.5.
     */
    @FieldDesc(desc = "住宿天数")
    private Float stayDay;

    @FieldDesc(desc = "住宿费")
    private String stayFee;

    @FieldDesc(desc = "合同签署状态")
    private String signStatusDesc;

    @FieldDesc(desc = "学段学科")
    private String studyPhaseSubject;

    @FieldDesc(desc = "录用结果")
    private String scoreResult;

    @FieldDesc(desc = "职位名称")
    private String positionName;

    @FieldDesc(desc = "职位代码")
    private String recruitCode;

    @FieldDesc(desc = "职位备注")
    private String recruitRemark;

    @FieldDesc(desc = "招录地区")
    private String recruitArea;

    @FieldDesc(desc = "招录机关")
    private String recruitAgency;

    /**
     * The count fields use boxed Integer and Long, so each may be null rather than defaulting to
     * zero.
     */
    @FieldDesc(desc = "已报班人数")
    private Integer positionSignUpCount;

    @FieldDesc(desc = "机构")
    private String agency;

    @FieldDesc(desc = "招录人数")
    private Integer recruitCount;

    @FieldDesc(desc = "排名")
    private Integer examRank;

    @FieldDesc(desc = "班级中职位报名数")
    private Long positionCountInClass;

    @FieldDesc(desc = "守擂/翻盘")
    private String defendTypeName;

    @FieldDesc(desc = "分差")
    private String diffScore;

    @FieldDesc(desc = "进面状态")
    private String interviewStatusDesc;

    @FieldDesc(desc = "押金状态")
    private String depositStatusDesc;

    @FieldDesc(desc = "住宿状态")
    private String dormResideStatusDesc;

}
