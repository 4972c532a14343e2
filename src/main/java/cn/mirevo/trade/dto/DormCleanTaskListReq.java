/*
 * Holds the filters and paging information for a cleaning-task list query, including a flag that
 * marks the request as an export.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Lombok generates accessors and a no-argument constructor, and construction runs the isExport
 * initializer.
 */
@Data
public class DormCleanTaskListReq implements Serializable {
    /**
     * Starts as false rather than null, so unboxing it cannot throw when the caller omits it,
     * unless it is explicitly set to null.
     */
    private Boolean isExport = false;

    /**
     * 任务编号
     */
    private String num;

    /**
     * 负责人id
     */
    private Set<Long> manageUserIds;

    /**
     * 任务状态
     */
    private Integer status;

    /**
     * 保洁时间（开始）
     */
    private Date cleanTimeBegin;

    /**
     * 保洁时间（结束）
     */
    private Date cleanTimeEnd;

    /**
     * 跟进人id
     */
    private Long followUserId;

    /**
     * 房间号
     */
    private String roomNo;

    /**
     * 床号
     */
    private String bedNo;

    /**
     * 上报人手机号
     */
    private String reportMobile;

    /**
     * 分页信息
     */
    private PageDto pageDto;
}
