// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): a page of external pay bills.
package cn.mirevo.wework.sdk.entity.externalpay;

import lombok.Data;

import java.util.List;

@Data
public class BillListResp {

    private List<BillListInfo> billList;

    private String nextCursor;
}
