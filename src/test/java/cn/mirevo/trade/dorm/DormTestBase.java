/*
 * Shared setup for the dorm tests. Before each test it signs in a new staff user with a fresh
 * business id, and inserts a dorm base and a smart-lock account for that business. Its helpers
 * build everything else through the same service beans the application uses. addRoom calls
 * pairLock before dormRoomService.add, payDeposit signs the student in before paying, and checkin
 * finds the new resident through the staff user's business id. Ids come from counters seeded by
 * the clock, so each run starts numbering higher than runs begun earlier.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;
import cn.mirevo.trade.common.utils.StudentLoginUtils;
import cn.mirevo.trade.dal.dorm.entity.DormBase;
import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;
import cn.mirevo.trade.dal.dorm.entity.DormScienerAccount;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormBaseMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormDepositRecordMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormScienerAccountMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.CheckinReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingAddModReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.resp.LockDto;
import cn.mirevo.trade.sal.dorm.service.DormAccessTokenService;
import cn.mirevo.trade.sal.dorm.service.DormLockService;
import cn.mirevo.trade.sal.dorm.service.DormRoomService;
import cn.mirevo.trade.sal.dorm.service.DormSettingService;
import cn.mirevo.trade.sal.dorm.service.DormStudentService;
import cn.mirevo.trade.sal.dorm.service.WeixinPayService;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.sciener.open.ScienerServiceStandIn;
import com.wechat.pay.standin.WeixinPayServiceStandIn;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.BeforeEach;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sign-in and the rows that dorm jobs start from, made through the project's own beans: each test gets a fresh
 * business (bizId), staff user, base and smart-lock account.
 */
abstract class DormTestBase {

    /**
     * Seeded with the clock in milliseconds times 1000. At about 1.7e12 ms this starts near
     * 1.7e15, far below the long limit, and a run begun one millisecond later starts 1000 higher.
     */
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    /**
     * Taking the clock modulo 1,000,000,000 keeps the seed in int range and leaves more than 1.1
     * billion increments before Integer.MAX_VALUE.
     */
    private static final AtomicInteger LOCK_IDS = new AtomicInteger((int) (System.currentTimeMillis() % 1_000_000_000L));

    @Resource
    protected DormRoomService dormRoomService;
    @Resource
    protected DormStudentService dormStudentService;
    @Resource
    protected DormAccessTokenService dormAccessTokenService;
    @Resource
    protected DormLockService dormLockService;
    @Resource
    protected DormSettingService dormSettingService;
    @Resource
    protected WeixinPayService weixinPayService;
    /**
     * Lock registry that pairLock writes into before the token and lock-pull jobs run.
     */
    @Resource
    protected ScienerServiceStandIn sciener;
    @Resource
    protected DormBaseMapper dormBaseMapper;
    @Resource
    protected DormScienerAccountMapper dormScienerAccountMapper;
    @Resource
    protected DormDepositRecordMapper dormDepositRecordMapper;
    @Resource
    protected DormStudentMapper dormStudentMapper;
    @Resource
    protected StudentMapper studentMapper;

    /**
     * Set by signInAndBase before each test; the helpers take the business and corp from it, so
     * they only work after that setup.
     */
    protected CurrentUserInfo user;
    protected Long baseId;
    /**
     * Username of this business's lock account, shared by every lock that pairLock registers.
     */
    protected String scienerUsername;

    /**
     * Strictly increasing within a run and safe across threads; each call consumes one number, so
     * addStudent alone uses three.
     */
    static long nextId() {
        return IDS.incrementAndGet();
    }

    @BeforeEach
    void signInAndBase() {
        user = new CurrentUserInfo();
        user.setId(nextId());
        user.setBizId(nextId());
        user.setCorpId("dorm-" + user.getBizId());
        user.setName("宿管" + user.getId());
        // Appends the last eight digits of the id to 138. For id 1712345678901234 the remainder
        // 78901234 gives 13878901234; a remainder with leading zeros gives a shorter string.
        user.setMobile("138" + user.getId() % 100_000_000);
        LoginUtils.setCurrentUser(user);

        DormBase base = new DormBase();
        base.setName("基地" + user.getBizId());
        base.setBizId(user.getBizId());
        dormBaseMapper.insertSelective(base);
        // The generated key is read back from the inserted entity, and addRoom sends it as the
        // base of each room.
        baseId = base.getId();

        DormScienerAccount account = new DormScienerAccount();
        // One lock account per business, named after the business id, so the locks of different
        // tests stay apart.
        scienerUsername = "lock" + user.getBizId();
        account.setScienerUsername(scienerUsername);
        account.setScienerPassword("pw");
        account.setBizId(user.getBizId());
        dormScienerAccountMapper.insertSelective(account);
    }

    /** A lock paired in the lock app under the room's alias (block + room no), then pulled by the scheduled jobs. */
    protected Integer pairLock(int block, String roomNo) {
        LockDto lock = new LockDto();
        lock.setLockId(LOCK_IDS.incrementAndGet());
        // Block 1 and room "101" give alias "1101" and lock data "data-" followed by the lock id.
        lock.setLockAlias(block + roomNo);
        lock.setLockName("锁" + block + roomNo);
        lock.setLockData("data-" + lock.getLockId());
        sciener.registerLock(scienerUsername, lock);
        // A token for the lock account is made or refreshed first, and only then are the locks
        // pulled into the dorm tables.
        dormAccessTokenService.generateOrRefreshToken();
        dormLockService.pullLock();
        return lock.getLockId();
    }

