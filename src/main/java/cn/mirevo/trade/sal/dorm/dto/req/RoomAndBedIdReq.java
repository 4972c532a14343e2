/*
 * Carries a room id and a bed id, which are checked as a pair.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

@Data
public class RoomAndBedIdReq {
    private Long roomId;
    private Long bedId;

    /**
     * 参数校验
     */
    public void validateParams() {
        // Only both ids null fails, with IllegalArgumentException; one id alone passes.
        Preconditions.checkArgument(roomId != null || bedId != null, "房间id和床铺id不能同时为空");
    }
}
