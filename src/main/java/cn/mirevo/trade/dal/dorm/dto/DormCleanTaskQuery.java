package cn.mirevo.trade.dal.dorm.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.Set;

/**
 * <p>
 * 清宿任务查询条件
 * </p>
 */
@Data
public class DormCleanTaskQuery {
    /** 任务编号 */
    private String num;
    /** 商户ID */
    private Long bizId;
    /** 任务状态 */
    private Integer status;
    /** 清宿开始时间 */
    private Date cleanTimeBegin;
    /** 清宿结束时间 */
    private Date cleanTimeEnd;
    /** 跟进的员工ID */
    private Long followUserId;
    /** 房间编号 */
    private String roomNo;
    /** 床位编号 */
    private String bedNo;
    /** 报备人手机号 */
    private String reportMobile;
    /** 负责人ID */
    private Set<Long> manageUserIds;

    /** 分页对象 */
    private PageDto pageDto;

}
