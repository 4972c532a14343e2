// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a stored approval (fastjson).
package cn.mirevo.wework.sdk.entity.oa;

import cn.mirevo.wework.sdk.api.req.ApplyData;
import lombok.Data;

import java.util.List;

@Data
public class SpInfo {

    private ApplyData applyData;

    private String spNo;

    private String spName;

    /**
     * 1 in approval, 2 passed, 3 refused, 4 undone, 6 undone after passing, 7 deleted, 10 paid.
     */
    private Integer spStatus;

    private String templateId;

    /**
     * Seconds.
     */
    private Long applyTime;

    private User applyer;

    private List<SpRecord> spRecord;

    private List<User> notifyer;

    private List<Comment> comments;

    /**
     * A WeCom user (applyer, approver, notified user, commenter).
     */
    @Data
    public static class User {

        private String userId;

        private String partyId;
    }

    /**
     * One approval node.
     */
    @Data
    public static class SpRecord {

        private Integer spStatus;

        /**
         * 1 or-sign, 2 and-sign.
         */
        private Integer approverAttr;

        private List<Detail> details;
    }

    @Data
    public static class Comment {

        private User commentUserInfo;

        /**
         * Seconds.
         */
        private Long commentTime;

        private String commentContent;

        private String commentId;

        private List<String> mediaId;
    }
}
