// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): the filled-in controls of an approval.
package cn.mirevo.wework.sdk.api.req;

import lombok.Data;

import java.util.List;

@Data
public class ApplyData {

    private List<Content> contents;
}
