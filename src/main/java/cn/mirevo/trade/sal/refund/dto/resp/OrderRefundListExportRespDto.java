/*
 * Holds one refund record as a flat row for a spreadsheet export written with EasyExcel. Each
 * String or Float field becomes one column, headed by the Chinese text in its @ExcelProperty.
 * Because of @ExcelIgnoreUnannotated, a new field shows up in the sheet only once it carries
 * @ExcelProperty. With no index or order set on any annotation, columns follow field declaration
 * order, so moving a field moves its column. Columns are 15 wide from the class-level
 * @ColumnWidth, except the course start, course end and creation time columns, which are 22.
 * Lombok generates equals, hashCode and toString over all fields, while the getters and setters
 * are written out by hand below.
 */
package cn.mirevo.trade.sal.refund.dto.resp;

import com.alibaba.excel.annotation.ExcelIgnoreUnannotated;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @description: 退款单列表导出Dto
 */
@EqualsAndHashCode
@ColumnWidth(15)
@ExcelIgnoreUnannotated
@ToString
public class OrderRefundListExportRespDto {

    /**
     * 退款单号
     */
    @ExcelProperty(value = "退款单号")
    private String refundNo;
    /**
     * 订单编号
     */
    @ExcelProperty(value = "订单编号")
    private String orderNo;
    /**
     * 课程名称
     */
    @ExcelProperty(value = "课程名称")
    private String courseName;
    /**
     * 协议类型名称
     */
    @ExcelProperty(value = "协议类型名称")
    private String protocolTypeName;
    /**
     * 学员姓名
     */
    @ExcelProperty(value = "学员姓名")
    private String studentName;
    /**
     * 学员手机号
     */
    @ExcelProperty(value = "学员手机号")
    private String mobile;
    /**
     * 退款金额
     */
    @ExcelProperty(value = "退款金额")
    private Float refundAmount;
    /**
     * 退款方式
     */
    @ExcelProperty(value = "退款方式")
    private String refundWayDesc;
    /**
     * 退款类型
     */
    @ExcelProperty(value = "退款类型")
    private String refundTypeDesc;
    /**
     * 退款原因
     */
    @ExcelProperty(value = "退款原因")
    private String refundReason;
    /**
     * 审批状态
     */
    @ExcelProperty(value = "审批状态")
    private String approveStatusDesc;
    /**
     * 退款状态
     */
    @ExcelProperty(value = "退款状态")
    private String paymentStatusDesc;
    /**
     * 开课时间
     */
    @ColumnWidth(22)
    @ExcelProperty(value = "开课时间")
    private String courseStartDate;
    /**
     * 结课时间
     */
    @ColumnWidth(22)
    @ExcelProperty(value = "结课时间")
    private String courseEndDate;
    /**
     * 考试类型
     */
    @ExcelProperty(value = "考试类型")
    private String examTypeName;
    /**
     * 天数
     */
    @ExcelProperty(value = "天数")
    private Float days;
    /**
     * 晚数
     **/
    @ExcelProperty(value = "晚数")
    private Float nights;
    /**
     * 学费
     */
    @ExcelProperty(value = "学费")
    private Float tuitionFee;
    /**
     * 优惠
     */
    @ExcelProperty(value = "优惠")
    private Float discountAmount;
    /**
     * 收款
     */
    @ExcelProperty(value = "收款")
    private Float paidAmount;
    /**
     * 备注
     */
    @ExcelProperty(value = "备注")
    private String remark;
    /**
     * 创建人
     */
    @ExcelProperty(value = "创建人")
    private String creatorName;
    /**
     * 成单人
     */
    @ExcelProperty(value = "成单人")
    private String salesName;
    /**
     * 成单分校
     */
    @ExcelProperty(value = "成单分校")
    private String salesNodeName;
    /**
     * 创建时间
     */
    @ColumnWidth(22)
    @ExcelProperty(value = "创建时间")
    private String createTime;
    /**
     * 打款失败原因
     **/
    @ExcelProperty(value = "打款失败原因")
    private String failReason;

