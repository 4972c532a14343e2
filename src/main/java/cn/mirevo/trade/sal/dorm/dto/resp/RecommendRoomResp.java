package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;

/**
 * @description 推荐房间Resp
 */
@Data
public class RecommendRoomResp {
    /**
     * All fields are boxed types, so unset values stay null.
     */
    private Integer block;   // 楼栋
    private Long roomId;    // 房间ID
    private String roomNo;  // 房间号
}
