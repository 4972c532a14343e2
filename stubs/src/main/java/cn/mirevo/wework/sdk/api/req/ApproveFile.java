// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a file attached to an approval (by media id).
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

@Data
public class ApproveFile {

    private String fileId;
}
