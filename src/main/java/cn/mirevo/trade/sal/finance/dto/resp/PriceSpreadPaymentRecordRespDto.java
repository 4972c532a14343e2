package cn.mirevo.trade.sal.finance.dto.resp;

import cn.mirevo.trade.common.component.Amount2StrConverter;
import cn.mirevo.trade.common.component.Date2StrConverter;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.Data;

import java.util.Date;

/**
 * 差价缴费记录的响应dto
 *
 */
@Data
public class PriceSpreadPaymentRecordRespDto {

    /**
     * 订单编号
     */
    @ColumnWidth(30)
    @ExcelProperty(value = "订单编号", order = 1)
    private String orderNo;
    /**
     * 退款单号
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "退款单号", order = 2)
    private String refundNo;
    /**
     * 学员
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "学员", order = 3)
    private String studentName;
    /**
     * 手机号
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "手机号", order = 4)
    private String mobile;
    /**
     * 退款金额
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "退款金额", order = 5, converter = Amount2StrConverter.class)
    private Long refundAmount;
    /**
     * 退款时间
     */
    @ColumnWidth(25)
    @ExcelProperty(value = "退款时间", order = 6, converter = Date2StrConverter.class)
    private Date refundTime;
    /**
     * 退款原因
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "退款原因", order = 7)
    private String refundReason;
    /**
     * 支付方式
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "支付方式", order = 8)
    private String channelTypeName;
    /**
     * 成单人
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "成单人", order = 9)
    private String salesName;
    /**
     * 成单分校
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "成单分校", order = 10)
    private String salesNodeName;
    /**
     * 业绩分校
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "业绩分校", order = 11)
    private String performanceNodeName;
    /**
     * 项目
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "项目", order = 12)
    private String bizUnitName;
    /**
     * 考试类型
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "考试类型", order = 13)
    private String examTypeName;
    /**
     * 产品名称
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "产品名称", order = 14)
    private String productName;
    /**
     * 产品类型
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "产品类型", order = 15)
    private String productTypeName;
    /**
     * 协议名称
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "协议名称", order = 16)
    private String protocolName;
    /**
     * 课程名称
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "课程名称", order = 17)
    private String courseName;
    /**
     * 原合同金额
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "原合同金额", order = 18, converter = Amount2StrConverter.class)
    private Long oldTotalAmount;
    /**
     * 原收款金额
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "原收款金额", order = 19, converter = Amount2StrConverter.class)
    private Long oldPaidAmount;
    /**
     * 新合同金额
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "新合同金额", order = 20, converter = Amount2StrConverter.class)
    private Long newTotalAmount;
    /**
     * 新收款金额
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "新收款金额", order = 21, converter = Amount2StrConverter.class)
    private Long newPaidAmount;
    /**
     * 尾款
     */
    @ColumnWidth(20)
    @ExcelProperty(value = "尾款", order = 22, converter = Amount2StrConverter.class)
    private Long remainAmount;
}
