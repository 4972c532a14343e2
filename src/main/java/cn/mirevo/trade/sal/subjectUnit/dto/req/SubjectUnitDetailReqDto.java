/*
 * Holds the set of subject unit ids for a detail lookup; validate rejects a null or empty set.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.req;

import com.google.common.base.Preconditions;

import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class SubjectUnitDetailReqDto {

    /**
     * 科目阶段id集合
     */
    private Set<Long> subjectUnitIds;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitIds), "科目阶段id集合不能为空");
    }

}
