// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a stored approval (fastjson).
package cn.mirevo.wework.sdk.entity.oa;

import cn.mirevo.wework.sdk.api.req.ApplyData;
import lombok.Data;

@Data
public class SpInfo {

    private ApplyData applyData;
}
