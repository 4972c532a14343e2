package cn.mirevo.trade.sal.adjust.dto.resp;

import cn.mirevo.trade.sal.refund.dto.resp.OrderRefundDetailRespDto;

import lombok.Data;

/**
 * 调账详情
 */
@Data
public class AdjustDetailRespDto {
    /**
     * 退款详情
     */
    private OrderRefundDetailRespDto orderRefundDetailRespDto;
    /**
     * 调整详情
     */
    private AdjustRecordRespDto adjustRecordRespDto;
}
