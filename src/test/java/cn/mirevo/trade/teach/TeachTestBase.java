/*
 * Builds the rows a teaching test needs directly through the mappers, all under the current login:
 * a subject-unit stage with one subject, a product with one course, and students with paid orders
 * on that course and stage. The class itself is made through the class service. Every builder
 * reads the user that signIn stored in LoginUtils, so signIn must run first in each test. Numbers
 * from the shared static sequence keep codes, names and ids distinct across tests and runs.
 * classWithOrders chains the builders in the order the rows depend on one another: course, stage,
 * orders, then the class.
 */
package cn.mirevo.trade.teach;

import cn.mirevo.trade.dal.common.entity.Subject;
import cn.mirevo.trade.dal.common.mapper.SubjectMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;
import cn.mirevo.trade.dal.product.entity.SubjectUnitSubject;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitStageMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitSubjectMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitSubjectDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassAddReqDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.impl.NodeServiceStandIn;
import com.kuaike.scrm.common.utils.LoginUtils;

import javax.annotation.Resource;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rows the teaching jobs rest on (products, courses, subject units, students, paid orders), each with fresh ids,
 * and the signed-in staff user.
 */
abstract class TeachTestBase {

    /**
     * Seeded from the clock so a later run starts higher. For example, 1,700,000,123,456 ms gives
     * 123,456 after the modulo and 12,345,600 after the multiply, so the first next() returns
     * 12,345,601. Each millisecond between two runs' starts spaces their seeds 100 apart. The
     * modulo wraps about every 11.6 days, and the seed stays below 10^11.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 100);

    /**
     * Milliseconds in a day. As a long, startDays * DAY is computed in long arithmetic and cannot
     * overflow int.
     */
    static final long DAY = 86_400_000L;

    @Resource
    ClassService classService;
    @Resource
    ClassInfoMapper classInfoMapper;
    @Resource
    ProductMapper productMapper;
    @Resource
    CourseMapper courseMapper;
    @Resource
    StudentMapper studentMapper;
    @Resource
    OrderMapper orderMapper;
    @Resource
    OrderCourseMapper orderCourseMapper;
    @Resource
    OrderCourseStageMapper orderCourseStageMapper;
    @Resource
    SubjectUnitStageMapper subjectUnitStageMapper;
    @Resource
    SubjectUnitSubjectMapper subjectUnitSubjectMapper;
    @Resource
    SubjectMapper subjectMapper;
    @Resource
    NodeServiceStandIn nodeService;

    /**
     * Static and atomic, so every call, from any test instance, gets a value no other call has
     * had.
     */
    static long next() {
        return SEQ.incrementAndGet();
    }

    /** Signs a fresh staff user of a fresh business in; its node is its school. */
    CurrentUserInfo signIn() {
        // One number serves as user id, biz id, node id and corp suffix, so each sign-in stands
        // for a separate business with one user and one node.
        long n = next();
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(n);
        user.setBizId(n);
        user.setCorpId("corp-teach-" + n);
        user.setName("staff" + n);
        user.setWeworkUserId("ww" + n);
        user.setUserNodeId(n);
        LoginUtils.setCurrentUser(user);
        // The node is added under the same number as the user's node id, which the course, product
        // and class request all later use as the school.
        nodeService.addNode(n, n, "分校" + n, "SC" + n);
        return user;
    }

    CurrentUserInfo user() {
        return LoginUtils.getCurrentUser();
    }

