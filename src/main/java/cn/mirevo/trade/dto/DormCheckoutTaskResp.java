/*
 * Carries one dorm checkout task both to API callers and to EasyExcel spreadsheet export. Under
 * @ExcelIgnoreUnannotated, only fields marked @ExcelProperty become columns. Raw codes such as
 * status and onClassStatus stay out of the sheet, while their text counterparts are written.
 * Lombok @Data supplies the accessors that both the API and the export read.
 */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@ApiModel("退房任务响应实体")
@ExcelIgnoreUnannotated
@Data
public class DormCheckoutTaskResp implements Serializable {
    /**
     * Not exported; in the sheet a task is identified by its task number instead.
     */
    private Long id;

    @ExcelProperty("任务编号")
    @ColumnWidth(20)
    private String num;

    @ExcelProperty("楼栋")
    @ColumnWidth(15)
    private Integer block;

    @ExcelProperty("房间号")
    @ColumnWidth(18)
    private String roomNo;

    @ExcelProperty("床号")
    @ColumnWidth(18)
    private String bedNo;

    @ExcelProperty("上报人姓名")
    @ColumnWidth(23)
    private String reporterName;

    @ExcelProperty("跟进人姓名")
    @ColumnWidth(23)
    private String followerUserName;

    private Integer depositStatus;

    @ApiModelProperty("押金状态描述")
    private String depositStatusDesc;

    @ExcelProperty("住宿人姓名")
    @ColumnWidth(20)
    private String studentName;

    @ExcelProperty("住宿人电话")
    @ColumnWidth(20)
    private String studentMobile;

    /**
     * Written as a date only: a check-in at 15:30 on some day exports as that day alone.
     * reportTime below also keeps hours, minutes and seconds.
     */
    @ExcelProperty("入住时间")
    @DateTimeFormat("yyyy-MM-dd")
    @ColumnWidth(20)
    private Date checkinTime;

    @ExcelProperty("退房时间")
    @DateTimeFormat("yyyy-MM-dd")
    @ColumnWidth(20)
    private Date checkoutTime;

    /**
     * Raw status code for the API; the sheet shows statusDesc instead.
     */
    private Integer status;

    @ExcelProperty("状态")
    @ColumnWidth(18)
    private String statusDesc;

    @ExcelProperty("班级")
    @ColumnWidth(20)
    private String className;

    @ExcelProperty("班级编号")
    @ColumnWidth(20)
    private String classCode;

    @ExcelProperty("教务")
    @ColumnWidth(20)
    private String teacherName;

    @ApiModelProperty("在班状态")
    private Integer onClassStatus;

    @ExcelProperty("在班状态")
    @ColumnWidth(20)
    private String onClassStatusDesc;

    /**
     * Set when the object is constructed, so a task whose reason is never assigned reports this
     * default text. Not exported.
     */
    @ApiModelProperty("退房原因")
    private String checkoutReason = "学生报退";

    @ExcelProperty("上报时间")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ColumnWidth(20)
    private Date reportTime;
}
