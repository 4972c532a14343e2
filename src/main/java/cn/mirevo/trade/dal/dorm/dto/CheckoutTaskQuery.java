package cn.mirevo.trade.dal.dorm.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.Set;

/**
 * <p>
 * 离宿任务查询条件
 * </p>
 */
@Data
public class CheckoutTaskQuery {

    /** 任务编号 */
    private String num;

    /** 商户ID */
    private Long bizId;

    /** 报备开始时间 */
    private Date reportTimeBegin;

    /** 报备结束时间 */
    private Date reportTimeEnd;

    /** 离宿任务状态 */
    private Integer status;

    /** 负责的员工ID */
    private Set<Long> manageUserIds;

    /** 报备学生ID */
    private Set<Long> studentIds;
    /** 跟进的员工ID */
    private Long followUserId;

    /** 分页对象 */
    private PageDto pageDto;

}
