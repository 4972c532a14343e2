/*
 * Lets a logged-in student move their account to a new mobile number after proving control of both
 * numbers. getVerifyCode checks an image captcha stored in Redis under the login token, then sends
 * a six-digit SMS code and stores it in Redis under the mobile for ten minutes. changeMobile,
 * called once codes were sent to both numbers, compares the submitted codes with those Redis
 * entries, finds or creates the student record for the new number, and repoints the old record's
 * orders and class-course rows to it.
 */
package cn.mirevo.trade.sal.student.service.impl;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.MobileUtils;
import cn.mirevo.trade.common.utils.StudentLoginUtils;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.sal.student.service.MiniAppStudentService;
import cn.mirevo.trade.sal.student.service.dto.req.MiniAppChangeMobileReqDto;

import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class MiniAppStudentServiceImpl implements MiniAppStudentService {
    @Autowired
    private StudentMapper studentMapper;

    @Resource
    private OrderMapper orderMapper;

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Resource
    private ScrmSmsService scrmSmsService;
    /**
     * Source of digits for the SMS codes built by the private getVerifyCode.
     */
    private final Random random = new SecureRandom();
    /**
     * 同官网的验证码模版
     */
    @Value("${official.login.content}")
    private String verifySmsContent;

    /**
     * The student insert or update and the order and class-course updates all run inside one
     * Spring transaction.
     */
    @Override
    @Transactional
    public void changeMobile(MiniAppChangeMobileReqDto reqDto, HttpServletRequest request, HttpSession session) {
        // 获取登录信息
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        // A login with no bound mobile has nothing to change, so it is refused before any lookup.
        if (StringUtils.isEmpty(studentInfo.getMobile())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户未绑定手机号，不能修改手机号");
        }
        // Passes when the bound mobile equals either submitted number: with bound A, from A to B
        // and from B to A both pass, while from B to C is rejected.
        if (!studentInfo.getMobile().equals(reqDto.getFromMobile()) && !studentInfo.getMobile().equals(reqDto.getToMobile())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "用户绑定手机号与原号或新号不匹配，不能修改操作");
        }
        log.info("changeMobile, studentInfo:{}", studentInfo.getId());

        // 参数校验
        reqDto.validateParams();

        // Built here but used only at the end, where the captcha entry checked by getVerifyCode
        // for this token is deleted.
        String kaptchaRedisKey = redisKeyPrefix + "stu_kaptcha:" + studentInfo.getToken();

        // 判断验证码是否一致
        String verifyFromMobileCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + reqDto.getFromMobile();
        // getVerifyCode stores each sent code under this same key for ten minutes, so a missing
        // value means the code expired or was never sent.
        Object existsVerifyFromMobileCode = redisTemplate.opsForValue().get(verifyFromMobileCodeRedisKey);
        if (existsVerifyFromMobileCode == null) {
            log.info("根据redisKey:{}未查询到验证码", verifyFromMobileCodeRedisKey);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "原手机号短信验证码已过期，请重新获取");
        }
        if (!existsVerifyFromMobileCode.equals(reqDto.getVerifyFormCode())) {
            log.info("verifyFromMobileCode:{}不想等", reqDto.getVerifyFormCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "原手机号短信验证码不正确");
        }

        // Same check for the new number; both codes must be present and match before anything is
        // written.
        String verifyToMobileCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + reqDto.getToMobile();
        Object existsVerifyToMobileCode = redisTemplate.opsForValue().get(verifyToMobileCodeRedisKey);
        if (existsVerifyToMobileCode == null) {
            log.info("根据redisKey:{}未查询到验证码", verifyToMobileCodeRedisKey);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新手机号短信验证码已过期，请重新获取");
        }
        if (!existsVerifyToMobileCode.equals(reqDto.getVerifyToCode())) {
            log.info("verifyToMobileCode:{}不想等", reqDto.getVerifyToCode());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新手机号短信验证码不正确");
        }

        // 查询学员信息
        Student fromStudent = studentMapper.selectByCorpIdAndMobile(studentInfo.getCorpId(), reqDto.getFromMobile());
        // Both lookups are scoped by the login's corpId as well as the mobile.
        Student toStudent = studentMapper.selectByCorpIdAndMobile(studentInfo.getCorpId(), reqDto.getToMobile());

        if (fromStudent == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "原手机号在系统中不存在");
        }

        // No record owns the new number yet, so one is created from the old record's profile,
        // linked back to it through fromStudentId.
        if (toStudent == null) {
            Student student = buildStudent(fromStudent, reqDto.getToMobile());
            studentMapper.insertSelective(student);
            toStudent = student;
        } else {
            // 更新toStudent
            toStudent.setFromStudentId(fromStudent.getId());
            if (StringUtils.isBlank(toStudent.getStudentName())) {
                toStudent.setStudentName(fromStudent.getStudentName());
            }
            if (StringUtils.isBlank(toStudent.getIdNo())) {
                toStudent.setIdNo(fromStudent.getIdNo());
            }
            if (StringUtils.isBlank(toStudent.getAddress())) {
                toStudent.setAddress(fromStudent.getAddress());
            }
            if (toStudent.getGender() == null || toStudent.getGender() == 0) {
                toStudent.setGender(fromStudent.getGender());
            }
            studentMapper.updateByPrimaryKey(toStudent);
        }

        // 查询所有的订单ID，用于更新order
        List<Long> orderIds = orderMapper.selectOrderIdsByStudentId(studentInfo.getCorpId(), fromStudent.getId());
        log.info("订单将被更新，orderIds:{}, toStudentId:{}, toMobile:{}", orderIds, toStudent.getId(), reqDto.getToMobile());
        orderMapper.updateStudentIdByOrderIds(orderIds, toStudent.getId(), reqDto.getToMobile());

        // 查询fromStudent对应的所有班级ID，并更新StudentId
        Set<Long> classIds = classCourseOrderMapper.selectByCorpIdAndStudentIds(studentInfo.getCorpId(), Lists.newArrayList(fromStudent.getId()));
        log.info("班级将被更新，classIds:{}, fromStudentId: {}, toStudentId:{}", classIds, fromStudent.getId(), toStudent.getId());
        classCourseOrderMapper.updateStudentIdByClassIds(studentInfo.getCorpId(), classIds, fromStudent.getId(), toStudent.getId());

        // 删除图形验证码
        redisTemplate.delete(kaptchaRedisKey);
    }

    /**
     * Checks run in order: mobile format, non-blank captcha, captcha match, SMS enabled for the
     * biz, then no code already pending for this mobile.
     */
    @Override
    public void getVerifyCode(String mobile, String kaptcha, HttpServletRequest request, HttpSession session) {
        CurrentStudentInfo studentInfo = StudentLoginUtils.getCurrentStudent();
        log.info("getVerifyCode,currentStudentInfo:{},mobile:{}", studentInfo, mobile);
        boolean isMobile = MobileUtils.isPhone(mobile);
        if (!isMobile) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号格式不正确");
        }

        if (StringUtils.isBlank(kaptcha)) {
            log.info("kaptcha is blank");
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "图形验证码不能为空");
        }

        // 判断图形验证码是否一致
        String kaptchaText = null;
        // The captcha is keyed by the login token; with no stored value kaptchaText stays null and
        // any entered text fails the equals check.
        String kaptchaRedisKey = redisKeyPrefix + "stu_kaptcha:" + studentInfo.getToken();
        Object redisVal = redisTemplate.opsForValue().get(kaptchaRedisKey);

        if (Objects.nonNull(redisVal)) {
            kaptchaText = (String) redisVal;
        }

        if (!kaptcha.equals(kaptchaText)) {
            log.info("kaptcha:{},kaptchaText:{}不一致", kaptcha, kaptchaText);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "图形验证码不正确");
        }

        Boolean isOpenSms = scrmSmsService.isOpenSms(studentInfo.getBizId());
        if (!isOpenSms) {
            log.info("商户bizId:{}未开通短信服务", studentInfo.getBizId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未开通短信服务");
        }
        // 验证码是否发送
        String verifyCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + mobile;
        Object existsVerifyCode = redisTemplate.opsForValue().get(verifyCodeRedisKey);
        // A code still stored for this number blocks another send until its ten-minute expiry.
        if (existsVerifyCode != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后尝试");
        }

        // 生成验证码
        String verifyCode = getVerifyCode();

        // 发送验证码
        ScrmSendSmsReqDto scrmSendSmsReqDto = new ScrmSendSmsReqDto();
        scrmSendSmsReqDto.setBizId(studentInfo.getBizId());
        scrmSendSmsReqDto.setCorpId(studentInfo.getCorpId());
        // The configured template is filled by MessageFormat with the code as argument {0}.
        scrmSendSmsReqDto.setContent(MessageFormat.format(verifySmsContent, verifyCode));
        scrmSendSmsReqDto.setUserId(-1L);
        scrmSendSmsReqDto.setMobile(mobile);

        log.info("发送短信验证码,mobile:{}", mobile);
        try {
            scrmSmsService.sendNoticeSms(scrmSendSmsReqDto);
            // Stored only after the send call returns, so the code in Redis matches what was sent.
            redisTemplate.opsForValue().set(verifyCodeRedisKey, verifyCode, 10, TimeUnit.MINUTES);
        } catch (Exception e) {
            // Stored on failure too, so a retry for the same number is blocked by the pending-code
            // check for ten minutes.
            redisTemplate.opsForValue().set(verifyCodeRedisKey, verifyCode, 10, TimeUnit.MINUTES);
            log.info("发送短信验证码 req:{}发生异常：", scrmSendSmsReqDto, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码发送失败,请稍后重试");
        }
    }

    /**
     * Copies the old record's biz, corp, name, gender, ID number and address onto a new record
     * with the given mobile, a fresh num from idGen, audit users of -1 and one shared create and
     * update time.
     */
    private Student buildStudent(Student fromStudent, String mobile) {
        Student student = new Student();
        student.setNum(idGen.getNum());
        student.setBizId(fromStudent.getBizId());
        student.setCorpId(fromStudent.getCorpId());
        student.setStudentName(fromStudent.getStudentName());
        student.setMobile(mobile);
        student.setGender(fromStudent.getGender());
        student.setCreateBy(-1L);
        student.setUpdateBy(-1L);
        Date now = new Date();
        student.setCreateTime(now);
        student.setUpdateTime(now);
        student.setIdNo(fromStudent.getIdNo());
        student.setAddress(fromStudent.getAddress());
        student.setFromStudentId(fromStudent.getId());
        return student;
    }

    private static final int[] digit = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Builds six digits from random draws of 0 to 9; a 0 in the first place becomes 1, so the code
     * never starts with 0, e.g. draws 0,4,7,0,2,9 give 147029.
     */
    private String getVerifyCode() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int j = random.nextInt(10);
            // 确保首位数字不为0
            if (i == 0 && j == 0) {
                j = 1;
            }
            stringBuilder.append(digit[j]);
        }
        return stringBuilder.toString();
    }
}
