// Stand-in for the SCRM platform (com.kuaike.scrm): request to change a WeCom reminder.
package com.kuaike.scrm.common.service.dto.req;

import java.util.List;

import lombok.Data;

@Data
public class ScrmModRemindReqDto {

    private Integer bizType;

    private Integer remindType;

    private Long fkId;

    private Long fkCreateBy;

    private Integer meetingType;

    private List<ScrmRemindDetailReqDto> remindDetailReqDtos;

    private String content;
}
