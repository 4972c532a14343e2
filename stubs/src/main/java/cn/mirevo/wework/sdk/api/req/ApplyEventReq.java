// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): request to start an OA approval.
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

import java.util.List;

@Data
public class ApplyEventReq {

    private String templateId;

    private String creatorUserId;

    private Integer useTemplateApprover;

    private List<NodeApprover> nodeApprover;

    private List<String> notifyer;

    private Integer notifyType;

    private List<SummaryReq> summaryList;

    private ApplyData applyData;
}
