/*
 * Takes a room through its whole life. The test lists the base, then adds a room, edits it, reads
 * the tree and search views, changes a bed's status, records a clean time, disables the room and
 * deletes it. After each step it checks what the list and detail calls return. A room from addRoom
 * comes with four beds, all of them allocatable, and a countdown equal to the clean interval. A
 * second test checks that adding a room needs a matching lock and a room number not yet in use.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.dto.DormBedListReq;
import cn.mirevo.trade.dto.DormBedResp;
import cn.mirevo.trade.dto.DormBedSummaryResp;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormBedModStatusReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomModReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomTreeReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModCleanTimeReq;
import cn.mirevo.trade.sal.dorm.dto.req.RoomChangeStatusReq;
import cn.mirevo.trade.sal.dorm.dto.req.SimpleRoomReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormRoomTreeResp;
import cn.mirevo.trade.sal.dorm.dto.resp.SimpleRoomResp;
import cn.mirevo.trade.sal.dorm.service.DormBaseService;
import cn.mirevo.trade.sal.dorm.service.DormBedService;
import com.kuaike.common.exception.BusinessException;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class DormRoomBedTest extends DormTestBase {

    @Resource
    private DormBaseService dormBaseService;
    @Resource
    private DormBedService dormBedService;

    @Test
    void managesBasesRoomsAndBeds() {
        assertEquals(baseId, dormBaseService.list().get(0).getId());

        DormRoomResp room = addRoom(1, "101", 5);
        assertEquals("基地" + user.getBizId(), room.getBaseName());
        assertEquals(4, room.getBedCount());
        assertEquals(4, room.getCanAllocateBedCount());
        // Before any cleaning is recorded, the countdown equals the full clean interval.
        assertEquals(dormRoomService.getCleanIntervalDays(), room.getNextCleanDays());

        DormRoomModReq mod = new DormRoomModReq();
        mod.setId(room.getId());
        mod.setRemark("朝南");
        dormRoomService.mod(mod);
        IdDto id = new IdDto();
        id.setId(room.getId());
        assertEquals("朝南", dormRoomService.detail(id).getRemark());

        DormRoomTreeReq treeReq = new DormRoomTreeReq();
        treeReq.setBlock(1);
        List<DormRoomTreeResp> tree = dormRoomService.roomTree(treeReq);
        assertEquals(1, tree.size());
        // The tree for block 1 holds only this room, and its first bed is "11011".
        assertEquals("11011", tree.get(0).getRoomBeds().get(0).getBedNo());

        SimpleRoomReq simpleReq = new SimpleRoomReq();
        // A query of "10" still finds room 101, and the call writes the total count of 1 back into
        // the request's page dto.
        simpleReq.setRoomNo("10");
        simpleReq.setPageDto(page());
        List<SimpleRoomResp> roomAndBeds = dormRoomService.queryRoomAndBeds(simpleReq);
        assertEquals(4, roomAndBeds.get(0).getBeds().size());
        assertEquals(1, simpleReq.getPageDto().getCount());

        // 床位：一张报修，房间可分配数随之减少
        DormBedListReq bedReq = new DormBedListReq();
        bedReq.setRoomNo("101");
        bedReq.setPageDto(page());
        List<DormBedResp> beds = dormBedService.list(bedReq);
        assertEquals(4, beds.size());
        assertEquals("101", beds.get(0).getRoomNo());
        DormBedModStatusReq bedStatus = new DormBedModStatusReq();
        bedStatus.setId(beds.get(0).getId());
        // Status 3 is under repair, so the summary counts one bed under repair and three empty.
        bedStatus.setStatus(3);
        dormBedService.modStatus(bedStatus);
        DormBedSummaryResp summary = dormBedService.summary(treeReq);
        assertEquals(1, summary.getUnderRepairCount());
        assertEquals(3, summary.getEmptyCount());
        // A bed under repair is no longer allocatable, so 4 becomes 3.
        assertEquals(3, dormRoomService.list(roomReq("101")).get(0).getCanAllocateBedCount());

        // 补录打扫时间：昨天打扫，距下次打扫少一天
        ModCleanTimeReq clean = new ModCleanTimeReq();
        clean.setIds(Collections.singletonList(room.getId()));
        clean.setCleanTime(DateUtils.addDays(new Date(), -1));
        dormRoomService.modCleanTime(clean);
        // A clean time of yesterday starts the countdown one day short: with an interval of 7 it
        // would read 6.
        assertEquals(dormRoomService.getCleanIntervalDays() - 1, dormRoomService.list(roomReq("101")).get(0).getNextCleanDays());

        RoomChangeStatusReq status = new RoomChangeStatusReq();
        status.setIds(Collections.singletonList(room.getId()));
        // Status 0 makes the list show the room as 不可用.
        status.setStatus(0);
        dormRoomService.changeStatus(status);
        assertEquals("不可用", dormRoomService.list(roomReq("101")).get(0).getStatusDesc());

        // The room has no residents, so deletion goes through, and it removes the room's beds from
        // the bed list too.
        dormRoomService.del(id);
        assertTrue(dormRoomService.list(roomReq("101")).isEmpty());
        assertTrue(dormBedService.list(bedReq).isEmpty());
    }

    @Test
    void roomNeedsItsLockAndAUniqueNumber() {
        DormRoomAddReq req = new DormRoomAddReq();
        req.setBaseId(baseId);
        req.setBlock(2);
        req.setFloor(2);
        req.setRoomNo("201");
        req.setType(1);
        BusinessException noLock = assertThrows(BusinessException.class, () -> dormRoomService.add(req));
        // Block 2, room 201 has no lock yet, so the add fails with this message.
        assertEquals("基地房间对应的锁不存在", noLock.getMessage());

        addRoom(2, "201", 1);
        // addRoom has now created room 201, so the same request fails again because the number is
        // already taken.
        assertThrows(BusinessException.class, () -> dormRoomService.add(req));
    }

    private static DormRoomListReq roomReq(String roomNo) {
        DormRoomListReq req = new DormRoomListReq();
        req.setRoomNo(roomNo);
        req.setPageDto(page());
        return req;
    }
}
