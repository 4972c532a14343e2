/*
 * Request for adding several positions under one shared exam type and period. validate() checks
 * those two shared fields, requires a non-empty list, then runs each entry's own validate.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 批量添加
 *
 */
@Data
public class PositionBatchAddReqDto {

    private String examTypeCode;

    private String examPeriod;

    private List<PositionInfoDto> positionInfoList;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(examPeriod) && examPeriod.length() <= 32, "考试周期不合法");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(positionInfoList), "职位列表不合法");
        // The first invalid entry throws and ends the loop, and a null entry fails with
        // NullPointerException.
        for (PositionInfoDto infoDto : positionInfoList) {
            infoDto.validate();
        }
    }
}
