/*
 * Supplies per-corporation access tokens for the approval app and caches them in Redis.
 * getAccessToken(corpId) reads the cache first. On a miss it loads the corporation's approveSecret
 * setting, fetches a fresh token through tokenApi and writes it back through
 * freshApproveAccessToken. The no-argument freshApproveAccessToken walks every corporation that
 * has the setting and refreshes each one; a failure for one corporation is logged and the loop
 * continues. Cache keys join redisPrefix, the fixed token segment and the corpId.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.wework.sdk.api.TokenApi;
import cn.mirevo.wework.sdk.entity.AccessToken;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 审批应用的 token：用企业单独配置的审批 secret 向企业微信获取，按企业缓存到过期前
 */
@Service
public class ApproveTokenServiceImpl implements ApproveTokenService {

    private static final Logger log = LoggerFactory.getLogger(ApproveTokenServiceImpl.class);

    /**
     * 企业审批应用 secret 的设置名（setting.corp_id + param_name，param_value 为 secret）
     */
    private static final String APPROVE_SECRET_SETTING_NAME = "approveSecret";

    private static final String TOKEN_KEY = "approve_access_token:";

    /**
     * 提前过期的秒数，避免拿到即将失效的 token
     */
    private static final int EXPIRE_AHEAD_SECONDS = 300;

    @Autowired
    private SettingMapper settingMapper;
    @Autowired
    private TokenApi tokenApi;
    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;

    @Override
    public String getAccessToken(String corpId) {
        Object token = redisTemplate.opsForValue().get(getKey(corpId));
        // A cached blank value counts as a miss and is replaced by a fresh fetch.
        if (token != null && StringUtils.isNotBlank(token.toString())) {
            return token.toString();
        }
        Setting setting = settingMapper.queryByCorpIdAndParamName(corpId, APPROVE_SECRET_SETTING_NAME);
        if (setting == null || StringUtils.isBlank(setting.getParamValue())) {
            log.warn("企业corpId:{}还未配置审批应用secret", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业还未配置审批应用secret");
        }
        // The secret is trimmed so stray whitespace in the stored setting does not reach the token
        // request.
        AccessToken accessToken = getAccessToken(corpId, setting.getParamValue().trim());
        freshApproveAccessToken(corpId, accessToken);
        return accessToken.getAccessToken();
    }

    @Override
    public AccessToken getAccessToken(String corpId, String secret) {
        log.info("getAccessToken from wework, corpId:{}", corpId);
        AccessToken accessToken = tokenApi.getToken(corpId, secret);
        // A null response or a blank token becomes a BusinessException, so nothing blank is ever
        // written to the cache.
        if (accessToken == null || StringUtils.isBlank(accessToken.getAccessToken())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取企业微信审批token失败");
        }
        return accessToken;
    }

    @Override
    public void freshApproveAccessToken() {
        List<Setting> settings = settingMapper.queryListByParamName(APPROVE_SECRET_SETTING_NAME);
        if (CollectionUtils.isEmpty(settings)) {
            log.info("没有配置审批应用secret的企业");
            return;
        }
        for (Setting setting : settings) {
            // Rows missing a corpId or a secret are skipped rather than failing the whole sweep.
            if (StringUtils.isAnyBlank(setting.getCorpId(), setting.getParamValue())) {
                continue;
            }
            try {
                AccessToken accessToken = getAccessToken(setting.getCorpId(), setting.getParamValue().trim());
                freshApproveAccessToken(setting.getCorpId(), accessToken);
            } catch (Exception e) {
                log.error("刷新企业corpId:{}审批token失败", setting.getCorpId(), e);
            }
        }
    }

    @Override
    public void freshApproveAccessToken(String corpId, AccessToken accessToken) {
        log.info("freshApproveAccessToken, corpId:{}", corpId);
        // Example: an expiresIn of 7200 caches the token for 6900 seconds. A missing expiresIn
        // counts as 0, and any value of 360 or less is raised to the 60-second floor.
        int expiresIn = accessToken.getExpiresIn() == null ? 0 : accessToken.getExpiresIn();
        long timeout = Math.max(expiresIn - EXPIRE_AHEAD_SECONDS, 60);
        redisTemplate.opsForValue().set(getKey(corpId), accessToken.getAccessToken(), timeout, TimeUnit.SECONDS);
    }

    /**
     * The read in getAccessToken and the write in freshApproveAccessToken both use this key.
     */
    private String getKey(String corpId) {
        return redisPrefix + TOKEN_KEY + corpId;
    }
}
