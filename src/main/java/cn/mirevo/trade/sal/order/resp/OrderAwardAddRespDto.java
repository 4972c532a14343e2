/*
 * Response that returns only the spNo of an added order award.
 */
package cn.mirevo.trade.sal.order.resp;

import lombok.Data;

@Data
public class OrderAwardAddRespDto {

    private String spNo;
}
