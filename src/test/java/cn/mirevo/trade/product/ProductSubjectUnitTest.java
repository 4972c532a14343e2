/*
 * Tests the subject-unit service: creating a unit with its stages and subjects, listing and
 * reading it, editing stages in place, soft deletion, and the rules that refuse bad input or
 * restrict a unit once a product refers to it. setUp prepares the corp and two subjects, and
 * unitReq and stage build requests from them. Results are checked both through the service and
 * directly through SubjectUnitMapper.
 */
package cn.mirevo.trade.product;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.Subject;
import cn.mirevo.trade.dal.common.mapper.SubjectMapper;
import cn.mirevo.trade.dal.product.entity.SubjectUnit;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitMapper;
import cn.mirevo.trade.sal.product.req.ProductAddReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitAddReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitDelReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitDetailReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitListReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitModReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitSubjectDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitDetailRespDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitListRespDto;
import cn.mirevo.trade.sal.subjectUnit.service.SubjectUnitService;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;

import javax.annotation.Resource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class ProductSubjectUnitTest extends ProductTestBase {

    @Resource
    private SubjectUnitService subjectUnitService;
    @Resource
    private SubjectUnitMapper subjectUnitMapper;
    @Resource
    private SubjectMapper subjectMapper;

    /**
     * Ids of the two subjects created for each test; every stage built here refers to one or both
     * of them.
     */
    private Long mathId;
    private Long logicId;

    /**
     * The subjects are inserted after setUpCorp because they carry its corpId.
     */
    @BeforeEach
    void setUp() {
        setUpCorp();
        mathId = subject("数量关系");
        logicId = subject("判断推理");
    }

    @Test
    void manageSubjectUnits() {
        subjectUnitService.add(unitReq("省考笔试单元"));
        // listOne insists on exactly one unit in the list, so each test must leave only one live
        // unit before calling it.
        SubjectUnitListRespDto listed = listOne();
        assertEquals("省考笔试单元", listed.getSubjectUnitName());
        assertEquals("公考", listed.getBizUnitName());
        Long unitId = listed.getSubjectUnitId();

        SubjectUnitDetailRespDto detail = subjectUnitService.detailById(unitId);
        // Stages come back in the order sent, and the first stage keeps both subjects in order.
        assertEquals(Arrays.asList("基础", "冲刺"), stageNames(detail));
        SubjectUnitStageDto basic = detail.getSubjectUnitStageDtoList().get(0);
        assertEquals(Arrays.asList("数量关系", "判断推理"), basic.getSubjectUnitSubjectDtoList().stream()
                .map(SubjectUnitSubjectDto::getSubjectName).collect(Collectors.toList()));
        // List and detail report the same subjectUnitNum.
        assertEquals(listed.getSubjectUnitNum(), detail.getSubjectUnitNum());

        // 改名，基础阶段去掉一个科目，去掉冲刺阶段，新增面试阶段
        SubjectUnitModReqDto modReq = new SubjectUnitModReqDto();
        BeanUtils.copyProperties(unitReq("省考笔试单元2"), modReq);
        modReq.setSubjectUnitId(unitId);
        // The kept stage and its first subject carry their existing ids, so the edit updates them
        // in place; the remark 改 set here is checked after the edit.
        SubjectUnitStageDto keptStage = stage("基础强化", mathId);
        keptStage.setSubjectUnitStageId(basic.getSubjectUnitStageId());
        keptStage.getSubjectUnitSubjectDtoList().get(0)
                .setSubjectUnitSubjectId(basic.getSubjectUnitSubjectDtoList().get(0).getSubjectUnitSubjectId());
        keptStage.getSubjectUnitSubjectDtoList().get(0).setRemark("改");
        // Leaving out 冲刺 drops that stage, and 面试 has no id, so it is created as a new stage.
        modReq.setSubjectUnitStageDtoList(Arrays.asList(keptStage, stage("面试", logicId)));
        subjectUnitService.mod(modReq);

        SubjectUnitDetailReqDto detailReq = new SubjectUnitDetailReqDto();
        detailReq.setSubjectUnitIds(Collections.singleton(unitId));
        detail = subjectUnitService.detail(detailReq).get(0);
        assertEquals("省考笔试单元2", detail.getSubjectUnitName());
        assertEquals(Arrays.asList("基础强化", "面试"), stageNames(detail));
        SubjectUnitSubjectDto keptSubject = detail.getSubjectUnitStageDtoList().get(0).getSubjectUnitSubjectDtoList().get(0);
        // Only the kept subject remains; the second subject of the old basic stage is gone.
        assertEquals(1, detail.getSubjectUnitStageDtoList().get(0).getSubjectUnitSubjectDtoList().size());
        assertEquals("改", keptSubject.getRemark());
        // detailByIds returns the same stage names as detail.
        assertEquals(stageNames(detail), stageNames(subjectUnitService.detailByIds(Collections.singleton(unitId)).get(0)));

        List<Long> stageIds = detail.getSubjectUnitStageDtoList().stream().map(SubjectUnitStageDto::getSubjectUnitStageId)
                .collect(Collectors.toList());
        // detailForStages returns both stages with isFeedback 0 and their subjects filled in.
        List<SubjectUnitStageDto> stages = subjectUnitService.detailForStages(n, stageIds);
        assertEquals(2, stages.size());
        assertEquals(Integer.valueOf(0), stages.get(0).getIsFeedback());
        assertEquals("判断推理", stages.get(1).getSubjectUnitSubjectDtoList().get(0).getSubjectName());

        SubjectUnitDelReqDto delReq = new SubjectUnitDelReqDto();
        delReq.setSubjectUnitId(unitId);
        subjectUnitService.del(delReq);
        // Deletion is soft: the row stays with isDeleted 1, and the list no longer shows it.
        assertEquals(Integer.valueOf(1), subjectUnitMapper.selectByPrimaryKey(unitId).getIsDeleted());
        assertTrue(subjectUnitService.list(listReq()).isEmpty());
    }

    @Test
    void subjectUnitRulesRefuseWhatTheyMust() {
        SubjectUnitAddReqDto noLength = unitReq("无天数");
        noLength.setDays(0F);
        noLength.setNights(0F);
        // A unit with zero days and zero nights is refused.
        assertThrows(IllegalArgumentException.class, () -> subjectUnitService.add(noLength));
        SubjectUnitAddReqDto stayTooDear = unitReq("住宿费过高");
        stayTooDear.setIsStay(1);
        // With isStay 1, a stay fee one above the extra fee, 10_000_001 against 10_000_000, is
        // refused.
        stayTooDear.setStayFee(stayTooDear.getExtraFee() + 1);
        assertThrows(IllegalArgumentException.class, () -> subjectUnitService.add(stayTooDear));

        // 被产品引用：不能删除；编辑只改费用、备注、考试周期
        subjectUnitService.add(unitReq("已被引用"));
        SubjectUnitListRespDto listed = listOne();
        ProductAddReqDto productReq = productReq("引用科目单元的产品");
        productReq.setSubjectUnitIds(Collections.singleton(listed.getSubjectUnitId()));
        // Adding a product that names this unit marks the unit as in use.
        productService.add(productReq);
        SubjectUnitDelReqDto delReq = new SubjectUnitDelReqDto();
        delReq.setSubjectUnitId(listed.getSubjectUnitId());
        // A unit in use cannot be deleted.
        assertThrows(IllegalArgumentException.class, () -> subjectUnitService.del(delReq));

        SubjectUnitModReqDto modReq = new SubjectUnitModReqDto();
        BeanUtils.copyProperties(unitReq("改不了名"), modReq);
        modReq.setSubjectUnitId(listed.getSubjectUnitId());
        modReq.setTuitionFee(1L);
        modReq.setSubjectUnitStageDtoList(Collections.singletonList(stage("新阶段", mathId)));
        // Editing an in-use unit applies only part of the request: the tuition fee becomes 1,
        // while the name and the stages stay as first added.
        subjectUnitService.mod(modReq);
        SubjectUnit unit = subjectUnitMapper.selectByPrimaryKey(listed.getSubjectUnitId());
        assertEquals("已被引用", unit.getSubjectUnitName());
        assertEquals(Long.valueOf(1L), unit.getTuitionFee());
        SubjectUnitDetailRespDto detail = subjectUnitService.detailById(unit.getId());
        assertTrue(detail.getIsUsedByproduct());
        assertEquals(Arrays.asList("基础", "冲刺"), stageNames(detail));
        // The unit survived the refused delete, so it is still listed.
        assertFalse(subjectUnitService.list(listReq()).isEmpty());
        // detailById with null returns an empty response rather than failing.
        assertNull(subjectUnitService.detailById(null).getSubjectUnitId());
    }

    /**
     * Inserts a subject for the corp with its code equal to its name and returns the generated id.
     */
    private Long subject(String name) {
        Subject subject = new Subject();
        subject.setCorpId(corpId);
        subject.setSubjectName(name);
        subject.setSubjectCode(name);
        subjectMapper.insertSelective(subject);
        return subject.getId();
    }

    private SubjectUnitListRespDto listOne() {
        List<SubjectUnitListRespDto> list = subjectUnitService.list(listReq());
        assertEquals(1, list.size());
        return list.get(0);
    }

    /**
     * First page of ten rows, with no other filter set.
     */
    private static SubjectUnitListReqDto listReq() {
        SubjectUnitListReqDto req = new SubjectUnitListReqDto();
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        req.setPageDto(pageDto);
        return req;
    }

    /**
     * Default request: business unit GK, exam type SK, period 2025, fees 60_000_000 and
     * 10_000_000, no stay, and two stages, 基础 with both subjects and 冲刺 with logic only. It reads
     * mathId and logicId, so it must run after setUp.
     */
    private SubjectUnitAddReqDto unitReq(String name) {
        SubjectUnitAddReqDto req = new SubjectUnitAddReqDto();
        req.setSubjectUnitName(name);
        req.setBizUnitCode("GK");
        req.setExamTypeCode("SK");
        req.setExamPeriod("2025");
        req.setProductTypeCode("B");
        req.setClassHour(20F);
        req.setDays(6F);
        req.setNights(5F);
        req.setTuitionFee(60_000_000L);
        req.setExtraFee(10_000_000L);
        req.setIsStay(0);
        req.setSubjectUnitStageDtoList(Arrays.asList(stage("基础", mathId, logicId), stage("冲刺", logicId)));
        return req;
    }

    /**
     * Builds a stage with fixed hours and days and one subject entry per id, in the order given;
     * with no ids the subject list is empty.
     */
    private static SubjectUnitStageDto stage(String name, Long... subjectIds) {
        SubjectUnitStageDto stage = new SubjectUnitStageDto();
        stage.setStageName(name);
        stage.setClassHour(10F);
        stage.setDays(3F);
        stage.setNights(2F);
        List<SubjectUnitSubjectDto> subjects = new ArrayList<>();
        for (Long subjectId : subjectIds) {
            SubjectUnitSubjectDto subject = new SubjectUnitSubjectDto();
            subject.setSubjectId(subjectId);
            subject.setClassHour(5F);
            subject.setDays(1F);
            subjects.add(subject);
        }
        stage.setSubjectUnitSubjectDtoList(subjects);
        return stage;
    }

    /**
     * Stage names in returned order, used to compare stage lists.
     */
    private static List<String> stageNames(SubjectUnitDetailRespDto detail) {
        return detail.getSubjectUnitStageDtoList().stream().map(SubjectUnitStageDto::getStageName)
                .collect(Collectors.toList());
    }
}
