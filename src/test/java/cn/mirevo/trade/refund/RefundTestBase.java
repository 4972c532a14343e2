/*
 * Builds the database fixtures that refund tests run against. signInNewCorp creates a corp with
 * its pay setting, approval secret, refund flow template, business unit, exam type and two extra
 * role holders, signs its adviser in through LoginUtils and keeps that user in the protected user
 * field. paidOrder and boughtDiscount read that field for biz id, corp id and user id, so a test
 * must call signInNewCorp before either of them. Codes and names get a suffix from next(), so rows
 * made by separate calls in one run get distinct codes. publishPayEvent sends a payment event over
 * Kafka to the application's pay_event listener, and await polls for its asynchronous effects.
 */
package cn.mirevo.trade.refund;

import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.dal.common.entity.BizUnit;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.service.impl.ScrmUserServiceStandIn;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.apache.commons.lang3.time.DateUtils;

import com.alibaba.fastjson.JSON;
import cn.mirevo.pay.business.event.PayEvent;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.utils.ContainerTestUtils;

import javax.annotation.Resource;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the refund tests share: a fresh corp set up for refunds (pay app, approval app, refund approval template,
 * approvers) with a signed-in course adviser, and paid course orders in it.
 */
public abstract class RefundTestBase {

    /**
     * Seeded from the clock times 1000, so a run started one millisecond later begins 1000 numbers
     * higher; numbers from two runs overlap only if the earlier run draws more than 1000 per
     * millisecond between their starts. It is shared by all instances and threads, and AtomicLong
     * keeps each increment distinct.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

    /** 退款审批模板：几个表单控件 */
    private static final String TEMPLATE_INFO = "{\"templateContent\":{\"controls\":["
            + "{\"property\":{\"id\":\"c1\",\"control\":\"Text\",\"title\":[{\"text\":\"退款单编号\"}]}},"
            + "{\"property\":{\"id\":\"c2\",\"control\":\"Text\",\"title\":[{\"text\":\"学员姓名\"}]}},"
            + "{\"property\":{\"id\":\"c3\",\"control\":\"Text\",\"title\":[{\"text\":\"退款金额\"}]}}]}}";

    /**
     * Injected by the Spring test context. The protected mappers are reachable from subclasses;
     * the private ones below are used only by the fixture methods here.
     */
    @Resource
    protected OrderMapper orderMapper;
    @Resource
    protected StudentMapper studentMapper;
    @Resource
    protected OrderCourseMapper orderCourseMapper;
    @Resource
    protected CourseMapper courseMapper;
    @Resource
    protected ProductMapper productMapper;
    @Resource
    protected DiscountMapper discountMapper;
    @Resource
    protected OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private PaySettingMapper paySettingMapper;
    @Resource
    private SettingMapper settingMapper;
    @Resource
    private BizUnitMapper bizUnitMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    /**
     * Receives the two role holders that signInNewCorp registers for each new corp.
     */
    @Resource
    private ScrmUserServiceStandIn scrmUserService;
    /**
     * Sends String keys and values; publishPayEvent turns the event into JSON itself before
     * sending.
     */
    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    /**
     * Gives access to the application's listener containers, so publishPayEvent can wait until the
     * pay_event listener has a partition.
     */
    @Resource
    private KafkaListenerEndpointRegistry kafkaListenerEndpointRegistry;

    /**
     * Set by signInNewCorp. paidOrder, newStudent and boughtDiscount dereference it, so they throw
     * NullPointerException until signInNewCorp has run on this instance.
     */
    protected CurrentUserInfo user;

    /**
     * Returns a new number on each call. For example, seq 5 would give corp "rf5", template "tpl5"
     * and order "O5".
     */
    protected static long next() {
        return SEQ.incrementAndGet();
    }

