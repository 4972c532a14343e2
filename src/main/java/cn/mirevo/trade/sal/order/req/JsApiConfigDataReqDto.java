/*
 * Carries the current page URL used to build the JS-SDK configuration; a blank URL fails
 * validation.
 */
package cn.mirevo.trade.sal.order.req;

import com.google.common.base.Preconditions;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 获取 JS-SDK 配置
 */
@Data
public class JsApiConfigDataReqDto {

    /**
     * 当前网页的 url
     */
    private String url;

    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(url), "url不能为空");
    }
}
