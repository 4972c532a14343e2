// Stand-in for the SCRM platform (com.kuaike.scrm): WeCom messages and reminders to staff users.
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.req.ScrmAddRemindReqDto;
import com.kuaike.scrm.common.service.dto.req.ScrmModRemindReqDto;

public interface ScrmRemindService {

    void sendMsg(String corpId, String weworkUserId, String content);

    void addRemind(ScrmAddRemindReqDto reqDto);

    void modRemind(ScrmModRemindReqDto reqDto);
}
