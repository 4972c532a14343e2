/*
 * Declares order pushes to CRM after payment and after refund, keyed by corp and order id.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.dal.order.entity.PayRecord;

/**
 * 订单同步（CRM）
 */
public interface TradeSyncService {

    void paidSyncToCrm(String corpId, Long orderId, PayRecord payRecord);

    void refundedSyncToCrm(String corpId, Long orderId);
}
