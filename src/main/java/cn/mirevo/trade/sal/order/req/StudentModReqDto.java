/*
 * Carries the ID number and address a student supplies before signing, keyed by the contract SMS
 * number; all three must be non-blank and are checked in declared order.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 学员补充信息（签署合同前）
 */
@Data
public class StudentModReqDto {

    /**
     * 合同短信编号
     */
    private String id;

    private String idNo;

    private String address;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "请求参数不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(idNo), "身份证号不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(address), "地址不能为空");
    }
}
