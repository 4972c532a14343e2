// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an external pay bill, with the columns the trade service adds to it.
package cn.mirevo.wework.sdk.entity.externalpay;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class BillListInfo {

    private String transactionId;

    private String nextCursor;

    private String cursor;

    private Date payTime;

    private Long totalFee;

    private Long totalRefundFee;

    private String requestId;

    private Integer tradeState;

    private List<Commodity> commodityList;

    private Object payerInfo;

    private Object refundList;

    private Date createTime;

    private String corpId;

    private Long bizId;

    private String commodityListStr;

    private String payerInfoStr;

    private String refundListStr;

    /**
     * A commodity of the bill.
     */
    @Data
    public static class Commodity {

        private String description;
    }
}
