// Stand-in for the SCRM platform (com.kuaike.scrm): WeCom messages and reminders, kept in memory.
package com.kuaike.scrm.common.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.dto.req.ScrmAddRemindReqDto;
import com.kuaike.scrm.common.service.dto.req.ScrmModRemindReqDto;

@Service
public class ScrmRemindServiceStandIn implements ScrmRemindService {

    /**
     * Messages sent, each as corpId, weworkUserId, content.
     */
    private final List<List<String>> messages = new CopyOnWriteArrayList<>();

    private final List<ScrmAddRemindReqDto> addedReminds = new CopyOnWriteArrayList<>();

    private final List<ScrmModRemindReqDto> modifiedReminds = new CopyOnWriteArrayList<>();

    @Override
    public void sendMsg(String corpId, String weworkUserId, String content) {
        messages.add(Arrays.asList(corpId, weworkUserId, content));
    }

    @Override
    public void addRemind(ScrmAddRemindReqDto reqDto) {
        addedReminds.add(reqDto);
    }

    @Override
    public void modRemind(ScrmModRemindReqDto reqDto) {
        modifiedReminds.add(reqDto);
    }
}
