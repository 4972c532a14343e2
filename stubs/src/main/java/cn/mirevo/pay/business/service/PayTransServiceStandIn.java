// Stand-in for the payment service (cn.mirevo.pay.business): accepts transfers and keeps them pending; none succeeds.
// The transfer records answer the kept transfers, still pending (no trade time, no receipt).
package cn.mirevo.pay.business.service;

import cn.mirevo.pay.business.dto.request.TransRequest;
import cn.mirevo.pay.business.dto.request.WsTransRecordListReq;
import cn.mirevo.pay.business.dto.request.WsTransRecordListResp;
import cn.mirevo.pay.business.dto.request.trans.AliPayAccount;
import cn.mirevo.pay.business.dto.response.BaseResponse;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.ApiResult;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@Service
public class PayTransServiceStandIn implements PayTransService {

    /**
     * The transfers accepted, as their pending records, newest first.
     */
    private final List<WsTransRecordListResp> pendingTransfers = new CopyOnWriteArrayList<>();

    /**
     * Accepted, pending: nothing is paid out.
     */
    @Override
    public BaseResponse<Void> trans(TransRequest request) {
        WsTransRecordListResp record = new WsTransRecordListResp();
        record.setBizTransNum(request.getBizTransNum());
        record.setAppId(request.getAppId());
        record.setCorpId(request.getCorpId());
        record.setBizNo(request.getBizOrderNum());
        record.setTransNum(request.getRequestId());
        record.setTradeAmt(request.getAmount());
        record.setTradeRemark(request.getRefundReason());
        AliPayAccount account = request.getAccountInfo();
        if (account != null) {
            record.setOppositeName(StringUtils.defaultIfBlank(account.getBankCardName(), account.getAlipayAccountName()));
            record.setOppositeCardNo(StringUtils.defaultIfBlank(account.getBankCardNo(), account.getAlipayAccountNo()));
        }
        record.setCommitTime(new Date());
        record.setCreateTime(record.getCommitTime());
        pendingTransfers.add(0, record);
        BaseResponse<Void> response = new BaseResponse<>();
        response.setSuccess(true);
        return response;
    }

    /**
     * The kept transfers of the corp (and app) whose business transfer number contains the one asked for and that were
     * sent within the dates, one page of them.
     */
    @Override
    public ApiResult getWsTransRecordList(WsTransRecordListReq request) {
        List<WsTransRecordListResp> matches = pendingTransfers.stream()
                .filter(record -> StringUtils.equals(request.getCorpId(), record.getCorpId()))
                .filter(record -> StringUtils.isBlank(request.getAppId()) || request.getAppId().equals(record.getAppId()))
                .filter(record -> StringUtils.isBlank(request.getBizTransNum())
                        || StringUtils.contains(record.getBizTransNum(), request.getBizTransNum()))
                .filter(record -> request.getTradeStartDate() == null || !record.getCommitTime().before(request.getTradeStartDate()))
                .filter(record -> request.getTradeEndDate() == null || !record.getCommitTime().after(request.getTradeEndDate()))
                .collect(Collectors.toList());
        PageDto pageDto = request.getPageDto() == null ? new PageDto() : request.getPageDto();
        int from = Math.min(pageDto.getOffset(), matches.size());
        int to = pageDto.getPageSize() == null ? matches.size() : Math.min(from + pageDto.getPageSize(), matches.size());
        pageDto.setCount(matches.size());
        pageDto.setCurPageCount(to - from);
        ApiResult result = new ApiResult();
        result.setData(new ArrayList<>(matches.subList(from, to)));
        result.setPageDto(pageDto);
        return result;
    }
}
