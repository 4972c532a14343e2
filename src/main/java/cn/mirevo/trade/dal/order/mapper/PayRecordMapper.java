package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.dto.PayRecordListQueryResult;
import cn.mirevo.trade.dal.order.dto.PayRecordQuery;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.wework.sdk.entity.externalpay.BillListInfo;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PayRecordMapper extends Mapper<PayRecord> {

    /**
     * per WeCom bill (elements: cn.mirevo.wework.sdk.entity.externalpay.BillListInfo): update amount/status of pay_record by request_id
     */
    void batchUpdateAmountAndStatusByBillList(@Param("list") List<BillListInfo> targetUpdateBillListInfo);

    /**
     * logical delete (is_deleted = 1) of pay records of an order (businessType 1 = order)
     */
    void delPayRecordByOrderId(@Param("corpId") String corpId, @Param("businessType") Integer businessType, @Param("orderId") Long orderId);

    /**
     * sum(amount) of paid records through online pay channels
     */
    Long getOnlinePaidAmountByParams(@Param("corpId") String corpId, @Param("orderId") Long orderId, @Param("businessType") Integer businessType);

    /**
     * unpaid/paying records by request_id
     */
    List<PayRecord> getPayingRecordListByRequestIds(@Param("corpId") String corpId, @Param("requestIds") Collection<String> requestIds);

    /**
     * exists a record in paying state (adjust/order/order-for-discount)
     */
    boolean hasPayingRecord(@Param("corpId") String corpId, @Param("businessDataId") Long businessDataId, @Param("businessType") Integer businessType);

    /**
     * exists a paid record through a channel outside the pay system (offline)
     */
    boolean isContainNonePaySystemPayChannel(@Param("corpId") String corpId, @Param("orderForDiscountId") Long orderForDiscountId, @Param("businessType") Integer businessType);

    /**
     * set pay_channel_id
     */
    void modPayChannel(@Param("bizId") Long bizId, @Param("payId") Long payId, @Param("payChannelId") Long payChannelId);

    /**
     * set the pay time (pay_record has no pay time column; lists show update_time as 回款时间)
     */
    void modPayTime(@Param("bizId") Long bizId, @Param("payId") Long payId, @Param("payTime") Date payTime);

    /**
     * pay-record list page (join order/order_course/product per joinProduct/joinCourse)
     */
    List<PayRecordListQueryResult> payRecordList(PayRecordQuery query);

    /**
     * sum(amount) for the list filter
     */
    Long queryPayRecordAmount(PayRecordQuery query);

    /**
     * ids of unpaid records created before now (to close)
     */
    List<Long> queryReqByCloseCondition(@Param("now") Date now);

    /**
     * sum(amount) of paid records of a business data id
     */
    Long queryTotalPaidAmountByBusinessData(@Param("businessType") Integer businessType, @Param("adjustId") Long adjustId);

    /**
     * by out_trade_num (only one arg despite the name)
     */
    PayRecord selectByCorpIdAndOutTradeNum(@Param("paySystemOrderNum") String paySystemOrderNum);

    /**
     * records of business data ids; flag: true at all callers but PayServiceImpl.getPayRecordDtos (meaning not readable from the callers)
     */
    List<PayRecord> selectListByParams(@Param("corpId") String corpId, @Param("businessDataIds") Collection<Long> businessDataIds, @Param("businessType") Integer businessType, @Param("flag") boolean flag);

    /**
     * sum(amount) of paid records
     */
    Long selectPaidAmountByParams(@Param("corpId") String corpId, @Param("businessType") Integer businessType, @Param("orderId") Long orderId);

    /**
     * business_data_id values that have a paying record
     */
    List<Long> selectPayingBizIdsByIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids, @Param("businessType") Integer businessType);

    /**
     * set cancel_id (the user who cancelled)
     */
    void updateCancelIdById(@Param("userId") Long userId, @Param("payRecordId") Long payRecordId);

    /**
     * set status
     */
    void updateStatusById(@Param("status") Integer status, @Param("payRecordId") Long payRecordId);
}
