/*
 * Holds one task record as a response object that also serves as an EasyExcel export row. Each
 * field with @ExcelProperty becomes a column with that header text and the width from
 * @ColumnWidth, and the two Date fields are formatted with a fixed pattern.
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
public class DormCleanTaskResp implements Serializable {
    private Long id;

    @ExcelProperty("编号")
    @ColumnWidth(20)
    private String num;

    @ExcelProperty("楼栋")
    @ColumnWidth(15)
    private Integer block;

    @ExcelProperty("楼层")
    @ColumnWidth(15)
    private Integer floor;

    @ExcelProperty("房间号")
    @ColumnWidth(20)
    private String roomNo;

    @ExcelProperty("床号")
    @ColumnWidth(20)
    private String bedNo;

    @ExcelProperty("上报人手机号")
    @ColumnWidth(25)
    private String reportMobile;

    @ExcelProperty("上报人姓名")
    @ColumnWidth(20)
    private String reporterName;

    /**
     * Both Date columns are formatted with this pattern when written, for example a time at half
     * past nine becomes 09:30:00.
     */
    @ExcelProperty("打扫时间")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ColumnWidth(25)
    private Date cleanTime;

    @ExcelProperty("跟进员工")
    @ColumnWidth(23)
    private String followUserName;

    private Integer status;

    @ExcelProperty("状态")
    @ColumnWidth(18)
    private String statusDesc;

    @ExcelProperty("上报时间")
    @DateTimeFormat("yyyy-MM-dd HH:mm:ss")
    @ColumnWidth(25)
    private Date reportTime;

}
