/*
 * Holds two untyped sets of matched class ids and stage ids, each starting empty.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import com.google.common.collect.Sets;

import lombok.Data;

import java.util.Set;

@Data
public class ClassStageOrderStageMatchDto {
    private Set matchedClassIds = Sets.newHashSet();
    private Set matchedStageIds = Sets.newHashSet();
}
