/*
 * Holds the parameters for deleting a lock keyboard password; deleteType is preset to 2.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import lombok.Data;

@Data
public class LockPwdDeleteReq {

    private String accessToken;

    private Integer lockId;

    private Integer keyboardPwdId;

    private Integer deleteType = 2;
}
