/*
 * Seeds the database rows that the fin tests start from: a signed-in staff user with a biz unit
 * row, an approval secret and template, a student, and an order with one course. Every helper
 * except courseOf takes the user that signIn returns and copies its bizId and corpId into each
 * row, so signIn must run first. One static counter supplies the numbers behind ids, names, order
 * numbers and mobiles. After each insert the code reads generated ids back from the entities to
 * link the next rows: the template detail to its config, and the course to its order.
 */
package cn.mirevo.trade.fin;

import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.entity.UserBizUnit;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.common.mapper.UserBizUnitMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import javax.annotation.Resource;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rows the fin tests start from: a signed-in staff user of a fresh corp, a student, an order with its course.
 */
abstract class FinTestBase {

    /**
     * Seeded from the current time times 100, so separate runs start from different numbers; being
     * static and atomic, it is shared by every subclass and thread in the JVM.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 100);

    @Resource
    protected OrderMapper orderMapper;
    @Resource
    protected OrderCourseMapper orderCourseMapper;
    @Resource
    protected StudentMapper studentMapper;
    @Resource
    private UserBizUnitMapper userBizUnitMapper;
    @Resource
    private FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private SettingMapper settingMapper;

    /**
     * Each call returns a new, larger number than any earlier call in this JVM.
     */
    protected static long next() {
        return SEQ.incrementAndGet();
    }

    /**
     * Signs a staff user of a fresh corp in, holding the role and the biz unit "BU".
     */
    protected CurrentUserInfo signIn(String roleName) {
        return signIn(roleName, null);
    }

    /**
     * Signs a staff user in, holding the role and the biz unit "BU": of the corp of {@code colleague}, else of a fresh corp.
     */
    protected CurrentUserInfo signIn(String roleName, CurrentUserInfo colleague) {
        // One number serves as user id and role id, and also as bizId and corp suffix when no
        // colleague is given, e.g. n=5 gives bizId 5 and corp "corp-5".
        long n = next();
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(n);
        // Given a colleague, the new user joins that user's biz and corp, so both see the same
        // rows.
        user.setBizId(colleague == null ? n : colleague.getBizId());
        user.setCorpId(colleague == null ? "corp-" + n : colleague.getCorpId());
        user.setName("staff-" + n);
        user.setWeworkUserId("ww-" + n);
        // Node 7 is also the sales, entry and performance node that order() writes.
        user.setUserNodeId(7L);
        UserRoleRespDto role = new UserRoleRespDto();
        role.setRoleId(n);
        role.setRoleName(roleName);
        user.setCurRole(role);
        // The new user replaces any earlier signed-in user, and nothing in this class clears it.
        LoginUtils.setCurrentUser(user);
        UserBizUnit bizUnit = new UserBizUnit();
        bizUnit.setBizId(user.getBizId());
        bizUnit.setCorpId(user.getCorpId());
        bizUnit.setUserId(user.getId());
        // "BU" matches the biz unit code that order() gives the course.
        bizUnit.setBizUnitCode("BU");
        userBizUnitMapper.insertSelective(bizUnit);
        return user;
    }

    /**
     * The corp's WeCom approval app secret and its approval template of the type, with text controls of the titles.
     */
    protected void approvalTemplate(CurrentUserInfo user, int templateType, String... titles) {
        Setting secret = new Setting();
        secret.setCorpId(user.getCorpId());
        secret.setBizId(user.getBizId());
        secret.setParamName("approveSecret");
        secret.setParamValue("secret-" + user.getId());
        // Calling this twice for one corp inserts a second secret row.
        settingMapper.insertSelective(secret);
        FlowTemplateConfig config = new FlowTemplateConfig();
        config.setBizId(user.getBizId());
        config.setCorpId(user.getCorpId());
        config.setTemplateType(templateType);
        config.setTemplateId("tpl-" + templateType + "-" + user.getId());
        flowTemplateConfigMapper.insertSelective(config);
        // The controls JSON array is built by hand, with a comma before every control but the
        // first; titles "A","B" give two Text controls whose id and title are each the title
        // itself, and no titles give an empty array.
        StringBuilder controls = new StringBuilder();
        for (String title : titles) {
            controls.append(controls.length() == 0 ? "" : ",").append("{\"property\":{\"id\":\"")
                    .append(title).append("\",\"control\":\"Text\",\"title\":[{\"text\":\"").append(title).append("\"}]}}");
        }
        FlowTemplateDetail detail = new FlowTemplateDetail();
        detail.setBizId(user.getBizId());
        detail.setCorpId(user.getCorpId());
        detail.setTemplateType(templateType);
        detail.setTemplateId(config.getTemplateId());
        // Uses the id read back from the config after its insert, linking detail to config.
        detail.setFlowTemplateConfigId(config.getId());
        detail.setTemplateInfo("{\"templateContent\":{\"controls\":[" + controls + "]}}");
        flowTemplateDetailMapper.insertSelective(detail);
    }

    protected Student student(CurrentUserInfo user, String name) {
        Student student = new Student();
        student.setBizId(user.getBizId());
        student.setCorpId(user.getCorpId());
        student.setStudentName(name);
        student.setGender(1);
        // The number is not zero-padded: a counter value whose remainder mod 1,000,000,000 is 1
        // gives "131".
        student.setMobile("13" + (next() % 1_000_000_000L));
        studentMapper.insertSelective(student);
        return student;
    }

    /**
     * An unpaid order (protocol B) of the student with its course: tuition 6000, extra fee 4000, no discount.
     */
    protected Order order(CurrentUserInfo user, Student student) {
        Order order = new Order();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        order.setOrderNo("O" + next());
        order.setOriginOrderNo("");
        order.setStudentId(student.getId());
        order.setMobile(student.getMobile());
        order.setProtocolCode("B");
        order.setOrderType(0);
        // 10000 is the course's tuition 6000 plus its extra fee 4000, with no discount, carried or
        // paid amount.
        order.setTotalAmount(10000L);
        order.setDiscountAmount(0L);
        order.setCarriedAmount(0L);
        order.setPaidAmount(0L);
        order.setStayFee(0L);
        order.setPriceSpreadAmount(0L);
        order.setPayStatus(1);
        order.setRefundStatus(1);
        order.setIsEffective(1);
        order.setSalesId(user.getId());
        order.setSalesNodeId(7L);
        order.setEntryNodeId(7L);
        order.setPerformanceNodeId(7L);
        order.setCreateBy(user.getId());
        order.setCreateTime(new Date());
        orderMapper.insertSelective(order);
        OrderCourse course = new OrderCourse();
        course.setBizId(user.getBizId());
        course.setCorpId(user.getCorpId());
        course.setOrderId(order.getId());
        course.setProductId(0L);
        course.setCourseId(0L);
        course.setPositionId(0L);
        course.setBizUnitCode("BU");
        // Ends one day (86,400,000 ms) after now.
        course.setCourseEndDate(new Date(System.currentTimeMillis() + 86_400_000L));
        course.setTuitionFee(6000L);
        course.setExtraFee(4000L);
        course.setCarryStatus(1);
        orderCourseMapper.insertSelective(course);
        return order;
    }

    protected OrderCourse courseOf(Order order) {
        // Finds the course by the order's corp and id, as order() stored them.
        return orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
    }
}
