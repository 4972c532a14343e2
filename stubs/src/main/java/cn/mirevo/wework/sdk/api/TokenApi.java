// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): gettoken (corpid + app secret -> access token); issues the tokens itself and, like WeCom, answers the same token until it expires.
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.exception.WeworkException;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Component
public class TokenApi {

    /**
     * Seconds a WeCom access token stays valid.
     */
    private static final int EXPIRES_IN = 7200;

    /**
     * corpId + secret -> token issued and its expiry (epoch ms).
     */
    private final Map<String, Object[]> issued = new ConcurrentHashMap<>();

    /**
     * Gets an access token of the app whose secret is given.
     */
    public AccessToken getToken(String corpId, String secret) {
        if (corpId == null || corpId.isEmpty()) {
            throw new WeworkException("invalid corpid");
        }
        if (secret == null || secret.isEmpty()) {
            throw new WeworkException("corpsecret missing");
        }
        long now = System.currentTimeMillis();
        Object[] kept = issued.compute(corpId + "\n" + secret, (k, v) -> v != null && (Long) v[1] > now ? v
            : new Object[] {UUID.randomUUID().toString().replace("-", ""), now + EXPIRES_IN * 1000L});
        AccessToken accessToken = new AccessToken();
        accessToken.setAccessToken((String) kept[0]);
        accessToken.setExpiresIn((int) (((Long) kept[1] - now) / 1000));
        return accessToken;
    }
}
