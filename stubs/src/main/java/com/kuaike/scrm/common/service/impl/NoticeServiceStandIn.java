// Stand-in for the SCRM platform (com.kuaike.scrm): in-app notices, kept in memory.
package com.kuaike.scrm.common.service.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

import com.kuaike.scrm.common.service.NoticeService;
import com.kuaike.scrm.common.service.dto.req.AddNoticeReq;

@Service
public class NoticeServiceStandIn implements NoticeService {

    private final List<AddNoticeReq> notices = new CopyOnWriteArrayList<>();

    @Override
    public void addNotice(AddNoticeReq req) {
        notices.add(req);
    }
}
