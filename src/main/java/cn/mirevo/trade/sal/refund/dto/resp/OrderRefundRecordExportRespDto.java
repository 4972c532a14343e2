/*
 * Describes one row of the refund-record Excel export, read by EasyExcel: each @ExcelProperty
 * field becomes a column headed by its label, and @ExcelIgnoreUnannotated keeps any unannotated
 * field out of the sheet. Lombok @Data supplies the getters and setters the writer uses, and
 * columns default to width 15.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import lombok.Data;

/**
 * @Description 退款管理 -退款记录导出
 */
@Data
@ColumnWidth(15)
@ExcelIgnoreUnannotated
public class OrderRefundRecordExportRespDto {
    @ExcelProperty("退款单号")
    private String refundNum;

    @ExcelProperty("订单编号")
    private String orderNo;

    /**
     * Overrides the class-wide width of 15 for this column only; the refund time is carried as
     * ready-made text, so the cell shows the string exactly as set.
     */
    @ColumnWidth(22)
    @ExcelProperty("退款时间")
    private String createTime;

    /**
     * Amount columns use Float, so they are written as numbers rather than text.
     */
    @ExcelProperty("退款金额")
    private Float refundAmount;

    @ExcelProperty("退款原因")
    private String refundReason;

    /**
     * 渠道名称
     */
    @ExcelProperty("支付方式")
    private String channelTypeName;

    @ExcelProperty("学员手机")
    private String mobile;

    @ExcelProperty("学员姓名")
    private String studentName;

    @ExcelProperty("成单人")
    private String salesName;

    @ExcelProperty("成单分校")
    private String salesNodeName;

    @ExcelProperty("业绩分校")
    private String performanceNodeName;

    @ExcelProperty("项目")
    private String bizUnitName;

    @ExcelProperty("考试类型")
    private String examTypeName;

    @ExcelProperty("退款类型")
    private String refundTypeStr;

    @ExcelProperty("产品名称")
    private String productName;

    @ExcelProperty("产品类型")
    private String productTypeName;

    @ExcelProperty("课程名称")
    private String courseName;

    @ExcelProperty("协议")
    private String protocolName;

    @ExcelProperty("合同金额")
    private Float totalAmount;

    /**
     * 优惠金额
     */
    @ExcelProperty("优惠金额")
    private Float discountAmount;


    @ExcelProperty("收款金额")
    private Float paidAmount;

    /**
     * 尾款金额
     */
    @ExcelProperty("尾款")
    private Float remainAmount;

}