    /**
     * Every getter returns its field unchanged and none applies formatting or defaults, so what a
     * setter stored is exactly what the row holds.
     */
    public String getRefundNo() {
        return refundNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getProtocolTypeName() {
        return protocolTypeName;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * The amount is a Float rather than formatted text, so it carries about seven significant
     * digits: 123456.78 is held as 123456.78125, and any rounding or currency text must be applied
     * outside this class.
     */
    public Float getRefundAmount() {
        return refundAmount;
    }

    public String getRefundWayDesc() {
        return refundWayDesc;
    }

    public String getRefundTypeDesc() {
        return refundTypeDesc;
    }

    public String getRefundReason() {
        return refundReason;
    }

    /**
     * Approval status and payment status are separate columns, and both hold description text
     * rather than codes, so mapping a status code to its label happens before the setter is
     * called.
     */
    public String getApproveStatusDesc() {
        return approveStatusDesc;
    }

    public String getPaymentStatusDesc() {
        return paymentStatusDesc;
    }

    /**
     * Course start and end are kept as text and are passed through as given; their wider 22 column
     * leaves room for a full date and time string.
     */
    public String getCourseStartDate() {
        return courseStartDate;
    }

    public String getCourseEndDate() {
        return courseEndDate;
    }

    public String getExamTypeName() {
        return examTypeName;
    }

    /**
     * Days and nights are Float, so fractional counts such as 1.5 fit; the class does not relate
     * them to each other or to the course dates.
     */
    public Float getDays() {
        return days;
    }

    public Float getNights() {
        return nights;
    }

    /**
     * Tuition, discount and paid amount are three independent values, and the class derives none
     * of them from the others, so any consistency between them is up to the code that fills the
     * row.
     */
    public Float getTuitionFee() {
        return tuitionFee;
    }

    public Float getDiscountAmount() {
        return discountAmount;
    }

    public Float getPaidAmount() {
        return paidAmount;
    }

    public String getRemark() {
        return remark;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getSalesName() {
        return salesName;
    }

    public String getSalesNodeName() {
        return salesNodeName;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * The failure reason is the last declared field and so the last column; a row for a payout
     * that did not fail may leave it null.
     */
    public String getFailReason() {
        return failReason;
    }

    /**
     * The setters store their argument as passed, with no null, blank or range checks, so the
     * caller that builds the row decides every value.
     */
    public void setRefundNo(String refundNo) {
        this.refundNo = refundNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setProtocolTypeName(String protocolTypeName) {
        this.protocolTypeName = protocolTypeName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * A null refund amount is accepted here, just like a null in any other Float field.
     */
    public void setRefundAmount(Float refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setRefundWayDesc(String refundWayDesc) {
        this.refundWayDesc = refundWayDesc;
    }

    public void setRefundTypeDesc(String refundTypeDesc) {
        this.refundTypeDesc = refundTypeDesc;
    }

    public void setRefundReason(String refundReason) {
        this.refundReason = refundReason;
    }

    public void setApproveStatusDesc(String approveStatusDesc) {
        this.approveStatusDesc = approveStatusDesc;
    }

    public void setPaymentStatusDesc(String paymentStatusDesc) {
        this.paymentStatusDesc = paymentStatusDesc;
    }

    /**
     * Takes already formatted text, because this class keeps no date type and does no parsing of
     * its own.
     */
    public void setCourseStartDate(String courseStartDate) {
        this.courseStartDate = courseStartDate;
    }

    public void setCourseEndDate(String courseEndDate) {
        this.courseEndDate = courseEndDate;
    }

    public void setExamTypeName(String examTypeName) {
        this.examTypeName = examTypeName;
    }

    public void setDays(Float days) {
        this.days = days;
    }

    public void setNights(Float nights) {
        this.nights = nights;
    }

    public void setTuitionFee(Float tuitionFee) {
        this.tuitionFee = tuitionFee;
    }

    public void setDiscountAmount(Float discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setPaidAmount(Float paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setSalesName(String salesName) {
        this.salesName = salesName;
    }

    public void setSalesNodeName(String salesNodeName) {
        this.salesNodeName = salesNodeName;
    }

    /**
     * Like the course dates, the creation time arrives as ready-made text, and its format is
     * whatever the caller produced.
     */
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * Sets the final column; because the class is Lombok-generated, changing it also changes
     * equals and hashCode for the row.
     */
    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
