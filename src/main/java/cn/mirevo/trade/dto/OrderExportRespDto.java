/*
 * Flat row model for an EasyExcel order export, where each instance becomes one spreadsheet row
 * and each annotated field becomes a column headed by its Chinese title. Because
 * @ExcelIgnoreUnannotated is set, only fields with @ExcelProperty are written, and any field added
 * without it is silently left out of the sheet. No index or order is given, so columns follow
 * field declaration order, and moving a field moves its column. Lombok supplies the getters and
 * setters the writer reads, plus equality and toString.
 */
package cn.mirevo.trade.dto;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@Setter
@Getter
@ColumnWidth(15)
@EqualsAndHashCode
@ToString
@ExcelIgnoreUnannotated
public class OrderExportRespDto implements Serializable {
    @ExcelProperty(value = "订单编号")
    private String orderNo;
    @ExcelProperty(value = "项目")
    private String bizUnitName;
    @ExcelProperty(value = "课程名称")
    private String courseName;
    @ExcelProperty(value = "考试类型")
    private String examTypeName;
    @ExcelProperty(value = "学员")
    private String studentName;
    @ExcelProperty(value = "手机号")
    private String mobile;
    @ExcelProperty(value = "身份证")
    private String idNo;
    @ExcelProperty(value = "老学员")
    private String isOldStudentDesc;
    @ExcelProperty(value = "协议类型")
    private String protocolCode;
    @ExcelProperty(value = "协议名称")
    private String protocolName;
    @ExcelProperty(value = "开课分校")
    private String courseBranchName;
    /**
     * Start, end, create and update times are held as preformatted strings rather than dates, so
     * the cell shows exactly the text the caller set, and the wider 22 gives that text room beyond
     * the default.
     */
    @ColumnWidth(22)
    @ExcelProperty(value = "开课时间")
    private String startDate;
    @ColumnWidth(22)
    @ExcelProperty(value = "结课时间")
    private String endDate;
    /**
     * Hours, days and the money fields are Float, so they are written as numeric cells that can be
     * summed in the sheet, unlike the string status and description columns.
     */
    @ExcelProperty(value = "课时")
    private Float classHour;
    @ExcelProperty(value = "天数")
    private Float days;
    @ExcelProperty(value = "支付状态")
    private String payStatusDesc;
    @ExcelProperty(value = "已付首付")
    private String downPaidStatusDesc;
    @ExcelProperty(value = "报名状态")
    private String refundStatusDesc;
    @ExcelProperty(value = "学员类型")
    private String orderTypeDesc;
    @ExcelProperty(value = "学费合计")
    private Float totalAmount;
    @ExcelProperty(value = "优惠金额")
    private Float discountAmount;
    @ExcelProperty(value = "优惠名称")
    private String discountName;
    @ExcelProperty(value = "收款金额")
    private Float paidAmount;
    @ExcelProperty(value = "尾款")
    private Float remainAmount;
    @ExcelProperty(value = "协议订单")
    private String protocolOrderNo;
    @ExcelProperty(value = "成单人")
    private String salesName;
    @ExcelProperty(value = "成单分校")
    private String salesNodeName;
    @ExcelProperty(value = "业绩分校")
    private String performanceNodeName;
    @ExcelProperty(value = "退费类型")
    private String refundTypeDesc;
    @ExcelProperty(value = "代理商")
    private String agentMerchant;
    @ExcelProperty(value = "地区")
    private String fullAreaName;
    @ColumnWidth(22)
    @ExcelProperty(value = "创建时间")
    private String createTime;
    @ExcelProperty(value = "更新人")
    private String updaterName;
    @ExcelProperty(value = "创建人")
    private String creatorName;
    @ExcelProperty(value = "类型")
    private String productTypeName;
    @ColumnWidth(22)
    @ExcelProperty(value = "更新时间")
    private String updateTime;
    @ExcelProperty(value = "源订单")
    private String originOrderNo;
    @ExcelProperty(value = "学科学段")
    private String studyPhaseSubject;
    @ExcelProperty(value = "发票状态")
    private String invoiceStatusDesc;
    @ExcelProperty(value = "承诺书签署状态")
    private String insuranceStatusDesc;
    @ExcelProperty(value = "录用结果")
    private String scoreResult;
    @ExcelProperty(value = "职位名称")
    private String positionName;
    @ExcelProperty(value = "职位代码")
    private String recruitCode;
    @ExcelProperty(value = "招录地区")
    private String recruitArea;
    @ExcelProperty(value = "招录机关")
    private String recruitAgency;
    /**
     * Counts and rank are Integer and also become numeric cells.
     */
    @ExcelProperty(value = "已报班人数")
    private Integer positionSignUpCount;
    @ExcelProperty(value = "机构")
    private String agency;
    @ExcelProperty(value = "招录人数")
    private Integer recruitCount;
    @ExcelProperty(value = "排名")
    private Integer examRank;
    @ExcelProperty(value = "守擂/翻盘")
    private String defendTypeName;
    @ExcelProperty(value = "分差")
    private String diffScore;

    /**
     * Remark and order tag are the last two columns only because they are declared last.
     */
    @ExcelProperty(value = "备注")
    private String remark;

    @ExcelProperty(value = "订单标签")
    private String companyTag;
}
