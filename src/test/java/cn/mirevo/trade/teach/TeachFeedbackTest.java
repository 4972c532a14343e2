/*
 * Drives class stage feedback and class charge-man feedback through drafts, approval submission,
 * approval callbacks, edits and Excel export. feedbackClass prepares each test: it gives the
 * signed-in user three roles, stores an approval access token for the corp, optionally inserts two
 * flow templates, creates one teacher, and adds a class with two stages on a course that ran from
 * ten days ago to one day ago. Each stage submission stores an approval number that spNo reads
 * directly from class_stage_subject. The tests pass that number to updateApproveStatus to set the
 * approval outcome, then check list, detail and export output.
 */
package cn.mirevo.trade.teach;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.teaching.entity.ClassChargeManFeedback;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.Teacher;
import cn.mirevo.trade.dal.teaching.mapper.TeacherMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.teaching.chargeManFeedback.dto.req.ClassChargeManFeedbackAddReq;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassDraftModReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackAddReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackImageDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackListReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackModReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackStageDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackSubjectDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackSubjectSubDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackStageSubDto;
import cn.mirevo.trade.sal.teaching.feedback.service.ClassFeedbackService;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassAddReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassDetailReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModSubjectReqDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassChargeManFeedbackService;
import cn.mirevo.wework.sdk.entity.AccessToken;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.impl.ScrmUserServiceStandIn;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.annotation.Resource;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class TeachFeedbackTest extends TeachTestBase {

    @Resource
    private ClassFeedbackService classFeedbackService;
    @Resource
    private ClassChargeManFeedbackService chargeManFeedbackService;
    @Resource
    private ScrmUserServiceStandIn scrmUserService;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private TeacherMapper teacherMapper;
    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Set by feedbackClass and read by subject, submitReq and spNo, so feedbackClass must run
     * first in every test.
     */
    private SubjectUnitStageDto stage1;
    private SubjectUnitStageDto stage2;
    /**
     * Id of the teacher inserted in feedbackClass; every subject built by subject() names this
     * teacher.
     */
    private Long teacherId;

    /** Approval set up for the corp (token, templates, role holders) and a class of two stages starting ten days ago. */
    private ClassInfo feedbackClass(boolean withTemplates) {
        CurrentUserInfo u = signIn();
        String corpId = u.getCorpId();
        // The same signed-in user is registered under all three role names for the corp, so one
        // user fills each role these tests need.
        for (String role : new String[]{"教学专员", "教学主管", "教务主管"}) {
            scrmUserService.addRoleHolder(corpId, role, u.getWeworkUserId());
        }
        // Stores a token with a 7200-second expiry for the corp before any submission is
        // attempted.
        AccessToken token = new AccessToken();
        token.setAccessToken("token-" + corpId);
        token.setExpiresIn(7200);
        approveTokenService.freshApproveAccessToken(corpId, token);
        // Passing false leaves both templates out, which feedbackNeedsTemplateAndChargeMan needs
        // in order to reach the missing-template error.
        if (withTemplates) {
            template(4, "班级名称", "反馈明细");
            template(7, "班级名称", "教务", "附件");
        }
        Teacher teacher = new Teacher();
        teacher.setCorpId(corpId);
        teacher.setBizId(u.getBizId());
        teacher.setNum("T" + next());
        teacher.setName("李老师");
        teacher.setIsDeleted(0);
        teacherMapper.insertSelective(teacher);
        teacherId = teacher.getId();
        long now = System.currentTimeMillis();
        // The course runs from ten days ago to one day ago, so it has already ended when the test
        // runs.
        Course course = course(new Date(now - 10 * DAY), new Date(now - DAY));
        stage1 = stage();
        stage2 = stage();
        // The class starts with stage1 and stage2 is appended, giving two stages; the tests submit
        // only stage1 and leave stage2 unsubmitted or in the draft.
        ClassAddReqDto req = classReq(course, stage1);
        req.getSubjectUnitStageDtoList().add(stage2);
        return addClass(req);
    }

    /**
     * Inserts a flow template config and its detail for the signed-in corp, linked by the config
     * id and the template id "tpl-" plus the type. Each title becomes one Text control with ids
     * c0, c1 and so on; template(4, "A", "B") stores two controls, c0 titled A and c1 titled B,
     * inside templateContent.controls.
     */
    private void template(int type, String... titles) {
        CurrentUserInfo u = user();
        FlowTemplateConfig config = new FlowTemplateConfig();
        config.setCorpId(u.getCorpId());
        config.setBizId(u.getBizId());
        config.setTemplateType(type);
        config.setTemplateName("模板" + type);
        config.setTemplateId("tpl-" + type);
        config.setIsPayApply(0);
        // The detail below reads config.getId(), so the config must be inserted before the detail
        // is built.
        flowTemplateConfigMapper.insertSelective(config);
        StringBuilder controls = new StringBuilder();
        // A comma goes before every control except the first, so the joined string is a valid JSON
        // array body.
        for (int i = 0; i < titles.length; i++) {
            controls.append(i == 0 ? "" : ",").append("{\"property\":{\"id\":\"c").append(i)
                    .append("\",\"control\":\"Text\",\"title\":[{\"text\":\"").append(titles[i]).append("\"}]}}");
        }
        FlowTemplateDetail detail = new FlowTemplateDetail();
        detail.setCorpId(u.getCorpId());
        detail.setBizId(u.getBizId());
        detail.setFlowTemplateConfigId(config.getId());
        detail.setTemplateId(config.getTemplateId());
        detail.setTemplateType(type);
        detail.setTemplateInfo("{\"templateContent\":{\"controls\":[" + controls + "]}}");
        flowTemplateDetailMapper.insertSelective(detail);
    }

    /**
     * Builds feedback for the first subject of the given stage, taught by the fixture teacher over
     * ten to five days ago, with 20 students before, 1 quit and 19 both attending and surveyed.
     * avgScore is passed through as a string.
     */
    private ClassFeedbackSubjectDto subject(SubjectUnitStageDto stage, String avgScore) {
        ClassFeedbackSubjectDto s = new ClassFeedbackSubjectDto();
        s.setSubjectUnitSubjectId(stage.getSubjectUnitSubjectDtoList().get(0).getSubjectUnitSubjectId());
        s.setTeacherId(teacherId);
        s.setTeacherType(1);
        s.setStartDate(new Date(System.currentTimeMillis() - 10 * DAY));
        s.setEndDate(new Date(System.currentTimeMillis() - 5 * DAY));
        s.setTeachingHours(8f);
        s.setCountBefore(20);
        s.setQuitCount(1);
        s.setRealCount(19);
        s.setResearchCount(19);
        s.setAvgScore(avgScore);
        return s;
    }

    /**
     * Builds a submission for stage1 only, with one subject scored 9.5, advice, and one image;
     * stage2 is never part of this request.
     */
    private ClassFeedbackAddReqDto submitReq(ClassInfo classInfo) {
        ClassFeedbackStageDto stageDto = new ClassFeedbackStageDto();
        stageDto.setSubjectUnitStageId(stage1.getSubjectUnitStageId());
        stageDto.setClassFeedbackSubjectDtoList(Lists.newArrayList(subject(stage1, "9.5")));
        ClassFeedbackAddReqDto req = new ClassFeedbackAddReqDto();
        req.setClassCode(classInfo.getClassCode());
        req.setAdvice("很好");
        req.setClassFeedbackImageDto(images());
        req.setClassFeedbackStageDtoList(Lists.newArrayList(stageDto));
        return req;
    }

    private static ClassFeedbackImageDto images() {
        ClassFeedbackImageDto images = new ClassFeedbackImageDto();
        images.setImages(Lists.newArrayList("https://img.example/1.png"));
        return images;
    }

    /**
     * Reads the approval number directly from the table for one class stage; queryForObject throws
     * if no row or more than one row matches, so a missing submission fails here.
     */
    private String spNo(ClassInfo classInfo, SubjectUnitStageDto stage) {
        return jdbcTemplate.queryForObject("SELECT approve_no FROM class_stage_subject WHERE class_id = ? AND subject_unit_stage_id = ?",
                String.class, classInfo.getId(), stage.getSubjectUnitStageId());
    }

    /**
     * Feedback list request for one class, first page of 10 rows.
     */
    private ClassFeedbackListReqDto listReq(ClassInfo classInfo) {
        ClassFeedbackListReqDto req = new ClassFeedbackListReqDto();
        req.setClassCode(classInfo.getClassCode());
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        req.setPageDto(pageDto);
        return req;
    }

    private ClassDetailReqDto detailReq(ClassInfo classInfo) {
        ClassDetailReqDto req = new ClassDetailReqDto();
        req.setClassCode(classInfo.getClassCode());
        return req;
    }

    @Test
    void stageFeedbackIsDraftedSubmittedApprovedAndEdited() {
        ClassInfo classInfo = feedbackClass(true);
        String corpId = user().getCorpId();
        ClassDraftModReqDto draft = new ClassDraftModReqDto();
        draft.setClassCode(classInfo.getClassCode());
        draft.setDraft("{\"advice\":\"草稿\"}");
        // The second modDraft for the same class replaces the first, so detailDraft must return
        // only the latest JSON.
        classFeedbackService.modDraft(draft);
        draft.setDraft("{\"advice\":\"草稿2\"}");
        classFeedbackService.modDraft(draft);
        assertEquals("{\"advice\":\"草稿2\"}", classFeedbackService.detailDraft(detailReq(classInfo)).getDraft());

        // Submitting stage1 stores an approval number, captured here for the callbacks below.
        classFeedbackService.submitFeedback(submitReq(classInfo));
        String spNo = spNo(classInfo, stage1);
        List<ClassFeedbackListRespDto> list = classFeedbackService.listForFeedback(listReq(classInfo));
        assertEquals(1, list.size());
        assertEquals("审批中", list.get(0).getApproveStatusDesc());
        assertEquals("李老师", list.get(0).getTeacherName());
        // The class feedback status is 3 while stage1 is submitted and stage2 is not.
        assertEquals(Integer.valueOf(3), classInfoMapper.selectByPrimaryKey(classInfo.getId()).getFeedbackStatus());
        // Only stage1 shows up as a stage that already has feedback.
        assertEquals(Sets.newHashSet(stage1.getSubjectUnitStageId()),
                classFeedbackService.listForStageIdList(detailReq(classInfo)).getStageIdList());

        // 驳回后可编辑，编辑即重新发起审批
        classFeedbackService.updateApproveStatus(corpId, spNo, 3);
        // The stored stage is read back and its first subject reused as the edit payload, so the
        // ids that modFeedback needs come from the service's own output.
        ClassFeedbackStageSubDto stage = classFeedbackService.listForFeedbackStage(detailReq(classInfo))
                .getClassFeedbackStageSubDtoList().get(0);
        assertEquals("很好", stage.getAdvice());
        ClassFeedbackSubjectSubDto edited = stage.getClassFeedbackSubjectSubDtoList().get(0);
        edited.setAvgScore("9.8");
        ClassFeedbackModReqDto mod = new ClassFeedbackModReqDto();
        mod.setClassCode(classInfo.getClassCode());
        mod.setSubjectUnitStageId(stage1.getSubjectUnitStageId());
        mod.setClassFeedbackSubjectSubDtoList(Lists.newArrayList(edited));
        mod.setAdvice("更好");
        mod.setClassFeedbackImageDto(images());
        // Editing must start a new approval, which shows up as a different approval number stored
        // for stage1.
        classFeedbackService.modFeedback(mod);
        String spNo2 = spNo(classInfo, stage1);
        assertNotEquals(spNo, spNo2);

        // Approving the new number with status 2 marks the stage as fed back and keeps the edited
        // advice and score.
        classFeedbackService.updateApproveStatus(corpId, spNo2, 2);
        stage = classFeedbackService.listForFeedbackStage(detailReq(classInfo)).getClassFeedbackStageSubDtoList().get(0);
        assertEquals(Integer.valueOf(1), stage.getIsFeedback());
        assertEquals("更好", stage.getAdvice());
        assertEquals("9.8", stage.getClassFeedbackSubjectSubDtoList().get(0).getAvgScore());
        assertEquals("已通过", stage.getClassFeedbackSubjectSubDtoList().get(0).getApproveStatusDesc());
        // 已反馈的阶段不能再编辑，也不能从班级中删掉
        assertEquals("已反馈的阶段不能编辑", assertThrows(IllegalArgumentException.class, () -> classFeedbackService.modFeedback(mod)).getMessage());
        // Sending only stage2 as the class's stage list would drop the approved stage1, which
        // modClassSubject must refuse.
        ClassModSubjectReqDto subjects = new ClassModSubjectReqDto();
        subjects.setClassCode(classInfo.getClassCode());
        subjects.setSubjectUnitStageDtoList(Lists.newArrayList(stage2));
        assertEquals("不能删除已反馈的阶段", assertThrows(BusinessException.class, () -> classService.modClassSubject(subjects)).getMessage());

        // 待反馈班级里既有已提交又有未提交阶段的，修复为部分反馈
        ClassInfo wait = classInfoMapper.selectByPrimaryKey(classInfo.getId());
        // Status is set to 1 directly through the mapper, so only repairFeedbackStatus can bring
        // it back to 3.
        wait.setFeedbackStatus(1);
        classInfoMapper.updateByPrimaryKey(wait);
        classService.repairFeedbackStatus(corpId);
        assertEquals(Integer.valueOf(3), classInfoMapper.selectByPrimaryKey(classInfo.getId()).getFeedbackStatus());
    }

    @Test
    void feedbackNeedsTemplateAndChargeMan() {
        ClassInfo classInfo = feedbackClass(false);
        // With no templates inserted, submission fails on the template check before anything else.
        assertEquals("请先配置优惠审批模板信息",
                assertThrows(BusinessException.class, () -> classFeedbackService.submitFeedback(submitReq(classInfo))).getMessage());
        // A single type-4 template with one control is enough to get past the template check, so
        // the next failure must come from the charge-man check.
        template(4, "班级名称");
        ClassInfo other = classInfoMapper.selectByPrimaryKey(classInfo.getId());
        // The charge man is set to a different user id, so the signed-in user is no longer the
        // class's charge man.
        other.setChargeManId(user().getId() + 1);
        classInfoMapper.updateByPrimaryKey(other);
        assertEquals("当前用户不是班级负责人，不能发起审批",
                assertThrows(BusinessException.class, () -> classFeedbackService.submitFeedback(submitReq(classInfo))).getMessage());
    }

    @Test
    void chargeManFeedbackIsAddedUpdatedAndApproved() {
        ClassInfo classInfo = feedbackClass(true);
        ClassChargeManFeedbackAddReq req = new ClassChargeManFeedbackAddReq();
        req.setClassCode(classInfo.getClassCode());
        req.setDuty("班主任");
        req.setRealCount(20);
        req.setFeedbackCount(18);
        req.setAdvice("建议");
        req.setJwAvgScore(9.1f);
        req.setImages("[]");
        chargeManFeedbackService.add(req);
        // A second add for the same class is refused once a charge-man feedback exists.
        assertEquals("教务反馈已存在", assertThrows(BusinessException.class, () -> chargeManFeedbackService.add(req)).getMessage());
        ClassChargeManFeedback feedback = chargeManFeedbackService.detail(classInfo.getClassCode());
        assertEquals("审批中", feedback.getApproveDesc());

        req.setAdvice("新建议");
        // update replaces the advice and must start a new approval, checked by the changed
        // approval number.
        chargeManFeedbackService.update(req);
        ClassChargeManFeedback updated = chargeManFeedbackService.detail(classInfo.getClassCode());
        assertEquals("新建议", updated.getAdvice());
        assertNotEquals(feedback.getApproveNo(), updated.getApproveNo());

        // Approving the current number with status 2 also sets the class's charge-man feedback
        // status to 2.
        chargeManFeedbackService.updateApproveStatus(user().getCorpId(), updated.getApproveNo(), 2);
        assertEquals("已通过", chargeManFeedbackService.detail(classInfo.getClassCode()).getApproveDesc());
        assertEquals(Integer.valueOf(2), classInfoMapper.selectByPrimaryKey(classInfo.getId()).getChargeManFeedbackStatus());
    }

    /**
     * Same helper as in the class query test: parses the captured xlsx body and returns its first
     * sheet.
     */
    private static Sheet sheet(MockHttpServletResponse response) throws IOException {
        return new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
    }

    @Test
    void feedbacksAreExported() throws IOException {
        ClassInfo classInfo = feedbackClass(true);
        classFeedbackService.submitFeedback(submitReq(classInfo));
        MockHttpServletResponse response = new MockHttpServletResponse();
        classFeedbackService.exportClassFeedback(listReq(classInfo), new MockHttpServletRequest(), response);
        // The per-class feedback export includes the stage while its approval is still pending:
        // one row after row 0.
        assertEquals(1, sheet(response).getLastRowNum());

        ClassListReqDto classes = TeachClassManageTest.listReq();
        classes.setClassCodes(Sets.newHashSet(classInfo.getClassCode()));
        response = new MockHttpServletResponse();
        classService.batchExportFeedback(classes, new MockHttpServletRequest(), response);
        // The batch export shows no row beyond row 0 while the stage is pending and one after
        // approval with status 2, so it lists only approved stages.
        assertEquals(0, sheet(response).getLastRowNum());
        classFeedbackService.updateApproveStatus(user().getCorpId(), spNo(classInfo, stage1), 2);
        response = new MockHttpServletResponse();
        classService.batchExportFeedback(classes, new MockHttpServletRequest(), response);
        assertEquals(1, sheet(response).getLastRowNum());

        // 全部导出：已提交的加上草稿里（第二阶段）的
        ClassFeedbackSubjectDto draftSubject = subject(stage2, "9.0");
        // The draft JSON is built by hand for stage2's subject, with endDate given in epoch
        // milliseconds from getTime.
        ClassDraftModReqDto draft = new ClassDraftModReqDto();
        draft.setClassCode(classInfo.getClassCode());
        draft.setDraft("{\"classFeedbackStageDtoList\":[{\"classFeedbackSubjectDtoList\":[{\"subjectUnitSubjectId\":"
                + draftSubject.getSubjectUnitSubjectId() + ",\"teacherId\":" + teacherId + ",\"teacherType\":1,\"endDate\":"
                + draftSubject.getEndDate().getTime() + ",\"avgScore\":\"9.0\"}]}]}");
        classFeedbackService.modDraft(draft);
        response = new MockHttpServletResponse();
        classService.batchExportAllFeedback(classes, new MockHttpServletRequest(), response);
        Sheet all = sheet(response);
        // Two rows follow row 0: the approved stage1 feedback and the stage2 entry read from the
        // draft.
        assertEquals(2, all.getLastRowNum());

        // A minimal charge-man feedback with only counts and images; duty, advice and score are
        // left unset.
        ClassChargeManFeedbackAddReq req = new ClassChargeManFeedbackAddReq();
        req.setClassCode(classInfo.getClassCode());
        req.setRealCount(20);
        req.setFeedbackCount(18);
        req.setImages("[]");
        chargeManFeedbackService.add(req);
        response = new MockHttpServletResponse();
        // The request carries no class codes, yet the export still has one row, whose first cell
        // holds the class name.
        chargeManFeedbackService.batchExport(TeachClassManageTest.listReq(), new MockHttpServletRequest(), response);
        Sheet chargeMan = sheet(response);
        assertEquals(1, chargeMan.getLastRowNum());
        assertEquals(classInfo.getClassName(), chargeMan.getRow(1).getCell(0).getStringCellValue());
    }
}
