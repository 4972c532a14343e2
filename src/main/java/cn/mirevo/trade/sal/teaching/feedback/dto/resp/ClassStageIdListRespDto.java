/*
 * Response holder carrying a collection of stage ids, with Lombok-generated accessors.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.resp;

import java.util.Collection;

import lombok.Data;

@Data
public class ClassStageIdListRespDto {
    private Collection<Long> stageIdList;
}
