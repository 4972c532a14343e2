/*
 * Runs a two-step mobile binding for a logged-in student: one method checks an image code kept in
 * the HTTP session and texts a six-digit code, and the other checks that code and saves the
 * student record. Both methods read corpId and bizId from the session-backed map returned by
 * orderForCService, and both use the same Redis key built from the key prefix and the mobile
 * number. getVerifyCode must run before bindMobile, because only it writes the key. bindMobile
 * also needs an open ID already in the session.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.utils.MobileUtils;
import cn.mirevo.trade.dto.StudentInfoReqDto;
import cn.mirevo.trade.sal.order.req.StudentBindMobileReqDto;
import cn.mirevo.trade.sal.order.service.OrderForCService;
import cn.mirevo.trade.sal.order.service.StudentLoginService;
import cn.mirevo.trade.service.TradeStudentService;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmSmsService;
import com.kuaike.scrm.common.service.dto.req.ScrmSendSmsReqDto;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 学员登录相关服务
 */
@Service
public class StudentLoginServiceImpl implements StudentLoginService {

    private static final Logger log = LoggerFactory.getLogger(StudentLoginServiceImpl.class);

    @Resource
    private TradeStudentService tradeStudentService;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Resource
    private ScrmSmsService scrmSmsService;

    @Autowired
    private OrderForCService orderForCService;

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * Used as a MessageFormat pattern whose {0} placeholder receives the generated six-digit code.
     */
    @Value("${official.login.content}")
    private String verifySmsContent;

    private static final String CODE2SESSION_URL = "https://api.weixin.qq.com/sns/jscode2session?appid={0}&secret={1}" +
            "&grant_type=authorization_code&js_code={2}";

    /**
     * Maps a random index 0–9 to the digit appended to the code.
     */
    private static final int[] digit = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    private final Random random = new SecureRandom();

    /**
     * Session attribute holding the expected image-code text, read and later removed by
     * getVerifyCode.
     */
    private static final String CLIENT_KAPTCHA_KEY = "CLIENT_KAPTCHA_KEY";

