/*
 * Request flags for an organisation list query; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package cn.mirevo.trade.common.service.dto.req;

import lombok.Data;

@Data
public class OrgListReqDto {
    /**
     * 需要权限控制
     */
    private boolean isNeedPermissionControl;
    /**
     * 不需要控制已经禁用的情况
     */
    private boolean isNotNeedControlDisabled;
}
