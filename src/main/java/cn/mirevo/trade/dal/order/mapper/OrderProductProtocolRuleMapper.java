package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Rules hang off a price-spread record id, and none of these methods takes a tenant key. To
 * replace a record's rules, call delByPriceSpreadId before insertBatch. In the other order, new
 * rows carrying the same priceSpreadId would be deleted too. Rule values come back as String, so
 * readers parse them themselves.
 */
public interface OrderProductProtocolRuleMapper extends Mapper<OrderProductProtocolRule> {

    /**
     * delete rules of a price-spread record (callers pass oldRecord.getId())
     */
    void delByPriceSpreadId(@Param("priceSpreadId") Long priceSpreadId);

    /**
     * multi-row insert
     */
    void insertBatch(@Param("list") List<OrderProductProtocolRule> productProtocolRules);

    /**
     * one rule (callers pass ProductProtocolRuleRespDto.getId())
     */
    OrderProductProtocolRule selectByPriceSpreadIdAndProtocolRuleId(@Param("priceSpreadId") Long priceSpreadId, @Param("protocolRuleId") Long protocolRuleId);

    /**
     * rules of price-spread in rule ids with data_type (DataTypeEnum.amount.name())
     */
    List<OrderProductProtocolRule> selectByQuery(@Param("priceSpreadId") Long priceSpreadId, @Param("ruleIds") Collection<Long> ruleIds, @Param("dataType") String dataType);

    /**
     * distinct data_value
     */
    Set<String> selectDataValuesByPriceSpreadId(@Param("priceSpreadId") Long priceSpreadId);

    /**
     * all rules of a price-spread record
     */
    List<OrderProductProtocolRule> selectListByPriceSpreadId(@Param("priceSpreadId") Long priceSpreadId);

    /**
     * data_value of the pre-payment (先交金额) rule
     */
    String selectPrePaymentAmountByPriceSpreadId(@Param("priceSpreadId") Long priceSpreadId);
}
