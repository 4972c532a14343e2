/*
 * Carries order, student and product ids, plus a period held as a String.
 */
package cn.mirevo.trade.dal.order.dto;

import lombok.Data;

@Data
public class OrderIdStudentIdDto {

    private Long orderId;

    private Long studentId;

    private Long productId;

    /**
     * 考试期数
     */
    private String period;

}
