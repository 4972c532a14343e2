package cn.mirevo.trade.sal.order.resp;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 赠课申请列表响应dto
 */
@Data
public class OrderAwardListRespDto {
    /**
     * 申请时间
     */
    private Date createTime;
    /**
     * 审批单号
     */
    private String spNo;
    /**
     * 来源订单
     */
    private String fromOrderNo;
    /**
     * 生成的赠送订单编号
     */
    private String awardOrderNo;
    /**
     * 是否需要支付
     */
    private Integer isNeedPay;
    /**
     * 申请人
     */
    private String applyerName;
    /**
     * 金额
     */
    private BigDecimal amount;
    /**
     * sp_status值
     */
    private Integer spStatus;

    /**
     * sp状态
     */
    private String spStatusDesc;
}
