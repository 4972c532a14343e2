// Stand-in for the SCRM platform (com.kuaike.scrm): one receiver and send time of a WeCom reminder.
package com.kuaike.scrm.common.service.dto.req;

import java.util.Date;

import lombok.Data;

@Data
public class ScrmRemindDetailReqDto {

    private String weworkUserNum;

    private Date sendTime;

    private String extraParam;

    private Integer extraType;
}
