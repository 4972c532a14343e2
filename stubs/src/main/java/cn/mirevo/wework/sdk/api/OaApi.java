// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): OA approvals; keeps the approvals it is asked to start and numbers them with its own counter.
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.OaTemplateDetailReq;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Component
public class OaApi {

    /**
     * Started from the clock, so that runs against the same database do not reuse numbers.
     */
    private final AtomicLong lastSpNo = new AtomicLong(System.currentTimeMillis());

    private final Map<String, ApplyEventReq> approvals = new ConcurrentHashMap<>();

    /**
     * Starts an approval: keeps it and answers its number.
     */
    public ApplyEventResp applyEvent(String accessToken, ApplyEventReq req) {
        String spNo = String.valueOf(lastSpNo.incrementAndGet());
        approvals.put(spNo, req);
        ApplyEventResp resp = new ApplyEventResp();
        resp.setSpNo(spNo);
        return resp;
    }

    /**
     * The templates live in WeCom; none is known here.
     */
    public TemplateDetailResp templateDetail(String accessToken, OaTemplateDetailReq req) {
        return null;
    }
}
