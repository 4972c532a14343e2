/*
 * Checks that a cleaning-task export takes its scope from the managed user ids in the request, not
 * from whoever is logged in. The test records a clean time for a new room, and it expects that to
 * yield one task row. It then switches the current user to a fresh staff id in the same biz and
 * corp. The export lists the original user as managed, and its single row must carry the room
 * number and the original user as reporter.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dto.DormCleanTaskListReq;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.ModCleanTimeReq;
import cn.mirevo.trade.service.TradeDormExportService;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.google.common.collect.Sets;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

@TradeTest
class DormExportTest extends DormTestBase {

    @Resource
    private TradeDormExportService tradeDormExportService;

    @Test
    void exportsTheCleaningTasksOfTheGivenUsers() {
        DormRoomResp room = addRoom(1, "101", 5);
        ModCleanTimeReq clean = new ModCleanTimeReq();
        clean.setIds(Collections.singletonList(room.getId()));
        clean.setCleanTime(new Date());
        dormRoomService.modCleanTime(clean);

        // 导出由另一位员工发起，导出范围取请求里的管辖账号
        CurrentUserInfo exporter = new CurrentUserInfo();
        exporter.setId(nextId());
        exporter.setBizId(user.getBizId());
        exporter.setCorpId(user.getCorpId());
        // The current user stays replaced for the rest of the test, so the export runs as the new
        // staff id.
        LoginUtils.setCurrentUser(exporter);
        DormCleanTaskListReq req = new DormCleanTaskListReq();
        req.setIsExport(true);
        // Only the original user is listed here, and the exporter owns no tasks of its own, so the
        // one row has to come from this set.
        req.setManageUserIds(Sets.newHashSet(user.getId()));
        req.setPageDto(page());
        List<DormCleanTaskResp> rows = tradeDormExportService.exportDormCleanTask(req);
        assertEquals(1, rows.size());
        assertEquals("101", rows.get(0).getRoomNo());
        assertEquals(user.getName(), rows.get(0).getReporterName());
    }
}
