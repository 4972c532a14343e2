/*
 * Carries an exam type, an exam period and a list of interview positions, and validates them
 * together before the list is used.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description : 面试信息入参
 */
@Data
public class PositionInterviewAddDto {

    // 考试类型
    private String examTypeCode;
    // 考试周期
    private String examPeriod;
    // 进面职位列表
    private List<PositionInterviewDto> positionInterviewDtoList;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(examPeriod) && examPeriod.length() <= 32, "考试周期不合法");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(positionInterviewDtoList), "进面职位列表不合法");
        // Checks each entry in list order, and the first entry that fails stops the loop.
        for (PositionInterviewDto infoDto : positionInterviewDtoList) {
            infoDto.validate();
        }
    }
}
