/*
 * Checks that one dorm-settings save, keyed by block "1" and "2", stores each block's checkout,
 * maintenance and cleaning managers and its cleaners, and that a later save replaces a block's
 * cleaner list. Cleaner mobiles are "135" followed by nextId() modulo 100_000_000, for example
 * nextId 1234567890123 gives "13567890123", so repeated runs do not collide. Results are read back
 * in three ways: through detail(), through getDormSettingByBlock, and through DormCleanerMapper
 * queries by business, block and mobile.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.dorm.mapper.DormCleanerMapper;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingAddModReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.req.MobileNameReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormSettingResp;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class DormSettingTest extends DormTestBase {

    @Resource
    private DormCleanerMapper dormCleanerMapper;

    @Test
    void keepsManagersAndCleanersPerBlock() {
        String m1 = "135" + nextId() % 100_000_000;
        String m2 = "135" + nextId() % 100_000_000;
        String m3 = "135" + nextId() % 100_000_000;
        // Creates a staff user named 退房管理员 and uses its number as the checkout-manager id, so
        // detail can resolve the name.
        CurrentUserInfo checkoutManager = staff("退房管理员");
        DormSettingReq first = new DormSettingReq();
        first.setCheckoutManagerIds(Sets.newHashSet(checkoutManager.getNum()));
        // "U2" matches no staff user, so detail returns null for block 1's maintenance managers,
        // while the stored setting still keeps the raw id.
        first.setMaintainManagerIds(Sets.newHashSet("U2"));
        first.setCleaners(Arrays.asList(cleaner(m1, "张"), cleaner(m2, "李")));
        DormSettingReq second = new DormSettingReq();
        second.setCleanManagerIds(Sets.newHashSet("U3"));
        dormSettingService.addOrMod(setting(first, second));

        // The request is keyed by string block numbers, but detail returns its map keyed by
        // Integer.
        Map<Integer, DormSettingResp> detail = dormSettingService.detail();
        assertEquals(2, detail.get(1).getCleaners().size());
        assertTrue(detail.get(2).getCleaners().isEmpty());
        assertEquals("退房管理员", detail.get(1).getCheckoutManagers().get(0).getName());
        assertNull(detail.get(1).getMaintainManagers(), "U2 is no staff user");
        // getDormSettingByBlock returns the ids exactly as saved, unlike detail, which resolves
        // them to users.
        assertEquals(Sets.newHashSet(checkoutManager.getNum()), dormSettingService.getDormSettingByBlock(user.getBizId(), 1).getCheckoutManagerIds());
        assertEquals(Sets.newHashSet("U3"), dormSettingService.getDormSettingByBlock(user.getBizId(), 2).getCleanManagerIds());
        assertEquals(Sets.newHashSet(m1, m2), dormCleanerMapper.queryMobilesByBizId(user.getBizId(), 1));

        // 改名一位、换下一位、新增一位
        first.setCleaners(Arrays.asList(cleaner(m1, "张三"), cleaner(m3, "王")));
        // The same request objects are saved again with block 1's cleaners changed. m1 is kept
        // with a new name, m2 is dropped and m3 is added, while block 2 stays as it was.
        dormSettingService.addOrMod(setting(first, second));
        assertEquals(Sets.newHashSet(m1, m3), dormCleanerMapper.queryMobilesByBizId(user.getBizId(), 1));
        // The rename is looked up by business and mobile, so m1 keeps one row and only its name
        // changes.
        assertEquals("张三", dormCleanerMapper.queryByBizIdAndMobile(user.getBizId(), m1).getName());
    }

    /** A cleaner of blocks 1 and 2 taken off block 2 still is a cleaner of block 1. */
    @Test
    void removingCleanerFromOneBlockKeepsHimInTheOther() {
        String m1 = "135" + nextId() % 100_000_000;
        String m2 = "135" + nextId() % 100_000_000;
        DormSettingReq first = new DormSettingReq();
        first.setCleaners(Arrays.asList(cleaner(m1, "张")));
        DormSettingReq second = new DormSettingReq();
        second.setCleaners(Arrays.asList(cleaner(m1, "张"), cleaner(m2, "李")));
        // m1 is saved as a cleaner of both blocks.
        dormSettingService.addOrMod(setting(first, second));

        second.setCleaners(Arrays.asList(cleaner(m2, "李")));
        // Only block 2's list changes, and m1 must stay listed under block 1.
        dormSettingService.addOrMod(setting(first, second));
        assertEquals(Sets.newHashSet(m1), dormCleanerMapper.queryMobilesByBizId(user.getBizId(), 1));
        assertEquals(Sets.newHashSet(m2), dormCleanerMapper.queryMobilesByBizId(user.getBizId(), 2));
    }

    private static DormSettingAddModReq setting(DormSettingReq first, DormSettingReq second) {
        DormSettingAddModReq req = new DormSettingAddModReq();
        // ImmutableMap.of rejects null values, so both block settings must be non-null; block
        // numbers go in as strings.
        req.setParams(ImmutableMap.of("1", first, "2", second));
        return req;
    }

    private static MobileNameReq cleaner(String mobile, String name) {
        MobileNameReq req = new MobileNameReq();
        req.setMobile(mobile);
        req.setName(name);
        return req;
    }
}
