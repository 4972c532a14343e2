/*
 * Extends the order list query with business line, current user, and the managed user and
 * organization ids.
 */
package cn.mirevo.trade.dto;

import lombok.Data;

import java.util.Set;

@Data
public class OrderListExportReqDto extends OrderListReqDto {

    /**
     * 业务线id
     */
    private Long bizId;

    /**
     * 当前用户ID
     */
    private Long currentUserId;

    /**
     * 管理范围内的用户id
     */
    private Set<Long> manageUserIds;

    /**
     * 管理范围内的组织id
     */
    private Set<Long> manageNodeIds;

}
