/*
 * Shared payment fixtures, layered on OrderTestBase. They create pay channels and a pay-center
 * setting for the signed-in user's corp, read orders back by number, and build collection requests
 * from an order's queried amounts. A test normally creates an order first and then calls pay().
 * pay() builds the request through payReq(), which needs the order to exist already, and hands it
 * to PayService.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.QueryOrderAmountRespDto;
import cn.mirevo.trade.sal.order.service.PayService;

import javax.annotation.Resource;

/**
 * Orders to pay, the corp's pay channels and its pay-center setting.
 */
abstract class PayTestBase extends OrderTestBase {

    @Resource
    protected PayService payService;
    @Resource
    protected PayRecordMapper payRecordMapper;
    @Resource
    protected OrderMapper orderMapper;
    @Resource
    protected PayChannelMapper payChannelMapper;
    @Resource
    protected PaySettingMapper paySettingMapper;

    /**
     * A pay channel of the signed-in corp: channelType 0 is collected offline (not through the pay center).
     */
    protected PayChannel payChannel(String name, int channelType) {
        // bizId and corpId come from the signed-in user, so the channel belongs to the corp the
        // services act for. The id filled in on insert is what payReq later sends as the channel
        // id.
        PayChannel payChannel = new PayChannel();
        payChannel.setBizId(user.getBizId());
        payChannel.setCorpId(user.getCorpId());
        payChannel.setName(name);
        payChannel.setChannelType(channelType);
        payChannel.setIsWeworkPayOnline(false);
        payChannelMapper.insertSelective(payChannel);
        return payChannel;
    }

    /**
     * The corp has opened the pay center under this app id.
     */
    protected void paySetting() {
        PaySetting paySetting = new PaySetting();
        paySetting.setBizId(user.getBizId());
        paySetting.setCorpId(user.getCorpId());
        // The app id is built from the corp id, for example corp 42 gives app-42, so each corp's
        // setting has its own app id.
        paySetting.setAppId("app-" + user.getCorpId());
        paySetting.setSecret("secret");
        paySettingMapper.insertSelective(paySetting);
    }

    protected Order order(String orderNo) {
        // Looks the order up by the user's corp and the order number, so an order of another corp
        // with the same number is not returned.
        return orderMapper.selectByCode(user.getCorpId(), orderNo);
    }

    /**
     * The collection request for an order as the payment page sends it.
     */
    protected PayRequestReqDto payReq(String orderNo, long amount, PayChannel payChannel) {
        // Queries the order's amounts first. This is where the order id, course code and course
        // name come from, so the order must already exist.
        QueryOrderAmountRespDto amountRespDto = orderService.queryOrderAmount(orderNo);
        PayRequestReqDto reqDto = new PayRequestReqDto();
        // The order number fills both the request id and bizOrderNum.
        reqDto.setId(orderNo);
        reqDto.setBizOrderNum(orderNo);
        // amount is what is paid now; totalAmount below is the whole order's payable sum.
        reqDto.setAmount(amount);
        reqDto.setBusinessType(PayRecordBusinessTypeEnum.ORDER.getValue());
        reqDto.setBusinessDataId(amountRespDto.getOrderId());
        reqDto.setProductId(amountRespDto.getCourseCode());
        reqDto.setSubject(amountRespDto.getCourseName());
        // Sends the order total minus its discount. For example, a total of 1,000,000 with a
        // 100,000 discount gives 900,000, whatever amount is paid now.
        reqDto.setTotalAmount(amountRespDto.getTotalAmount() - amountRespDto.getDiscountAmount());
        reqDto.setPayChannelId(payChannel.getId());
        reqDto.setRemark("");
        return reqDto;
    }

    protected PayRecord pay(String orderNo, long amount, PayChannel payChannel) {
        // Returns the PayRecord created by the service; tests later use its id and its
        // outTradeNum.
        return payService.pay(payReq(orderNo, amount, payChannel));
    }
}
