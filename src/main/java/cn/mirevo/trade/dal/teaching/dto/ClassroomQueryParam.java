/*
 * Lombok @Data bean grouping a corpId, a set of user ids and a PageDto for a paged classroom
 * query.
 */
package cn.mirevo.trade.dal.teaching.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Set;

import lombok.Data;

@Data
public class ClassroomQueryParam {
    private Set<Long> manageUserIds;

    private String corpId;

    private PageDto pageDto;
}
