// Stand-in for the SCRM platform (com.kuaike.scrm): a business (merchant) of the platform.
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

@Data
public class BizSimpleDto {

    private Long id;

    private String corpId;

    private Integer isOpenCrm;
}
