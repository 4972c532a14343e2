/*
 * Carries a request to move a resident to another room; validateParams only requires the resident
 * id and the target room id, so lockPwd and historicalCleanFlag may arrive null.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 换房请求
 */
@Data
public class ChangeRoomReq {

    /**
     * 住宿学员id
     */
    private Long dormStudentId;

    /**
     * 新房间id
     */
    private Long roomId;

    /**
     * 门锁密码
     */
    private String lockPwd;

    /**
     * 历史卫生是否达标 0:不达标 1:达标
     */
    private Integer historicalCleanFlag;

    public void validateParams() {
        Preconditions.checkArgument(dormStudentId != null, "住宿学员id不能为空");
        Preconditions.checkArgument(roomId != null, "房间id不能为空");
    }
}
