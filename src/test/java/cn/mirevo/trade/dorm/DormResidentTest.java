/*
 * Tests resident handling from student lookup through to a room change. The helpers insert a class
 * and class-course orders straight through mappers. This lets a student be found with their class
 * and teacher, and lets the room recommendation see a classmate already living in a room. The
 * first test checks a student in, lists them, extends their checkout date and moves them, and it
 * tracks how occupancy and room gender follow each step. The second test checks the refusals:
 * checking in without a deposit, checking in twice, moving into the current room and deleting an
 * occupied room.
 */
package cn.mirevo.trade.dorm;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dto.DormResideStudentReq;
import cn.mirevo.trade.dto.DormResideStudentResp;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.ChangeRoomReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModCheckoutTimeReq;
import cn.mirevo.trade.sal.dorm.dto.req.RecommendRoomReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormResideStudentDetailResp;
import cn.mirevo.trade.sal.dorm.dto.resp.RecommendRoomResp;
import cn.mirevo.trade.sal.dorm.dto.resp.StudentClassInfoResp;
import com.kuaike.common.exception.BusinessException;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class DormResidentTest extends DormTestBase {

    @Resource
    private ClassInfoMapper classInfoMapper;
    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;

    @Test
    void checksInListsAndMovesAResident() {
        DormRoomResp roomA = addRoom(1, "101", 5);
        DormRoomResp roomB = addRoom(1, "102", 1);
        Long classId = addClass();
        Student first = addStudent("甲同学", 1);
        Student second = addStudent("乙同学", 1);
        joinClass(first, classId);
        joinClass(second, classId);

        // queryStudent matches by name and returns the class joined through joinClass, with the
        // class's charge man, the current user, as teacher.
        List<StudentClassInfoResp> found = dormStudentService.queryStudent("甲同学");
        assertEquals(classId, found.get(0).getClassId());
        assertEquals(user.getName(), found.get(0).getTeacherName());

        payDeposit(first);
        DormStudent resident = checkin(roomB.getId(), first, classId);
        assertEquals(roomB.getId(), resident.getRoomId());
        // Check-in sets room 102's occupied count to 1 and its gender to the student's gender 1.
        // Both drop back to 0 once the student moves out.
        assertEquals(1, room("102").getOccupiedCount());
        assertEquals(1, room("102").getGender());

        // 同班同学已住 102：推荐 102
        assertEquals(roomB.getId(), recommend(classId, 1).getRoomId());

        DormResideStudentReq listReq = new DormResideStudentReq();
        listReq.setStudentQuery("甲同学");
        listReq.setPageDto(page());
        DormResideStudentResp listed = dormStudentService.list(listReq).get(0);
        // The listed states come from the earlier payDeposit and checkin calls.
        assertEquals("在住", listed.getResideStatusDesc());
        assertEquals("已交", listed.getDepositStatusDesc());
        assertEquals("102", listed.getRoomNo());

        ModCheckoutTimeReq modTime = new ModCheckoutTimeReq();
        modTime.setIds(Collections.singletonList(resident.getId()));
        // Pushes checkout seven days past the date set at check-in, and detail must return exactly
        // that date.
        modTime.setCheckoutTime(DateUtils.addDays(resident.getCheckoutTime(), 7));
        dormStudentService.modCheckoutTime(modTime);
        IdDto id = new IdDto();
        id.setId(resident.getId());
        DormResideStudentDetailResp detail = dormStudentService.detail(id);
        assertEquals(modTime.getCheckoutTime(), detail.getCheckoutTime());
        // addClass names each class 班级 followed by its id, and detail returns that name.
        assertEquals("班级" + classId, detail.getClassName());

        ChangeRoomReq change = new ChangeRoomReq();
        change.setDormStudentId(resident.getId());
        change.setRoomId(roomA.getId());
        change.setHistoricalCleanFlag(1);
        dormStudentService.changeRoom(change);
        // A move does not edit the old record. queryByBizIdAndStudentId must return a new row in
        // room 101 whose originId points back to the old one.
        DormStudent moved = dormStudentMapper.queryByBizIdAndStudentId(user.getBizId(), first.getId());
        assertEquals(roomA.getId(), moved.getRoomId());
        assertEquals(resident.getId(), moved.getOriginId());
        // The old row is kept and flagged abandoned with 1.
        assertEquals(1, dormStudentMapper.selectByPrimaryKey(resident.getId()).getIsAbandoned());
        assertEquals(0, room("102").getOccupiedCount());
        assertEquals(0, room("102").getGender());
        assertEquals(1, room("101").getOccupiedCount());
    }

    @Test
    void refusesCheckinWithoutDepositTwiceOrIntoTheSameRoom() {
        DormRoomResp room = addRoom(3, "301", 5);
        Student student = addStudent("丙同学", 2);
        BusinessException noDeposit = assertThrows(BusinessException.class, () -> checkin(room.getId(), student, null));
        assertEquals("学员未交押金,暂不能办理入住", noDeposit.getMessage());

        payDeposit(student);
        DormStudent resident = checkin(room.getId(), student, null);
        // A second check-in for a student who already lives in the room throws.
        assertThrows(BusinessException.class, () -> checkin(room.getId(), student, null));

        ChangeRoomReq change = new ChangeRoomReq();
        change.setDormStudentId(resident.getId());
        change.setRoomId(room.getId());
        assertThrows(BusinessException.class, () -> dormStudentService.changeRoom(change));

        IdDto id = new IdDto();
        id.setId(room.getId());
        // Deleting a room that still has a resident throws.
        assertThrows(BusinessException.class, () -> dormRoomService.del(id));

        // 女生住的房间不推荐给男生
        DormRoomResp other = addRoom(3, "302", 1);
        // A new class has no residents, so no classmate decides the outcome. Only 302 is left,
        // because 301 now holds a gender 2 student.
        assertEquals(other.getId(), recommend(addClass(), 1).getRoomId());
    }

    /**
     * Asks the room service to recommend a room for one class and gender, and returns the room it
     * picks.
     */
    private RecommendRoomResp recommend(Long classId, int gender) {
        RecommendRoomReq req = new RecommendRoomReq();
        req.setClassId(classId);
        req.setGender(gender);
        return dormRoomService.getRecommendRoom(req);
    }

    /**
     * Takes the first row of a paged list filtered by room number, so the number must pick out the
     * intended room in this test's data.
     */
    private DormRoomResp room(String roomNo) {
        DormRoomListReq req = new DormRoomListReq();
        req.setRoomNo(roomNo);
        req.setPageDto(page());
        return dormRoomService.list(req).get(0);
    }

    /**
     * The class is named and coded from its generated id. That needs a second write, because the
     * id only exists after the insert.
     */
    private Long addClass() {
        ClassInfo classInfo = new ClassInfo();
        classInfo.setBizId(user.getBizId());
        classInfo.setCorpId(user.getCorpId());
        classInfo.setChargeManId(user.getId());
        classInfo.setIsDeleted(0);
        classInfoMapper.insertSelective(classInfo);
        classInfo.setClassName("班级" + classInfo.getId());
        classInfo.setClassCode("C" + classInfo.getId());
        classInfoMapper.updateByPrimaryKeySelective(classInfo);
        return classInfo.getId();
    }

    private void joinClass(Student student, Long classId) {
        ClassCourseOrder order = new ClassCourseOrder();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        order.setStudentId(student.getId());
        order.setClassId(classId);
        // The tests expect queryStudent to find the student's class through an order in
        // onClassStatus 2.
        order.setOnClassStatus(2);
        order.setIsDeleted(0);
        classCourseOrderMapper.insertSelective(order);
    }
}
