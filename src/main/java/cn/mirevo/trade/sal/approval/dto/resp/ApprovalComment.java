/*
 * Holds one comment made on an approval as a Lombok data class, with generated accessors, equals,
 * hashCode and toString over all eight fields.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class ApprovalComment {
    private String commentContent;
    private String commentId;
    private Date commentTime;
    private String commentUserId;
    private String commentUserName;
    private String commentUserAvatar;
    private List<String> mediaId;
    private List<MediaFileDto> mediaUrl;
}
