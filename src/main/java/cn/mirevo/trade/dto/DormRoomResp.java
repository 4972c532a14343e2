/*
 * Row of dormitory room data that EasyExcel writes to a spreadsheet, with Lombok generating the
 * accessors. Each exported field sets its header text and column width. Numeric codes for room
 * type, status, gender and resident type sit beside readable Desc strings, and only the strings
 * become columns.
 */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@ExcelIgnoreUnannotated
@Data
public class DormRoomResp implements Serializable {
    private Long id;

    @ExcelProperty("基地名称")
    @ColumnWidth(20)
    private String baseName;

    @ExcelProperty("房间编号")
    @ColumnWidth(20)
    private String roomNo;

    @ExcelProperty("楼栋")
    @ColumnWidth(15)
    private Integer block;

    @ExcelProperty("楼层")
    @ColumnWidth(15)
    private Integer floor;

    /**
     * 房型
     */
    private Integer type;
    /**
     * Nothing here derives this text from type, so whoever builds the row must set both.
     */
    @ExcelProperty("房型")
    @ColumnWidth(15)
    private String typeDesc;

    @ExcelProperty("已住人数")
    @ColumnWidth(20)
    private Integer occupiedCount;

    @ExcelProperty("可分配床位数")
    @ColumnWidth(20)
    private Integer canAllocateBedCount;

    @ExcelProperty("总床位数")
    @ColumnWidth(20)
    private Integer bedCount;

    /**
     * Written as date only, so the time of day is dropped from the cell.
     */
    @ExcelProperty("最近打扫日期")
    @DateTimeFormat("yyyy-MM-dd")
    @ColumnWidth(20)
    private Date lastCleanTime;

    @ExcelProperty("距离下次打扫天数")
    @ColumnWidth(25)
    private Integer nextCleanDays;

    /**
     * 房间状态
     */
    private Integer status;
    @ExcelProperty("状态")
    @ColumnWidth(18)
    private String statusDesc;
    /**
     * 房间仅可入住性别
     */
    private Integer gender;
    @ExcelProperty("性别")
    @ColumnWidth(15)
    private String genderDesc;
    @ExcelProperty("备注")
    @ColumnWidth(30)
    private String remark;

    /**
     * 住宿人类型
     */
    private Integer residentType;

    @ExcelProperty("住宿人类型")
    @ColumnWidth(20)
    private String residentTypeDesc;

    @ExcelProperty("临时密码")
    @ColumnWidth(20)
    private String tempPwd;

    /**
     * Unlike lastCleanTime, this keeps the time down to the second.
     */
    @ExcelProperty("临时密码有效期")
    @ColumnWidth(20)
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    private Date tempPwdExpireTime;
}
