/*
 * Update request for a position: every add field inherited from PositionAddReqDto, plus the string
 * id of the position to change.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PositionModReqDto extends PositionAddReqDto {

    /**
     * 职位唯一标识（num）
     */
    private String id;

    @Override
    public void validate() {
        // The id check runs before the inherited checks, so a blank id is reported first.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "唯一标识不能为空");
        super.validate();
    }
}
