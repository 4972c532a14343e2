/*
 * Holds the parameters for changing a lock password's validity period; changeType defaults to 2
 * unless the caller sets it.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import lombok.Data;

/**
 * 修改锁密码有效期请求
 */
@Data
public class ModPwdExpirationDateReq {

    private String accessToken;

    private Integer lockId;

    private Integer keyboardPwdId;

    private Long startDate;

    private Long endDate;

    private Integer changeType = 2;
}