    /**
     * A fresh corp ready for refunds and a course adviser (headquarters) of it signed in.
     */
    protected CurrentUserInfo signInNewCorp() {
        // One number serves as user id and biz id and as the suffix of the corp id, the name and
        // the other user id, so all of them belong to this one corp.
        long seq = next();
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setId(seq);
        userInfo.setBizId(seq);
        userInfo.setCorpId("rf" + seq);
        userInfo.setName("adviser" + seq);
        userInfo.setWeworkUserId("ww" + seq);
        UserRoleRespDto role = new UserRoleRespDto();
        role.setRoleName("课程顾问（总部）");
        userInfo.setCurRole(role);
        // Makes this user the current user in LoginUtils and keeps it in user for the fixture
        // methods below; the role object set just before travels with it.
        LoginUtils.setCurrentUser(userInfo);
        user = userInfo;

        // Pay app settings keyed by the corp's biz id and corp id; app id and secret carry the
        // same seq, so each corp gets its own pair.
        PaySetting paySetting = new PaySetting();
        paySetting.setBizId(userInfo.getBizId());
        paySetting.setCorpId(userInfo.getCorpId());
        paySetting.setAppId("app" + seq);
        paySetting.setSecret("secret" + seq);
        paySettingMapper.insertSelective(paySetting);

        // A corp setting stored as a name/value pair under approveSecret.
        Setting setting = new Setting();
        setting.setBizId(userInfo.getBizId());
        setting.setCorpId(userInfo.getCorpId());
        setting.setParamName("approveSecret");
        setting.setParamValue("approve-secret" + seq);
        settingMapper.insertSelective(setting);

        // The refund template is stored as a config row plus a detail row with the same template
        // id. The detail reads templateConfig.getId() after the config insert, so the config must
        // be inserted first.
        FlowTemplateConfig templateConfig = new FlowTemplateConfig();
        templateConfig.setBizId(userInfo.getBizId());
        templateConfig.setCorpId(userInfo.getCorpId());
        templateConfig.setTemplateType(FlowTemplateTypeEnum.REFUND.getValue());
        templateConfig.setTemplateName("退款审批");
        templateConfig.setTemplateId("tpl" + seq);
        templateConfig.setIsPayApply(0);
        flowTemplateConfigMapper.insertSelective(templateConfig);
        FlowTemplateDetail templateDetail = new FlowTemplateDetail();
        templateDetail.setFlowTemplateConfigId(templateConfig.getId());
        templateDetail.setBizId(userInfo.getBizId());
        templateDetail.setCorpId(userInfo.getCorpId());
        templateDetail.setTemplateType(FlowTemplateTypeEnum.REFUND.getValue());
        templateDetail.setTemplateId("tpl" + seq);
        templateDetail.setTemplateInfo(TEMPLATE_INFO);
        flowTemplateDetailMapper.insertSelective(templateDetail);

        // 企业的业务单元、考试类型
        BizUnit bizUnit = new BizUnit();
        // The codes BU and ET are fixed per corp. paidOrder and boughtDiscount use the same
        // literals for products, courses, order courses and discounts, so changing one here means
        // changing them there.
        bizUnit.setCorpId(userInfo.getCorpId());
        bizUnit.setBizUnitCode("BU");
        bizUnit.setBizUnitName("公考");
        bizUnit.setStatus(1);
        bizUnitMapper.insertSelective(bizUnit);
        ExamType examType = new ExamType();
        examType.setCorpId(userInfo.getCorpId());
        examType.setExamTypeCode("ET");
        examType.setExamTypeName("国考");
        examTypeMapper.insertSelective(examType);

        // Adds one holder for each of two further roles in the new corp, with holder names
        // suffixed by seq.
        scrmUserService.addRoleHolder(userInfo.getCorpId(), "课程顾问（内勤岗）", "clerk" + seq);
        scrmUserService.addRoleHolder(userInfo.getCorpId(), "总部财务", "finance" + seq);
        return userInfo;
    }

