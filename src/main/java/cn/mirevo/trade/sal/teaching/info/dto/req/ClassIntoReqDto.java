/*
 * Carries a class code and the order numbers to import into that class, and validate() checks that
 * both are present before use.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 班级导入ReqDto
 */
@Data
public class ClassIntoReqDto {

    /**
     * 班级编码 required
     */
    private String classCode;

    /**
     * 订单号列表 required
     */
    private List<String> orderNoList;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
        // A null or empty list fails, but blank entries and duplicate order numbers inside the
        // list are not checked.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(orderNoList), "订单列表不能为空");
    }

}
