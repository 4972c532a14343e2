// Stand-in for the payment service client (cn.mirevo.pay.business): body of a transfer message (fastjson).
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

@Data
public class TransDetailDto {

    private Date successTime;

    private String transNum;

    private BigDecimal transAmount;

    private String transType;

    private String outTransNum;
}
