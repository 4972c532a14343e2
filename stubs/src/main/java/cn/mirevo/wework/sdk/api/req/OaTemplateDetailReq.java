// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): request for an approval template.
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

@Data
public class OaTemplateDetailReq {

    private String templateId;
}
