/*
 * Request to download one media file attached to an approval. mediaId is required, while fileName
 * is optional and may be left blank.
 */
package cn.mirevo.trade.sal.approval.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 下载企微素材（审批附件）
 */
@Data
public class ApprovalDownloadMeidaIdReq {

    /**
     * 企微素材id
     */
    private String mediaId;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * fileName is not checked; when blank, the service falls back to the downloaded file's own
     * name.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mediaId), "素材id不能为空");
    }
}
