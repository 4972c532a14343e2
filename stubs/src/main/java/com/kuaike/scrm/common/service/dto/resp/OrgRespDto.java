// Stand-in for the SCRM platform (com.kuaike.scrm): an organisation node (school or head office).
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

@Data
public class OrgRespDto {

    private Long id;

    private String name;
}
