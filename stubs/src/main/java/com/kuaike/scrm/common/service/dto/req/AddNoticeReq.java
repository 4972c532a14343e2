// Stand-in for the SCRM platform (com.kuaike.scrm): request to add an in-app notice for a staff user.
package com.kuaike.scrm.common.service.dto.req;

import java.util.Date;

import lombok.Data;

@Data
public class AddNoticeReq {

    private Date noticeTime;

    private Long bizId;

    private String message;

    private String type;

    private Long receiveUserId;

    private String customerNum;
}
