/*
 * Tests two flows: a mini-app student changing mobile number after passing an image captcha and
 * SMS codes for both numbers, and staff dismission handing the leaving user's classes and orders,
 * including ones only shared with them, to a successor. The SMS service keeps every message it
 * sends, and smsCode reads the code back from the latest message to a number instead of predicting
 * it. The captcha is placed in Redis under the configured prefix plus the student's token, and the
 * current student is set through StudentLoginUtils before any mini-app call.
 */
package cn.mirevo.trade.teach;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.utils.StudentLoginUtils;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderShare;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderShareMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassShare;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassShareMapper;
import cn.mirevo.trade.sal.student.service.MiniAppStudentService;
import cn.mirevo.trade.sal.student.service.dto.req.MiniAppChangeMobileReqDto;
import cn.mirevo.trade.sal.user.dto.DismissionReqDto;
import cn.mirevo.trade.sal.user.service.UserService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.kuaike.scrm.common.service.impl.ScrmSmsServiceStandIn;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

import javax.annotation.Resource;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class TeachStudentUserTest extends TeachTestBase {

    @Resource
    private MiniAppStudentService miniAppStudentService;
    @Resource
    private UserService userService;
    @Resource
    private ScrmSmsServiceStandIn smsService;
    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Resource
    private ClassShareMapper classShareMapper;
    @Resource
    private OrderShareMapper orderShareMapper;
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /** The SMS code last sent to the mobile. */
    private String smsCode(String mobile) {
        // Scans from the newest message backwards, so after a resend the latest code is used; the
        // first run of six digits in that message is taken as the code.
        List<ScrmSendSmsReqDto> sent = smsService.getSentSms();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (mobile.equals(sent.get(i).getMobile())) {
                Matcher m = Pattern.compile("\\d{6}").matcher(sent.get(i).getContent());
                assertTrue(m.find());
                return m.group();
            }
        }
        // Reached only when no message was sent to this mobile.
        throw new AssertionError("no SMS to " + mobile);
    }

    @Test
    void studentChangesMobileWithImageAndSmsCodes() {
        CurrentUserInfo staff = signIn();
        Fixture f = classWithOrders(1, 1);
        Order order = f.orders.get(0);
        String fromMobile = order.getMobile();
        // Adds next() modulo one billion to 14_000_000_000, giving an 11-digit number that starts
        // with 14 when next() is not negative; next() = 1234 gives 14000001234.
        String toMobile = String.valueOf(14_000_000_000L + next() % 1_000_000_000L);

        CurrentStudentInfo student = new CurrentStudentInfo();
        student.setId(order.getStudentId());
        student.setMobile(fromMobile);
        student.setToken("stu-token-" + next());
        student.setBizId(staff.getBizId());
        student.setCorpId(staff.getCorpId());
        StudentLoginUtils.setCurrentStudent(student);
        // The expected image captcha for this student's token is placed in Redis so getVerifyCode
        // can be checked against it.
        redisTemplate.opsForValue().set(redisKeyPrefix + "stu_kaptcha:" + student.getToken(), "ab12");

        // The checks run in order: a wrong captcha is rejected, the right captcha still fails
        // until SMS is opened for the biz, and a second send to the same mobile right away is
        // refused. Sending to a different mobile is still allowed.
        assertEquals("图形验证码不正确", assertThrows(BusinessException.class,
                () -> miniAppStudentService.getVerifyCode(fromMobile, "zz99", null, null)).getMessage());
        assertEquals("未开通短信服务", assertThrows(BusinessException.class,
                () -> miniAppStudentService.getVerifyCode(fromMobile, "ab12", null, null)).getMessage());
        smsService.openSms(staff.getBizId());
        miniAppStudentService.getVerifyCode(fromMobile, "ab12", null, null);
        assertEquals("验证码已发送请稍后尝试", assertThrows(BusinessException.class,
                () -> miniAppStudentService.getVerifyCode(fromMobile, "ab12", null, null)).getMessage());
        miniAppStudentService.getVerifyCode(toMobile, "ab12", null, null);

        MiniAppChangeMobileReqDto req = new MiniAppChangeMobileReqDto();
        req.setFromMobile(fromMobile);
        req.setToMobile(toMobile);
        // Picks a code sure to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        req.setVerifyFormCode(smsCode(fromMobile).equals("000000") ? "111111" : "000000");
        req.setVerifyToCode(smsCode(toMobile));
        assertEquals("原手机号短信验证码不正确", assertThrows(BusinessException.class,
                () -> miniAppStudentService.changeMobile(req, null, null)).getMessage());
        req.setVerifyFormCode(smsCode(fromMobile));
        miniAppStudentService.changeMobile(req, null, null);

        // The change creates or finds a student for the new mobile that points back to the old
        // student, and moves the order, its mobile and its class link to that student.
        Student toStudent = studentMapper.selectByCorpIdAndMobile(staff.getCorpId(), toMobile);
        assertEquals(order.getStudentId(), toStudent.getFromStudentId());
        Order moved = orderMapper.selectByPrimaryKey(order.getId());
        assertEquals(toStudent.getId(), moved.getStudentId());
        assertEquals(toMobile, moved.getMobile());
        assertEquals(Sets.newHashSet(f.classInfo.getId()),
                classCourseOrderMapper.selectByCorpIdAndStudentIds(staff.getCorpId(), Lists.newArrayList(toStudent.getId())));
        assertTrue(classCourseOrderMapper.selectByCorpIdAndStudentIds(staff.getCorpId(),
                Lists.newArrayList(order.getStudentId())).isEmpty());
        // After a successful change the captcha key for the token is gone from Redis.
        assertEquals(null, redisTemplate.opsForValue().get(redisKeyPrefix + "stu_kaptcha:" + student.getToken()));
    }

    @Test
    void leavingStaffOrdersAndClassesAreSharedToSuccessor() {
        CurrentUserInfo staff = signIn();
        Fixture f = classWithOrders(1, 1);
        // Offsetting the staff id by 100000 gives a successor id used only as a number here; the
        // shared class and order use successor + 1, so neither the leaving user nor the successor
        // owns them.
        Long successor = staff.getId() + 100_000;
        // 别人建的、分享给离职人的班级和订单也一并交接
        ClassInfo shared = addClass(classReq(f.course, f.stage));
        shared.setCreateBy(successor + 1);
        classInfoMapper.updateByPrimaryKey(shared);
        // The class is shared to the leaving user, so the handover must include it even though
        // that user did not create it.
        ClassShare classShare = new ClassShare();
        classShare.setBizId(staff.getBizId());
        classShare.setCorpId(staff.getCorpId());
        classShare.setClassId(shared.getId());
        classShare.setShareUserId(staff.getId());
        classShareMapper.insertSelective(classShare);
        Order sharedOrder = paidOrder(f.course, f.stage.getSubjectUnitStageId());
        sharedOrder.setSalesId(successor + 1);
        orderMapper.updateByPrimaryKey(sharedOrder);
        // The order is shared to the leaving user in the same way, with another user as its sales
        // owner.
        OrderShare orderShare = new OrderShare();
        orderShare.setBizId(staff.getBizId());
        orderShare.setCorpId(staff.getCorpId());
        orderShare.setOrderId(sharedOrder.getId());
        orderShare.setShareUserId(staff.getId());
        orderShareMapper.insertSelective(orderShare);

        DismissionReqDto req = new DismissionReqDto();
        req.setFromUserId(staff.getId());
        req.setToUserId(successor);
        // Dismission runs twice; the successor still ends with exactly two class share rows, so
        // the repeat does not add duplicate shares.
        userService.dismission(req);
        userService.dismission(req);
        // The successor receives both the leaving user's own fixture class and the class only
        // shared to them; orders are handed over the same way.
        assertEquals(Sets.newHashSet(f.classInfo.getId(), shared.getId()),
                new HashSet<>(classShareMapper.queryClassIdsByShareUserId(staff.getBizId(), successor)));
        assertEquals(2, classShareMapper.queryListByCurrentUserId(staff.getBizId(), successor).size());
        assertEquals(Sets.newHashSet(f.orders.get(0).getId(), sharedOrder.getId()),
                new HashSet<>(orderShareMapper.queryOrderIdsByShareUserId(staff.getBizId(), successor)));
    }
}
