/*
 * Fetches payment transaction records for the logged-in user's corp from the pay transaction
 * service and reshapes them into approval pay record responses. The caller's request supplies
 * paging, app id, approval number, business type and trade date range, while the current login
 * supplies the corp id. The page info returned by the remote call is written back onto the same
 * request object, so callers see updated paging through the req they passed in.
 */
package cn.mirevo.trade.sal.approval.service.impl;

import cn.mirevo.pay.business.dto.request.WsTransRecordListReq;
import cn.mirevo.pay.business.dto.request.WsTransRecordListResp;
import cn.mirevo.pay.business.service.PayTransService;
import cn.mirevo.trade.sal.approval.dto.req.ApprovalPayRecordReq;
import cn.mirevo.trade.sal.approval.dto.resp.ApprovalPayRecordResp;
import cn.mirevo.trade.sal.approval.service.ApprovalFianceService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.kuaike.common.utils.ApiResult;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ApprovalFianceServiceImpl implements ApprovalFianceService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalFianceServiceImpl.class);

    @Autowired
    private PayTransService payTransService;

    @Override
    public List<ApprovalPayRecordResp> getPayRecordList(ApprovalPayRecordReq req) {
        log.info("getPayRecordList, req {}", req);
        // The corp id comes from the logged-in user rather than from req, so results stay scoped
        // to the caller's corp.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        WsTransRecordListReq wsTransRecordListReq = new WsTransRecordListReq();
        wsTransRecordListReq.setCorpId(currentUserInfo.getCorpId());
        wsTransRecordListReq.setPageDto(req.getPageDto());
        wsTransRecordListReq.setAppId(req.getAppId());
        // The approval number spNo is sent as the business transaction number filter.
        wsTransRecordListReq.setBizTransNum(req.getSpNo());
        wsTransRecordListReq.setBusinessType(req.getBusinessType());
        wsTransRecordListReq.setTradeStartDate(req.getTradeStartDate());
        wsTransRecordListReq.setTradeEndDate(req.getTradeEndDate());

        log.info("getWsTransRecordList req: {}", JSON.toJSONString(wsTransRecordListReq));
        ApiResult apiResult = payTransService.getWsTransRecordList(wsTransRecordListReq);
        // Page info is copied back before the empty check, so paging is updated even when no
        // records are returned.
        req.setPageDto(apiResult.getPageDto());

        List<ApprovalPayRecordResp> resps = Lists.newArrayList();
        // A null or empty data list yields a new empty list.
        if (CollectionUtils.isEmpty((Collection<?>) apiResult.getData())) {
            return Lists.newArrayList();
        }

        // Unchecked cast that assumes the remote data holds WsTransRecordListResp items.
        List<WsTransRecordListResp> data = (List<WsTransRecordListResp>)apiResult.getData();
        data.forEach(item -> {
            ApprovalPayRecordResp resp = new ApprovalPayRecordResp();
            // Copies properties whose names and types match; response fields without a counterpart
            // keep their defaults.
            BeanUtils.copyProperties(item, resp);
            if (StringUtils.isNotBlank(item.getBizTransNum())) {
            }
            resps.add(resp);
        });

        return resps;
    }
}
