/*
 * Holds the parameters for adding a keyboard password to a lock.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import lombok.Data;

@Data
public class LockPwdAddReq {

    private String accessToken;

    private Integer lockId;
    /**
     * 键盘密码
     */
    private String keyboardPwd;

    /**
     * Preset to 3; the setter can replace it.
     */
    private Integer keyboardPwdType = 3;

    private Long startDate;

    private Long endDate;

    private Integer addType = 2;
}
