// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): external pay bills; no one pays through WeCom here, so there are none.
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.externalpay.BillListResp;
import org.springframework.stereotype.Component;

import java.util.ArrayList;

@Component
public class WewokPayApi {

    public BillListResp getBillList(String accessToken, Long beginTime, Long endTime, String cursor, Integer limit) {
        BillListResp resp = new BillListResp();
        resp.setBillList(new ArrayList<>());
        return resp;
    }
}
