package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;

/**
 * 订单协议规则
 */
public interface OrderProtocolRuleService {

    /**
     * 首付协议是否已完成首付
     */
    boolean downPaid(Order order);

    /**
     * 处理成绩，并改变订单协议关联关系
     */
    void handleScoreAdd(Order protocolOrder, ProductProtocolRuleRespDto rule);
}
