/*
 * Serializable response pairing a set of student ids with paging info; the Set keeps each id at
 * most once.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.Set;

@Data
public class StuIdsByClassIdsRespDto implements Serializable {

    /**
     * 学员ids
     */
    private Set<Long> studentIds;

    /**
     * 分页信息
     */
    private PageDto pageDto;

}
