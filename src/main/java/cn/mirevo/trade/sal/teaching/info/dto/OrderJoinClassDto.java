/*
 * Message body for students joining a class, holding the bizId, the class id, the student ids as a
 * Set so duplicates collapse, and a creation time.
 */
package cn.mirevo.trade.sal.teaching.info.dto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 订单入班消息（kafka.topic.order_join_class）
 */
@Data
public class OrderJoinClassDto {

    private Long bizId;

    /**
     * 班级id
     */
    private Long classId;

    /**
     * 入班学员id集合
     */
    private Set<Long> studentIds;

    private Date createTime;
}
