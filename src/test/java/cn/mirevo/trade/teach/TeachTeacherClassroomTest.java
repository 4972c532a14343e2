/*
 * Drives the teacher and classroom services through adding, editing, listing, changing status and
 * deleting, all under a newly signed-in user. Each step is checked through the list calls, and for
 * classrooms also through the mapper row. Each test calls signIn first, which gives it a new
 * business and corp, so list counts of one hold whatever earlier runs left in the database. The
 * list requests are built once and reused after each change, so their page settings and query
 * carry over from call to call.
 */
package cn.mirevo.trade.teach;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.teaching.entity.Classroom;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomAddReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomDelReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomListReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomModReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomSimpleListReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomStatusReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.resp.ClassroomListRespDto;
import cn.mirevo.trade.sal.teaching.classroom.service.ClassroomService;
import cn.mirevo.trade.sal.teaching.teacher.service.TeacherService;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherAddReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherDelReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherListReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherModReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.resp.TeacherListRespDto;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class TeachTeacherClassroomTest extends TeachTestBase {

    @Resource
    private TeacherService teacherService;
    @Resource
    private ClassroomService classroomService;
    /**
     * Used only to read a classroom row straight from the database, bypassing the service, after
     * an edit.
     */
    @Resource
    private ClassroomMapper classroomMapper;

    /**
     * Page one, ten rows per page. A new object is made for each request because the count
     * assertion after the first teacher list reads the total back from the page object that was
     * passed in.
     */
    private static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        return pageDto;
    }

    @Test
    void teachersAreAddedEditedListedAndDeleted() {
        signIn();
        TeacherAddReqDto add = new TeacherAddReqDto();
        add.setName("王老师");
        add.setMailPrefix("wang");
        teacherService.add(add);
        TeacherListReqDto list = new TeacherListReqDto();
        list.setPageDto(page());
        List<TeacherListRespDto> teachers = teacherService.list(list);
        assertEquals(1, teachers.size());
        // The count is read from the request's own page object, so the list call must have written
        // the total into it.
        assertEquals(Integer.valueOf(1), list.getPageDto().getCount());

        TeacherModReqDto mod = new TeacherModReqDto();
        // The add call's result is not used, so the teacher is addressed by the num that the list
        // gives back.
        mod.setNum(teachers.get(0).getNum());
        mod.setName("王老师2");
        mod.setMailPrefix("wang2");
        teacherService.mod(mod);
        // The same request, page included, now filters by text equal to the new mail prefix, so
        // only the edited teacher should match.
        list.setQuery("wang2");
        assertEquals("王老师2", teacherService.list(list).get(0).getName());

        TeacherDelReqDto del = new TeacherDelReqDto();
        del.setNum(mod.getNum());
        teacherService.del(del);
        // The same query that found the teacher a moment ago now finds nothing.
        assertTrue(teacherService.list(list).isEmpty());
        // 已删除的教师不能再编辑、删除
        assertThrows(BusinessException.class, () -> teacherService.mod(mod));
        assertThrows(BusinessException.class, () -> teacherService.del(del));
    }

    @Test
    void classroomsAreManagedAndOnlyEnabledOnesAreOffered() {
        signIn();
        ClassroomAddReqDto add = new ClassroomAddReqDto();
        add.setName("一号教室");
        add.setAddress("一楼");
        add.setMaxSeatCount(50);
        classroomService.add(add);
        // 同名同地址的教室不能重复创建
        assertThrows(BusinessException.class, () -> classroomService.add(add));

        ClassroomListReqDto list = new ClassroomListReqDto();
        list.setPageDto(page());
        List<ClassroomListRespDto> rooms = classroomService.list(list);
        assertEquals(1, rooms.size());
        // A newly added classroom is listed as enabled without any status being set.
        assertEquals("启用", rooms.get(0).getStatusDesc());
        // The id field of the list row is the value that queryByCorpAndNum takes as the num.
        String num = rooms.get(0).getId();

        ClassroomModReqDto mod = new ClassroomModReqDto();
        mod.setId(num);
        // Address is left unset; only name and seat count are checked against the stored row
        // afterwards.
        mod.setName("二号教室");
        mod.setMaxSeatCount(60);
        classroomService.mod(mod);
        Classroom room = classroomMapper.queryByCorpAndNum(user().getCorpId(), num);
        assertEquals("二号教室", room.getName());
        assertEquals(Integer.valueOf(60), room.getMaxSeatCount());

        ClassroomSimpleListReqDto simple = new ClassroomSimpleListReqDto();
        // An empty request lists the one enabled classroom of this corp.
        assertEquals(1, classroomService.simpleList(simple).size());
        ClassroomStatusReqDto status = new ClassroomStatusReqDto();
        status.setId(num);
        // Status 0 disables the room. After that, simpleList leaves it out while the full list
        // still shows it as disabled.
        status.setStatus(0);
        classroomService.modStatus(status);
        assertTrue(classroomService.simpleList(simple).isEmpty());
        assertEquals("禁用", classroomService.list(list).get(0).getStatusDesc());

        ClassroomDelReqDto del = new ClassroomDelReqDto();
        del.setId(num);
        classroomService.del(del);
        assertTrue(classroomService.list(list).isEmpty());
        // A second delete of the same id fails just as teacher deletes do.
        assertThrows(BusinessException.class, () -> classroomService.del(del));
    }
}
