/*
 * Test fixture that every order test builds on: before each test it signs in a new staff user of a
 * brand-new corp, and it offers helpers that insert a product and a course for that corp and build
 * the add-order request the order form sends. All ids, codes and mobiles come from one counter, so
 * rows from different tests and runs do not collide. Subclasses call product, then course, then
 * addReq or addOrder, in that order, since each step needs the ids of the one before.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.service.OrderService;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import javax.annotation.Resource;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rows the order tests share the shape of: a signed-in staff user of a fresh corp, a product and a course to order.
 */
abstract class OrderTestBase {

    /**
     * Seeding from the clock times ten keeps a later run's values above an earlier run's, unless
     * the earlier run drew more than ten values per millisecond between the two starts.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 10);

    @Resource
    protected ProductMapper productMapper;
    @Resource
    protected CourseMapper courseMapper;
    @Resource
    protected OrderService orderService;

    protected CurrentUserInfo user;

    protected static long fresh() {
        return SEQ.incrementAndGet();
    }

    /**
     * Keeps the counter's last ten digits behind a leading 1, making an 11-digit number. For
     * example, a counter of 17300000012345 gives "1" + "0000012345" = "10000012345".
     */
    protected static String freshMobile() {
        String s = String.valueOf(fresh());
        return "1" + s.substring(s.length() - 10);
    }

    @BeforeEach
    void signIn() {
        // One counter value becomes the user id, biz id and corp suffix, so each test sees only
        // the rows of its own corp. The user node id is simply n + 1.
        long n = fresh();
        user = new CurrentUserInfo();
        user.setId(n);
        user.setBizId(n);
        user.setCorpId("corp-" + n);
        user.setName("staff-" + n);
        user.setUserNodeId(n + 1);
        LoginUtils.setCurrentUser(user);
    }

    @AfterEach
    void signOut() {
        // Clears the signed-in user so it does not carry over into the next test.
        LoginUtils.setCurrentUser(null);
    }

    protected Product product(String protocolCode, long tuitionFee, long frontMoney) {
        Product product = new Product();
        product.setBizId(user.getBizId());
        product.setCorpId(user.getCorpId());
        product.setProductCode("P" + fresh());
        product.setName("product " + product.getProductCode());
        product.setExamPeriod("2025");
        product.setBizUnitCode("BU");
        product.setExamTypeCode("SK");
        product.setProductTypeCode("M");
        product.setProtocolCode(protocolCode);
        product.setTuitionFee(tuitionFee);
        product.setExtraFee(0L);
        // Price equals tuition with no extra fee and no stay fee, so an order's total matches the
        // tuitionFee passed in. The product is inserted enabled (status 1) and approved (2).
        product.setPrice(tuitionFee);
        product.setFrontMoney(frontMoney);
        product.setStatus(1);
        product.setApproveStatus(2);
        product.setIsStay(0);
        product.setStayFee(0L);
        product.setClassHour(10F);
        product.setDays(5F);
        product.setNights(4F);
        product.setIsDeleted(0);
        product.setCreateBy(user.getId());
        productMapper.insertSelective(product);
        return product;
    }

    protected Course course(Product product) {
        Course course = new Course();
        course.setBizId(user.getBizId());
        course.setCorpId(user.getCorpId());
        course.setProductId(product.getId());
        course.setCourseCode("C" + fresh());
        course.setCourseName("course " + course.getCourseCode());
        course.setCoverUrl("");
        course.setBizUnitCode(product.getBizUnitCode());
        course.setStartDate(new Date());
        // The course runs from now for 30 days: 30 × 24 × 3600 × 1000 ms.
        course.setEndDate(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        course.setBranchSchoolId(0L);
        course.setIsPositionRequired(0);
        course.setIsShowSaleCourseCount(1);
        course.setStatus(1);
        courseMapper.insertSelective(course);
        return course;
    }

    /**
     * An order for a new student: the request the order form sends.
     */
    protected OrderAddReqDto addReq(Course course, long totalAmount, String mobile) {
        // The student name is built from the mobile, so the name is non-empty and differs for each
        // fresh mobile.
        StudentDto studentDto = new StudentDto();
        studentDto.setName("student " + mobile);
        studentDto.setMobile(mobile);
        studentDto.setGender(1);
        studentDto.setEmergencyContact("");
        OrderAddReqDto reqDto = new OrderAddReqDto();
        reqDto.setCourseCode(course.getCourseCode());
        reqDto.setStudentDto(studentDto);
        reqDto.setTotalAmount(totalAmount);
        // Nothing is paid up front, so the amount to pay equals the total; tests that add fees or
        // carried amounts override shouldPayAmount. The salesman is the signed-in user.
        reqDto.setPaidAmount(0L);
        reqDto.setShouldPayAmount(totalAmount);
        reqDto.setSalesId(user.getId());
        return reqDto;
    }

    protected String addOrder(long totalAmount) {
        Course course = course(product("F", totalAmount, 0L));
        return orderService.add(addReq(course, totalAmount, freshMobile()));
    }
}
