/*
 * Declares reads of the protocol rules tied to one order, picked by a string id, returned either
 * as rule DTOs or as one string.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;

import java.util.List;

/**
 * 订单关联的产品协议规则
 */
public interface OrderProductProtocolRuleService {

    List<ProductProtocolRuleRespDto> list(StrIdDto reqDto);

    String getApplyEventStr(StrIdDto reqDto);
}
