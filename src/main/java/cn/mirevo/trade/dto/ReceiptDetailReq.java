/*
 * Request for one electronic receipt's detail; validateParams throws IllegalArgumentException when
 * the receipt number is null, empty or whitespace.
 */
package cn.mirevo.trade.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * @description: 电子收据明细
 *
 */
@Data
public class ReceiptDetailReq {

    /**
     * 电子收据编号
     */
    private String issuanceNum;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(issuanceNum), "电子收据编号不能为空");
    }
}