    /**
     * A course order of the signed-in corp (no protocol rule), fully paid.
     */
    protected Order paidOrder(long amount) {
        // Inserts rows in dependency order: product, then a course holding its id, a new student,
        // an order holding the student's id and mobile, and an order course linking order, product
        // and course. Each later row reads ids filled in on rows inserted before it.
        long seq = next();
        Product product = new Product();
        product.setBizId(user.getBizId());
        product.setCorpId(user.getCorpId());
        product.setProductCode("P" + seq);
        product.setName("product" + seq);
        product.setBizUnitCode("BU");
        product.setExamTypeCode("ET");
        product.setProductTypeCode("PT");
        product.setProtocolCode("F");
        product.setFrontMoney(0L);
        product.setStatus(1);
        product.setApproveStatus(2);
        productMapper.insertSelective(product);

        Course course = new Course();
        course.setBizId(user.getBizId());
        course.setCorpId(user.getCorpId());
        course.setProductId(product.getId());
        course.setCourseCode("C" + seq);
        course.setCourseName("course" + seq);
        course.setBizUnitCode("BU");
        course.setStatus(1);
        // 86_400_000 ms is one day, so the course starts 10 days from now and ends 40 days from
        // now; the order course copies that end date.
        course.setStartDate(new Date(System.currentTimeMillis() + 10 * 86_400_000L));
        course.setEndDate(new Date(System.currentTimeMillis() + 40 * 86_400_000L));
        course.setIsShowSaleCourseCount(1);
        courseMapper.insertSelective(course);

        Student student = newStudent(seq);

        Order order = new Order();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        order.setOrderNo("O" + seq);
        order.setStudentId(student.getId());
        order.setMobile(student.getMobile());
        order.setOrderType(1);
        order.setProtocolCode("F");
        // The whole amount is paid, with no discount, stay fee or price spread. For example,
        // paidOrder(50000) gives total 50000, paid 50000 and a tuition fee of 50000 on the order
        // course.
        order.setTotalAmount(amount);
        order.setDiscountAmount(0L);
        order.setPaidAmount(amount);
        order.setStayFee(0L);
        order.setPriceSpreadAmount(0L);
        order.setIsRefundPriceSpread(0);
        order.setPayStatus(3);
        order.setRefundStatus(1);
        order.setIsEffective(1);
        // The signed-in user is both the sales person and the creator of the order.
        order.setSalesId(user.getId());
        order.setCreateBy(user.getId());
        order.setCreateTime(new Date());
        orderMapper.insertSelective(order);

        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setBizId(user.getBizId());
        orderCourse.setCorpId(user.getCorpId());
        orderCourse.setOrderId(order.getId());
        orderCourse.setProductId(product.getId());
        orderCourse.setCourseId(course.getId());
        orderCourse.setBizUnitCode("BU");
        orderCourse.setPositionId(0L);
        orderCourse.setCourseEndDate(course.getEndDate());
        orderCourse.setTuitionFee(amount);
        orderCourse.setExtraFee(0L);
        orderCourseMapper.insertSelective(orderCourse);
        return order;
    }

    /**
     * Inserts a student of the signed-in corp named after seq, with a mobile number derived from
     * seq.
     */
    private Student newStudent(long seq) {
        Student student = new Student();
        student.setBizId(user.getBizId());
        student.setCorpId(user.getCorpId());
        student.setStudentName("student" + seq);
        // Keeps seq modulo 10^9 and adds it to 13000000000, so the result always has 11 digits
        // starting with 13. For example, seq 1700000000123456 leaves 123456 and gives mobile
        // 13000123456. Two seqs that differ by a multiple of 10^9 share a mobile.
        student.setMobile(String.valueOf(13000000000L + seq % 1000000000L));
        student.setGender(1);
        studentMapper.insertSelective(student);
        return student;
    }

