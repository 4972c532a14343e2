// Stand-in for the payment service client (cn.mirevo.pay.business): one detail of a refund message body (fastjson).
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class RefundDetailDto {

    private BigDecimal amount;

    private String type;

    private Integer channelType;

    private String transChannelType;

    private Date succDate;

    private String orderNum;

    private String outOrderNum;

    private String refundNum;
}
