package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.entity.OrderContract;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Single-row lookups by contractId, approve number, or current contract throw
 * TooManyResultsException in MyBatis if more than one row matches.
 */
public interface OrderContractMapper extends Mapper<OrderContract> {

    /**
     * exists an unsigned (corp/personal sign status not done), non-archived common contract of the order
     */
    boolean hasNotSignedCommonContract(@Param("bizId") Long bizId, @Param("orderNo") String orderNo);

    /**
     * by e-sign contract_id (callers also pass originContractId)
     */
    OrderContract selectByBizIdAndContractId(@Param("bizId") Long bizId, @Param("contractId") String contractId);

    /**
     * contracts of an order for one used_type
     */
    List<OrderContract> selectByBizIdAndOrderNo(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("usedType") Integer usedType);

    /**
     * contracts of many orders (used_type = ContractUsedTypeEnum.ORDER)
     */
    List<OrderContract> selectByBizIdAndOrderNos(@Param("bizId") Long bizId, @Param("orderNos") Collection<String> orderNos, @Param("usedType") Integer usedType);

    /**
     * by approval number (approve_no = WeCom sp_no)
     */
    OrderContract selectByCorpIdAndApproveNo(@Param("corpId") String corpId, @Param("spNo") String spNo);

    /**
     * the is_current = 1 contract of order + used_type
     */
    OrderContract selectCurrentContractByBizIdAndOrderNoAndUsedType(@Param("bizId") Long bizId, @Param("orderNo") String orderNo, @Param("usedType") Integer usedType);

    /**
     * set fdd_sign_url, sign_url_create_time by id (types: ContractSignRespDto is missing; String/Date from OrderContract fields)
     */
    void updateFddSignUrlById(@Param("signUrl") String signUrl, @Param("signUrlCreateTime") Date signUrlCreateTime, @Param("id") Long id);

    /**
     * set is_current (0) by id
     */
    void updateIsCurrent(@Param("isCurrent") Integer isCurrent, @Param("id") Long id);
}
