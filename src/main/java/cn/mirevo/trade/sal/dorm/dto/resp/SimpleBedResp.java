/*
 * Returns a bed's id and bed number for compact listings.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;

/**
 * 简洁床位信息
 */
@Data
public class SimpleBedResp {

    private Long id;

    /**
     * 床位号
     */
    private String bedNo;
}
