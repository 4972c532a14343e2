// Stand-in for the customer center client (cn.mirevo.customer.center): an order of a customer.
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

import java.util.Date;

@Data
public class OrderReq {

    private Long bizId;

    private String source;

    private String productLineId;

    private String orderNo;

    private String skuNo;

    private String skuName;

    private String skuImgUrl;

    private String customerNum;

    private Long orderAmount;

    private Long paidAmount;

    private String payStatus;

    private Long refundAmount;

    private String refundNo;

    private String refundStatus;

    private Date createTime;

    private Long userId;

    private Long createBy;

    private String weworkUserNum;

    private Integer isDeleted;
}
