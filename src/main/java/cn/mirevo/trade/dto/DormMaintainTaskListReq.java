/*
 * Carries the filter values and paging settings for a task list query, plus a flag marking the
 * request as an export.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

@EqualsAndHashCode
@ToString
@Data
public class DormMaintainTaskListReq implements Serializable {
    private String num;
    /**
     * Starts as false rather than null when nothing sets it.
     */
    private Boolean isExport = false;
    private Set<Long> manageUserIds;
    private Integer status;
    private Date reportTimeBegin;
    private Date reportTimeEnd;
    private Long followUserId;
    private String bedNo;
    private String roomNo;
    private String reporterMobile;
    private PageDto pageDto;
}