    /**
     * Session attribute holding the open ID; bindMobile refuses to run while it is blank.
     */
    private static final String CLIENT_OAUTH_OPEN_ID = "CLIENT_OAUTH_OPEN_ID";
    /**
     * 获取验证码
     *
     * @param mobile  手机号
     * @param kaptcha 图形验证码
     */
    @Override
    public void getVerifyCode(String mobile, String kaptcha, HttpServletRequest request, HttpSession session) {
        log.info("get getVerifyCode mobile: {}, kaptcha: {}", mobile, kaptcha);
        boolean isMobile = MobileUtils.isPhone(mobile);
        if (!isMobile) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"手机号格式不正确");
        }
        if (StringUtils.isBlank(kaptcha)) {
            log.info("kaptcha is blank");
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"图形验证码不能为空");
        }
        // A missing session attribute leaves kaptchaText null, so the equals check below fails and
        // the request is rejected as an incorrect image code.
        String kaptchaText = null;
        Object redisVal = session.getAttribute(CLIENT_KAPTCHA_KEY);
        Map<String, String> redisStoreData = orderForCService.getRedisStoreData(session);
        String corpId = redisStoreData.get("corpId");
        // Long.parseLong throws NumberFormatException if bizId is absent or not numeric, before
        // any SMS check runs.
        Long bizId = Long.parseLong(redisStoreData.get("bizId"));
        if (Objects.nonNull(redisVal)) {
            kaptchaText = (String) redisVal;
        }
        if(!kaptcha.equals(kaptchaText)){
            log.info("kaptcha:{},kaptchaText:{}不一致",kaptcha,kaptchaText);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR,"图形验证码不正确");
        }
        // 判断该企业是否开通短信服务
        Boolean isOpenSms = scrmSmsService.isOpenSms(bizId);
        if (!isOpenSms) {
            log.info("商户bizId:{}未开通短信服务",bizId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"未开通短信服务");
        }
        // 判断是否在10分钟以内发送过验证码
        String verifyCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + mobile;
        // An existing key means a code sent under the 10-minute TTL is still live, so a resend for
        // the same mobile is refused until it expires or bindMobile deletes it.
        Object existsVerifyCode = redisTemplate.opsForValue().get(verifyCodeRedisKey);
        if (existsVerifyCode != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后尝试");
        }
        String verifyCode = getVerifyCode();
        ScrmSendSmsReqDto scrmSendSmsReqDto = new ScrmSendSmsReqDto();
        scrmSendSmsReqDto.setBizId(bizId);
        scrmSendSmsReqDto.setCorpId(corpId);
        scrmSendSmsReqDto.setContent(MessageFormat.format(verifySmsContent,verifyCode));
        scrmSendSmsReqDto.setUserId(NumberUtils.LONG_MINUS_ONE);
        scrmSendSmsReqDto.setMobile(mobile);
        log.info("发送短信验证码,mobile:{}", mobile);
        try {
            // The code is written to Redis only after the send returns without throwing, so a
            // failed send stores nothing and a retry is not blocked. The image code is removed
            // from the session only after this block succeeds, so after a failure the same image
            // code can be used again.
            scrmSmsService.sendNoticeSms(scrmSendSmsReqDto);
            // 保存验证码到redis
            redisTemplate.opsForValue().set(verifyCodeRedisKey, verifyCode, 10, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.info("发送短信验证码 req:{}发生异常：",scrmSendSmsReqDto,e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"验证码发送失败,请稍后重试");
        }
        // 短信发送成功后移除图形验证码
        session.removeAttribute(CLIENT_KAPTCHA_KEY);

    }


    /**
     * 绑定手机号
     *
     * @param req 绑定参数 需要校验验证码
     */
    @Override
    public void bindMobile(StudentBindMobileReqDto req, HttpSession session) {
        // The open ID must already be in the session; it is stored as the student's official open
        // ID.
        String openId = (String) session.getAttribute(CLIENT_OAUTH_OPEN_ID);
        if (StringUtils.isBlank(openId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请先登录");
        }

        Map<String, String> redisStoreData = orderForCService.getRedisStoreData(session);
        String corpId = redisStoreData.get("corpId");
        Long bizId = Long.parseLong(redisStoreData.get("bizId"));
        String appId = redisStoreData.get("appId");
        String unionId = redisStoreData.get("unionId");
        log.info("bindMobile,req:{},openId:{}, appId: {}",req,openId,appId);
        req.validateParams();
        String verifyCodeRedisKey = redisKeyPrefix + "smsVerifyCode:" + req.getMobile();
        Object existsVerifyCode = redisTemplate.opsForValue().get(verifyCodeRedisKey);
        // A null value means either no code was ever sent to this mobile or its 10-minute TTL has
        // passed.
        if (existsVerifyCode == null) {
            log.info("根据redisKey:{}未查询到验证码",verifyCodeRedisKey);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信验证码已过期，请重新获取");
        } else if (!existsVerifyCode.equals(req.getVerifyCode())) {
            log.info("reqVerifyCode:{}, redisKey:{}不想等",req.getVerifyCode(),verifyCodeRedisKey);
            // A wrong code deletes the stored one, so each sent code allows one guess and a
            // mismatch forces the user to request a new SMS.
            redisTemplate.delete(verifyCodeRedisKey);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "短信验证码不正确");
        }
        // A correct code is also deleted, so it cannot bind a second time.
        redisTemplate.delete(verifyCodeRedisKey);
        StudentInfoReqDto studentInfoReqDto = new StudentInfoReqDto();
        studentInfoReqDto.setBizId(bizId);
        studentInfoReqDto.setCorpId(corpId);
        studentInfoReqDto.setMobile(req.getMobile());
        studentInfoReqDto.setOfficialOpenId(openId);
        // unionId is set only when present, so a blank value is never passed to the student save.
        if(StringUtils.isNotBlank(unionId)){
            studentInfoReqDto.setUnionId(unionId);
        }
        tradeStudentService.insertOrUpdateStudentInfo(studentInfoReqDto);
    }

    /**
     * Builds a six-character numeric string from the SecureRandom draws. A zero on the first draw
     * becomes 1, so the code never starts with 0 and 1 comes up twice as often as other first
     * digits. For example, draws 0,4,7,0,2,9 give "147029".
     */
    private String getVerifyCode() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int j = random.nextInt(10);
            // 首位不为0
            if (i == 0) {
                if (j == 0) {
                    j = 1;
                }
            }
            stringBuilder.append(digit[j]);
        }
        return stringBuilder.toString();
    }
}
