// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): answer to a started approval: its number.
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

@Data
public class ApplyEventResp {

    private String spNo;
}
