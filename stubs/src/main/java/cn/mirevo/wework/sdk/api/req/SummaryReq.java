// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): one summary line of an approval.
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

import java.util.List;

@Data
public class SummaryReq {

    private List<SummaryInfoReq> summaryInfo;
}
