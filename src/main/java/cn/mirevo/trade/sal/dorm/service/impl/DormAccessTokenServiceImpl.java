/*
 * Keeps one stored access token for each configured sciener account. It loads every account and
 * every stored token, then indexes the tokens by account id. An account with no token gets a new
 * one fetched with its username and password, which is inserted. A token that expires within five
 * minutes is exchanged through its refresh token and updated in place. A null or error-coded
 * remote reply skips only that account, and no row is written for it in this run.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.dal.dorm.entity.DormAccessToken;
import cn.mirevo.trade.dal.dorm.entity.DormScienerAccount;
import cn.mirevo.trade.dal.dorm.mapper.DormAccessTokenMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormScienerAccountMapper;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerAccessTokenResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerRefreshTokenResp;
import cn.mirevo.trade.sal.dorm.service.DormAccessTokenService;
import cn.mirevo.trade.sal.dorm.service.ScienerService;

import com.google.common.base.Functions;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DormAccessTokenServiceImpl implements DormAccessTokenService {

    private static final Logger log = LoggerFactory.getLogger(DormAccessTokenServiceImpl.class);

    @Autowired
    private DormScienerAccountMapper dormScienerAccountMapper;

    @Autowired
    private DormAccessTokenMapper dormAccessTokenMapper;

    @Autowired
    private ScienerService scienerService;

    @Override
    public void generateOrRefreshToken() {
        log.info("start generateOrRefreshToken");
        // With no accounts configured the method logs and returns before the token table is read.
        List<DormScienerAccount> dormScienerAccounts = dormScienerAccountMapper.queryAll();
        if(CollectionUtils.isEmpty(dormScienerAccounts)) {
            log.info("还未配置科技侠app账号");
            return;
        }
        List<DormAccessToken> dormAccessTokens = dormAccessTokenMapper.queryAll();
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the table must hold
        // at most one token row per account id; tokens whose account no longer exists just stay
        // unused in the map.
        Map<Long, DormAccessToken> accessTokenMap = dormAccessTokens.stream()
                .collect(Collectors.toMap(DormAccessToken::getScienerAccountId, Functions.identity()));

        // This single timestamp feeds create/update times and the refresh threshold, while expiry
        // dates are computed from the clock at the moment each reply arrives.
        Date now = new Date();
        for (DormScienerAccount dormScienerAccount : dormScienerAccounts) {
            log.info("开始处理DormScienerAccount:{}", dormScienerAccount);
            DormAccessToken dormAccessToken = accessTokenMap.get(dormScienerAccount.getId());
            if(dormAccessToken == null) {
                ScienerAccessTokenResp scienerAccessTokenResp = scienerService.getAccessToken(dormScienerAccount.getScienerUsername(), dormScienerAccount.getScienerPassword());
                log.info("generateOrRefreshToken,scienerAccessTokenResp: {}", scienerAccessTokenResp);
                // A failed fetch leaves no row, so the same account takes this branch again on the
                // next run.
                if(scienerAccessTokenResp == null || StringUtils.isNotBlank(scienerAccessTokenResp.getErrCode())) {
                    continue;
                }
                dormAccessToken = new DormAccessToken();
                dormAccessToken.setBizId(dormScienerAccount.getBizId());
                dormAccessToken.setScienerAccountId(dormScienerAccount.getId());
                dormAccessToken.setAccessToken(scienerAccessTokenResp.getAccessToken());
                dormAccessToken.setRefreshToken(scienerAccessTokenResp.getRefreshToken());
                // expireIn is taken as seconds; the long literal keeps the multiplication in long
                // arithmetic, e.g. 7776000 becomes 7776000000 ms, which is beyond int range.
                Date expireDate = new Date(System.currentTimeMillis() + (scienerAccessTokenResp.getExpireIn() * 1000L));
                dormAccessToken.setExpiresTime(expireDate);
                dormAccessToken.setCreateTime(now);
                // No login context is read here; -1 is stored as both creator and updater.
                dormAccessToken.setCreateBy(NumberUtils.LONG_MINUS_ONE);
                dormAccessToken.setUpdateTime(now);
                dormAccessToken.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
                dormAccessTokenMapper.insert(dormAccessToken);
            } else {
                // Refreshes when expiry is earlier than now plus 300000 ms. With now at 12:00, an
                // expiry of 12:04 (or one already past) is refreshed, while 12:06 is left for a
                // later run.
                if(dormAccessToken.getExpiresTime().getTime() < now.getTime() + 5 * 60 * 1000){
                    // Only the stored refresh token is used here, so a failed refresh leaves the
                    // row unchanged and it is retried with the same refresh token next time.
                    ScienerRefreshTokenResp scienerRefreshTokenResp = scienerService.refreshAccessToken(dormAccessToken.getRefreshToken());
                    log.info("generateOrRefreshToken,scienerRefreshTokenResp: {}", scienerRefreshTokenResp);
                    if(scienerRefreshTokenResp == null || StringUtils.isNotBlank(scienerRefreshTokenResp.getErrCode())){
                        continue;
                    }
                    // Both tokens are replaced, because the reply's refresh token is the one used
                    // on the next refresh; updateBy keeps its earlier value.
                    dormAccessToken.setAccessToken(scienerRefreshTokenResp.getAccessToken());
                    dormAccessToken.setRefreshToken(scienerRefreshTokenResp.getRefreshToken());
                    Date expireDate = new Date(System.currentTimeMillis() + (scienerRefreshTokenResp.getExpireIn() * 1000L));
                    dormAccessToken.setExpiresTime(expireDate);
                    dormAccessToken.setUpdateTime(now);
                    // The whole entity is written back by primary key, so every field loaded
                    // earlier is rewritten as well.
                    dormAccessTokenMapper.updateByPrimaryKey(dormAccessToken);
                }
            }
        }
        log.info("end generateOrRefreshToken");
    }
}
