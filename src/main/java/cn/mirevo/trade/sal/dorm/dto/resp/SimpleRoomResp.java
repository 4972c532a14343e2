/*
 * Returns a room's id, block and room number together with its beds as nested SimpleBedResp
 * entries.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import java.util.List;

import lombok.Data;

/**
 * 简洁房间信息(含床位)
 */
@Data
public class SimpleRoomResp {

    private Long id;

    /**
     * 楼栋
     */
    private Integer block;

    /**
     * 房间号
     */
    private String roomNo;

    /**
     * 床位
     */
    private List<SimpleBedResp> beds;
}
