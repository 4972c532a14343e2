// Stand-in for the SCRM platform (com.kuaike.scrm): the signed-in staff user.
package com.kuaike.scrm.common.dto;

import lombok.Data;

@Data
public class CurrentUserInfo {

    private Long id;

    private Long bizId;

    private String corpId;

    private String name;

    private String mobile;

    private String weworkUserId;

    private UserRoleRespDto curRole;

    private Long userNodeId;

    /**
     * The user's number (staff links such as entry forms carry it).
     */
    private String num;
}
