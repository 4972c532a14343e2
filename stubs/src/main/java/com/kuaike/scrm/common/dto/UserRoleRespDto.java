// Stand-in for the SCRM platform (com.kuaike.scrm): the current role of the signed-in staff user.
package com.kuaike.scrm.common.dto;

import lombok.Data;

@Data
public class UserRoleRespDto {

    private Long roleId;

    private String roleName;
}
