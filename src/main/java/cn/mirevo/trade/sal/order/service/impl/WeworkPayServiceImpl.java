/*
 * Pulls the last thirty days of pay bills for each requested corp through wewokPayApi, stores
 * them, and settles the matching pay records. pullWeworkPayBill validates the request and picks
 * the corps. runSyncByCorpId builds the time window, fetchBillList pages through the API by
 * cursor, and saveBill converts the bills, batch-inserts them, completes the matched pay records
 * and deletes their album products. The Redis marker from getKey is written only after saveBill
 * returns, so a failure anywhere in a corp's sync leaves the previous marker in place.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.WeworkPayRecordMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.finance.dto.req.PullWeworkPayBillReqDto;
import cn.mirevo.trade.sal.order.service.OrderService;
import cn.mirevo.trade.sal.order.service.WeworkPayService;
import cn.mirevo.wework.sdk.api.WewokPayApi;
import cn.mirevo.wework.sdk.api.external.ProductAlbumApi;
import cn.mirevo.wework.sdk.entity.external.productAlbum.DeleteProductAlbumParams;
import cn.mirevo.wework.sdk.entity.externalpay.BillListInfo;
import cn.mirevo.wework.sdk.entity.externalpay.BillListResp;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmTokenService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class WeworkPayServiceImpl implements WeworkPayService {

    private static final Logger log = LoggerFactory.getLogger(WeworkPayServiceImpl.class);

    @Value("${permission.token}")
    private String permissionToken;

    @Autowired
    private WeworkPayService weworkPayService;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private WewokPayApi wewokPayApi;
    @Resource
    private WeworkPayRecordMapper weworkPayRecordMapper;

    @Resource
    private ScrmBizService scrmBizService;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Autowired
    private OrderService orderService;

    @Resource
    private ProductAlbumApi productAlbumApi;

    @Autowired
    private ScrmTokenService scrmTokenService;

    /**
     * tradeState value that saveBill counts as a paid bill, the only kind allowed to settle a pay
     * record.
     */
    private static final Integer BILL_SUCCESS_STATUS = 1;

    /**
     * Number of bills asked for in each getBillList call.
     */
    private static final Integer PULL_BILL_LIST_PAGE_SIZE = 10;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Prefix of every Redis key built by getKey.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;

    @Override
    public void  pullWeworkPayBill(PullWeworkPayBillReqDto reqDto) {
        log.info("PullWeworkPayBillReqDto: {}", reqDto);
        // 参数校验
        boolean isValidate = validateParams(reqDto);
        // An invalid request is only logged by validateParams and returns quietly without an
        // exception.
        if (!isValidate) {
            return;
        }

        // Corps with the online channel open, used only to filter the requested corpIds when no
        // single corpId is given.
        Set<String> corpIds = payChannelMapper.selectOpenWorkPayOnlineCorpIds();
        // With no single corpId, every requested corp in the open set is synced, and each corp's
        // exception is logged and swallowed so the rest still run. If the open set is empty,
        // nothing is synced.
        if (reqDto.getCorpId() == null) {
            if (CollectionUtils.isNotEmpty(corpIds)) {
                for (String corpId : reqDto.getCorpIds()) {
                    if (!corpIds.contains(corpId)) {
                        continue;
                    }
                    try {
                        runSyncByCorpId(corpId);
                    } catch (Exception e) {
                        log.error("{}, sync bill error corpId:{}", e.getMessage(), corpId, e);
                    }
                }
            }
        } else {
            // A single corpId is not checked against the open set, and its exceptions reach the
            // caller.
            runSyncByCorpId(reqDto.getCorpId());
        }
    }

    private void runSyncByCorpId(String corpId) {
        log.info("pull pay wework data, appId={}", corpId);
        Date endTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(endTime);
        // An empty cursor asks for the first page.
        String cursor = "";

        // The window runs from thirty days before now up to now.
        cal.add(Calendar.DAY_OF_MONTH,-30);
        Date beginTime = cal.getTime();

        // The API takes Unix seconds, so 1,700,000,000,123 ms becomes 1,700,000,000.
        Long startTimestamp = beginTime.getTime()/1000;
        Long endTimestamp = endTime.getTime()/1000;

        List<BillListInfo> billList = fetchBillList(corpId, startTimestamp, endTimestamp, cursor);
        saveBill(corpId, billList);
        //账单保存后再将最新订单id写入到redis中
        if(CollectionUtils.isNotEmpty(billList)){
            // The first bill of the first page becomes the marker at which the next run's
            // fetchBillList stops paging.
            redisTemplate.opsForValue().set(getKey(corpId),billList.get(0).getTransactionId());
        }

    }

    private List<BillListInfo> fetchBillList(String corpId, Long beginTime, Long endTime, String cursor) {
        List<BillListInfo> result = Lists.newArrayList();
        String accessToken = scrmTokenService.getCustomizedAccessToken(corpId);
        //上次已拉取到的最新订单id
        String latestTransactionId = (String)redisTemplate.opsForValue().get(getKey(corpId));
        if (StringUtils.isBlank(accessToken)) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        // Holds only the current page's ids, replaced on each pass, for the loop condition.
        Set<String> transactionIds = new HashSet<>();
        do {
            try {
                BillListResp resp = wewokPayApi.getBillList(accessToken, beginTime, endTime, cursor, PULL_BILL_LIST_PAGE_SIZE);
                log.info("get pull bill cursor: {}, list: {}", cursor, resp);
                List<BillListInfo> list = resp.getBillList();
                transactionIds = list.stream().map(bill -> bill.getTransactionId()).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(list)) {
                    for (BillListInfo billListInfo : list) {
                        // Each bill keeps the cursor that fetched it and the next one, which
                        // saveBill stores.
                        billListInfo.setNextCursor(resp.getNextCursor());
                        billListInfo.setCursor(cursor);
                    }
                    result.addAll(list);
                }
                if (StringUtils.isNotBlank(resp.getNextCursor())) {
                    cursor = resp.getNextCursor();
                } else {
                    // A null cursor ends the loop.
                    cursor = null;
                }
            } catch (WeworkException e) {
                log.error("{}, fetch bill wework error corpId:{}", e.getMessage(), corpId, e);
                // Both handlers log and rethrow, so one failing page discards every page gathered
                // so far and nothing is saved for the corp.
                throw e;
            } catch (Exception e) {
                log.error("{}, bill error corpId:{}", e.getMessage(), corpId, e);
                throw e;
            }
        } while (StringUtils.isNotBlank(cursor) && ((StringUtils.isNotBlank(latestTransactionId) && !transactionIds.contains(latestTransactionId)) || StringUtils.isBlank(latestTransactionId)));
        return result;
    }

    private void saveBill(String corpId, List<BillListInfo> billList) {
        // 扩展数据
        List<BillListInfo> result = Lists.newArrayList();
        // Looked up once; its id goes on every row.
        BizSimpleDto biz = scrmBizService.getByCorpId(corpId);
        for (BillListInfo bill : billList) {
            BillListInfo respDto = new BillListInfo();
            // Copies every field, then the lines below overwrite the converted ones.
            BeanUtils.copyProperties(bill, respDto);
            respDto.setCreateTime(new Date());
            respDto.setCorpId(corpId);
            // The API's payTime holds seconds inside a Date, so 1,700,000,000 becomes
            // 1,700,000,000,000 ms.
            respDto.setPayTime(new Date(bill.getPayTime().getTime() * 1000));
            respDto.setBizId(biz.getId());
            respDto.setCommodityListStr(JsonUtil.toStr(bill.getCommodityList()));
            respDto.setPayerInfoStr(JsonUtil.toStr(bill.getPayerInfo()));
            respDto.setRefundListStr(JsonUtil.toStr(bill.getRefundList()));

            // 账单数据是 元 为单位，数据库存储为 分
            respDto.setTotalFee(bill.getTotalFee() * 100L);
            respDto.setTotalRefundFee(bill.getTotalRefundFee() * 100L);

            // The last page has no next cursor, so the row stores the cursor that fetched it
            // instead.
            if (StringUtils.isBlank(respDto.getNextCursor())) {
                respDto.setNextCursor(respDto.getCursor());
            }

            // The request id is the text after the last hyphen of the first commodity's
            // description, so "a-b-123" gives "123". Without a hyphen the bill is still stored but
            // can settle no pay record.
            if(CollectionUtils.isNotEmpty(bill.getCommodityList())){
                String description = respDto.getCommodityList().get(0).getDescription();
                if(description.contains("-")){
                    String requestId = description.substring(description.lastIndexOf("-") + 1);
                    respDto.setRequestId(requestId);
                }
            }

            result.add(respDto);
        }
        log.info("get billList:{}", result);

        // Only paid bills that carry a request id take part in settlement.
        List<BillListInfo> ownRequestIdAndSuccessBillList = result.stream().filter(bill -> StringUtils.isNotBlank(bill.getRequestId()) && bill.getTradeState() == BILL_SUCCESS_STATUS).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(result)) {
            try {
                // Every converted bill is inserted, and a failure is rethrown, which skips
                // settlement and the Redis update.
                weworkPayRecordMapper.batchInsert(result);
            } catch (Exception e) {
                log.error("{}, batch insert bill list error corpId:{}", e.getMessage(), corpId, e);
                throw e;
            }
        }

        Set<String> requestIds = ownRequestIdAndSuccessBillList.stream().map(BillListInfo::getRequestId).collect(Collectors.toSet());

        List<PayRecord> payRecordList = payRecordMapper.getPayingRecordListByRequestIds(corpId, requestIds);

        Set<String> updateTragetquestIds = payRecordList.stream().map(payRecord -> payRecord.getRequestId()).collect(Collectors.toSet());

        // When two bills share a request id, the first one wins.
        Map<String, BillListInfo> requestIdBillListInfoMap = ownRequestIdAndSuccessBillList.stream().collect(Collectors.toMap(billListInfo -> billListInfo.getRequestId(), billListInfo -> billListInfo, (k1, k2) -> k1));

        log.info("get update payRecordList:{}", payRecordList);

        if (CollectionUtils.isNotEmpty(payRecordList)) {
            for (PayRecord payRecord : payRecordList) {
                // The bill's fee in cents becomes the record's amount before handlePaySucceed.
                payRecord.setAmount(requestIdBillListInfoMap.get(payRecord.getRequestId()).getTotalFee());
                orderService.handlePaySucceed(payRecord);

                //付款成功后删除外部商品
                String accessToken = scrmTokenService.getCustomizedAccessToken(corpId);
                DeleteProductAlbumParams deleteProductAlbumParams = new DeleteProductAlbumParams();
                deleteProductAlbumParams.setProductId(payRecord.getWeworkProductId());
                productAlbumApi.del(accessToken, deleteProductAlbumParams);
            }
        }

        // Only bills whose request id matched a returned pay record are batch-updated, after all
        // records are handled.
        List<BillListInfo> targetUpdateBillListInfo = ownRequestIdAndSuccessBillList.stream().filter(bill -> updateTragetquestIds.contains(bill.getRequestId())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(targetUpdateBillListInfo)) {
            payRecordMapper.batchUpdateAmountAndStatusByBillList(targetUpdateBillListInfo);
        }

    }

    /**
     * 参数校验
     */
    private boolean validateParams(PullWeworkPayBillReqDto reqDto) {
        if (Objects.isNull(reqDto)) {
            log.warn("PullWeworkPayBillReqDto reqDto is null");
            return false;
        }

        // A request with a null token fails this check.
        if (!permissionToken.equals(reqDto.getToken())) {
            log.warn("PullWeworkPayBillReqDto token:{}不相等", reqDto.getToken());
            return false;
        }

        Set<String> corpIds = reqDto.getCorpIds();
        // corpIds must be non-empty even when a single corpId is given.
        if (CollectionUtils.isEmpty(corpIds)) {
            log.warn("PullWeworkPayBillReqDto, corpIds is empty");
            return false;
        }
        return true;
    }

    /**
     * Builds "prefix:corpId:weworkPayBilllatestTransactionId", one marker per corp.
     */
    private String getKey(String corpId) {
        StringBuilder builder = new StringBuilder();
        builder.append(redisPrefix);
        builder.append(":");
        builder.append(corpId);
        builder.append(":");
        builder.append("weworkPayBilllatestTransactionId");
        return builder.toString();
    }

}
