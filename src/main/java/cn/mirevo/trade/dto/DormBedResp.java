/*
 * Serializable row for one dorm bed, used both as a response object and as an EasyExcel export
 * row. Because of @ExcelIgnoreUnannotated, only fields with @ExcelProperty become columns. As a
 * result, ids, room status, gender and the numeric status and resident type codes stay out of the
 * sheet, while their text descriptions are written.
 */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import lombok.Data;

import java.io.Serializable;

@Data
@ExcelIgnoreUnannotated
public class DormBedResp implements Serializable {

    private Long id;
    /**
     * 床号
     */
    @ExcelProperty("床号")
    @ColumnWidth(15)
    private String bedNo;

    /**
     * Like id, this is skipped during export.
     */
    private Long roomId;

    /**
     * 房号
     */
    @ExcelProperty("房号")
    @ColumnWidth(15)
    private String roomNo;

    /**
     * 楼栋
     */
    @ExcelProperty("楼栋")
    @ColumnWidth(15)
    private Integer block;

    /**
     * 楼层
     */
    @ExcelProperty("楼层")
    @ColumnWidth(15)
    private Integer floor;

    /**
     * 床位状态
     */
    private Integer status;

    /**
     * 床位状态说明
     */
    @ExcelProperty("状态")
    @ColumnWidth(15)
    private String statusDesc;

    /**
     * 入住学员id
     */
    private Long dormStudentId;

    /**
     * 所属寝室状态
     */
    private Integer roomStatus;

    /**
     * 性别
     */
    private Integer gender;

    /**
     * 居住人类型
     */
    private Integer residentType;

    /**
     * 居住人类型描述
     */
    @ExcelProperty("居住人类型")
    @ColumnWidth(20)
    private String residentTypeDesc;

    /**
     * 居住人姓名
     */
    @ExcelProperty("居住人姓名")
    @ColumnWidth(20)
    private String residentName;

}
