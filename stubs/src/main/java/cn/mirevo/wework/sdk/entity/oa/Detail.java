// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a detail of an approval step: one approver's decision.
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

import java.util.List;

@Data
public class Detail {

    private SpInfo.User approver;

    private String speech;

    private Integer spStatus;

    /**
     * Seconds.
     */
    private Long spTime;

    private List<String> mediaId;
}
