/*
 * Exercises the front-money voucher flow of OrderForDiscountService against a database and a Kafka
 * topic. Each test sells vouchers through addReq for a discount that the setup inserts fresh,
 * enabled and approved, and then checks the stored rows through the mappers. A sold voucher stays
 * at pay status 1 until money is collected. Collection either goes through a pay-center record
 * that a pay_message later finishes, or through an offline channel that marks the voucher paid at
 * once. The rules test walks the refusals step by step, so each of its steps relies on the state
 * the earlier ones leave.
 */
package cn.mirevo.trade.order;

import cn.mirevo.pay.business.dto.vo.PayMessageDto;
import cn.mirevo.pay.business.service.PayOrderServiceStandIn;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.common.entity.MsgConsumeRecord;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.MsgConsumeRecordMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.entity.DiscountPayReport;
import cn.mirevo.trade.dal.order.mapper.DiscountPayReportMapper;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.order.mapper.XbbMobileMapper;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.AddOldStudentDiscountMobileDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountAddReqDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountListReqDto;
import cn.mirevo.trade.sal.order.req.OrderForDiscountModReqDto;
import cn.mirevo.trade.sal.order.req.PayRequestReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderForDiscountListRespDto;
import cn.mirevo.trade.sal.order.service.OrderForDiscountService;
import com.alibaba.fastjson.JSON;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.BaseUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.KafkaTemplate;