    /** A subject-unit stage with one subject, as the class request carries it. */
    SubjectUnitStageDto stage() {
        // Inserts a subject, a stage and a unit subject linking the two, then returns a request
        // DTO carrying their ids. Hours, days and nights are 10, 2 and 1 in every row and in the
        // DTO.
        CurrentUserInfo u = user();
        Subject subject = new Subject();
        subject.setCorpId(u.getCorpId());
        subject.setSubjectName("数学");
        // The generated id is read back from subject after the insert, so the mapper must write
        // the key into the object; the same holds for stage and unitSubject.
        subjectMapper.insertSelective(subject);
        SubjectUnitStage stage = new SubjectUnitStage();
        stage.setBizId(u.getBizId());
        stage.setCorpId(u.getCorpId());
        // The sequence number keeps stage names distinct within the corp.
        stage.setStageName("阶段" + next());
        stage.setClassHour(10f);
        stage.setDays(2f);
        stage.setNights(1f);
        stage.setIsDeleted(0);
        subjectUnitStageMapper.insertSelective(stage);
        SubjectUnitSubject unitSubject = new SubjectUnitSubject();
        unitSubject.setBizId(u.getBizId());
        unitSubject.setCorpId(u.getCorpId());
        unitSubject.setSubjectUnitStageId(stage.getId());
        unitSubject.setSubjectId(subject.getId());
        unitSubject.setClassHour(10f);
        unitSubject.setDays(2f);
        unitSubject.setNights(1f);
        unitSubject.setIsDeleted(0);
        subjectUnitSubjectMapper.insertSelective(unitSubject);

        SubjectUnitSubjectDto subjectDto = new SubjectUnitSubjectDto();
        subjectDto.setSubjectUnitSubjectId(unitSubject.getId());
        subjectDto.setSubjectId(subject.getId());
        subjectDto.setClassHour(10f);
        subjectDto.setDays(2f);
        subjectDto.setNights(1f);
        SubjectUnitStageDto stageDto = new SubjectUnitStageDto();
        stageDto.setSubjectUnitStageId(stage.getId());
        stageDto.setStageName(stage.getStageName());
        stageDto.setClassHour(10f);
        stageDto.setDays(2f);
        stageDto.setNights(1f);
        // Both fees are zero.
        stageDto.setTuitionFee(0L);
        stageDto.setExtraFee(0L);
        stageDto.setSubjectUnitSubjectDtoList(Lists.newArrayList(subjectDto));
        return stageDto;
    }

    /** An online course of a stay product of the signed-in user's school, running from start to end. */
    Course course(Date start, Date end) {
        // One sequence number names the product and the course alike. The product's province
        // office and the course's branch school are both the user's node, which matches the open
        // branch school in classReq.
        CurrentUserInfo u = user();
        long n = next();
        Product product = new Product();
        product.setBizId(u.getBizId());
        product.setCorpId(u.getCorpId());
        product.setProductCode("P" + n);
        product.setName("产品" + n);
        product.setExamPeriod("2024");
        product.setBizUnitCode("BU");
        product.setExamTypeCode("GK");
        product.setProductTypeCode("M");
        product.setProtocolCode("NONE");
        product.setIsStay(1);
        product.setProvinceOfficeNodeId(u.getUserNodeId());
        product.setStatus(1);
        product.setIsDeleted(0);
        productMapper.insertSelective(product);
        Course course = new Course();
        course.setBizId(u.getBizId());
        course.setCorpId(u.getCorpId());
        course.setProductId(product.getId());
        course.setBranchSchoolId(u.getUserNodeId());
        // classReq refers to this course by this code, not by its id.
        course.setCourseCode("C" + n);
        course.setCourseName("课程" + n);
        course.setStartDate(start);
        course.setEndDate(end);
        course.setBizUnitCode("BU");
        course.setStatus(1);
        course.setIsShowSaleCourseCount(0);
        course.setIsPositionRequired(0);
        courseMapper.insertSelective(course);
        return course;
    }

