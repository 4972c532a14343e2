// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): one filled-in control of an approval.
package cn.mirevo.wework.sdk.api.req;

import cn.mirevo.wework.sdk.entity.oa.TextLang;
import cn.mirevo.wework.sdk.entity.oa.Value;
import lombok.Data;

import java.util.List;

@Data
public class Content {

    private String id;

    private String control;

    private List<TextLang> title;

    private Value value;
}
