/*
 * Carries payment record ids and a receipt remark, checked by validateParams.
 */
package cn.mirevo.trade.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class GenerateReceiptReq {

    private List<Long> payRecordIds;

    private String receiptRemark;

    /**
     * 参数校验
     */
    public void validateParams(){
        // Throws IllegalArgumentException with this message when the list is null or empty; the
        // remark is not checked.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(payRecordIds),"支付记录id不能为空");
    }
}
