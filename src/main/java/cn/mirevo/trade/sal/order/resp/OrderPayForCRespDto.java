package cn.mirevo.trade.sal.order.resp;

import lombok.Data;

/**
 * 学员端订单支付响应
 */
@Data
public class OrderPayForCRespDto {

    /**
     * 支付记录id
     */
    private Long payId;

    /**
     * 调起支付的数据
     */
    private String payData;
}
