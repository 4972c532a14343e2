/*
 * Request for bind information about a batch of mobile numbers within one corp.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;

import java.util.Collection;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Data
public class GetBindInfoByMobileReqDto {

    private Collection<String> mobiles;

    private String corpId;

    /**
     * 校验参数
     */
    public void validateParams() {
        // Fails with IllegalArgumentException on a null or empty collection; blank entries inside
        // it are not checked.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(mobiles), "手机号不能为空");
        Preconditions.checkArgument(StringUtils.isNoneBlank(corpId), "corpId不能空空");
    }
}
