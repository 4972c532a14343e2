/*
 * Request naming the leaving user and the user who takes over their shares. validateParams rejects
 * either id being null.
 */
package cn.mirevo.trade.sal.user.dto;

import lombok.Data;

import static com.google.common.base.Preconditions.checkArgument;

@Data
public class DismissionReqDto {

    /**
     * 目标人
     */
    private Long toUserId;

    /**
     * 离职人
     */
    private Long fromUserId;

    public void validateParams() {
        checkArgument(toUserId != null, "toUserId不能为空");
        checkArgument(fromUserId != null,"fromUserId");
    }
}
