/*
 * Lombok @Data filter holder for position queries, paged through a PageDto rather than
 * offset/limit fields, and able to narrow results by ids or manageUserIds.
 */
package cn.mirevo.trade.dal.common.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Set;

import lombok.Data;

@Data
public class PositionQueryParam {
    private String examTypeCode;
    private String examPeriod;
    private String agency;
    private String recruitAgency;
    private String recruitCode;
    private String positionName;
    private PageDto pageDto;
    private String corpId;
    private Collection<Long> ids;
    private Set<Long> manageUserIds;
    private String examTypeName;
    private String admissionNumber;
}
