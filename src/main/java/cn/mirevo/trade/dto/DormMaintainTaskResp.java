/*
 * Row of a maintenance task list that doubles as an EasyExcel export model.
 * @ExcelIgnoreUnannotated limits the sheet to fields carrying @ExcelProperty, so id, urls and the
 * numeric status never reach the file. The readable statusDesc is exported instead. Each
 * @ColumnWidth sets the width of that column, and @DateTimeFormat renders reportTime as text.
 */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 维修任务
 */
@ExcelIgnoreUnannotated
@Data
public class DormMaintainTaskResp implements Serializable {
    private Long id;

    @ExcelProperty("任务编号")
    @ColumnWidth(20)
    private String num;

    /**
     * Building number kept as Integer, so it is written as a number, not text.
     */
    @ExcelProperty("楼栋")
    @ColumnWidth(15)
    private Integer block;

    @ExcelProperty("房间号")
    @ColumnWidth(18)
    private String roomNo;

    @ExcelProperty("床号")
    @ColumnWidth(18)
    private String bedNo;

    @ExcelProperty("问题描述")
    @ColumnWidth(30)
    private String questionDesc;

    /**
     * 图片地址
     */
    private String urls;

    @ExcelProperty("上报人姓名")
    @ColumnWidth(23)
    private String reporterName;

    @ExcelProperty("上报人手机号")
    @ColumnWidth(25)
    private String reporterMobile;

    /**
     * Written using the yyyy-MM-dd HH:mm:ss pattern rather than as a raw Date value.
     */
    @ExcelProperty("上报时间")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ColumnWidth(25)
    private Date reportTime;

    @ExcelProperty("跟进员工")
    @ColumnWidth(23)
    private String followUserName;

    /**
     * Numeric status for code paths; the sheet shows statusDesc, which must be filled separately
     * for the export to have a readable status.
     */
    private Integer status;

    @ExcelProperty("状态")
    @ColumnWidth(18)
    private String statusDesc;

    @ExcelProperty("备注")
    @ColumnWidth(30)
    private String remark;
}
