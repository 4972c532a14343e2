/*
 * Holds one row of the discount refund report, linking a discount order to its refund number,
 * amount, way, channel, time and the campuses involved. Lombok's @Data supplies the accessors,
 * equals, hashCode and toString.
 */
package cn.mirevo.trade.sal.finance.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class DiscountRefundReportRespDto {
    /**
     * 折扣单号
     */
    private String discountOrderNo;
    /**
     * 退款编号
     */
    private String discountRefundNo;
    /**
     * 学生姓名
     */
    private String studentName;
    /**
     * Like isAcrossRefund, this is a boxed Integer, so either flag can be null, and no allowed
     * values are fixed here.
     */
    private Integer isTransferRefund;
    /**
     * 退款金额
     */
    private Long refundAmount;
    /**
     * 退款方式
     */
    private String refundWayDesc;
    /**
     * 新单号
     */
    private String newOrderNo;
    /**
     * 销售校区
     */
    private String salesBranchSchoolName;
    /**
     * 退款校区
     */
    private String refundBranchSchoolName;
    /**
     * 入账校区
     */
    private String entryBranchSchoolName;
    /**
     * 业绩校区
     */
    private String performanceSchoolName;
    /**
     * 销售人
     */
    private String salesName;
    /**
     * 是否跨校区退款
     */
    private Integer isAcrossRefund;
    /**
     * 备注
     */
    private String remark;
    /**
     * 退款时间
     */
    private Date refundTime;
    /**
     * 退款渠道
     */
    private String refundChannelName;
}
