/*
 * Declares order award operations: adding an award and listing the awards linked to a source order
 * number.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.sal.order.req.OrderAwardAddReqDto;
import cn.mirevo.trade.sal.order.req.OrderAwardListReqDto;
import cn.mirevo.trade.sal.order.resp.OrderAwardAddRespDto;
import cn.mirevo.trade.sal.order.resp.OrderAwardListRespDto;

import java.util.List;

/**
 * 订单奖励
 */
public interface OrderAwardService {

    OrderAwardAddRespDto add(OrderAwardAddReqDto reqDto);

    List<OrderAwardListRespDto> queryListByFromOrderNo(OrderAwardListReqDto reqDto);
}
