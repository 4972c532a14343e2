// Stand-in for the SCRM platform (com.kuaike.scrm): a customer stage of the business.
package com.kuaike.scrm.common.service.dto.resp;

import lombok.Data;

@Data
public class StageDto {

    private Long id;
}
