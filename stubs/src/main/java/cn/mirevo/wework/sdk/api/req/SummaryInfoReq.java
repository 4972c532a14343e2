// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): text of a summary line in one language.
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

@Data
public class SummaryInfoReq {

    private String text;

    private String lang;
}
