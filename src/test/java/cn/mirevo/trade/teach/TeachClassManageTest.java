/*
 * Tests the class service against the database. The first test walks one class through creation,
 * listing, detail, edit, stage change, status change, split and deletion, and after each step
 * checks the in-class order records and what the service reports. The second test checks that
 * invalid creation, editing and deletion requests are refused with exact exception types and
 * messages. Each test starts with signIn() and builds its own course, stage and orders through the
 * inherited helpers.
 */
package cn.mirevo.trade.teach;

import cn.mirevo.teach.common.service.TeachUserServiceStandIn;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassAddReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassDetailReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModSubjectReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassSplitReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassStatusReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.SupervisorReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.SupervisorInfoResp;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;

import javax.annotation.Resource;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class TeachClassManageTest extends TeachTestBase {

    /**
     * Reads in-class order records straight from the table, to check what the service calls wrote.
     */
    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;
    /**
     * The first test adds users through it and expects getSupervisor and detail to return them by
     * id and name.
     */
    @Resource
    private TeachUserServiceStandIn teachUserService;

    /**
     * First page of 20 rows. The first test never expects more than three classes, so every class
     * it creates shows on this page.
     */
    static ClassListReqDto listReq() {
        ClassListReqDto req = new ClassListReqDto();
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(20);
        req.setPageDto(pageDto);
        return req;
    }

    @Test
    void classIsCreatedListedEditedSplitAndDeleted() {
        // Two paid orders on the same course and stage exist before the class is created, which is
        // why the new class starts with two orders in it.
        signIn();
        long now = System.currentTimeMillis();
        Course course = course(new Date(now + DAY), new Date(now + 10 * DAY));
        SubjectUnitStageDto stage = stage();
        Order order1 = paidOrder(course, stage.getSubjectUnitStageId());
        paidOrder(course, stage.getSubjectUnitStageId());

        // 教学服务中的老师与主管
        teachUserService.addUser(user().getBizId(), 7L, "张老师");
        teachUserService.addUser(user().getBizId(), 9L, "李主管");
        SupervisorReqDto supervisorReq = new SupervisorReqDto();
        supervisorReq.setSupervisorName("主管");
        // The query name appears only in the name of the user with id 9, so only that id may come
        // back, not the teacher with id 7.
        assertEquals(Lists.newArrayList(9L), classService.getSupervisor(supervisorReq).stream()
                .map(SupervisorInfoResp::getSupervisorId).collect(Collectors.toList()));

        // 创建班级：课程的已付订单自动入班，订单阶段标为在班
        ClassAddReqDto add = classReq(course, stage);
        add.setTeacherIds(Lists.newArrayList(7L));
        add.setSupervisorId(9L);
        ClassInfo classInfo = addClass(add);
        // The class code is expected to be a fixed prefix, then the signed-in user's node id, then
        // 001 for this user's first class.
        assertEquals("CBUGKM2024SC" + user().getUserNodeId() + "001", classInfo.getClassCode());
        List<ClassCourseOrder> inClass = classCourseOrderMapper.queryInClassListByCorpAndClassId(user().getCorpId(), classInfo.getId());
        assertEquals(2, inClass.size());
        // Each in-class record starts with a stay day of 10 for this course, which runs from one
        // day to ten days ahead.
        assertEquals(Float.valueOf(10f), inClass.get(0).getStayDay());
        OrderCourseStage probe = new OrderCourseStage();
        probe.setOrderId(order1.getId());
        // The order's course stage row is found by order id alone, and its class status must be
        // true once the class holds the order.
        assertTrue(orderCourseStageMapper.selectOne(probe).getClassStatus());

        ClassListReqDto listReq = listReq();
        List<ClassListRespDto> list = classService.list(listReq);
        assertEquals(1, list.size());
        assertEquals(Integer.valueOf(2), list.get(0).getInClassCount());
        assertEquals("未开班", list.get(0).getStatusDesc());
        // No full count was set for this class, so the list shows none.
        assertNull(list.get(0).getFullCount());

        ClassDetailReqDto detailReq = new ClassDetailReqDto();
        detailReq.setClassCode(classInfo.getClassCode());
        ClassDetailRespDto detail = classService.detail(detailReq);
        assertEquals(course.getCourseCode(), detail.getCourseList().get(0).getCourseCode());
        assertEquals(stage.getSubjectUnitStageId(), detail.getSubjectUnitStageList().get(0).getSubjectUnitStageId());
        assertEquals(Lists.newArrayList(7L), detail.getTeacherIds());
        assertEquals(Lists.newArrayList("张老师"), detail.getTearchNames());
        assertEquals("李主管", detail.getSupervisorName());

        // 编辑：改名、换一个阶段、换老师
        ClassModReqDto mod = new ClassModReqDto();
        // BeanUtils.copyProperties copies matching properties, so the edit starts from the add
        // request's values. Full and least counts are then cleared, and only the name, the stage
        // and the teachers change.
        BeanUtils.copyProperties(add, mod);
        mod.setClassCode(classInfo.getClassCode());
        mod.setFullCount(null);
        mod.setLeastCount(null);
        mod.setClassName(add.getClassName() + "改");
        SubjectUnitStageDto stage2 = stage();
        mod.setSubjectUnitStageDtoList(Lists.newArrayList(stage2));
        mod.setTeacherIds(Lists.newArrayList(8L));
        classService.mod(mod);
        detail = classService.detail(detailReq);
        assertEquals(mod.getClassName(), detail.getClassName());
        assertEquals(stage2.getSubjectUnitStageId(), detail.getSubjectUnitStageList().get(0).getSubjectUnitStageId());
        assertEquals(Lists.newArrayList(8L), detail.getTeacherIds());

        ClassModSubjectReqDto subjects = new ClassModSubjectReqDto();
        subjects.setClassCode(classInfo.getClassCode());
        subjects.setSubjectUnitStageDtoList(Lists.newArrayList(stage, stage2));
        // Passing both stages replaces the class's stage list, so the detail then holds two
        // entries.
        classService.modClassSubject(subjects);
        assertEquals(2, classService.detail(detailReq).getSubjectUnitStageList().size());

        ClassStatusReqDto status = new ClassStatusReqDto();
        status.setClassCode(classInfo.getClassCode());
        status.setStatus(1);
        classService.modStatus(status);
        assertEquals("已开班", classService.detail(detailReq).getStatusDesc());

        // 拆班：在班订单按入班顺序分到两个子班级，原班级不再有在班订单
        ClassSplitReqDto split = new ClassSplitReqDto();
        split.setClassCode(classInfo.getClassCode());
        // With size 2 and two in-class orders, each sub class gets exactly one order and the
        // parent keeps none. The first sub class code is the parent code plus _1, and the list
        // then shows three classes: the parent and two sub classes.
        split.setSize(2);
        classService.split(split);
        List<ClassInfo> subClasses = classInfoMapper.querySubClassListByClassCode(user().getCorpId(), classInfo.getClassCode());
        assertEquals(2, subClasses.size());
        assertEquals(classInfo.getClassCode() + "_1", subClasses.get(0).getClassCode());
        for (ClassInfo sub : subClasses) {
            assertEquals(1, classCourseOrderMapper.queryInClassCountByClassId(user().getCorpId(), sub.getId()).intValue());
        }
        assertEquals(0, classCourseOrderMapper.queryInClassCountByClassId(user().getCorpId(), classInfo.getId()).intValue());
        assertEquals(3, classService.list(listReq()).size());

        // 删除子班级：订单出班，阶段回到未入班
        ClassDetailReqDto delReq = new ClassDetailReqDto();
        delReq.setClassCode(subClasses.get(0).getClassCode());
        // Deleting a sub class takes its order out of class and drops the class from the list.
        // Looking it up by code then throws BusinessException.
        classService.del(delReq);
        assertEquals(2, classService.list(listReq()).size());
        assertEquals(0, classCourseOrderMapper.queryInClassCountByClassId(user().getCorpId(), subClasses.get(0).getId()).intValue());
        assertThrows(BusinessException.class, () -> classService.detail(delReq));
    }

    @Test
    void classRulesRefuse() {
        signIn();
        long now = System.currentTimeMillis();
        // This course began a day ago, unlike the first test's course, which starts tomorrow. The
        // charge-man edit below is expected to be refused because of that.
        Course course = course(new Date(now - DAY), new Date(now + 10 * DAY));
        SubjectUnitStageDto stage = stage();
        // 课程不存在
        ClassAddReqDto bad = classReq(course, stage);
        bad.setCourseCodeList(Lists.newArrayList("NO-SUCH-COURSE"));
        // Refusals are checked by exact message text, so changing a message in the service breaks
        // these assertions.
        assertEquals("课程列表不合法", assertThrows(BusinessException.class, () -> classService.add(bad)).getMessage());
        // 满班自动下架时须有满班人数
        ClassAddReqDto noFull = classReq(course, stage);
        noFull.setIsAutoOffline(1);
        // Auto offline without a full count is refused with IllegalArgumentException rather than
        // BusinessException.
        assertEquals("自动下架时满班人数不合法", assertThrows(IllegalArgumentException.class, () -> classService.add(noFull)).getMessage());

        ClassAddReqDto add = classReq(course, stage);
        // The same request with a full count of 1 is accepted.
        add.setFullCount(1);
        add.setIsAutoOffline(1);
        ClassInfo classInfo = addClass(add);
        // 开课后不能换负责人
        ClassModReqDto mod = new ClassModReqDto();
        BeanUtils.copyProperties(add, mod);
        mod.setClassCode(classInfo.getClassCode());
        mod.setLeastCount(null);
        // Any charge man other than the current one triggers the refusal; here it is the user's id
        // plus one.
        mod.setChargeManId(user().getId() + 1);
        assertEquals("开课后不能修改负责人", assertThrows(IllegalArgumentException.class, () -> classService.mod(mod)).getMessage());
        // 已反馈的班级不能删除
        classInfo.setFeedbackStatus(2);
        classInfoMapper.updateByPrimaryKey(classInfo);
        ClassDetailReqDto delReq = new ClassDetailReqDto();
        delReq.setClassCode(classInfo.getClassCode());
        assertEquals("不能删除已反馈的班级", assertThrows(BusinessException.class, () -> classService.del(delReq)).getMessage());
    }
}
