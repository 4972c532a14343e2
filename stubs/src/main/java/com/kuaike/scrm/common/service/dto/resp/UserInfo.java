// Stand-in for the SCRM platform (com.kuaike.scrm): a staff user.
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

@Data
public class UserInfo {

    private Long id;

    private Long bizId;

    private String corpId;

    private String num;

    private String weworkUserId;
}
