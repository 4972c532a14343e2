// Stand-in for the SCRM platform (com.kuaike.scrm): in-app notices to staff users.
package com.kuaike.scrm.common.service;

import com.kuaike.scrm.common.service.dto.req.AddNoticeReq;

public interface NoticeService {

    void addNotice(AddNoticeReq req);
}
