// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): the approval carried by an approval-change callback (without its form data).
package cn.mirevo.wework.sdk.entity.oa.sp;

import cn.mirevo.wework.sdk.entity.oa.SpInfo;
import lombok.Data;

import java.util.List;

@Data
public class ApprovalInfo {

    private String spNo;

    private String spName;

    private Integer spStatus;

    private String templateId;

    /**
     * Seconds.
     */
    private Long applyTime;

    private SpInfo.User applyer;

    private List<SpInfo.SpRecord> spRecord;

    private List<SpInfo.User> notifyer;

    private List<SpInfo.Comment> comments;

    /**
     * What changed: 1 submitted, 2 passed, 3 refused, 4 undone, 10 comment...
     */
    private Integer statuChangeEvent;
}
