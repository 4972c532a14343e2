package cn.mirevo.trade.dal.dorm.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 维修任务查询条件
 * </p>
 */
@Data
public class DormMaintainTaskQuery {

    /** 任务编号 */
    private String num;

    /** 商户ID */
    private Long bizId;

    /** 维修任务状态 */
    private Integer status;

    /** 报备开始时间 */
    private Date reportTimeBegin;

    /** 报备结束时间 */
    private Date reportTimeEnd;

    /** 跟进的员工ID */
    private Long followUserId;

    /** 宿舍房间ID */
    private List<Long> roomIds;

    /** 宿舍床位ID */
    private List<Long> bedIds;

    /** 报备人手机号 */
    private String reporterMobile;

    /** 负责人ID */
    private Set<Long> managerUserIds;

    /** 分页对象 */
    private PageDto pageDto;

}
