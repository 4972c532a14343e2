// Stand-in for the SCRM platform (com.kuaike.scrm): request to add a WeCom reminder.
package com.kuaike.scrm.common.service.dto.req;

import java.util.List;

import lombok.Data;

@Data
public class ScrmAddRemindReqDto {

    private Integer bizType;

    private Integer remindType;

    private Long fkId;

    private Long fkCreateBy;

    private Integer meetingType;

    private Long bizId;

    private String corpId;

    private Long operatorId;

    private List<ScrmRemindDetailReqDto> remindDetailReqDtos;

    private String content;
}
