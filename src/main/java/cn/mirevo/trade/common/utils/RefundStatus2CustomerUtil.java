/*
 * Maps a trade-side numeric refund status to the customer-center RefundStatusEnum constant of the
 * same name, and throws a BusinessException for any value without a match.
 */
package cn.mirevo.trade.common.utils;

import cn.mirevo.customer.center.enums.RefundStatusEnum;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

public class RefundStatus2CustomerUtil {

    /**
     * A null argument throws NullPointerException from intValue(). The five trade values are
     * checked in turn, and the first equal one decides the result.
     */
    public static RefundStatusEnum trans2Customer(Integer tradeRefundStatus){

        if (cn.mirevo.trade.common.enums.RefundStatusEnum.NONE.getValue() == tradeRefundStatus.intValue()){
            return RefundStatusEnum.NONE;
        }

        if (cn.mirevo.trade.common.enums.RefundStatusEnum.TRANSFERRING.getValue() == tradeRefundStatus.intValue()){
            return RefundStatusEnum.TRANSFERRING;
        }

        if (cn.mirevo.trade.common.enums.RefundStatusEnum.TRANSFERRED.getValue() == tradeRefundStatus.intValue()){
            return RefundStatusEnum.TRANSFERRED;
        }

        if (cn.mirevo.trade.common.enums.RefundStatusEnum.REFUNDING.getValue() == tradeRefundStatus.intValue()){
            return RefundStatusEnum.REFUNDING;
        }

        if (cn.mirevo.trade.common.enums.RefundStatusEnum.REFUNDED.getValue() == tradeRefundStatus.intValue()){
            return RefundStatusEnum.REFUNDED;
        }

        // Any other number ends here, so callers get an exception rather than null.
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"RefundStatusEnum转换异常，找不到对应关系");
    }
}
