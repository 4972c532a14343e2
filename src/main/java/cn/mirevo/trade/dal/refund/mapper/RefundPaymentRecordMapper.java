/*
 * Reads RefundPaymentRecord data, adding to the generic tk.mybatis operations a single-record
 * lookup by corp id, business type and business data id.
 */
package cn.mirevo.trade.dal.refund.mapper;

import cn.mirevo.trade.dal.refund.entity.RefundPaymentRecord;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RefundPaymentRecordMapper extends Mapper<RefundPaymentRecord> {
    RefundPaymentRecord selectByParams(@Param("corpId") String corpId, @Param("businessType") Integer businessType,
                                       @Param("businessDataId") Long businessDataId);
}