    /**
     * A front-money discount of the signed-in corp bought by a new student, in the given pay status.
     */
    protected OrderForDiscount boughtDiscount(long frontMoney, int payStatus) {
        // Inserts a discount worth frontMoney, with the same amount as text for its condition. It
        // then inserts a new student and that student's purchase of the discount for frontMoney.
        long seq = next();
        Discount discount = new Discount();
        discount.setBizId(user.getBizId());
        discount.setCorpId(user.getCorpId());
        discount.setDiscountNo("D" + seq);
        discount.setName("定金" + seq);
        discount.setType(2);
        discount.setWay(1);
        discount.setAmount(frontMoney);
        discount.setDiscountCondition(String.valueOf(frontMoney));
        discount.setBizUnitCode("BU");
        discount.setExamTypeCode("ET");
        discount.setIsEnabled(1);
        discount.setStatus(2);
        // The validity window runs from one day ago to 30 days ahead, so it contains the moment
        // the test runs.
        discount.setValidateDateStart(DateUtils.addDays(new Date(), -1));
        discount.setValidateDateEnd(DateUtils.addDays(new Date(), 30));
        discount.setApproveStatus(2);
        discount.setApplyAllCourse(1);
        discountMapper.insertSelective(discount);

        Student student = newStudent(seq);
        OrderForDiscount orderForDiscount = new OrderForDiscount();
        orderForDiscount.setNum("F" + seq);
        orderForDiscount.setBizId(user.getBizId());
        orderForDiscount.setCorpId(user.getCorpId());
        orderForDiscount.setDiscountId(discount.getId());
        orderForDiscount.setBizUnitCode("BU");
        orderForDiscount.setStudentId(student.getId());
        orderForDiscount.setMobile(student.getMobile());
        orderForDiscount.setRealPayAmount(frontMoney);
        // Only the pay status comes from the caller. The purchase starts unused, not refunded and
        // visible, with an empty refund number and nothing carried over.
        orderForDiscount.setPayStatus(payStatus);
        orderForDiscount.setSalesId(user.getId());
        orderForDiscount.setIsUsed(0);
        orderForDiscount.setIsRefund(0);
        orderForDiscount.setIsVisible(1);
        orderForDiscount.setRefundNo("");
        orderForDiscount.setCarriedAmount(0L);
        orderForDiscount.setCreateBy(user.getId());
        orderForDiscount.setCreateTime(new Date());
        orderForDiscountMapper.insertSelective(orderForDiscount);
        return orderForDiscount;
    }

    /**
     * Publishes an event of the payment service on pay_event, as the payment service does, once the listener listens.
     */
    protected void publishPayEvent(String eventType, String bizTransNum, String body) throws Exception {
        // Blocks until each container whose topics include pay_event has one partition assigned,
        // so the listener is consuming before the event is sent; ContainerTestUtils throws if that
        // does not happen in time.
        for (MessageListenerContainer container : kafkaListenerEndpointRegistry.getListenerContainers()) {
            if (Arrays.asList(container.getContainerProperties().getTopics()).contains("pay_event")) {
                ContainerTestUtils.waitForAssignment(container, 1);
            }
        }
        PayEvent payEvent = new PayEvent();
        payEvent.setEventType(eventType);
        payEvent.setBizTransNum(bizTransNum);
        payEvent.setBody(body);
        // The random unique id is both the event's uniqueId and the record key.
        payEvent.setUniqueId(UUID.randomUUID().toString());
        payEvent.setEventTime(new Date());
        // get() blocks until the send completes, so the method returns only after the broker has
        // the record, and a failed send surfaces as an ExecutionException.
        kafkaTemplate.send("pay_event", payEvent.getUniqueId(), JSON.toJSONString(payEvent)).get();
    }

    /**
     * Waits (up to 30 s) until the condition holds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms until the condition holds or 30 s pass, then evaluates it once more
        // in assertTrue. A condition that turns true right at the deadline still passes; one that
        // never does fails the test.
        long deadline = System.currentTimeMillis() + 30_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200L);
        }
        assertTrue(condition.getAsBoolean());
    }
}