import javax.annotation.Resource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class DiscountOrderTest extends CorpTestBase {

    /**
     * Front money in hundredths of a yuan: 50_000 is the 500 yuan named in the setup's comment.
     * The discount condition, every add request and every full payment use this value, and the
     * rules test shifts it by one or halves it to be refused.
     */
    private static final long FRONT_MONEY = 50_000L;

    @Resource
    private OrderForDiscountService orderForDiscountService;
    @Resource
    private DiscountMapper discountMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private XbbMobileMapper xbbMobileMapper;
    @Resource
    private DiscountPayReportMapper discountPayReportMapper;
    @Resource
    private PayOrderServiceStandIn payOrderServiceStandIn;
    /**
     * Used only to publish the pay_message from which the paid voucher is finished.
     */
    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    @Resource
    private MsgConsumeRecordMapper msgConsumeRecordMapper;

    /**
     * Rebuilt and inserted before each test, so each test sells against a discount with saleCount
     * 0 and stock 100. The rules test flips its isEnabled flag and writes it back.
     */
    private Discount discount;

    /**
     * 一个生效中、已审批的定金优惠：交 500 元定金
     */
    @BeforeEach
    void frontMoneyDiscount() {
        discount = new Discount();
        discount.setBizId(user.getBizId());
        discount.setCorpId(user.getCorpId());
        discount.setPid(0L);
        // addReq sends this number, so every voucher in a test belongs to this row.
        discount.setDiscountNo("DS" + fresh());
        discount.setName("国考定金抵 1000");
        discount.setType(2);
        discount.setWay(1);
        discount.setAmount(100_000L);
        // Sold vouchers copy this bizUnitCode, which the first test checks on the stored order.
        discount.setBizUnitCode(bizUnitCode);
        discount.setExamTypeCode("");
        discount.setApplyAllCourse(1);
        // The condition holds the front money as text. An add request with any other front money,
        // such as 49_999, is refused.
        discount.setDiscountCondition(String.valueOf(FRONT_MONEY));
        discount.setStock(100);
        discount.setSaleCount(0);
        discount.setStatus(2);
        // Validity runs from a day ago to thirty days ahead, so the discount is in force when the
        // test runs.
        discount.setValidateDateStart(DateUtils.addDays(new Date(), -1));
        discount.setValidateDateEnd(DateUtils.addDays(new Date(), 30));
        discount.setIsEnabled(1);
        discount.setApproveStatus(2);
        discount.setRemark("");
        discount.setUpdateBy(user.getId());
        discount.setIsDeleted(0);
        discountMapper.insertSelective(discount);
    }

    /**
     * Builds a sale for a new student with the given mobile at exactly FRONT_MONEY. Callers change
     * one field to hit a rule, or reuse its StudentDto for an edit.
     */
    private OrderForDiscountAddReqDto addReq(String mobile) {
        StudentDto studentDto = new StudentDto();
        studentDto.setName("王五");
        studentDto.setMobile(mobile);
        studentDto.setGender(1);
        studentDto.setEmergencyContact("");
        OrderForDiscountAddReqDto reqDto = new OrderForDiscountAddReqDto();
        reqDto.setStudentDto(studentDto);
        reqDto.setDiscountNo(discount.getDiscountNo());
        reqDto.setFrontMoney(FRONT_MONEY);
        reqDto.setSalesId(user.getId());
        reqDto.setRemark("到店咨询");
        return reqDto;
    }

    /**
     * The payment names the voucher by the number add returned and picks the channel by id. Only
     * an amount equal to the front money gets through.
     */
    private PayRequestReqDto payReq(String num, long amount, PayChannel payChannel) {
        PayRequestReqDto reqDto = new PayRequestReqDto();
        reqDto.setId(num);
        reqDto.setAmount(amount);
        reqDto.setPayChannelId(payChannel.getId());
        return reqDto;
    }

    /**
     * Reads the stored voucher by the user's corp and the number add returned.
     */
    private OrderForDiscount byNum(String num) {
        return orderForDiscountMapper.selectByCorpIdAndNum(user.getCorpId(), num);
    }

    /**
     * Sell a front-money voucher to a new student, list it, see its detail and collection
     * info, edit it, mark an old student's mobile, and make a call batch of the listed students.
     */
    @Test
    void sellsAndManagesDiscountOrder() {
        // A new mobile keeps this student free of earlier vouchers, since a student may hold only
        // one bought or paying voucher.
        String mobile = freshMobile();
        String num = orderForDiscountService.add(addReq(mobile));
        OrderForDiscount sold = byNum(num);
        // A newly sold voucher is at pay status 1, which the list shows as unpaid, while
        // realPayAmount already carries the front money to be collected.
        assertEquals(Integer.valueOf(1), sold.getPayStatus());
        assertEquals(Long.valueOf(FRONT_MONEY), sold.getRealPayAmount());
        assertEquals(bizUnitCode, sold.getBizUnitCode());
        assertEquals(user.getUserNodeId(), sold.getSalesNodeId());
        Student student = studentMapper.selectByPrimaryKey(sold.getStudentId());
        assertEquals(mobile, student.getMobile());

        // list writes its total back into the PageDto it was given, which is why the count is read
        // from pageDto after the call.
        OrderForDiscountListReqDto listReq = new OrderForDiscountListReqDto();
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        listReq.setPageDto(pageDto);
        List<OrderForDiscountListRespDto> rows = orderForDiscountService.list(listReq);
        assertEquals(1, rows.size());
        assertEquals(num, rows.get(0).getId());
        assertEquals("公务员", rows.get(0).getBizUnitName());
        assertEquals("未支付", rows.get(0).getPayStatusDesc());
        assertEquals(Long.valueOf(FRONT_MONEY), rows.get(0).getFrontMoney());
        // The list masks the mobile, while the detail below returns it whole.
        assertEquals(BaseUtils.maskMobile(mobile), rows.get(0).getMobile());
        assertEquals(Integer.valueOf(1), pageDto.getCount());

        StrIdDto id = new StrIdDto();
        id.setId(num);
        // detail and getSimpleInfo both take the voucher number wrapped in a StrIdDto.
        // getSimpleInfo answers here because nothing is paid or in payment yet; the rules test
        // shows its refusals.
        OrderDetailRespDto detail = orderForDiscountService.detail(id);
        assertEquals(mobile, detail.getStudentDto().getMobile());
        assertEquals(discount.getDiscountNo(), detail.getDiscountListRespDtos().get(0).getDiscountNo());
        assertEquals("公务员", detail.getDiscountListRespDtos().get(0).getBizUnitName());
        assertEquals(Long.valueOf(FRONT_MONEY), detail.getOrderDto().getShouldPayAmount());
        assertEquals(Long.valueOf(FRONT_MONEY), orderForDiscountService.getSimpleInfo(id).getFrontMoney());

        OrderForDiscountModReqDto modReq = new OrderForDiscountModReqDto();
        modReq.setOrderNo(num);
        modReq.setRemark("已电话回访");
        // The edit reuses the add request's student and sets the stored student id, so mod renames
        // that same student row.
        StudentDto studentDto = addReq(mobile).getStudentDto();
        studentDto.setId(student.getId());
        studentDto.setName("王五五");
        modReq.setStudentDto(studentDto);
        orderForDiscountService.mod(modReq);
        assertEquals("已电话回访", byNum(num).getRemark());
        assertEquals("王五五", studentMapper.selectByPrimaryKey(student.getId()).getStudentName());

        AddOldStudentDiscountMobileDto oldStudent = new AddOldStudentDiscountMobileDto();
        oldStudent.setMobile(mobile);
        // The first call records the mobile. Recording the same mobile again is refused, so the
        // second call must throw.
        orderForDiscountService.addOldStudentDiscountMobile(oldStudent);
        assertNotNull(xbbMobileMapper.queryByMobile(user.getCorpId(), mobile));
        assertThrows(BusinessException.class, () -> orderForDiscountService.addOldStudentDiscountMobile(oldStudent));

        OrderForDiscountListReqDto callReq = new OrderForDiscountListReqDto();
        callReq.setIsSelectAll(0);
        callReq.setBindingIds(new ArrayList<>(Collections.singletonList(num)));
        // The call batch names the voucher by its number in bindingIds, and the test checks only
        // that a batch id comes back.
        assertNotNull(orderForDiscountService.phoneBatchId(callReq));
    }

    /**
     * The front money is collected through the pay center; its paid message finishes the
     * voucher (paid, sale counted, pay report) and the student can then use it.
     */
    @Test
    void paysDiscountOrderThroughPayCenter() throws InterruptedException {
        // Pay settings and a channel of type 2 make pay leave a pending record, unlike the type 0
        // channel in the rules test, which marks the voucher paid at once.
        paySetting();
        PayChannel wechat = payChannel("微信扫码", 2);
        String mobile = freshMobile();
        String num = orderForDiscountService.add(addReq(mobile));

        // An online payment leaves a pay record in status 2 and the voucher still at pay status 1
        // until the paid message is consumed.
        PayRecord payRecord = orderForDiscountService.pay(payReq(num, FRONT_MONEY, wechat));
        assertEquals(Integer.valueOf(2), payRecord.getStatus());
        assertEquals(Integer.valueOf(1), byNum(num).getPayStatus());
        // The pay center marks the trade paid before the message is sent. The message carries only
        // the record's outTradeNum and the uniqueId.
        payOrderServiceStandIn.markPaid(payRecord.getOutTradeNum());
        PayMessageDto message = new PayMessageDto();
        message.setOrderNum(payRecord.getOutTradeNum());
        // The consume record is looked up by topic and this uniqueId, so the wait watches for this
        // one message.
        String uniqueId = "o2-" + fresh();
        message.setUniqueId(uniqueId);
        kafkaTemplate.send("pay_message", JSON.toJSONString(message));

        // Waits for this message's consume record to reach status 2. Without the wait, the checks
        // below would race the consumer.
        await(() -> {
            MsgConsumeRecord consumed = msgConsumeRecordMapper.getByTopicAndUnqTag("pay_message", uniqueId);
            return consumed != null && consumed.getStatus() == 2;
        });
        // After consumption the voucher and its pay record both stand at 3, and saleCount goes
        // from 0 to 1.
        assertEquals(Integer.valueOf(3), byNum(num).getPayStatus());
        assertEquals(Integer.valueOf(3), payRecordMapper.selectByPrimaryKey(payRecord.getId()).getStatus());
        assertEquals(Integer.valueOf(1), discountMapper.selectByPrimaryKey(discount.getId()).getSaleCount());
        // The report is found by example, matching only on the voucher number, and holds the
        // amount and the channel name.
        DiscountPayReport report = new DiscountPayReport();
        report.setDiscountOrderNo(num);
        DiscountPayReport paidReport = discountPayReportMapper.selectOne(report);
        assertEquals(Long.valueOf(FRONT_MONEY), paidReport.getShouldPayAmount());
        assertEquals("微信扫码", paidReport.getPayChannelName());

        MobileReqDto mobileReq = new MobileReqDto();
        mobileReq.setMobile(mobile);
        // Once paid, the voucher is listed as purchased for the student's mobile. The entry points
        // back to the voucher's row id, not its number.
        List<DiscountListRespDto> purchased = orderForDiscountService.purchasedDiscount(mobileReq);
        assertEquals(1, purchased.size());
        assertEquals(byNum(num).getId(), purchased.get(0).getOrderForDiscountId());
    }

    /**
     * A voucher is sold only for an enabled front-money discount at its own front money, collected only in full and
     * once; a student holds one voucher at a time, and none is collected while a payment is in progress.
     */
    @Test
    void discountOrderRulesRefuse() {
        // The wrong-money and disabled checks run before paySetting, so add refuses them without
        // any pay configuration.
        String mobile = freshMobile();
        OrderForDiscountAddReqDto wrongMoney = addReq(mobile);
        wrongMoney.setFrontMoney(FRONT_MONEY - 1);
        assertEquals("定金金额不正确",
                assertThrows(BusinessException.class, () -> orderForDiscountService.add(wrongMoney)).getMessage());
        // The disabled flag is written to the row and then turned back on, since every later add
        // in this test needs the discount enabled.
        discount.setIsEnabled(0);
        discountMapper.updateByPrimaryKeySelective(discount);
        assertEquals("优惠已被禁用",
                assertThrows(BusinessException.class, () -> orderForDiscountService.add(addReq(mobile))).getMessage());
        discount.setIsEnabled(1);
        discountMapper.updateByPrimaryKeySelective(discount);

        paySetting();
        PayChannel wechat = payChannel("微信扫码", 2);
        // This add succeeds with the same mobile because the refused adds above saved nothing.
        String num = orderForDiscountService.add(addReq(mobile));
        StrIdDto id = new StrIdDto();
        id.setId(num);
        // Half the front money (25_000) is refused, because collection must be the full front
        // money at once.
        assertEquals("收款金额需等于优惠的定金",
                assertThrows(BusinessException.class,
                        () -> orderForDiscountService.pay(payReq(num, FRONT_MONEY / 2, wechat))).getMessage());
        // This full online payment stays in progress. It blocks both the collection info and a
        // second voucher for the same mobile.
        orderForDiscountService.pay(payReq(num, FRONT_MONEY, wechat));
        assertEquals("存在进行中的支付单,暂不能发起收款",
                assertThrows(BusinessException.class, () -> orderForDiscountService.getSimpleInfo(id)).getMessage());
        assertEquals("该学员已存在已购买/支付中的定金优惠",
                assertThrows(BusinessException.class, () -> orderForDiscountService.add(addReq(mobile))).getMessage());

        // 线下收款（渠道类型 0）直接记为已支付
        String otherNum = orderForDiscountService.add(addReq(freshMobile()));
        // A new mobile is needed because the first student already holds a voucher in payment. A
        // type 0 channel finishes the payment at once, with pay status 3.
        orderForDiscountService.pay(payReq(otherNum, FRONT_MONEY, payChannel("现金", 0)));
        assertEquals(Integer.valueOf(3), byNum(otherNum).getPayStatus());
        StrIdDto otherId = new StrIdDto();
        otherId.setId(otherNum);
        // A paid voucher refuses both collection info and a further payment, each with its own
        // message.
        assertEquals("已支付完无需再收款",
                assertThrows(BusinessException.class, () -> orderForDiscountService.getSimpleInfo(otherId)).getMessage());
        assertEquals("已支付完无需再支付",
                assertThrows(BusinessException.class,
                        () -> orderForDiscountService.pay(payReq(otherNum, FRONT_MONEY, wechat))).getMessage());
    }
}
