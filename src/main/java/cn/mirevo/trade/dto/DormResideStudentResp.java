/*
 * Holds one row of a dorm-resident list, used both as a Swagger API model and as an EasyExcel
 * export row; Lombok generates its accessors and equality, and only fields with an ExcelProperty
 * header become spreadsheet columns.
 */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.format.DateTimeFormat;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import io.swagger.annotations.ApiModel;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Because of ExcelIgnoreUnannotated, any field added without ExcelProperty still appears in API
 * output but is left out of the sheet.
 */
@ApiModel("住宿学员列表")
@ExcelIgnoreUnannotated
@Data
public class DormResideStudentResp implements Serializable {

    /**
     * Has no ExcelProperty, so it is returned by the API but never written as a column.
     */
    private Long id;

    /**
     * 学员姓名
     */
    @ExcelProperty("姓名")
    @ColumnWidth(20)
    private String studentName;
    /**
     * 手机号
     */
    @ExcelProperty("手机号")
    @ColumnWidth(20)
    private String mobile;

    /**
     * 入住日期
     */
    @ExcelProperty("入住日期")
    @DateTimeFormat("yyyy-MM-dd")
    @ColumnWidth(20)
    private Date checkinTime;

    /**
     * 退房日期
     */
    @ExcelProperty("退房日期")
    @DateTimeFormat("yyyy-MM-dd")
    @ColumnWidth(20)
    private Date checkoutTime;

    /**
     * 办理退房日期
     */
    @ExcelProperty("办理退房日期")
    @DateTimeFormat("yyyy-MM-dd")
    @ColumnWidth(23)
    private Date realCheckoutTime;

    /**
     * 班级
     */
    @ExcelProperty("班级")
    @ColumnWidth(20)
    private String className;

    /**
     * 班级编号
     */
    @ExcelProperty("班级编号")
    @ColumnWidth(20)
    private String classCode;

    /**
     * 教师
     */
    @ExcelProperty("教务")
    @ColumnWidth(18)
    private String teacherName;

    /**
     * 床铺编号
     */
    @ExcelProperty("床铺编号")
    @ColumnWidth(18)
    private String bedNo;

    /**
     * 密码
     */
    @ExcelProperty("密码")
    @ColumnWidth(18)
    private String lockPwd;

    /**
     * Like roomId, roomNo, bedStatus and bedStatusDesc below, this has no header and is skipped by
     * the export.
     */
    private Integer block;

    private Long roomId;
    /**
     * 房间号
     */
    private String roomNo;
    /**
     * 床铺状态
     */
    private Integer bedStatus;

    /**
     * 床铺状态描述
     */
    private String bedStatusDesc;
    /**
     * 状态
     */
    private Integer resideStatus;

    /**
     * Only this text form of the reside status is exported; the integer resideStatus above is left
     * out of the sheet.
     */
    @ExcelProperty("状态")
    @ColumnWidth(15)
    private String resideStatusDesc;

    /**
     * 押金状态
     */
    private Integer depositStatus;

    /**
     * The sheet shows this description, not the numeric depositStatus.
     */
    @ExcelProperty("押金状态")
    @ColumnWidth(20)
    private String depositStatusDesc;



    /**
     * The numeric code is not exported; the description on the next field is the column that
     * appears in the sheet.
     */
    private Integer residentType;

    @ExcelProperty("居住人类型")
    @ColumnWidth(20)
    private String residentTypeDesc;

    /**
     * Gender reaches the sheet only through genderDesc, which has no ColumnWidth and so keeps the
     * library's default width.
     */
    private Integer gender;
    /**
     * 居住人性别
     */
    @ExcelProperty("居住人性别")
    private String genderDesc;

}
