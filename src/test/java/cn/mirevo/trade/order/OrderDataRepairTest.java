/*
 * Checks the repair and back-fill jobs of the order services. Each test first makes an order in
 * the state a job should repair, runs the job, and asserts its result through the mappers. Orders
 * are made with orderService.add and the inherited helpers. Rows are then built or removed
 * directly: subject units and stages, positions and interview entries, a deleted order extension,
 * or a student inserted without add. The readers order, positionOf and stagesOf work from an order
 * number, so each job's effect is compared with what add alone produced.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductSubjectUnit;
import cn.mirevo.trade.dal.product.entity.SubjectUnit;
import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;
import cn.mirevo.trade.dal.product.entity.SubjectUnitSubject;
import cn.mirevo.trade.dal.product.mapper.ProductSubjectUnitMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitStageMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitSubjectMapper;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.service.OrderCourseService;
import cn.mirevo.trade.sal.order.service.OrderCourseStageService;
import cn.mirevo.trade.sal.order.service.OrderExtensionService;
import cn.mirevo.trade.sal.order.service.StudentService;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class OrderDataRepairTest extends OrderTestBase {

    @Resource
    private OrderExtensionService orderExtensionService;
    @Resource
    private OrderCourseService orderCourseService;
    @Resource
    private OrderCourseStageService orderCourseStageService;
    @Resource
    private StudentService studentService;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private OrderCourseStageMapper orderCourseStageMapper;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private PositionInterviewMapper positionInterviewMapper;
    @Resource
    private SubjectUnitMapper subjectUnitMapper;
    @Resource
    private SubjectUnitStageMapper subjectUnitStageMapper;
    @Resource
    private SubjectUnitSubjectMapper subjectUnitSubjectMapper;
    @Resource
    private ProductSubjectUnitMapper productSubjectUnitMapper;

    /**
     * Reads the order by the user's corp and the number add returned; the other readers start from
     * its id.
     */
    private Order order(String orderNo) {
        return orderMapper.selectByCode(user.getCorpId(), orderNo);
    }

    /**
     * Makes a product through the inherited three-argument helper and then stores the given exam
     * period on it. The period is what tells a student's earlier order from a later one.
     */
    private Product product(String examPeriod) {
        Product product = product("F", 1_000_000L, 0L);
        product.setExamPeriod(examPeriod);
        productMapper.updateByPrimaryKeySelective(product);
        return product;
    }

    /**
     * Positions here are of exam type SK. An order request refers to a position by num, while the
     * order course stores its id.
     */
    private Position position(String examPeriod) {
        Position position = new Position();
        position.setBizId(user.getBizId());
        position.setCorpId(user.getCorpId());
        position.setNum("PN" + fresh());
        position.setRecruitCode("R" + fresh());
        position.setExamPeriod(examPeriod);
        position.setExamTypeCode("SK");
        position.setPositionName("科员");
        position.setIsDeleted(0);
        positionMapper.insertSelective(position);
        return position;
    }

    /**
     * The position id on the order's course, which is 0, not null, when none is set.
     */
    private Long positionOf(String orderNo) {
        return orderCourseMapper.selectByOrderId(user.getCorpId(), order(orderNo).getId()).getPositionId();
    }

    /**
     * Collected as a set, so the order of stages and duplicates don't affect the comparisons.
     */
    private Set<Long> stagesOf(String orderNo) {
        List<OrderCourseStage> stages = orderCourseStageMapper.queryListByOrderIds(user.getBizId(),
                Collections.singleton(order(orderNo).getId()));
        return stages.stream().map(OrderCourseStage::getSubjectUnitStageId).collect(Collectors.toSet());
    }

    /**
     * Adds a stage of the unit at the given sort, plus one subject bound to that stage. Returns
     * the stage id that orders are expected to carry.
     */
    private Long stage(SubjectUnit unit, int sort) {
        SubjectUnitStage stage = new SubjectUnitStage();
        stage.setBizId(user.getBizId());
        stage.setCorpId(user.getCorpId());
        stage.setSubjectUnitId(unit.getId());
        stage.setStageName("阶段" + sort);
        stage.setSort(sort);
        stage.setIsDeleted(0);
        subjectUnitStageMapper.insertSelective(stage);
        SubjectUnitSubject subject = new SubjectUnitSubject();
        subject.setBizId(user.getBizId());
        subject.setCorpId(user.getCorpId());
        subject.setSubjectUnitId(unit.getId());
        subject.setSubjectUnitStageId(stage.getId());
        subject.setSubjectId(fresh());
        subject.setSort(1);
        subject.setIsDeleted(0);
        subjectUnitSubjectMapper.insertSelective(subject);
        return stage.getId();
    }

    /**
     * Stages of unpaid orders made before their product had a subject unit are filled in
     * (orders made afterwards get them when they are added).
     */
    @Test
    void fillStagesOfUnpaidOrders() {
        Product product = product("2025");
        Course course = course(product);
        // Made while the product has no subject unit, so this order starts with no stages.
        String before = orderService.add(addReq(course, 1_000_000L, freshMobile()));
        assertTrue(stagesOf(before).isEmpty());

        SubjectUnit unit = new SubjectUnit();
        unit.setBizId(user.getBizId());
        unit.setCorpId(user.getCorpId());
        unit.setNum("SU" + fresh());
        unit.setSubjectUnitName("单元");
        unit.setBizUnitCode("BU");
        unit.setExamTypeCode("SK");
        unit.setProductTypeCode("M");
        unit.setIsDeleted(0);
        subjectUnitMapper.insertSelective(unit);
        Set<Long> stageIds = new java.util.HashSet<>();
        stageIds.add(stage(unit, 1));
        stageIds.add(stage(unit, 2));
        // Linking the product to the unit is what gives later orders of this course both stages.
        ProductSubjectUnit productSubjectUnit = new ProductSubjectUnit();
        productSubjectUnit.setBizId(user.getBizId());
        productSubjectUnit.setCorpId(user.getCorpId());
        productSubjectUnit.setProductId(product.getId());
        productSubjectUnit.setSubjectUnitId(unit.getId());
        productSubjectUnitMapper.insertSelective(productSubjectUnit);

        // An order added after the link gets both stages at once, with no repair.
        String after = orderService.add(addReq(course, 1_000_000L, freshMobile()));
        assertEquals(stageIds, stagesOf(after));

        // fixUnPayOrder gives the earlier order the same two stages.
        orderCourseStageService.fixUnPayOrder();
        assertEquals(stageIds, stagesOf(before));
    }

    /**
     * A student with an order of an earlier exam period is an old student; the back-fill
     * writes the flag of orders that lack it.
     */
    @Test
    void oldStudentFlag() throws InterruptedException {
        String mobile = freshMobile();
        // With the same mobile, the 2024 order comes first and the 2025 order second. The first is
        // not an old student (0); the second is (1).
        String first = orderService.add(addReq(course(product("2024")), 1_000_000L, mobile));
        String second = orderService.add(addReq(course(product("2025")), 1_000_000L, mobile));
        assertEquals(Integer.valueOf(0), orderExtensionMapper.queryByOrderId(order(first).getId()).getIsOldStudent());
        OrderExtension secondExtension = orderExtensionMapper.queryByOrderId(order(second).getId());
        assertEquals(Integer.valueOf(1), secondExtension.getIsOldStudent());

        // Deleting the extension leaves the order without a flag, which is the state the back-fill
        // repairs.
        orderExtensionMapper.deleteByPrimaryKey(secondExtension.getId());
        orderExtensionService.fixOrderIsOldStudent();
        // The row can appear after the call returns, so the test polls every 200 ms for up to 60
        // s. If the row never appears, the final read gets null and the test fails.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (orderExtensionMapper.queryByOrderId(order(second).getId()) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200L);
        }
        assertEquals(Integer.valueOf(1), orderExtensionMapper.queryByOrderId(order(second).getId()).getIsOldStudent());
    }

    /**
     * Positions of orders filled from the interview lists (exam period 2024, SK, product
     * type M), and a student's other 2025 SK orders take the position of the order that has one.
     */
    @Test
    void fillPositions() {
        String studentName = "考生" + fresh();
        Position position2024 = position("2024");
        // The interview entry shares the 2024 position's recruit code, exam type and period, and
        // its candidate name is the order's student name.
        PositionInterview interview = new PositionInterview();
        interview.setBizId(user.getBizId());
        interview.setCorpId(user.getCorpId());
        interview.setNum("PI" + fresh());
        interview.setExamTypeCode("SK");
        interview.setExamPeriod("2024");
        interview.setRecruitCode(position2024.getRecruitCode());
        interview.setCandidateName(studentName);
        interview.setIsDeleted(0);
        positionInterviewMapper.insertSelective(interview);
        OrderAddReqDto reqDto = addReq(course(product("2024")), 1_000_000L, freshMobile());
        reqDto.getStudentDto().setName(studentName);
        String order2024 = orderService.add(reqDto);
        // Added without a position, so the course holds 0 until the fill runs.
        assertEquals(Long.valueOf(0L), positionOf(order2024));

        orderCourseService.autoFillOrderCoursePosition();
        assertEquals(position2024.getId(), positionOf(order2024));

        Position position2025 = position("2025");
        String mobile = freshMobile();
        OrderAddReqDto withPosition = addReq(course(product("2025")), 1_000_000L, mobile);
        // The request names the position by its num, while the stored course holds the position
        // id.
        withPosition.setPositionId(position2025.getNum());
        String positioned = orderService.add(withPosition);
        // Same mobile and a 2025 SK course, but no position. It stays at 0 until the history fix
        // copies the position from its sibling order.
        String other = orderService.add(addReq(course(product("2025")), 1_000_000L, mobile));
        assertEquals(position2025.getId(), positionOf(positioned));
        assertEquals(Long.valueOf(0L), positionOf(other));

        orderCourseService.autoFixedStudentHistoryOrderPosition();
        assertEquals(position2025.getId(), positionOf(other));
    }

    /**
     * Students of a biz without a customer-center number get one.
     */
    @Test
    void studentsToCustomerCenter() {
        // Inserted directly with no customer number, the state the sync fills in.
        Student student = new Student();
        student.setBizId(user.getBizId());
        student.setCorpId(user.getCorpId());
        student.setNum("S" + fresh());
        student.setStudentName("赵六");
        student.setMobile(freshMobile());
        student.setGender(1);
        studentMapper.insertSelective(student);

        // Syncing the biz gives this student a customer number.
        studentService.syncToCustomer(user.getBizId(), false);
        assertNotNull(studentMapper.selectByPrimaryKey(student.getId()).getCustomerNum());
    }
}
