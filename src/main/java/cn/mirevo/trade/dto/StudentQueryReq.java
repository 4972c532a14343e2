/*
 * Serializable student query filtered by business id, class id and a free-text string, with
 * paging; Lombok adds getters and setters per field, plus class-level toString, equals and
 * hashCode.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@ToString
@EqualsAndHashCode
public class StudentQueryReq implements Serializable {
    @Getter
    @Setter
    private Long bizId;
    @Getter
    @Setter
    private Long classId;
    @Getter
    @Setter
    private String query;
    @Getter
    @Setter
    private PageDto pageDto;
}
