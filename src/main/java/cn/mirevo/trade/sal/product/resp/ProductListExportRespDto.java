/*
 * Describes one row of the product-list spreadsheet export, written with EasyExcel. Because of
 * @ExcelIgnoreUnannotated, only fields carrying @ExcelProperty become columns, each headed by the
 * given title. Lombok's @Data supplies the accessors the writer reads. Every column is 15 wide
 * unless a field sets its own width.
 */
package cn.mirevo.trade.sal.product.resp;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

/**
 * 产品列表导出响应
 */
@Data
@ExcelIgnoreUnannotated
@ColumnWidth(15)
public class ProductListExportRespDto {

    @ExcelProperty("产品编号")
    private String productCode;

    @ExcelProperty("产品名称")
    private String name;

    @ExcelProperty("协议名称")
    private String protocolName;

    @ExcelProperty("状态")
    private String statusDesc;

    @ExcelProperty("审批状态")
    private String approveStatusDesc;

    @ExcelProperty("项目")
    private String bizUnitName;

    @ExcelProperty("考试类型")
    private String examTypeName;

    @ExcelProperty("产品类型")
    private String productTypeName;

    @ExcelProperty("考试周期")
    private String examPeriod;

    @ExcelProperty("省级")
    private String provinceOfficeNodeName;

    /**
     * Hours, days, nights and the four money amounts are Float rather than String, so they are
     * written as numeric cells.
     */
    @ExcelProperty("课时")
    private Float classHour;

    @ExcelProperty("天")
    private Float days;

    @ExcelProperty("晚数")
    private Float nights;

    @ExcelProperty("学费合计")
    private Float totalAmount;

    @ExcelProperty("学费")
    private Float tuitionFee;

    @ExcelProperty("杂费")
    private Float extraFee;

    @ExcelProperty("定金")
    private Float frontMoney;

    @ExcelProperty("更新人")
    private String updaterName;

    /**
     * Overrides the class-wide width of 15 for this column and the two after it.
     */
    @ColumnWidth(22)
    @ExcelProperty("更新时间")
    private String updateTime;

    @ColumnWidth(22)
    @ExcelProperty("备注")
    private String remark;

    @ColumnWidth(22)
    @ExcelProperty("协议规则")
    private String protocolRuleDesc;
}
