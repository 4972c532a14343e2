/*
 * Tests door passwords and the lock access token, reading back through sciener what each lock
 * holds. The first test pulls the locks and enters a password for a temporary resident. A student
 * then generates and changes their own password, a later checkout date stretches that password's
 * validity, and the room's one-day temporary password is replaced. The second test expires the
 * stored token, refreshes it and pairs another lock with the new token.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.dorm.entity.DormAccessToken;
import cn.mirevo.trade.dal.dorm.entity.DormLock;
import cn.mirevo.trade.dal.dorm.entity.DormRoomPassword;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormAccessTokenMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormLockMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomPasswordMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.CheckinReq;
import cn.mirevo.trade.sal.dorm.dto.req.GeneratePwdReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModCheckoutTimeReq;
import com.kuaike.common.exception.BusinessException;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class DormSmartLockTest extends DormTestBase {

    @Resource
    private DormLockMapper dormLockMapper;
    @Resource
    private DormRoomMapper dormRoomMapper;
    @Resource
    private DormRoomPasswordMapper dormRoomPasswordMapper;
    @Resource
    private DormAccessTokenMapper dormAccessTokenMapper;

    @Test
    void issuesChangesAndExpiresDoorPasswords() {
        DormRoomResp room = addRoom(1, "101", 5);
        Integer lockId = dormRoomMapper.queryLockIdById(room.getId());
        dormLockService.pullLock();
        DormLock probe = new DormLock();
        probe.setBizId(user.getBizId());
        // pullLock must leave exactly one lock stored for this biz: the one behind room 101.
        assertEquals(1, dormLockMapper.select(probe).size());

        // 临时住宿人入住时录入门锁密码
        CheckinReq staff = new CheckinReq();
        staff.setRoomId(room.getId());
        staff.setResidentType(2);
        // Resident type 2 gives a mobile and name instead of a student. After checkin, a student
        // with this mobile must exist in the corp, because the next lines look it up.
        staff.setStaffMobile("137" + nextId() % 100_000_000);
        staff.setStaffName("临时工");
        staff.setLockPwd("1234");
        staff.setGender(1);
        staff.setCheckinTime(new Date());
        staff.setCheckoutTime(DateUtils.addDays(new Date(), 3));
        dormStudentService.checkin(staff);
        Student staffStudent = studentMapper.selectByCorpIdAndMobile(user.getCorpId(), staff.getStaffMobile());
        DormStudent staffResident = dormStudentMapper.queryByBizIdAndStudentId(user.getBizId(), staffStudent.getId());
        DormRoomPassword staffPwd = dormRoomPasswordMapper.queryById(staffResident.getRoomPasswordId());
        // The password given at check-in is written to the lock, and the stored row keeps the
        // lock's keyboard password id.
        assertEquals("1234", sciener.getLockPwd(lockId, staffPwd.getKeyboardPwdId()).getKeyboardPwd());

        // 学员自己生成、修改密码；锁上已有的密码不能用
        Student student = addStudent("己同学", 1);
        payDeposit(student);
        DormStudent resident = checkin(room.getId(), student, null);
        signInStudent(student);
        GeneratePwdReq gen = new GeneratePwdReq();
        gen.setDormStudentId(resident.getId());
        gen.setPassword("1234");
        // "1234" is already on the lock for the temporary resident, so the student's request is
        // refused with this message.
        BusinessException taken = assertThrows(BusinessException.class, () -> dormStudentService.generatePwd(gen));
        assertEquals("该密码不可用，请更换密码", taken.getMessage());
        gen.setPassword("5678");
        dormStudentService.generatePwd(gen);
        DormRoomPassword first = dormRoomPasswordMapper.queryById(dormStudentMapper.selectByPrimaryKey(resident.getId()).getRoomPasswordId());
        gen.setPassword("8765");
        dormStudentService.changePwd(gen);
        // changePwd removes the old keyboard password from the lock and stores a new row for the
        // new one.
        assertNull(sciener.getLockPwd(lockId, first.getKeyboardPwdId()));
        DormRoomPassword second = dormRoomPasswordMapper.queryById(dormStudentMapper.selectByPrimaryKey(resident.getId()).getRoomPasswordId());
        assertEquals("8765", sciener.getLockPwd(lockId, second.getKeyboardPwdId()).getKeyboardPwd());

        // 延后离宿：密码有效期延到新离宿日次日
        ModCheckoutTimeReq later = new ModCheckoutTimeReq();
        later.setIds(Collections.singletonList(resident.getId()));
        later.setCheckoutTime(DateUtils.addDays(resident.getCheckoutTime(), 30));
        dormStudentService.modCheckoutTime(later);
        // The expected end time is one day after the new checkout date, in milliseconds. For
        // example, a checkout 30 days later gives an end 31 days after the original checkout. Both
        // the lock and the stored row must carry that value.
        long expire = DateUtils.addDays(later.getCheckoutTime(), 1).getTime();
        assertEquals(expire, sciener.getLockPwd(lockId, second.getKeyboardPwdId()).getEndDate());
        assertEquals(expire, dormRoomPasswordMapper.queryById(second.getId()).getEndDate().getTime());

        // 房间临时密码一天有效，再生成时替换
        GeneratePwdReq temp = new GeneratePwdReq();
        temp.setRoomId(room.getId());
        temp.setPassword("2468");
        dormRoomService.generateTempPwd(temp);
        DormRoomPassword tempPwd = dormRoomPasswordMapper.queryById(dormRoomMapper.queryById(room.getId()).getRoomPasswordId());
        // A room's temporary password is valid for exactly one day from its start.
        assertEquals(DateUtils.addDays(tempPwd.getStartDate(), 1), tempPwd.getEndDate());
        temp.setPassword("1357");
        dormRoomService.generateTempPwd(temp);
        // Generating a new temporary password removes the previous one from the lock.
        assertNull(sciener.getLockPwd(lockId, tempPwd.getKeyboardPwdId()));
        DormRoomListReq listReq = new DormRoomListReq();
        listReq.setRoomNo("101");
        listReq.setPageDto(page());
        assertEquals("1357", dormRoomService.list(listReq).get(0).getTempPwd());
    }

    @Test
    void refreshesAnExpiredTokenAndPullsWithTheNewOne() {
        pairLock(1, "101");
        DormAccessToken probe = new DormAccessToken();
        probe.setBizId(user.getBizId());
        DormAccessToken token = dormAccessTokenMapper.selectOne(probe);
        // Setting the expiry a minute in the past gives the refresh call an expired token to
        // replace.
        token.setExpiresTime(DateUtils.addMinutes(new Date(), -1));
        dormAccessTokenMapper.updateByPrimaryKey(token);

        dormAccessTokenService.generateOrRefreshToken();
        DormAccessToken refreshed = dormAccessTokenMapper.selectByPrimaryKey(token.getId());
        assertNotEquals(token.getAccessToken(), refreshed.getAccessToken());
        // The refreshed token must differ from the old one and must expire in the future.
        assertTrue(refreshed.getExpiresTime().after(new Date()));

        // A lock paired after the refresh must still be found, which shows the new token is in
        // use.
        Integer lockId = pairLock(1, "102");
        assertNotNull(dormLockMapper.queryByBizIdAndLockId(user.getBizId(), lockId));
    }
}