    /** A fully paid order of a fresh student for the course, its stage not yet in any class. */
    Order paidOrder(Course course, Long stageId) {
        CurrentUserInfo u = user();
        long n = next();
        Student student = new Student();
        student.setBizId(u.getBizId());
        student.setCorpId(u.getCorpId());
        student.setNum("S" + n);
        student.setStudentName("学员" + n);
        // n modulo 10^9 is added to 13,000,000,000, so the mobile always has 11 digits starting
        // with 13. For example, n = 12,345,601 gives 13012345601.
        student.setMobile(String.valueOf(13_000_000_000L + n % 1_000_000_000L));
        student.setGender(1);
        studentMapper.insertSelective(student);
        Order order = new Order();
        order.setBizId(u.getBizId());
        order.setCorpId(u.getCorpId());
        order.setOrderNo("O" + n);
        order.setStudentId(student.getId());
        order.setMobile(student.getMobile());
        order.setOrderType(1);
        order.setProtocolCode("NONE");
        order.setPeriod(2024);
        // Paid equals total with no discount and no stay fee.
        order.setTotalAmount(1_000_000L);
        order.setDiscountAmount(0L);
        order.setPaidAmount(1_000_000L);
        order.setStayFee(0L);
        order.setPayStatus(3);
        order.setRefundStatus(1);
        order.setIsEffective(1);
        order.setSalesId(u.getId());
        order.setCreateBy(u.getId());
        order.setUpdateBy(u.getId());
        order.setIsDeleted(0);
        orderMapper.insertSelective(order);
        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setBizId(u.getBizId());
        orderCourse.setCorpId(u.getCorpId());
        orderCourse.setOrderId(order.getId());
        orderCourse.setProductId(course.getProductId());
        orderCourse.setCourseId(course.getId());
        orderCourse.setPositionId(0L);
        orderCourse.setBizUnitCode("BU");
        orderCourseMapper.insertSelective(orderCourse);
        OrderCourseStage stage = new OrderCourseStage();
        stage.setBizId(u.getBizId());
        stage.setCorpId(u.getCorpId());
        stage.setOrderId(order.getId());
        stage.setCourseId(course.getId());
        // The stage id passed in is the one on the stage DTO that classWithOrders also puts into
        // the class request, so orders and class share a stage.
        stage.setSubjectUnitStageId(stageId);
        stage.setClassStatus(false);
        orderCourseStageMapper.insertSelective(stage);
        // Returns the order as stored, re-read by key, rather than the object built above.
        return orderMapper.selectByPrimaryKey(order.getId());
    }

    /**
     * The request copies the course's dates and code and carries the given stage. The user is both
     * the person in charge and, through the node id, the opening school. A sequence number makes
     * the class name unique, which addClass relies on to find the class again.
     */
    ClassAddReqDto classReq(Course course, SubjectUnitStageDto stage) {
        CurrentUserInfo u = user();
        ClassAddReqDto req = new ClassAddReqDto();
        req.setClassName("班级" + next());
        req.setExamTypeCode("GK");
        req.setProductTypeCode("M");
        req.setChargeManId(u.getId());
        req.setStartDate(course.getStartDate());
        req.setEndDate(course.getEndDate());
        req.setIsAutoOffline(0);
        req.setCourseCodeList(Lists.newArrayList(course.getCourseCode()));
        req.setSubjectUnitStageDtoList(Lists.newArrayList(stage));
        req.setOpenBranchSchoolId(u.getUserNodeId());
        return req;
    }

    /** A class starting in startDays days (ten days long), made through the job, whose paid orders joined it. */
    Fixture classWithOrders(int orders, int startDays) {
        Fixture f = new Fixture();
        // The clock is read once so that start and end share the same base.
        long now = System.currentTimeMillis();
        // The end lies nine days after the start, so with startDays = 3 the course runs from day 3
        // to day 12, ten days counted inclusively. A negative startDays puts the start in the
        // past.
        f.course = course(new Date(now + startDays * DAY), new Date(now + (startDays + 9) * DAY));
        f.stage = stage();
        // The orders are inserted before the class is added, and each needs the stage id, so the
        // stage must come first.
        for (int i = 0; i < orders; i++) {
            f.orders.add(paidOrder(f.course, f.stage.getSubjectUnitStageId()));
        }
        f.classInfo = addClass(classReq(f.course, f.stage));
        return f;
    }

    /**
     * Everything classWithOrders built; orders begins empty and is filled in creation order.
     */
    static class Fixture {
        Course course;
        SubjectUnitStageDto stage;
        List<Order> orders = Lists.newArrayList();
        ClassInfo classInfo;
    }

    /** Creates a class through the job and answers it. */
    ClassInfo addClass(ClassAddReqDto req) {
        // The add call returns nothing used here, so the class is found again by the current corp
        // and the unique name.
        classService.add(req);
        ClassInfo probe = new ClassInfo();
        probe.setCorpId(user().getCorpId());
        probe.setClassName(req.getClassName());
        // The probe's non-null fields, corp id and class name, are the search condition. If add
        // made no row, get(0) throws IndexOutOfBoundsException.
        List<ClassInfo> classes = classInfoMapper.select(probe);
        return classes.get(0);
    }
}
