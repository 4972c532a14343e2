// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): OA approvals; keeps the approvals it is asked to start, numbers them with its own counter and answers their numbers and details (always still in approval, each control titled as in its template when known); knows the approval templates a test adds.
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.OaTemplateDetailReq;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.SpInfo;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.exception.WeworkException;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
     * Apply time (seconds) of each kept approval.
     */
    private final Map<String, Long> applyTimes = new ConcurrentHashMap<>();

    /**
     * Starts an approval: keeps it and answers its number.
     */
    public ApplyEventResp applyEvent(String accessToken, ApplyEventReq req) {
        String spNo = String.valueOf(lastSpNo.incrementAndGet());
        approvals.put(spNo, req);
        applyTimes.put(spNo, System.currentTimeMillis() / 1000);
        ApplyEventResp resp = new ApplyEventResp();
        resp.setSpNo(spNo);
        return resp;
    }

    /**
     * Approval templates made in the WeCom admin console: templateId -> template. Only a test's own call adds one.
     */
    private final Map<String, TemplateDetailResp> templates = new ConcurrentHashMap<>();

    public void addTemplate(String templateId, TemplateDetailResp template) {
        templates.put(templateId, template);
    }

    /**
     * A known template; WeCom answers an error for an unknown template id.
     */
    public TemplateDetailResp templateDetail(String accessToken, OaTemplateDetailReq req) {
        TemplateDetailResp template = templates.get(req.getTemplateId());
        if (template == null) {
            throw new WeworkException("template not found: " + req.getTemplateId());
        }
        return template;
    }

    /**
     * Numbers of the kept approvals applied between the two times (seconds, both included).
     */
    public List<String> getApprovalInfo(String accessToken, Long startTime, Long endTime) {
        List<String> spNos = new ArrayList<>();
        applyTimes.forEach((spNo, applyTime) -> {
            if (applyTime >= startTime && applyTime <= endTime) {
                spNos.add(spNo);
            }
        });
        return spNos;
    }

    /**
     * A kept approval as WeCom shows it: still in approval (WeCom decides the result), each control with the title it
     * has in the approval's template when the template is known; null when unknown.
     */
    public SpInfo getApprovalDetail(String accessToken, String spNo) {
        ApplyEventReq req = approvals.get(spNo);
        if (req == null) {
            return null;
        }
        SpInfo spInfo = new SpInfo();
        spInfo.setSpNo(spNo);
        spInfo.setSpStatus(1);
        spInfo.setTemplateId(req.getTemplateId());
        spInfo.setApplyTime(applyTimes.get(spNo));
        SpInfo.User applyer = new SpInfo.User();
        applyer.setUserId(req.getCreatorUserId());
        spInfo.setApplyer(applyer);
        List<SpInfo.User> notifyer = new ArrayList<>();
        if (req.getNotifyer() != null) {
            for (String userId : req.getNotifyer()) {
                SpInfo.User user = new SpInfo.User();
                user.setUserId(userId);
                notifyer.add(user);
            }
        }
        spInfo.setNotifyer(notifyer);
        TemplateDetailResp template = templates.get(req.getTemplateId());
        if (template != null && req.getApplyData() != null && req.getApplyData().getContents() != null) {
            for (Content content : req.getApplyData().getContents()) {
                for (Control control : template.getTemplateContent().getControls()) {
                    if (content.getTitle() == null && Objects.equals(content.getId(), control.getProperty().getId())) {
                        content.setTitle(control.getProperty().getTitle());
                    }
                }
            }
        }
        spInfo.setApplyData(req.getApplyData());
        return spInfo;
    }
}
