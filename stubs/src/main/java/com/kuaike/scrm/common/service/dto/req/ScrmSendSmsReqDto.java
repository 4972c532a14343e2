// Stand-in for the SCRM platform (com.kuaike.scrm): request to send a notice SMS.
package com.kuaike.scrm.common.service.dto.req;

import lombok.Data;

@Data
public class ScrmSendSmsReqDto {

    private Long bizId;

    private String corpId;

    private Long userId;

    private String mobile;

    private String content;
}
