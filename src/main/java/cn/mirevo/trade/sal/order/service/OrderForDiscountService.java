/*
 * Declares operations on discount orders that are bought on their own. They cover listing,
 * creating and modifying them (both return a String), reading detail, starting a payment that
 * yields a PayRecord and completing it by id, and listing discounts bought by a mobile. Orders or
 * their events are pushed outward by id set. OrderServiceImpl.add later takes such an order in
 * when a chosen discount carries an orderForDiscountId, and reports its real paid amount as
 * payment on the new order.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.order.req.AddOldStudentDiscountMobileDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountAddReqDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountListReqDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountModReqDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderForDiscountListRespDto;
import cn.mirevo.trade.sal.order.resp.OrderForDiscountSimpleInfoRespDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

import java.util.List;
import java.util.Set;

/**
 * 优惠（订金）订单
 */
public interface OrderForDiscountService {

    List<OrderForDiscountListRespDto> list(OrderForDiscountListReqDto reqDto);

    String add(OrderForDiscountAddReqDto reqDto);

    OrderDetailRespDto detail(StrIdDto reqDto);

    OrderForDiscountSimpleInfoRespDto getSimpleInfo(StrIdDto reqDto);

    PayRecord pay(PayRequestReqDto reqDto);

    void handlePaySucceed(Long id);

    List<DiscountListRespDto> purchasedDiscount(MobileReqDto reqDto);

    BatchPhoneDto phoneBatchId(OrderForDiscountListReqDto reqDto);

    String mod(OrderForDiscountModReqDto reqDto);

    void syncToCustomer(Set<Long> ids);

    void addOldStudentDiscountMobile(AddOldStudentDiscountMobileDto reqDto);

    void syncEventToCustomer(Set<Long> ids);
}
