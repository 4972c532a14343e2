/*
 * Tests course management built on a product. The setup prepares a corp, a branch school node with
 * code CD, a product and a teacher. The tests add courses through CourseService and then list,
 * edit, copy, bring online, take offline, delete and query them for opening classes, and also
 * check the refusals. A course code is the product code, then the branch code, then a three-digit
 * sequence; addCourses recovers the codes by listing and sorting, so index 0 is the first course
 * added. Status 1 means online and 2 means offline, which the offline test shows.
 */
package cn.mirevo.trade.product;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitMapper;
import cn.mirevo.trade.dal.teaching.entity.Teacher;
import cn.mirevo.trade.dal.teaching.mapper.TeacherMapper;
import cn.mirevo.trade.sal.course.dto.req.BatchCopyReqDto;
import cn.mirevo.trade.sal.course.dto.req.BatchCourseCodeReqDto;
import cn.mirevo.trade.sal.course.dto.req.BatchUpdateStatusReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseAddInfo;
import cn.mirevo.trade.sal.course.dto.req.CourseAddReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseBatchModReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseDelReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseDetailReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseListReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseModReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseOpenClassReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseSimpleListReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseStatusReqDto;
import cn.mirevo.trade.sal.course.dto.req.OfflineCourseByOverCourseEndTimeReqDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseDetailRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseOpenClassRespDto;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.product.req.ProductAddReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitAddReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitSubjectDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitDetailRespDto;
import cn.mirevo.trade.sal.subjectUnit.service.SubjectUnitService;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.impl.NodeServiceStandIn;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import javax.annotation.Resource;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class ProductCourseTest extends ProductTestBase {

    /**
     * One day in milliseconds, used to place course dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Resource
    private CourseService courseService;
    @Resource
    private SubjectUnitService subjectUnitService;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private SubjectUnitMapper subjectUnitMapper;
    @Resource
    private TeacherMapper teacherMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private NodeServiceStandIn nodeService;
    @Value("${permission.token}")
    private String permissionToken;

    /**
     * Product that addReq and modReq attach courses to; queryCourseDataForOpeningClasses replaces
     * it with a product that has a subject unit.
     */
    private String productCode;
    private Long branchSchoolId;
    private Long teacherId;

    @BeforeEach
    void setUp() {
        setUpCorp();
        // The branch school gets id n + 100 and is registered under node n with code CD, which
        // appears in every course code.
        branchSchoolId = n + 100;
        nodeService.addNode(n, branchSchoolId, "成都分校", "CD");
        productCode = productService.add(productReq("省考笔试班"));
        Teacher teacher = new Teacher();
        teacher.setCorpId(corpId);
        teacher.setBizId(n);
        teacher.setName("王老师");
        teacherMapper.insertSelective(teacher);
        teacherId = teacher.getId();
    }

    @Test
    void manageCourses() {
        // Adds two courses with a stock of 50 each; they get the codes CD001 and CD002 in creation
        // order.
        List<String> codes = addCourses(50, "省考一期", "省考二期");
        assertEquals(Arrays.asList(productCode + "CD001", productCode + "CD002"), codes);

        CourseListReqDto listReq = new CourseListReqDto();
        listReq.setPageDto(page());
        List<CourseListRespDto> list = courseService.list(listReq);
        assertEquals(2, list.size());
        assertEquals(Integer.valueOf(2), listReq.getPageDto().getCount());
        // The list shows the newer course first, so the course added first is at index 1.
        CourseListRespDto first = list.get(1);
        assertEquals("省考一期", first.getCourseName());
        assertEquals("下线", first.getStatusDesc());
        assertEquals("成都分校", first.getBranchSchoolName());
        assertEquals("王老师", first.getTeacherName());
        assertEquals("2025", first.getExamPeriod());
        assertEquals(Long.valueOf(100_000_000L), first.getPrice());
        assertEquals(Integer.valueOf(50), first.getRealCanSaleCount());
        // The list reports two counts: 50 for the real sellable count and 45 for the displayed
        // sellable count.
        assertEquals(Integer.valueOf(45), first.getCanSaleCount());

        CourseSimpleListReqDto simpleReq = new CourseSimpleListReqDto();
        simpleReq.setCourseName("二期");
        simpleReq.setPageDto(page());
        // simpleList matches part of a course name, so "二期" finds only the second course.
        assertEquals(codes.get(1), courseService.simpleList(simpleReq).get(0).getCourseCode());

        // 编辑：改名、换老师、库存 50 -> 60（同组课程共享）
        CourseModReqDto modReq = modReq(codes.get(0), 60);
        modReq.setRelatedCourseCodes(codes);
        courseService.mod(modReq);
        CourseDetailRespDto detail = courseService.detail(detailReq(codes.get(1)));
        assertEquals(Integer.valueOf(60), detail.getMaxSaleCount());
        assertEquals("省考笔试班", detail.getProductListRespDto().getName());
        detail = courseService.detail(detailReq(codes.get(0)));
        assertEquals("省考一期-改", detail.getCourseName());
        // isUsed is 0 because no order references the course yet; the rules test shows 1 after an
        // order row is added.
        assertEquals(Integer.valueOf(0), detail.getIsUsed());
        assertEquals(user.getName(), detail.getCreatorName());

        Date start = new Date(System.currentTimeMillis() + 30 * DAY);
        Date end = new Date(System.currentTimeMillis() + 60 * DAY);
        CourseBatchModReqDto batchModReq = new CourseBatchModReqDto();
        batchModReq.setCourseCodes(codes);
        batchModReq.setStartDate(start);
        batchModReq.setEndDate(end);
        courseService.batchMod(batchModReq);
        // Batch edit moves both courses' dates. End dates are compared in whole seconds because
        // the stored value may not keep milliseconds.
        assertEquals(end.getTime() / 1000, courseMapper.queryByCorpAndCode(corpId, codes.get(1)).getEndDate().getTime() / 1000);

        BatchCopyReqDto copyReq = new BatchCopyReqDto();
        Course source = new Course();
        source.setCourseCode(codes.get(0));
        source.setCourseName("省考三期");
        copyReq.setCourses(Collections.singletonList(source));
        copyReq.setStartDate(start);
        copyReq.setEndDate(end);
        copyReq.setMaxSaleCount(10);
        courseService.batchCopy(copyReq);
        // The copy takes the next sequence number, CD003, and keeps its own name and its stock of
        // 10.
        String copyCode = productCode + "CD003";
        Course copy = courseMapper.queryByCorpAndCode(corpId, copyCode);
        assertEquals("省考三期", copy.getCourseName());
        assertEquals(Integer.valueOf(10), courseService.detail(detailReq(copyCode)).getMaxSaleCount());

        CourseStatusReqDto statusReq = new CourseStatusReqDto();
        statusReq.setCourseCode(codes.get(0));
        statusReq.setStatus(1);
        // One course is brought online by itself; the other two are brought online together
        // through the batch call.
        courseService.modStatus(statusReq);
        BatchUpdateStatusReqDto batchStatusReq = new BatchUpdateStatusReqDto();
        batchStatusReq.setCourseCodes(Arrays.asList(codes.get(1), copyCode));
        batchStatusReq.setStatus(1);
        courseService.batchUpdateStatus(batchStatusReq);
        assertEquals(Integer.valueOf(1), courseMapper.queryByCorpAndCode(corpId, copyCode).getStatus());

        CourseDelReqDto delReq = new CourseDelReqDto();
        delReq.setCourseCode(copyCode);
        courseService.del(delReq);
        assertNull(courseMapper.queryByCorpAndCode(corpId, copyCode));
        // After the delete the code no longer resolves. Even so, the related-course query for the
        // deleted id still returns a set containing that id, and the list is back to two courses.
        assertTrue(courseService.queryRelatedCourseByCourseIds(n, Collections.singleton(copy.getId()))
                .get(copy.getId()).contains(copy.getId()));
        assertEquals(2, courseService.list(listReq).size());
    }

    @Test
    void offlineCourses() {
        // Adds four courses with no stock value and brings them all online. The last one then gets
        // an end date one day in the past.
        List<String> codes = addCourses(null, "一期", "二期", "三期", "已结课");
        BatchUpdateStatusReqDto online = new BatchUpdateStatusReqDto();
        online.setCourseCodes(codes);
        online.setStatus(1);
        courseService.batchUpdateStatus(online);
        Course ended = courseMapper.queryByCorpAndCode(corpId, codes.get(3));
        ended.setEndDate(new Date(System.currentTimeMillis() - DAY));
        courseMapper.updateByPrimaryKey(ended);

        // The first course is taken offline by id, the second through the collection form.
        courseService.offlineCourse(courseMapper.queryByCorpAndCode(corpId, codes.get(0)).getId());
        courseService.offlineCourseList(Collections.singleton(courseMapper.queryByCorpAndCode(corpId, codes.get(1)).getId()));

        OfflineCourseByOverCourseEndTimeReqDto wrongToken = new OfflineCourseByOverCourseEndTimeReqDto();
        wrongToken.setToken("not-the-token");
        wrongToken.setCorpIds(Collections.singleton(corpId));
        // A wrong token is refused with IllegalArgumentException, and the ended course stays
        // online.
        assertThrows(IllegalArgumentException.class, () -> courseService.offlineCourseByOverCourseEndTime(wrongToken));
        assertEquals(Integer.valueOf(1), courseMapper.queryByCorpAndCode(corpId, codes.get(3)).getStatus());

        OfflineCourseByOverCourseEndTimeReqDto jobReq = new OfflineCourseByOverCourseEndTimeReqDto();
        jobReq.setToken(permissionToken);
        jobReq.setCorpIds(Collections.singleton(corpId));
        // With the configured token the job takes offline only the ended course, so the statuses
        // become 2, 2, 1, 2; the third course has not ended and stays 1.
        courseService.offlineCourseByOverCourseEndTime(jobReq);

        List<Integer> statuses = codes.stream().map(c -> courseMapper.queryByCorpAndCode(corpId, c).getStatus())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(2, 2, 1, 2), statuses);
    }

    @Test
    void queryCourseDataForOpeningClasses() {
        // Creates a subject unit with two stages and attaches it to a new product, so the courses
        // added next carry that unit.
        Long unitId = addSubjectUnit();
        ProductAddReqDto req = productReq("省考面试班");
        req.setSubjectUnitIds(Collections.singleton(unitId));
        productCode = productService.add(req);
        List<String> codes = addCourses(30, "面试一期", "面试二期");
        Course course = courseMapper.queryByCorpAndCode(corpId, codes.get(0));

        CourseOpenClassReqDto openReq = new CourseOpenClassReqDto();
        openReq.setCourseCodeList(codes);
        CourseOpenClassRespDto open = courseService.queryOpenClass(openReq);
        // No orders yet, and the courses share one subject unit.
        assertEquals(Integer.valueOf(0), open.getCourseOrderCount());
        assertEquals(Integer.valueOf(1), open.getCourseSubjectUnitCount());
        List<SubjectUnitDetailRespDto> units = courseService.querySubjectUnitList(openReq);
        assertEquals(unitId, units.get(0).getSubjectUnitId());
        Set<Long> stageIds = units.get(0).getSubjectUnitStageDtoList().stream()
                .map(SubjectUnitStageDto::getSubjectUnitStageId).collect(Collectors.toSet());
        assertEquals(2, stageIds.size());
        // The stage ids found through the course equal the two stages of the unit.
        assertEquals(stageIds, courseService.queryStageIdsByCourseId(course.getId()));

        Set<Long> courseIds = courseMapper.queryIdsByCorpAndCodes(corpId, codes);
        Map<Long, Set<Long>> related = courseService.queryRelatedCourseByCourseIds(n, Collections.singleton(course.getId()));
        // Courses added in one add call come back as related: the set for the first course holds
        // both course ids.
        assertEquals(courseIds, related.get(course.getId()));
        assertEquals(Sets.newHashSet(codes), courseService.queryRelateListByCourseCode(detailReq(codes.get(0))).stream()
                .map(Course::getCourseCode).collect(Collectors.toSet()));
        BatchCourseCodeReqDto byCodes = new BatchCourseCodeReqDto();
        byCodes.setCourseCodes(codes);
        assertEquals(2, courseService.getCourseListByCourseCodes(byCodes).size());
        assertEquals("面试一期", courseService.getCourseInfo(course.getId()).getCourseName());
    }

    @Test
    void courseRulesRefuseWhatTheyMust() {
        CourseAddReqDto unknownSchool = addReq(null, "无分校");
        unknownSchool.getCourseAddInfoList().get(0).setBranchSchoolId(n + 999);
        // A branch school id that is not registered as a node is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> courseService.add(unknownSchool));

        // Two separate add calls create two separate groups of related courses.
        List<String> codes = addCourses(20, "一期");
        List<String> others = addCourses(20, "别组");
        // 关联的课程已在其它分组
        CourseModReqDto joinOther = modReq(codes.get(0), 20);
        joinOther.setRelatedCourseCodes(Arrays.asList(codes.get(0), others.get(0)));
        assertThrows(BusinessException.class, () -> courseService.mod(joinOther));

        // 已下单的课程：不能删除、不能换老师
        Course course = courseMapper.queryByCorpAndCode(corpId, codes.get(0));
        // A minimal order and order-course row make the course count as used and as having an
        // unpaid order, since pay status 1 is unpaid.
        Order order = new Order();
        order.setCorpId(corpId);
        order.setBizId(n);
        order.setOrderNo("O" + n);
        order.setPayStatus(1);
        order.setRefundStatus(1);
        orderMapper.insertSelective(order);
        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setCorpId(corpId);
        orderCourse.setOrderId(order.getId());
        orderCourse.setCourseId(course.getId());
        orderCourse.setProductId(course.getProductId());
        orderCourse.setPositionId(0L);
        orderCourseMapper.insertSelective(orderCourse);
        CourseDelReqDto delReq = new CourseDelReqDto();
        delReq.setCourseCode(codes.get(0));
        assertThrows(BusinessException.class, () -> courseService.del(delReq));
        CourseModReqDto otherTeacher = modReq(codes.get(0), 20);
        // The edit request leaves out the teacher id, and the service refuses it with
        // IllegalArgumentException.
        otherTeacher.setTeacherId(null);
        assertThrows(IllegalArgumentException.class, () -> courseService.mod(otherTeacher));
        assertEquals(Integer.valueOf(1), courseService.detail(detailReq(codes.get(0))).getIsUsed());
        CourseListReqDto listReq = new CourseListReqDto();
        listReq.setPageDto(page());
        listReq.setCourseCode(codes.get(0));
        // Filtering the list by this code shows one order still awaiting payment.
        assertEquals(Integer.valueOf(1), courseService.list(listReq).get(0).getNeedPayOrderCount());

        // 只有可管理的用户能编辑
        CurrentUserInfo other = new CurrentUserInfo();
        // Signs in user n + 1 from the same business and corp; editing the other group's course is
        // then refused.
        other.setId(n + 1);
        other.setBizId(n);
        other.setCorpId(corpId);
        LoginUtils.setCurrentUser(other);
        assertThrows(BusinessException.class, () -> courseService.mod(modReq(others.get(0), 20)));
    }

    /**
     * Adds one course per name in a single request, lists all courses without paging, and keeps
     * the codes whose names match, sorted. Sorting gives creation order because codes end in a
     * sequence number. Names must be unique in the corp's list, or the size check fails.
     */
    private List<String> addCourses(Integer maxSaleCount, String... names) {
        courseService.add(addReq(maxSaleCount, names));
        CourseListReqDto listReq = new CourseListReqDto();
        listReq.setPage(false);
        listReq.setControlSaleCount(1);
        Set<String> names2 = Sets.newHashSet(names);
        List<String> codes = courseService.list(listReq).stream().filter(c -> names2.contains(c.getCourseName()))
                .map(CourseListRespDto::getCourseCode).sorted().collect(Collectors.toList());
        assertEquals(names.length, codes.size());
        return codes;
    }

    /**
     * Each course uses the current product, branch school and teacher, starts one day from now and
     * ends ten days from now. maxSaleCount applies to the whole request.
     */
    private CourseAddReqDto addReq(Integer maxSaleCount, String... names) {
        CourseAddReqDto req = new CourseAddReqDto();
        req.setMaxSaleCount(maxSaleCount);
        req.setIsShowSaleCourseCount(1);
        req.setIsPositionRequired(0);
        req.setIsFullPayRequired(0);
        req.setCourseAddInfoList(Arrays.stream(names).map(name -> {
            CourseAddInfo info = new CourseAddInfo();
            info.setProductCode(productCode);
            info.setBranchSchoolId(branchSchoolId);
            info.setCourseName(name);
            info.setTeacherId(teacherId);
            info.setStartDate(new Date(System.currentTimeMillis() + DAY));
            info.setEndDate(new Date(System.currentTimeMillis() + 10 * DAY));
            return info;
        }).collect(Collectors.toList()));
        return req;
    }

    /**
     * Keeps the stored dates and the setup teacher and appends "-改" to the current name, so
     * callers change only what they override.
     */
    private CourseModReqDto modReq(String code, Integer maxSaleCount) {
        Course course = courseMapper.queryByCorpAndCode(corpId, code);
        CourseModReqDto req = new CourseModReqDto();
        req.setCourseCode(code);
        req.setProductCode(productCode);
        req.setCourseName(course.getCourseName() + "-改");
        req.setTeacherId(teacherId);
        req.setStartDate(course.getStartDate());
        req.setEndDate(course.getEndDate());
        req.setMaxSaleCount(maxSaleCount);
        req.setIsShowSaleCourseCount(1);
        return req;
    }

    /**
     * Creates a unit of two stages, each worth 4 hours and 1 day, which adds up to the unit's 8
     * hours and 2 days. It then reads the unit back by corp, which expects exactly one unit for
     * that corp.
     */
    private Long addSubjectUnit() {
        SubjectUnitAddReqDto req = new SubjectUnitAddReqDto();
        req.setSubjectUnitName("面试单元" + n);
        req.setBizUnitCode("GK");
        req.setExamTypeCode("SK");
        req.setProductTypeCode("B");
        req.setClassHour(8F);
        req.setDays(2F);
        req.setIsStay(0);
        req.setSubjectUnitStageDtoList(Arrays.asList(stage("结构化"), stage("无领导")));
        subjectUnitService.add(req);
        cn.mirevo.trade.dal.product.entity.SubjectUnit probe = new cn.mirevo.trade.dal.product.entity.SubjectUnit();
        probe.setCorpId(corpId);
        return subjectUnitMapper.selectOne(probe).getId();
    }

    /**
     * Each stage holds one subject, subject 1, with the same 4 hours and 1 day as the stage.
     */
    private static SubjectUnitStageDto stage(String name) {
        SubjectUnitStageDto stage = new SubjectUnitStageDto();
        stage.setStageName(name);
        stage.setClassHour(4F);
        stage.setDays(1F);
        SubjectUnitSubjectDto subject = new SubjectUnitSubjectDto();
        subject.setSubjectId(1L);
        subject.setClassHour(4F);
        subject.setDays(1F);
        stage.setSubjectUnitSubjectDtoList(Collections.singletonList(subject));
        return stage;
    }

    private static CourseDetailReqDto detailReq(String code) {
        CourseDetailReqDto req = new CourseDetailReqDto();
        req.setCourseCode(code);
        return req;
    }

    /**
     * First page, ten rows; the list fills in the total count on this object, which manageCourses
     * then reads.
     */
    private static PageDto page() {
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        return pageDto;
    }
}
