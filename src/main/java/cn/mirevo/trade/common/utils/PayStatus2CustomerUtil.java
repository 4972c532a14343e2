/*
 * Maps a trade-side numeric pay status to the customer-center PayStatusEnum constant of the same
 * meaning, and throws a BusinessException for any value without a match.
 */
package cn.mirevo.trade.common.utils;

import cn.mirevo.customer.center.enums.PayStatusEnum;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

/**
 * @desc   交易中心付款状态转换为客户中心付款状态
 **/

public class PayStatus2CustomerUtil {

    /**
     * A null argument throws NullPointerException at the first intValue() call, before any mapping
     * is tried. The checks run in order, and the first equal value wins.
     */
    public static PayStatusEnum trans2Customer(Integer tradePayStatus){

        if (cn.mirevo.trade.common.enums.PayStatusEnum.UN_PAY.getValue() == tradePayStatus.intValue()){
            return PayStatusEnum.UNPAID;
        }

        if (cn.mirevo.trade.common.enums.PayStatusEnum.PAYING.getValue() == tradePayStatus.intValue()){
            return PayStatusEnum.PAYING;
        }

        if (cn.mirevo.trade.common.enums.PayStatusEnum.PAID.getValue() == tradePayStatus.intValue()){
            return PayStatusEnum.PAID;
        }

        if (cn.mirevo.trade.common.enums.PayStatusEnum.PART_PAID.getValue() == tradePayStatus.intValue()){
            return PayStatusEnum.PART_PAID;
        }

        if (cn.mirevo.trade.common.enums.PayStatusEnum.CANCELED.getValue() == tradePayStatus.intValue()){
            return PayStatusEnum.CANCELED;
        }

        // Reached for any number that matches none of the five trade values, so callers never get
        // null back.
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"PayStatusEnum转换异常，找不到对应关系");
    }
}
