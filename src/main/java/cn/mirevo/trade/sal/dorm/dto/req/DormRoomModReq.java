/*
 * Carries a room id and a new remark; only the id is required, so a null remark still passes
 * validateParam.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import com.google.common.base.Preconditions;

import lombok.Data;

/**
 * 编辑房间请求
 */
@Data
public class DormRoomModReq {

    private Long id;

    /**
     * 备注
     */
    private String remark;

    public void validateParam() {
        Preconditions.checkArgument(id != null, "房间id不能为空");
    }
}
