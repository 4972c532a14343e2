/*
 * Declares one operation that pulls payment bills for a given request.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.sal.finance.dto.req.PullWeworkPayBillReqDto;

/**
 * 企业微信对外收款
 */
public interface WeworkPayService {

    void pullWeworkPayBill(PullWeworkPayBillReqDto reqDto);
}
