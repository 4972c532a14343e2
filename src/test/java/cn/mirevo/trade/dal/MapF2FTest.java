/*
 * Inserts two dorm rooms under one fresh biz id and checks the id-to-room-number map that
 * queryRoomNosByIds returns, including the empty result for an id that matches no row.
 */
package cn.mirevo.trade.dal;

import cn.mirevo.trade.dal.dorm.entity.DormRoom;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import org.junit.jupiter.api.Test;
import cn.mirevo.trade.TradeTest;

import javax.annotation.Resource;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * @MapF2F mapper methods return the first column as key and the second as value, and an empty map when no row matches.
 */
@TradeTest
class MapF2FTest {

    @Resource
    private DormRoomMapper dormRoomMapper;

    @Test
    void queryRoomNosByIdsReturnsIdToRoomNoMap() {
        // nanoTime keeps these rooms apart from rows left by other runs.
        Long bizId = System.nanoTime();
        DormRoom room1 = room(bizId, "A-101");
        DormRoom room2 = room(bizId, "A-102");

        Map<Long, String> expected = new HashMap<>();
        expected.put(room1.getId(), "A-101");
        expected.put(room2.getId(), "A-102");
        // HashMap equality ignores order, so only the key and value pairs count.
        assertEquals(expected, dormRoomMapper.queryRoomNosByIds(Arrays.asList(room1.getId(), room2.getId())));

        // The negated generated id serves as a key that neither inserted room carries, which
        // reaches the no-match case.
        Map<Long, String> none = dormRoomMapper.queryRoomNosByIds(Collections.singleton(-room2.getId()));
        assertNotNull(none);
        assertTrue(none.isEmpty());
    }

    private DormRoom room(Long bizId, String roomNo) {
        DormRoom room = new DormRoom();
        room.setBizId(bizId);
        room.setRoomNo(roomNo);
        dormRoomMapper.insertSelective(room);
        // Later lookups use the generated id, so insertSelective must fill it in.
        assertNotNull(room.getId());
        return room;
    }
}
