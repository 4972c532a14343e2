package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderContractSms;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * selectByNum has no bizId filter and returns one row, so num must be unique everywhere.
 * selectByBizIdAndOrderNoAndType returns one row even when several SMS rows share a type.
 */
public interface OrderContractSmsMapper extends Mapper<OrderContractSms> {

    /**
     * latest sms record of order with type (2) and used_type; orderNo arg is StrIdDto.getId() (String)
     */
    OrderContractSms selectByBizIdAndOrderNoAndType(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("type") Integer type, @Param("usedType") Integer usedType);

    /**
     * by sms num (link code; arg StrIdDto.getId())
     */
    OrderContractSms selectByNum(@Param("num") String num);

    /**
     * all sms records of an order
     */
    List<OrderContractSms> selectListByBizIdAndOrderNo(@Param("bizId") Long bizId, @Param("orderNo") String orderNo);
}
