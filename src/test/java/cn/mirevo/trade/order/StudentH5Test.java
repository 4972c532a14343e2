/*
 * Tests the student-facing H5 flow. The @BeforeEach step inserts a student, product, course,
 * unpaid order, order-course row and contract SMS link, opens a 公众号支付 channel and the pay setting,
 * and then clears the current staff user, so later calls rely only on the MockHttpSession.
 * userAuthRedirect ties an openId, app id and corp to the session. studentLoginService checks the
 * picture code held in the session, sends an SMS code and binds the student's mobile; the test
 * reads that code back from ScrmSmsServiceStandIn's sent list. orderForCService then lists, shows,
 * pays and cancels within that session. The calls have to run in order: redirect, picture code,
 * SMS opened, code sent, bind, then the order calls.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContractSms;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractSmsMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.order.req.OrderPayForCReqDto;
import cn.mirevo.trade.sal.order.req.StudentBindMobileReqDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailForCRespDto;
import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.resp.OrderPayForCRespDto;
import cn.mirevo.trade.sal.order.service.OrderForCService;
import cn.mirevo.trade.sal.order.service.StudentLoginService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.kuaike.scrm.common.service.impl.ScrmSmsServiceStandIn;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import javax.annotation.Resource;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class StudentH5Test extends CorpTestBase {

    /**
     * The session attribute that holds the picture code; the tests put "k7p2" there before asking
     * for an SMS code.
     */
    private static final String KAPTCHA_KEY = "CLIENT_KAPTCHA_KEY";

    @Resource
    private OrderForCService orderForCService;
    @Resource
    private StudentLoginService studentLoginService;
    @Resource
    private ScrmSmsServiceStandIn scrmSmsService;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private OrderContractSmsMapper orderContractSmsMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    /**
     * The page that userAuthRedirect is expected to redirect to when the student has not yet bound
     * a mobile.
     */
    @Value("${trade.order.bindMobileUrl}")
    private String bindMobileUrl;

    private Student student;
    private Order order;
    private String contractLinkNum;
    private String openId;
    /**
     * A new session for each test; it carries the student's login through every H5 call.
     */
    private MockHttpSession session;

    /**
     * 课程顾问给学员报了一个未付款的订单（公众号支付渠道与支付中心已开通），随后学员在公众号里打开 H5
     */
    @BeforeEach
    void unpaidOrderOfStudent() {
        student = new Student();
        student.setBizId(user.getBizId());
        student.setCorpId(user.getCorpId());
        student.setStudentName("蒋五");
        student.setMobile(freshMobile());
        student.setGender(1);
        studentMapper.insertSelective(student);
        Product product = new Product();
        product.setBizId(user.getBizId());
        product.setCorpId(user.getCorpId());
        product.setName("事业单位面试班");
        product.setProtocolCode("F");
        // The order total is set to the same 800_000, and with nothing paid the remaining amount
        // is also 800_000.
        product.setPrice(800_000L);
        product.setFrontMoney(0L);
        product.setClassHour(24F);
        productMapper.insertSelective(product);
        Course course = new Course();
        course.setBizId(user.getBizId());
        course.setCorpId(user.getCorpId());
        course.setProductId(product.getId());
        course.setCourseCode("H5C" + fresh());
        course.setCourseName("事业单位面试班（周末）");
        course.setStartDate(new Date());
        course.setStatus(1);
        courseMapper.insertSelective(course);
        order = new Order();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        order.setOrderNo("H5" + fresh());
        order.setStudentId(student.getId());
        order.setMobile(student.getMobile());
        order.setOrderType(0);
        order.setProtocolCode("F");
        order.setTotalAmount(800_000L);
        order.setStayFee(0L);
        order.setDiscountAmount(0L);
        order.setPaidAmount(0L);
        order.setCarriedAmount(0L);
        order.setPriceSpreadAmount(0L);
        order.setPayStatus(1);
        order.setRefundStatus(1);
        order.setSalesId(user.getId());
        order.setIsDeleted(0);
        orderMapper.insertSelective(order);
        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setBizId(user.getBizId());
        orderCourse.setCorpId(user.getCorpId());
        orderCourse.setOrderId(order.getId());
        orderCourse.setProductId(product.getId());
        orderCourse.setCourseId(course.getId());
        orderCourse.setPositionId(0L);
        orderCourse.setBizUnitCode(bizUnitCode);
        orderCourseMapper.insertSelective(orderCourse);
        // The contract page is opened by this link number, without any session.
        contractLinkNum = "N" + fresh();
        OrderContractSms link = new OrderContractSms();
        link.setBizId(user.getBizId());
        link.setCorpId(user.getCorpId());
        link.setOrderNo(order.getOrderNo());
        link.setNum(contractLinkNum);
        link.setType(2);
        link.setUsedType(1);
        link.setMobile(student.getMobile());
        link.setContent("");
        link.setSmsTaskDetailId(0L);
        orderContractSmsMapper.insertSelective(link);
        payChannel("公众号支付", 3);
        paySetting();

        // The H5 calls must not find a staff user, only the session built by userAuthRedirect.
        LoginUtils.setCurrentUser(null);
        openId = "oid-" + fresh();
        session = new MockHttpSession();
    }

    private String smsCodeSentTo(String mobile) {
        // Scans every SMS sent and keeps the last six-digit code sent to the mobile, so a later
        // code replaces an earlier one; returns null if none was sent.
        Pattern code = Pattern.compile("您的验证码是(\\d{6})");
        String found = null;
        for (ScrmSendSmsReqDto sms : scrmSmsService.getSentSms()) {
            Matcher matcher = code.matcher(sms.getContent());
            if (mobile.equals(sms.getMobile()) && matcher.find()) {
                found = matcher.group(1);
            }
        }
        return found;
    }

    private StudentBindMobileReqDto bindReq(String mobile, String verifyCode) {
        StudentBindMobileReqDto reqDto = new StudentBindMobileReqDto();
        reqDto.setMobile(mobile);
        reqDto.setVerifyCode(verifyCode);
        return reqDto;
    }

    /**
     * The official-account OAuth opens a session and sends the student to bind a mobile; the SMS code binds
     * the student; the student sees its orders, their detail and the contract page, starts a WeChat JS-API payment
     * and cancels it; leaving ends the session.
     */
    @Test
    void studentBindsMobileSeesOrdersAndPays() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Opens the session for openId under the app id "wx-app" and stores corp data for it,
        // which getRedisStoreData reads back.
        orderForCService.userAuthRedirect(user.getBizId(), "wx-app", openId, user.getCorpId(), response, session);
        assertEquals(bindMobileUrl, response.getRedirectedUrl());
        assertEquals(user.getCorpId(), orderForCService.getRedisStoreData(session).get("corpId"));

        // getVerifyCode compares the picture code against this session attribute.
        session.setAttribute(KAPTCHA_KEY, "k7p2");
        // Without this step, getVerifyCode refuses with 未开通短信服务.
        scrmSmsService.openSms(user.getBizId());
        MockHttpServletRequest request = new MockHttpServletRequest();
        studentLoginService.getVerifyCode(student.getMobile(), "k7p2", request, session);
        // Binding with the code just sent writes the session's openId onto the student.
        studentLoginService.bindMobile(bindReq(student.getMobile(), smsCodeSentTo(student.getMobile())), session);
        assertEquals(openId, studentMapper.selectByPrimaryKey(student.getId()).getOfficialOpenId());

        List<OrderListRespDto> orders = orderForCService.list(session);
        assertEquals(1, orders.size());
        assertEquals(order.getOrderNo(), orders.get(0).getOrderNo());
        assertEquals("事业单位面试班（周末）", orders.get(0).getCourseName());
        assertEquals(Long.valueOf(800_000L), orders.get(0).getRemainAmount());
        // The order is unpaid and no collection is open, so the student may start a payment.
        assertTrue(orders.get(0).getCanPayRequest());
        StrIdDto orderNo = new StrIdDto();
        orderNo.setId(order.getOrderNo());
        OrderDetailRespDto detail = orderForCService.orderDetail(orderNo, session);
        assertEquals(order.getOrderNo(), detail.getOrderDto().getOrderNo());
        assertEquals(student.getMobile(), detail.getStudentDto().getMobile());
        StrIdDto linkNum = new StrIdDto();
        linkNum.setId(contractLinkNum);
        OrderDetailForCRespDto contractPage = orderForCService.detail(linkNum);
        assertEquals("事业单位面试班（周末）", contractPage.getCourseName());
        // The contract page reports that the contract can be signed.
        assertEquals(Integer.valueOf(1), contractPage.getIsCanSign());

        OrderPayForCReqDto payReq = new OrderPayForCReqDto();
        payReq.setOrderNo(order.getOrderNo());
        // A part payment of 300_000 of the 800_000 total.
        payReq.setAmount(300_000L);
        OrderPayForCRespDto pay = orderForCService.payOrder(payReq, session, request);
        PayRecord payRecord = payRecordMapper.selectByPrimaryKey(pay.getPayId());
        assertEquals(Integer.valueOf(2), payRecord.getStatus());
        assertEquals(Long.valueOf(300_000L), payRecord.getAmount());
        JSONObject payData = JSON.parseObject(pay.getPayData());
        // The JS-API data uses the app id from the redirect and a package of "prepay_id=" plus the
        // pay center's trade number.
        assertEquals("wx-app", payData.getString("appId"));
        assertEquals("prepay_id=" + payRecord.getOutTradeNum(), payData.getString("package"));
        // The open collection is expected to set the order's pay status to 2; after the cancel it
        // goes back to 1.
        assertEquals(Integer.valueOf(2), orderForCService.list(session).get(0).getPayStatus());
        IdDto payId = new IdDto();
        payId.setId(pay.getPayId());
        MockHttpSession otherSession = new MockHttpSession();
        // A second session for a different openId, so the same pay id belongs to another student.
        orderForCService.userAuthRedirect(user.getBizId(), "wx-app", "oid-" + fresh(), user.getCorpId(),
                new MockHttpServletResponse(), otherSession);
        assertEquals("支付记录不存在", assertThrows(BusinessException.class,
                () -> orderForCService.cancelPay(payId, otherSession)).getMessage());
        assertEquals(Integer.valueOf(2), payRecordMapper.selectByPrimaryKey(pay.getPayId()).getStatus());
        orderForCService.cancelPay(payId, session);
        assertEquals(Integer.valueOf(5), payRecordMapper.selectByPrimaryKey(pay.getPayId()).getStatus());
        assertEquals(Integer.valueOf(1), orderForCService.list(session).get(0).getPayStatus());

        // getSession returns data containing the openId and ends the session, so the next list
        // call is refused with 请先登录.
        assertTrue(orderForCService.getSession(session).contains(openId));
        assertEquals("请先登录",
                assertThrows(BusinessException.class, () -> orderForCService.list(session)).getMessage());
    }

    /**
     * Binding needs the picture code, the business's SMS service and the SMS code just sent: a wrong code is
     * refused and spends the code; a second code is not sent within ten minutes.
     */
    @Test
    void mobileBindingRules() throws Exception {
        // Before any redirect the session has no student, so binding is refused.
        assertEquals("请先登录", assertThrows(BusinessException.class,
                () -> studentLoginService.bindMobile(bindReq(student.getMobile(), "123456"), session)).getMessage());
        orderForCService.userAuthRedirect(user.getBizId(), "wx-app", openId, user.getCorpId(),
                new MockHttpServletResponse(), session);
        MockHttpServletRequest request = new MockHttpServletRequest();
        session.setAttribute(KAPTCHA_KEY, "k7p2");
        String mobile = student.getMobile();
        // A picture code other than the one in the session is refused.
        assertEquals("图形验证码不正确", assertThrows(BusinessException.class,
                () -> studentLoginService.getVerifyCode(mobile, "xxxx", request, session)).getMessage());
        // The picture code is right, but SMS is not yet opened for the business.
        assertEquals("未开通短信服务", assertThrows(BusinessException.class,
                () -> studentLoginService.getVerifyCode(mobile, "k7p2", request, session)).getMessage());

        scrmSmsService.openSms(user.getBizId());
        studentLoginService.getVerifyCode(mobile, "k7p2", request, session);
        // The picture code is set again so that the second request passes its check, leaving the
        // ten-minute resend rule as the only reason for the refusal.
        session.setAttribute(KAPTCHA_KEY, "k7p2");
        assertEquals("验证码已发送请稍后尝试", assertThrows(BusinessException.class,
                () -> studentLoginService.getVerifyCode(mobile, "k7p2", request, session)).getMessage());
        // Picks a code whose first digit differs from the one sent: a sent 153829 gives 200000,
        // and a sent 907311 gives 100000.
        String wrongCode = "1".equals(smsCodeSentTo(mobile).substring(0, 1)) ? "200000" : "100000";
        assertEquals("短信验证码不正确", assertThrows(BusinessException.class,
                () -> studentLoginService.bindMobile(bindReq(mobile, wrongCode), session)).getMessage());
        // The wrong attempt used up the code, so even the correct code is now refused as expired.
        assertEquals("短信验证码已过期，请重新获取", assertThrows(BusinessException.class,
                () -> studentLoginService.bindMobile(bindReq(mobile, smsCodeSentTo(mobile)), session)).getMessage());
        // None of the refused attempts bound the openId to the student.
        assertEquals(null, studentMapper.selectByPrimaryKey(student.getId()).getOfficialOpenId());
    }
}
