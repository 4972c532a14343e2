// Stand-in for the SCRM platform (com.kuaike.scrm): a staff user, short form.
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

@Data
public class UserSimpleInfo {

    private Long id;

    private String name;

    private String corpId;

    private String weworkUserId;

    private String num;
}
