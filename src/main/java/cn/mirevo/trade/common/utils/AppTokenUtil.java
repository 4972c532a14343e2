/*
 * Issues and checks login tokens in two forms. The first is an opaque hex string from an MD5 hash
 * over the current time and random bytes. The second is an HS256 JWT that carries the username, is
 * signed with a fixed key and is valid for 30 days. verifyJwtToken reports any verification
 * failure as false. drawJwtTokenUserName reads the username without checking the signature, which
 * is left to verifyJwtToken.
 */
package cn.mirevo.trade.common.utils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.collect.ImmutableMap;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.shiro.crypto.hash.ConfigurableHashService;
import org.apache.shiro.crypto.hash.DefaultHashService;
import org.apache.shiro.crypto.hash.HashRequest;
import org.apache.shiro.crypto.hash.Md5Hash;
import org.apache.shiro.util.ByteSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppTokenUtil {
    private static final Logger log = LoggerFactory.getLogger(AppTokenUtil.class);

    private static final String JWT_TOKEN_SECRET = "YOUR_JWT_SECRET";

    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    public static String initToken(String name) {
        // A new hash service is built on each call: MD5, two iterations, a fixed private salt, and
        // the name as the public salt.
        ConfigurableHashService hashService = new DefaultHashService();
        hashService.setPrivateSalt(ByteSource.Util.bytes("."));
        hashService.setHashAlgorithmName(Md5Hash.ALGORITHM_NAME);
        hashService.setHashIterations(2);
        // The random bytes, Base64-encoded after the current time in milliseconds, make each token
        // different even for the same name within the same millisecond.
        byte[] nonce = new byte[32];
        TOKEN_RANDOM.nextBytes(nonce);
        HashRequest request = new HashRequest.Builder()
                .setSalt(name)
                .setSource(String.valueOf(new Date().getTime()) + Base64.getEncoder().encodeToString(nonce))
                .build();
        String res = hashService.computeHash(request).toHex();
        return res;
    }

    public static String initJwtToken(String name) {
        Date now = new Date();
        // Not-before and issued-at are both set to now, and expiry is 30 days later; the explicit
        // header matches the HMAC256 signer.
        String token = JWT.create()
                .withHeader(ImmutableMap.of("alg", "HS256", "typ", "JWT"))
                .withClaim("username", name)
                .withIssuer("zxq")
                .withSubject("zxq jwt token")
                .withNotBefore(now)
                .withAudience("zxq app")
                .withIssuedAt(now)
                .withExpiresAt(DateUtils.addDays(now, 30))
                .sign(Algorithm.HMAC256(JWT_TOKEN_SECRET));
        return token;
    }

    public static boolean verifyJwtToken(String token) {
        boolean pass = true;
        try {
            // Checks the signature with the same key and requires the issuer; the library also
            // rejects expired or not-yet-valid tokens, but no audience is required.
            JWTVerifier verifier = JWT.require(Algorithm.HMAC256(JWT_TOKEN_SECRET))
                    .withIssuer("zxq")
                    .build();
            verifier.verify(token);
        } catch (Exception ex) {
            // Malformed, expired or wrongly signed tokens all end up here; each is logged at info
            // level and yields false.
            log.info("token失效,需从新登陆,{}", ex.getMessage());
            pass = false;
        }
        return pass;
    }

    public static String drawJwtTokenUserName(String token) {
        // decode only parses the token, with no signature or expiry check, and throws on malformed
        // input.
        DecodedJWT jwt = JWT.decode(token);
        return jwt.getClaim("username").asString();
    }

    public static void main(String[] args) {
        // Prints the username claim of a fixed sample token, read without verification.
        System.out.println(drawJwtTokenUserName("eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiJ6e\n" +
                "HEgand0IHRva2VuIiwiYXVkIjoienhxIGFwcCIsIm5iZiI6MTYwNzMwOTc2NSwiaXNzIjoienhxIiwiZXhwIjoxNjA5OTAxNzY1LCJpYXQiOjE2MDczMDk3NjUsInVzZXJuYW1lIjoianVuIn0.EWSW6B2rkH-01j-CrX\n" +
                "9kKIvnR422AKqUBWbiAdlipn8"));
    }

}
