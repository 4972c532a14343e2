/*
 * Holds a block, room number and bed number; the all-args constructor takes them in that order.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RoomAndBedNoResp {
    private Integer block;   // 楼栋
    private String roomNo;  // 房间号
    private String bedNo;   // 床位号
}
