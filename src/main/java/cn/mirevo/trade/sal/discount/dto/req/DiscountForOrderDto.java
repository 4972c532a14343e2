/*
 * Input for looking up discounts during an online order: mobile, course code, position ID,
 * admission number and interview score.
 */
package cn.mirevo.trade.sal.discount.dto.req;

import lombok.Data;

/**
 * 在线下单查询优惠信息的入参
 */
@Data
public class DiscountForOrderDto {

    private String mobile;
    private String courseCode;
    private String positionId;
    private String admissionNumber;
    private Float interviewScore;
}
