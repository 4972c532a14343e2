/*
 * Holds only the adjustment number, with Lombok generating the accessors.
 */
package cn.mirevo.trade.sal.adjust.dto.resp;

import lombok.Data;

@Data
public class AdjustAddRespDto {
    //调账单号
    private String adjustNo;
}
