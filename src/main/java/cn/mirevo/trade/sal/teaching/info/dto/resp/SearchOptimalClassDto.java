/*
 * Names one class id, its matched order stage ids (an empty set initially) and a nullable flag for
 * further unmatched ones.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import com.google.common.collect.Sets;

import lombok.Data;

import java.util.Set;

@Data
public class SearchOptimalClassDto {
    private Long classId;
    private Set<Long> matchedOrderStageIds = Sets.newHashSet();
    private Boolean hasMoreNotMatchedOrderStageIds;
}
