/*
 * Holds one row of the discount receiving report: the discount order, student, amounts due and
 * received, channel, campuses, seller, remark and payment time, with accessors, equals, hashCode
 * and toString generated by Lombok's @Data.
 */
package cn.mirevo.trade.sal.finance.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class DiscountReceivingReportRespDto {

    /**
     * 折扣单号
     */
    private String discountOrderNo;
    /**
     * 学生姓名
     */
    private String studentName;
    /**
     * 应付金额
     */
    private Long shouldPayAmount;
    /**
     * This is a boxed Integer, so it can be null when unset, and nothing here limits its values.
     */
    private Integer isTransfer;
    /**
     * 交易渠道
     */
    private String payChannelName;
    /**
     * 实收金额
     */
    private Long receivedAmount;
    /**
     * 原单号
     */
    private String originOrderNo;
    /**
     * 销售校区
     */
    private String salesBranchSchoolName;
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
     * 备注
     */
    private String remark;
    /**
     * 交易时间
     */
    private Date payTime;

}
