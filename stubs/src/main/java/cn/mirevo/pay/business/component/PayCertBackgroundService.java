// Stand-in for the payment service client (cn.mirevo.pay.business): signs requests to the payment service.
package cn.mirevo.pay.business.component;

import com.kuaike.common.utils.JsonUtil;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

import java.nio.charset.StandardCharsets;

@Component
public class PayCertBackgroundService {

    /**
     * Digest of the request as JSON (secret included); the payment service stand-ins do not check it.
     */
    public String getSign(Object request) {
        return DigestUtils.md5DigestAsHex(JsonUtil.toStr(request).getBytes(StandardCharsets.UTF_8));
    }
}
