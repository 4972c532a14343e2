package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.RefundListRespDto;

import java.util.List;
import java.util.Set;

/**
 * 退款信息（对外服务）
 */
public interface RefundService {

    /**
     * 按业务退款编号（标识_退款编号）查询退款单
     */
    List<RefundListRespDto> refundList(Set<String> bizRefundNos);
}
