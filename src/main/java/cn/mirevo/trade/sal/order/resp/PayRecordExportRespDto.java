/*
 * Describes one row of a payment-record export, joining the payment's trade number, time, amount,
 * status, channel and creator with its order's student, sales, branch, product and contract
 * amounts. Each column takes its header from the FieldDesc desc label.
 */
package cn.mirevo.trade.sal.order.resp;

import com.kuaike.common.annotation.FieldDesc;
import lombok.Data;

import java.util.Date;

@Data
public class PayRecordExportRespDto {

    @FieldDesc(desc = "支付单号")
    private String outTradeNum;

    @FieldDesc(desc = "订单编号")
    private String orderNo;

    /**
     * Labelled as the payment-received time, not an update time, and formatted with the pattern
     * yyyy-MM-dd HH:mm:ss.
     */
    @FieldDesc(desc = "回款时间", dateFormat = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @FieldDesc(desc = "回款金额")
    private Float amount;

    @FieldDesc(desc = "支付状态")
    private String statusDesc;

    @FieldDesc(desc = "支付方式")
    private String payChannelDesc;

    @FieldDesc(desc = "创建人")
    private String creatorName;

    @FieldDesc(desc = "学员手机")
    private String mobile;

    @FieldDesc(desc = "学员姓名")
    private String studentName;

    @FieldDesc(desc = "成单人")
    private String salesName;

    @FieldDesc(desc = "成单分校")
    private String salesNodeName;

    @FieldDesc(desc = "业绩分校")
    private String performanceNodeName;

    @FieldDesc(desc = "项目")
    private String bizUnitName;

    @FieldDesc(desc = "考试类型")
    private String examTypeName;

    @FieldDesc(desc = "产品名称")
    private String productName;

    @FieldDesc(desc = "产品类型")
    private String productTypeName;

    @FieldDesc(desc = "课程名称")
    private String courseName;

    @FieldDesc(desc = "协议")
    private String protocolName;

    @FieldDesc(desc = "合同金额")
    private Float totalAmount;

    @FieldDesc(desc = "优惠金额")
    private Float discountAmount;

    @FieldDesc(desc = "收款金额")
    private Float paidAmount;

    @FieldDesc(desc = "尾款")
    private Float remainAmount;

    /**
     * The only field without a FieldDesc label, and kept as a Long while the other amounts here
     * are Float.
     */
    private Long stayFee;
}
