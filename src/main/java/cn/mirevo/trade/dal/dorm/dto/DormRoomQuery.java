/*
 * Mutable bean of optional query values plus a PageDto; Lombok @Data generates getters, setters,
 * equals, hashCode and toString for all fields.
 */
package cn.mirevo.trade.dal.dorm.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.util.Date;
import java.util.Set;

@Data
public class DormRoomQuery {
    private Long bizId;
    private String roomNo;
    private Integer daysNextCleaning;
    private Integer canAllocateBedCount;
    private Integer block;
    private Integer floor;
    private Integer type;
    private Date lastCleanTimeBegin;
    private Date lastCleanTimeEnd;
    private Integer gender;
    /**
     * A Set, so repeated ids are held only once.
     */
    private Set<Long> roomIds;
    private Integer status;
    private Integer residentType;

    private PageDto pageDto;
}
