/*
 * Holds one row of class information for an Excel export, with Lombok's @Data generating its
 * getters and setters. Each field carries a FieldDesc description, and the date fields also carry
 * a format pattern.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import com.kuaike.common.annotation.FieldDesc;

import lombok.Data;

import java.util.Date;

/**
 * @Description 班级信息列表 excel导出响应dto
 **/
@Data
public class ClassListExportRespDto {

    @FieldDesc(desc = "班级编号")
    private String classCode;

    @FieldDesc(desc = "班级名称")
    private String className;

    /**
     * Exam type, like product type below, is kept both as a code and as a readable name.
     */
    @FieldDesc(desc = "考试类型编码")
    private String examTypeCode;

    @FieldDesc(desc = "考试类型名称")
    private String examTypeName;

    @FieldDesc(desc = "产品类型编码")
    private String productTypeCode;

    @FieldDesc(desc = "产品类型名字")
    private String productTypeName;

    @FieldDesc(desc = "开课负责人名字")
    private String chargeManName;

    @FieldDesc(desc = "开课教室名字")
    private String classroomName;

    @FieldDesc(desc = "开课分校")
    private String openBranchSchoolName;

    /**
     * Start and end dates use a day-only pattern, while openTime below also keeps hours, minutes
     * and seconds.
     */
    @FieldDesc(desc = "开课时间", dateFormat = "yyyy-MM-dd")
    private Date startDate;

    @FieldDesc(desc = "结课时间", dateFormat = "yyyy-MM-dd")
    private Date endDate;

    /**
     * The counts are boxed Integers, so any of them may be null.
     */
    @FieldDesc(desc = "满班人数")
    private Integer fullCount;

    @FieldDesc(desc = "最低开班人数")
    private Integer leastCount;

    @FieldDesc(desc = "备注")
    private String remark;

    @FieldDesc(desc = "反馈状态描述")
    private String feedbackStatusDesc;

    @FieldDesc(desc = "状态描述")
    private String statusDesc;

    @FieldDesc(desc = "在班人数")
    private Integer inClassCount;

    @FieldDesc(desc = "开班时间", dateFormat = "yyyy-MM-dd HH:mm:ss")
    private Date openTime;
}
