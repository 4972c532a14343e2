/*
 * Lombok @Data bean grouping a corpId, a free-text query string and a PageDto for a paged teacher
 * list.
 */
package cn.mirevo.trade.dal.teaching.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class TeacherListQueryParam {
    private String corpId;

    private String query;

    private PageDto pageDto;
}
