package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @description 添加密码效力密码
 */
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@Data
public class LockPwdAddResp extends ScienerBaseResp {
    /**
     * 密码ID
     */
    private Integer keyboardPwdId;
}