    /** A room with its lock; type 5 is a 4-person room. */
    protected DormRoomResp addRoom(int block, String roomNo, int type) {
        pairLock(block, roomNo);
        DormRoomAddReq req = new DormRoomAddReq();
        req.setBaseId(baseId);
        req.setBlock(block);
        // The floor is the first character of the room number, so "101" gives floor 1. A number
        // starting with a non-digit throws NumberFormatException, and an empty one throws
        // StringIndexOutOfBoundsException.
        req.setFloor(Integer.parseInt(roomNo.substring(0, 1)));
        req.setRoomNo(roomNo);
        req.setType(type);
        dormRoomService.add(req);
        DormRoomListReq listReq = new DormRoomListReq();
        listReq.setBlock(block);
        listReq.setRoomNo(roomNo);
        listReq.setPageDto(page());
        // The room is looked up again by block and number on the first page of 20, and the first
        // match is returned; an empty list makes get(0) throw.
        List<DormRoomResp> rooms = dormRoomService.list(listReq);
        return rooms.get(0);
    }

    protected Student addStudent(String name, int gender) {
        Student student = new Student();
        student.setBizId(user.getBizId());
        student.setCorpId(user.getCorpId());
        student.setNum("S" + nextId());
        student.setStudentName(name);
        student.setMobile("139" + nextId() % 100_000_000);
        student.setGender(gender);
        // Every student gets a distinct open id, which getPayParams requires, as the open-id test
        // shows; the student's id is read from the entity after the insert.
        student.setOpenId("openid-" + nextId());
        studentMapper.insertSelective(student);
        return student;
    }

    /** Another staff user of the business, with a user number (a block's manager); it signs in once, then the user again. */
    protected CurrentUserInfo staff(String name) {
        CurrentUserInfo staff = new CurrentUserInfo();
        staff.setId(nextId());
        staff.setBizId(user.getBizId());
        staff.setCorpId(user.getCorpId());
        staff.setName(name);
        staff.setNum("U" + staff.getId());
        staff.setWeworkUserId("ww-" + staff.getId());
        LoginUtils.setCurrentUser(staff);
        LoginUtils.setCurrentUser(user);
        return staff;
    }

    /** Saves the managers of a block, as the dorm admin does in the settings. */
    protected void saveBlockSetting(int block, DormSettingReq blockSetting) {
        DormSettingAddModReq req = new DormSettingAddModReq();
        // A single-entry map keyed by the block number as text, so saving one block's managers
        // sends no other block.
        req.setParams(Collections.singletonMap(String.valueOf(block), blockSetting));
        dormSettingService.addOrMod(req);
    }

    protected CurrentStudentInfo signInStudent(Student student) {
        CurrentStudentInfo info = new CurrentStudentInfo();
        info.setId(student.getId());
        info.setBizId(student.getBizId());
        info.setCorpId(student.getCorpId());
        info.setMobile(student.getMobile());
        info.setOpenId(student.getOpenId());
        // Replaces the signed-in student; the returned info is the object just handed to
        // StudentLoginUtils.
        StudentLoginUtils.setCurrentStudent(info);
        return info;
    }

    /** The student pays the deposit in the mini app; WeChat Pay (a test's own call) marks it paid and notifies. */
    protected DormDepositRecord payDeposit(Student student) {
        signInStudent(student);
        dormStudentService.getPayParams();
        // The record read here is the one getPayParams just created, because it is now the
        // student's latest.
        DormDepositRecord record = dormDepositRecordMapper.queryLastByBizIdAndStudentId(student.getBizId(), student.getId());
        WeixinPayServiceStandIn.markPaid(record.getOutTradeNo());
        dormStudentService.handleDepositPaySuccess(weixinPayService.queryOrderByOutTradeNo(record.getOutTradeNo()));
        // Re-read so the caller sees the state left by handleDepositPaySuccess, not the row as it
        // stood before payment.
        return dormDepositRecordMapper.queryById(record.getId());
    }

    protected DormStudent checkin(Long roomId, Student student, Long classId) {
        CheckinReq req = new CheckinReq();
        req.setRoomId(roomId);
        req.setResidentType(1);
        req.setStudentId(student.getId());
        req.setGender(student.getGender());
        req.setLiveType(1);
        req.setClassId(classId);
        // Check-in starts at midnight today, and checkout is 30 days later.
        req.setCheckinTime(DateUtils.truncate(new Date(), java.util.Calendar.DATE));
        req.setCheckoutTime(DateUtils.addDays(req.getCheckinTime(), 30));
        dormStudentService.checkin(req);
        // The resident row is found through the staff user's business, which matches the student's
        // because addStudent copies it.
        return dormStudentMapper.queryByBizIdAndStudentId(user.getBizId(), student.getId());
    }

    protected static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(20);
        return pageDto;
    }
}
