/*
 * Response summarizing a student's amounts: the latest adjustment, refund and balance-order
 * numbers, plus total, paid and pending amounts held as Long values, with accessors generated by
 * Lombok's @Data.
 */
package cn.mirevo.trade.sal.adjust.dto.resp;

import lombok.Data;

@Data
public class AdjustQueryAmountRespDto {

    /**
     * 学员姓名
     */
    private String studentName;
    /**
     * 学员手机号
     */
    private String mobile;

    /**
     * 最新调整单编号
     */
    private String adjustNo;

    /**
     *退费编号
     */
    private String refundNo;

    /**
     * 尾款订单编号
     */
    private String orderNo;

    /**
     * 总费用
     */
    private Long totalAmount;

    /**
     * 实付金额
     */
    private Long paidAmount;

    /**
     * 待支付金额
     */
    private Long waitPayAmount;

}
