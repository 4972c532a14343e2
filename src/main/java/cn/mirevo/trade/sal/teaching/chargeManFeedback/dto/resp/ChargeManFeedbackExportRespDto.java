/*
 * Defines one row of an EasyExcel export of charge-man feedback. Each field with @ExcelProperty
 * becomes a column headed by that text. @ExcelIgnoreUnannotated keeps any unannotated field out of
 * the sheet. Scores, counts and times are written as they stand in these fields.
 */
package cn.mirevo.trade.sal.teaching.chargeManFeedback.dto.resp;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import lombok.Data;

@Data
@ColumnWidth(15)
@ExcelIgnoreUnannotated
public class ChargeManFeedbackExportRespDto {
    @ExcelProperty("班级名称")
    private String className;

    @ExcelProperty("班级编号")
    private String classCode;

    @ExcelProperty("班级负责人")
    private String chargeManName;

    @ExcelProperty("工作职责")
    private String duty;

    @ExcelProperty("班级人数")
    private Integer realCount;

    @ExcelProperty("反馈人数")
    private Integer feedbackCount;

    @ExcelProperty("教务平均分")
    private Float jwAvgScore;

    @ExcelProperty("督学平均分")
    private Float dxAvgScore;

    @ExcelProperty("建议")
    private String advice;

    @ExcelProperty("审批单号")
    private String approveNo;

    @ExcelProperty("审批状态")
    private String approveStatusDesc;

    @ExcelProperty("备注")
    private String remark;

    @ExcelProperty("附件")
    private String images;

    @ExcelProperty("创建人")
    private String createName;

    /**
     * Overrides the class default of 15 for this column only; the time is held as a String, so it
     * is written as text rather than as an Excel date.
     */
    @ColumnWidth(22)
    @ExcelProperty("创建时间")
    private String createTime;
}
