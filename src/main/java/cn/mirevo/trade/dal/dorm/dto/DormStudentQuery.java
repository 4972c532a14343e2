/*
 * Mutable bean of optional query values, id lists, Date bounds and a PageDto; Lombok @Data
 * generates its accessors, equals, hashCode and toString.
 */
package cn.mirevo.trade.dal.dorm.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class DormStudentQuery {
    private Long bizId;
    private Integer depositStatus;
    /**
     * These id fields are Lists, unlike the room query's Set, so they keep duplicates and order.
     */
    private List<Long> studentIds;
    private List<Long> classIds;
    private Integer residentType;
    private Date checkinTimeBegin;
    private Date checkinTimeEnd;
    private Date checkoutTimeBegin;
    private Date checkoutTimeEnd;
    private List<Long> roomIds;
    private Integer resideStatus;
    private Date todayBeginTime;
    private Date todayEndTime;

    private PageDto pageDto;
}
