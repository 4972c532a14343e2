/*
 * Request to generate score records for a set of ids within one corp.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class GenerateScoreRecordReqDto {

    private Set<Long> ids;

    private String corpId;

    /**
     * Only corpId is checked, so a null or empty ids set still passes.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNoneBlank(corpId), "corpId不能为空");
    }
}
