// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an uploaded attachment.
package cn.mirevo.wework.sdk.entity.material;

import lombok.Data;

@Data
public class UploadAttachmentResult {

    private String mediaId;
}
