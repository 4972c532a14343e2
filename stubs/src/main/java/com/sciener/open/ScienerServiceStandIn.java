// Stand-in for the Sciener (科技侠/TTLock) smart-lock open platform, the HTTP cloud behind ScienerService: issues and
// refreshes the accounts' access tokens, and keeps the locks registered with it and the keyboard passwords it is sent,
// in memory, answering from them.
package com.sciener.open;

import cn.mirevo.trade.sal.dorm.dto.req.LockPwdAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.LockPwdDeleteReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModPwdExpirationDateReq;
import cn.mirevo.trade.sal.dorm.dto.resp.LockDto;
import cn.mirevo.trade.sal.dorm.dto.resp.LockListResp;
import cn.mirevo.trade.sal.dorm.dto.resp.LockPwdAddResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerAccessTokenResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerBaseResp;
import cn.mirevo.trade.sal.dorm.dto.resp.ScienerRefreshTokenResp;
import cn.mirevo.trade.sal.dorm.service.ScienerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ScienerServiceStandIn implements ScienerService {

    /** Lifetime of an access token, in seconds (the cloud's 90 days). */
    static final int EXPIRES_IN = 90 * 24 * 3600;

    static final int PAGE_SIZE = 20;

    /** Error codes answered by this stand-in ("0" is success; a blank code on the token calls is success too). */
    static final String OK = "0";
    static final String INVALID_ACCOUNT = "10003";
    static final String INVALID_TOKEN = "10004";
    static final String INVALID_GRANT = "10005";
    static final String NO_SUCH_LOCK = "-2012";
    static final String PWD_EXISTS = "-3007";
    static final String NO_SUCH_PWD = "-3008";

    private final AtomicInteger lastPwdId = new AtomicInteger(0);

    /** account -> password it signed in with first */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** access token -> token */
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    /** refresh token -> token */
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<>();
    /** lockId -> lock */
    private final Map<Integer, Lock> locks = new ConcurrentHashMap<>();

    private static class Token {
        String username;
        String accessToken;
        String refreshToken;
        long expiresAt;
    }

    private static class Lock {
        String username;
        LockDto lock;
        /** keyboardPwdId -> password (lockId, keyboardPwd, startDate, endDate) */
        final Map<Integer, LockPwdAddReq> pwds = new ConcurrentHashMap<>();
    }

    /**
     * Password grant: the caller passes the lock account's username and password.
     */
    @Override
    public ScienerAccessTokenResp getAccessToken(String username, String password) {
        ScienerAccessTokenResp resp = new ScienerAccessTokenResp();
        // Any account not seen before is accepted here and keeps the first password it signs in
        // with; the real cloud accepts only accounts already registered with it.
        if (StringUtils.isAnyBlank(username, password)
                || !password.equals(accounts.computeIfAbsent(username, u -> password))) {
            resp.setErrCode(INVALID_ACCOUNT);
            return resp;
        }
        Token token = issue(username);
        resp.setAccessToken(token.accessToken);
        resp.setRefreshToken(token.refreshToken);
        resp.setExpireIn(EXPIRES_IN);
        return resp;
    }

    /**
     * A refresh token is used once: it gives a new token pair and ends the old access token.
     */
    @Override
    public ScienerRefreshTokenResp refreshAccessToken(String refreshToken) {
        ScienerRefreshTokenResp resp = new ScienerRefreshTokenResp();
        Token old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (old == null) {
            resp.setErrCode(INVALID_GRANT);
            return resp;
        }
        accessTokens.remove(old.accessToken);
        Token token = issue(old.username);
        resp.setAccessToken(token.accessToken);
        resp.setRefreshToken(token.refreshToken);
        resp.setExpireIn(EXPIRES_IN);
        return resp;
    }

    /**
     * The account's locks, PAGE_SIZE a page, pages from 1; an empty list past the last page.
     */
    @Override
    public LockListResp getLockList(String accessToken, Integer pageNo) {
        LockListResp resp = new LockListResp();
        String username = usernameOf(accessToken);
        if (username == null) {
            // An unknown or expired token gives null in this stub, where the cloud answers with an
            // error code, as the other calls here do.
            return null;
        }
        List<LockDto> all = locks.values().stream()
                .filter(lock -> lock.username.equals(username))
                .map(lock -> lock.lock)
                .sorted((a, b) -> a.getLockId().compareTo(b.getLockId()))
                .collect(Collectors.toList());
        int from = Math.min((Math.max(pageNo == null ? 1 : pageNo, 1) - 1) * PAGE_SIZE, all.size());
        resp.setList(new ArrayList<>(all.subList(from, Math.min(from + PAGE_SIZE, all.size()))));
        return resp;
    }

    @Override
    public LockPwdAddResp addLockPwd(LockPwdAddReq req) {
        LockPwdAddResp resp = new LockPwdAddResp();
        Lock lock = lockOf(req.getAccessToken(), req.getLockId(), resp);
        if (lock == null) {
            return resp;
        }
        synchronized (lock) {
            boolean exists = lock.pwds.values().stream().anyMatch(pwd -> pwd.getKeyboardPwd().equals(req.getKeyboardPwd()));
            if (exists) {
                resp.setErrCode(PWD_EXISTS);
                return resp;
            }
            LockPwdAddReq pwd = new LockPwdAddReq();
            pwd.setLockId(req.getLockId());
            pwd.setKeyboardPwd(req.getKeyboardPwd());
            pwd.setStartDate(req.getStartDate());
            pwd.setEndDate(req.getEndDate());
            int keyboardPwdId = lastPwdId.incrementAndGet();
            lock.pwds.put(keyboardPwdId, pwd);
            resp.setKeyboardPwdId(keyboardPwdId);
        }
        return resp;
    }

    @Override
    public ScienerBaseResp deleteLockPwd(LockPwdDeleteReq req) {
        ScienerBaseResp resp = new ScienerBaseResp();
        Lock lock = lockOf(req.getAccessToken(), req.getLockId(), resp);
        if (lock == null) {
            return resp;
        }
        resp.setErrCode(req.getKeyboardPwdId() != null && lock.pwds.remove(req.getKeyboardPwdId()) != null ? OK : NO_SUCH_PWD);
        return resp;
    }

    @Override
    public ScienerBaseResp modPwdExpirationDate(ModPwdExpirationDateReq req) {
        ScienerBaseResp resp = new ScienerBaseResp();
        Lock lock = lockOf(req.getAccessToken(), req.getLockId(), resp);
        if (lock == null) {
            return resp;
        }
        LockPwdAddReq pwd = req.getKeyboardPwdId() == null ? null : lock.pwds.get(req.getKeyboardPwdId());
        if (pwd == null) {
            resp.setErrCode(NO_SUCH_PWD);
            return resp;
        }
        pwd.setStartDate(req.getStartDate());
        pwd.setEndDate(req.getEndDate());
        resp.setErrCode(OK);
        return resp;
    }

    /**
     * A lock paired with the account in the lock app (for tests and set-up: the cloud learns locks that way, not
     * through this interface).
     */
    public void registerLock(String username, LockDto lockDto) {
        Lock lock = new Lock();
        lock.username = username;
        lock.lock = lockDto;
        locks.put(lockDto.getLockId(), lock);
    }

    /**
     * The keyboard password with this id on this lock (lockId, keyboardPwd, startDate, endDate), null if there is none.
     */
    public LockPwdAddReq getLockPwd(Integer lockId, Integer keyboardPwdId) {
        Lock lock = locks.get(lockId);
        return lock == null || keyboardPwdId == null ? null : lock.pwds.get(keyboardPwdId);
    }

    private Token issue(String username) {
        Token token = new Token();
        token.username = username;
        token.accessToken = UUID.randomUUID().toString().replace("-", "");
        token.refreshToken = UUID.randomUUID().toString().replace("-", "");
        token.expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000L;
        accessTokens.put(token.accessToken, token);
        refreshTokens.put(token.refreshToken, token);
        return token;
    }

    private String usernameOf(String accessToken) {
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        return token == null || token.expiresAt < System.currentTimeMillis() ? null : token.username;
    }

    /**
     * The lock, if the token is valid and the lock belongs to its account; else null with the error code set.
     */
    private Lock lockOf(String accessToken, Integer lockId, ScienerBaseResp resp) {
        String username = usernameOf(accessToken);
        if (username == null) {
            resp.setErrCode(INVALID_TOKEN);
            return null;
        }
        Lock lock = lockId == null ? null : locks.get(lockId);
        if (lock == null || !Objects.equals(lock.username, username)) {
            resp.setErrCode(NO_SUCH_LOCK);
            return null;
        }
        return lock;
    }
}
