package cn.mirevo.trade.sal.refund.dto.resp;

import cn.mirevo.trade.sal.order.resp.OrderDetailRespDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class OrderRefundDetailRespDto {

    /**
     * 订单信息
     */
    private OrderDetailRespDto orderDetailRespDto;

    /**
     * Has no default value, so it stays null unless set; callers should handle null as well as an
     * empty list.
     */
    private List<PaymentDetailRespDto> paymentDetails;
    /**
     * 退款类型 1：协商退款 2：主动退款
     */
    private Integer refundType;
    /**
     * 退款类型 1：协商退款 2：主动退款
     */
    private String refundTypeDesc;
    /**
     * 退款原因
     */
    private String refundReason;

    /**
     * 退款形式 1：财务已退款 2：原路退款 3：刷卡POS退款 4：微信扫码（线上）
     */
    private Integer refundWay;
    /**
     * 退款形式 1：财务已退款 2：原路退款 3：刷卡POS退款 4：微信扫码（线上）
     */
    private String refundWayDesc;
    /**
     * 退款金额 退款金额，单位分
     */
    private Long refundAmount;

    /**
     * 单号 当退款类型为协商退款时，为协商退款单号；当为主动退款时，为主动退款单号
     */
    private String approveNo;
    /**
     * 审批状态
     */
    private Integer approveStatus;
    /**
     * 审批状态
     */
    private String approveStatusDesc;
    /**
     * 支付状态
     */
    private Integer paymentStatus;
    /**
     * 支付状态
     */
    private String paymentStatusDesc;
    /**
     * 支付时间
     */
    private Date paymentTime;
    /**
     * 备注
     */
    private String remark;
    /**
     * 账户类型
     */
    private Integer accountType;
    /**
     * 账户类型 1：对公 2：对私
     */
    private String accountTypeDesc;
    /**
     * 账户名称
     */
    private String accountName;
    /**
     * 银行账号
     */
    private String bankNo;
    /**
     * 银行名称
     */
    private String bankName;
    /**
     * 附件oss路径列表
     */
    private String attachmentUrls;

    /**
     * 创建人 姓名
     */
    private String creatorName;

    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 最近更新时间
     */
    private Date updateTime;
    /**
     * 给哪个单子折扣
     */
    private String orderForDiscountNo;
    /**
     * 变更后的订单编号
     */
    private String newOrderNo;
    /**
     * 扣留的折扣金额
     */
    private Long deductAmount;
    /**
     * 转移到的历史订单号
     */
    private String historyOrderNo;
    /**
     * 转移到的历史订单金额,正数为转移金额，负数为欠款金额
     */
    private Long refundToHistoryOrderAmount;
    /**
     * 新订单是否完成退款转移（仅专用于判断是否支出专用）
     */
    private Integer refundTransfer;
}
