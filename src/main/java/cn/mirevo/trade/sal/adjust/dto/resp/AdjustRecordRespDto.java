/*
 * Carries one adjustment record for a response: its amount, reason, approval and payout state,
 * payee account and related pay records, with each coded Integer field paired with a String
 * description.
 */
package cn.mirevo.trade.sal.adjust.dto.resp;

import cn.mirevo.trade.sal.order.dto.PayRecordDto;
import lombok.Data;

import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields.
 */
@Data
public class AdjustRecordRespDto {

    /**
     * 调整编号
     */
    private String adjustNo;

    /**
     * 调整类型
     */
    private Integer adjustType;
    /**
     * Description of adjustType; nothing here derives it from the code, so the caller must set
     * both.
     */
    private String adjustTypeDesc;

    /**
     * 调整金额
     */
    private Long adjustPrice;

    /**
     * 调整原因
     */
    private String adjustReason;

    /**
     * 附件地址
     */
    private String attachmentUrls;

    /**
     * 申请时间
     */
    private Date createTime;

    /**
     * 申请人
     */
    private String creatorName;

    /**
     * 审核状态
     */
    private Integer approveStatus;
    private String approveStatusDesc;

    /**
     * 打款状态
     */
    private Integer paymentStatus;
    private String paymentStatusDesc;

    /**
     * 打款完成时间
     */
    private Date completedPaymentTime;

    /**
     * 是否需要修改账户
     */
    private Integer isNeedModAccount;

    /**
     * 失败原因
     */
    private String failReason;


    /**
     * 账户类型
     */
    private Integer accountType;
    private String accountTypeDesc;

    /**
     * 账户号码
     */
    private String accountNo;

    /**
     * 户名
     */
    private String accountName;

    /**
     * 支付状态
     */
    private Integer payStatus;
    private String payStatusDesc;

    /**
     * 银行名称
     */
    private String bankName;
    /**
     * Pay records of the adjustment; nothing here initializes the list, so it stays null until
     * set.
     */
    private List<PayRecordDto> payRecordDtos;

}
