// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): external pay bills of a corp (by its access token), newest first; only a test's own addBill records a payment.
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.externalpay.BillListInfo;
import cn.mirevo.wework.sdk.entity.externalpay.BillListResp;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Component
public class WewokPayApi {

    private final Map<String, List<BillListInfo>> bills = new ConcurrentHashMap<>();

    /**
     * Bills paid between beginTime and endTime (seconds), a page of at most limit from the cursor on.
     * As the SDK does, payTime carries the seconds of the pay time.
     */
    public BillListResp getBillList(String accessToken, Long beginTime, Long endTime, String cursor, Integer limit) {
        List<BillListInfo> inTime = new ArrayList<>();
        for (BillListInfo bill : bills.getOrDefault(accessToken, new ArrayList<>())) {
            long payTime = bill.getPayTime().getTime();
            if (payTime >= beginTime && payTime <= endTime) {
                inTime.add(0, bill);
            }
        }
        int from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        int to = Math.min(inTime.size(), from + limit);
        BillListResp resp = new BillListResp();
        resp.setBillList(new ArrayList<>(inTime.subList(Math.min(from, to), to)));
        resp.setNextCursor(to < inTime.size() ? String.valueOf(to) : "");
        return resp;
    }

    /**
     * For tests only: a customer of the corp with this access token has paid through WeCom external pay.
     */
    public void addBill(String accessToken, BillListInfo bill) {
        bills.computeIfAbsent(accessToken, k -> new CopyOnWriteArrayList<>()).add(bill);
    }
}
