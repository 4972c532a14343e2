/*
 * Tests score recording on course orders. It covers judging a protocol rule from an exam result,
 * recording a score with its approval, generating scores from imported interview scores, and
 * auto-approving them, after which a settle carries the course fees over. Before each test the
 * refund protocol's two first-judgement rules are ensured in the rule table, which persists across
 * tests. Each test then builds its students, products, courses, orders and order courses directly
 * through the mappers. Approval content is read back through the OA API's approval detail, and the
 * fee carry-over is awaited because it runs in the background.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.dal.common.entity.InterviewScore;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;
import cn.mirevo.trade.dal.common.mapper.InterviewScoreMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderIncomeReport;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderIncomeReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.order.req.GenerateScoreRecordReqDto;
import cn.mirevo.trade.sal.order.req.ScoreAddReqDto;
import cn.mirevo.trade.sal.order.req.ScoreJudgeRuleReqDto;
import cn.mirevo.trade.sal.order.resp.ScoreListRespDto;
import cn.mirevo.trade.sal.order.service.ScoreService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.wework.sdk.api.req.Content;
import com.kuaike.scrm.common.service.impl.ScrmUserServiceStandIn;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class ScoreTest extends CorpTestBase {

    /**
     * A refund protocol: failing the written exam refunds, passing it settles.
     */
    private static final String PROTOCOL = "QA";

    @Resource
    private ScoreService scoreService;
    @Resource
    private ScrmUserServiceStandIn scrmUserService;
    @Resource
    private ProtocolRuleMapper protocolRuleMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private OrderIncomeReportMapper orderIncomeReportMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private InterviewScoreMapper interviewScoreMapper;

    /**
     * The rules found at setup; tests compare the rule a score or order points at with these ids.
     */
    private ProtocolRule refundRule;
    private ProtocolRule settleRule;

    /**
     * The first judgement of the refund protocol (reference data: made once per database).
     */
    @BeforeEach
    void refundProtocolRules() {
        // Queries by protocol code with from-rule id 0, meaning first judgements. Because the rows
        // persist, they are inserted only when the query comes back empty, and then queried again.
        List<ProtocolRule> firstRules = protocolRuleMapper.selectListByQuery(PROTOCOL, 0L, null);
        if (firstRules.isEmpty()) {
            rule("笔试未通过退", "notPassed", 1, "refund");
            rule("笔试通过", "passed", 2, "settle");
            firstRules = protocolRuleMapper.selectListByQuery(PROTOCOL, 0L, null);
        }
        // The order of the query result decides the roles: the first row becomes refundRule and
        // the second settleRule, matching the judgeSort values 1 and 2 given at insert.
        refundRule = firstRules.get(0);
        settleRule = firstRules.get(1);
    }

    /**
     * Inserts a first-judgement rule of the protocol. judgeFunction names the check, action names
     * the outcome, and both parameter fields are empty strings.
     */
    private void rule(String description, String judgeFunction, int judgeSort, String action) {
        ProtocolRule rule = new ProtocolRule();
        rule.setProtocolCode(PROTOCOL);
        rule.setFromRuleId(0L);
        rule.setRuleDescription(description);
        rule.setJudgeFunction(judgeFunction);
        rule.setJudgeSort(judgeSort);
        rule.setAction(action);
        rule.setActionParam("");
        rule.setFrontParam("");
        protocolRuleMapper.insertSelective(rule);
    }

    /**
     * A paid order of the protocol for a new student, on a 2024 provincial-exam (SK) course of the position.
     */
    private Order order(String studentName, String protocolCode, int payStatus, Long positionId) {
        // Each call makes a new student with a fresh mobile, so no two orders share a student.
        Student student = new Student();
        student.setBizId(user.getBizId());
        student.setCorpId(user.getCorpId());
        student.setStudentName(studentName);
        student.setMobile(freshMobile());
        studentMapper.insertSelective(student);
        Product product = new Product();
        product.setBizId(user.getBizId());
        product.setCorpId(user.getCorpId());
        product.setName("2024省考笔试协议班");
        product.setExamPeriod("2024");
        product.setExamTypeCode("SK");
        product.setProductTypeCode("B");
        product.setProtocolCode(protocolCode);
        // The product price of 2,000,000 matches the order total set below.
        product.setPrice(2_000_000L);
        productMapper.insertSelective(product);
        Course course = new Course();
        course.setCorpId(user.getCorpId());
        course.setBizId(user.getBizId());
        course.setProductId(product.getId());
        // A fresh course code keeps each course distinct across tests.
        course.setCourseCode("C" + fresh());
        course.setCourseName("省考笔试协议班");
        courseMapper.insertSelective(course);
        Order order = new Order();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        // A fresh order number keeps each order distinct across tests.
        order.setOrderNo("SC" + fresh());
        order.setProtocolOrderNo("");
        order.setStudentId(student.getId());
        order.setMobile(student.getMobile());
        order.setProtocolCode(protocolCode);
        order.setTotalAmount(2_000_000L);
        // Only payStatus 3 is treated as fully paid here. It sets the paid amount to the full
        // 2,000,000; any other status leaves 0.
        order.setPaidAmount(payStatus == 3 ? 2_000_000L : 0L);
        order.setDiscountAmount(0L);
        order.setPriceSpreadAmount(0L);
        order.setPayStatus(payStatus);
        // Refund status 1 is the untouched state; scoreRules sets 5 to provoke the
        // refund-or-transfer rejection.
        order.setRefundStatus(1);
        order.setIsDeleted(0);
        orderMapper.insertSelective(order);
        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setBizId(user.getBizId());
        orderCourse.setCorpId(user.getCorpId());
        orderCourse.setOrderId(order.getId());
        orderCourse.setProductId(product.getId());
        orderCourse.setCourseId(course.getId());
        // Tests without a position pass 0; the interview-score test passes a real position so the
        // scores can reach its orders.
        orderCourse.setPositionId(positionId);
        orderCourse.setBizUnitCode(bizUnitCode);
        // The tuition of 1,500,000 plus the extra fee of 500,000 gives 2,000,000, the order total.
        // carryStatus starts at 1 and is awaited at 3 once a settle has carried the fees over.
        orderCourse.setTuitionFee(1_500_000L);
        orderCourse.setExtraFee(500_000L);
        orderCourse.setCarryStatus(1);
        orderCourseMapper.insertSelective(orderCourse);
        return order;
    }

    private ScoreAddReqDto scoreReq(String orderNo, boolean examPass) {
        ScoreAddReqDto reqDto = new ScoreAddReqDto();
        reqDto.setOrderNo(orderNo);
        reqDto.setExamPass(examPass);
        // A fixed score of 61.5, which the approval form shows as the text "61.5".
        reqDto.setExamScore(new BigDecimal("61.5"));
        return reqDto;
    }

    /**
     * judgeRule names the rule a result falls under without recording anything. It returns null
     * for a non-protocol order and throws IllegalArgumentException with a message when the order
     * may not take a score.
     */
    private ProductProtocolRuleRespDto judge(String orderNo, boolean examPass) {
        ScoreJudgeRuleReqDto reqDto = new ScoreJudgeRuleReqDto();
        reqDto.setOrderNo(orderNo);
        reqDto.setExamPass(examPass);
        return scoreService.judgeRule(reqDto);
    }

    private String approvalText(String spNo, String title) {
        // Scans the approval's controls for the one whose id is "Text-" plus the title given to
        // configApproval. Returns null when no control matches.
        for (Content content : oaApi.getApprovalDetail("", spNo).getApplyData().getContents()) {
            if (("Text-" + title).equals(content.getId())) {
                return content.getValue().getText();
            }
        }
        return null;
    }

    /**
     * A failed written exam is recorded on a refund-protocol order: the refund rule is judged, the
     * order moves to it, a WeCom approval starts; the score lists on the order and the approval result is kept.
     */
    @Test
    void recordsScoreThroughApproval() {
        // Configures the score-recording approval template with text controls titled as listed;
        // approvalText later reads what was filled into them.
        configApproval(FlowTemplateTypeEnum.RECORD_SCORE.getValue(), "学员", "订单", "课程", "协议名称", "成绩", "分数");
        // Registers holders of two roles for the corp, each with a user id made distinct by the
        // bizId.
        scrmUserService.addRoleHolder(user.getCorpId(), "课程顾问（内勤岗）", "ww-clerk-" + user.getBizId());
        scrmUserService.addRoleHolder(user.getCorpId(), "总部财务", "ww-finance-" + user.getBizId());
        Order order = order("周八", PROTOCOL, 3, 0L);

        // add returns the order number when the score is recorded.
        assertEquals(order.getOrderNo(), scoreService.add(scoreReq(order.getOrderNo(), false)));
        OrderCourseScore score = orderCourseScoreMapper.selectByOrderId(user.getCorpId(), order.getId());
        assertEquals(refundRule.getId(), score.getProtocolRuleId());
        // Approve status 1 is in approval; the list's status description and the later update to 2
        // bear this out.
        assertEquals(Integer.valueOf(1), score.getApproveStatus());
        assertFalse(score.getExamPass());
        OrderProtocolRule orderRule = orderProtocolRuleMapper.selectByOrderId(user.getCorpId(), order.getId());
        // The order's protocol state now points at the refund rule, and the refund action is not
        // yet finished.
        assertEquals(refundRule.getId(), orderRule.getCurrentRuleId());
        assertEquals("refund", orderRule.getAction());
        assertFalse(orderRule.getActionFinished());
        // The student control holds the name with the mobile in parentheses. The result control
        // holds the failed-exam text, and the score control holds 61.5 as written.
        assertEquals("周八(" + order.getMobile() + ")", approvalText(score.getApproveNo(), "学员"));
        assertEquals("笔试未通过", approvalText(score.getApproveNo(), "成绩"));
        assertEquals("61.5", approvalText(score.getApproveNo(), "分数"));

        // The order's score list shows the protocol code and the in-approval description.
        List<ScoreListRespDto> scores = scoreService.list(order.getOrderNo());
        assertEquals(1, scores.size());
        assertEquals(PROTOCOL, scores.get(0).getProtocolCode());
        assertEquals("审批中", scores.get(0).getApproveStatusDesc());

        // Feeds in the approval result by corp and approval number. Status 2 makes the score
        // approved and gives it an approve time.
        scoreService.updateApproveStatus(user.getCorpId(), score.getApproveNo(), 2);
        OrderCourseScore approved = orderCourseScoreMapper.selectByPrimaryKey(score.getId());
        assertEquals(Integer.valueOf(2), approved.getApproveStatus());
        assertNotNull(approved.getApproveTime());
    }

    /**
     * Imported interview scores give a passed score to the listed student's order and a
     * failed one to an unlisted student of a fully listed position; the generated scores are then approved, and the
     * passed (settle) one carries the order's paid course fees.
     */
    @Test
    void generatesScoresFromInterviewScoresAndApprovesThem() throws InterruptedException {
        Position position = new Position();
        position.setBizId(user.getBizId());
        position.setCorpId(user.getCorpId());
        // A fresh recruit code ties the interview score to this position alone.
        position.setRecruitCode("R" + fresh());
        position.setExamPeriod("2024");
        position.setExamTypeCode("SK");
        position.setIsDeleted(0);
        positionMapper.insertSelective(position);
        // Names carry the bizId, so the interview score matches only this test's student by name.
        String listedName = "吴九" + user.getBizId();
        Order listed = order(listedName, PROTOCOL, 3, position.getId());
        // Both orders sit on the same position, but only the listed student's name appears in the
        // interview score.
        Order unlisted = order("郑十" + user.getBizId(), PROTOCOL, 3, position.getId());
        InterviewScore interviewScore = new InterviewScore();
        interviewScore.setBizId(user.getBizId());
        interviewScore.setCorpId(user.getCorpId());
        interviewScore.setRecruitCode(position.getRecruitCode());
        // A recruit count of 1 with one listed student makes the position's list full, which is
        // the case where an unlisted student is failed.
        interviewScore.setRecruitCount(1);
        interviewScore.setStudentName(listedName);
        interviewScore.setMScore(new BigDecimal("82.5"));
        interviewScore.setExamPeriod("2024");
        // Only unprocessed rows are expected to generate scores.
        interviewScore.setIsProcessed(false);
        interviewScoreMapper.insertSelective(interviewScore);
        GenerateScoreRecordReqDto reqDto = new GenerateScoreRecordReqDto();
        reqDto.setCorpId(user.getCorpId());
        reqDto.setIds(new HashSet<>(Collections.singleton(interviewScore.getId())));

        // Only the listed student's order receives a score from this call; the unlisted order
        // stays without one.
        scoreService.generateScoreByInterviewScore(reqDto);
        OrderCourseScore passed = orderCourseScoreMapper.selectByOrderId(user.getCorpId(), listed.getId());
        assertTrue(passed.getExamPass());
        // Uses compareTo because BigDecimal.equals also compares scale, so 82.5 and 82.50 would
        // not be equal.
        assertEquals(0, new BigDecimal("82.5").compareTo(passed.getExamScore()));
        assertEquals(settleRule.getId(), passed.getProtocolRuleId());
        assertEquals(Integer.valueOf(1), passed.getApproveStatus());
        assertNull(orderCourseScoreMapper.selectByOrderId(user.getCorpId(), unlisted.getId()));
        // Generation marks the interview score as processed.
        assertTrue(interviewScoreMapper.selectByPrimaryKey(interviewScore.getId()).getIsProcessed());

        // Resets the row to unprocessed with a full update, so the same id can drive the
        // failed-score generation.
        interviewScore.setIsProcessed(false);
        interviewScoreMapper.updateByPrimaryKey(interviewScore);
        // Failed-score generation fills the unlisted order on the fully listed position with a
        // failed score under the refund rule, and moves that order's protocol action to refund.
        scoreService.generateFailedScoreByInterviewScore(reqDto);
        OrderCourseScore failed = orderCourseScoreMapper.selectByOrderId(user.getCorpId(), unlisted.getId());
        assertFalse(failed.getExamPass());
        assertEquals(refundRule.getId(), failed.getProtocolRuleId());
        assertEquals("refund", orderProtocolRuleMapper.selectByOrderId(user.getCorpId(), unlisted.getId()).getAction());

        // One pass approves the generated scores, both the passed and the failed one.
        scoreService.autoApproveByGenerateScoreRecord();
        assertEquals(Integer.valueOf(2), orderCourseScoreMapper.selectByPrimaryKey(passed.getId()).getApproveStatus());
        assertEquals(Integer.valueOf(2), orderCourseScoreMapper.selectByPrimaryKey(failed.getId()).getApproveStatus());
        // 通过（结算）的成绩审批后，后台结转已付的学费和杂费
        await(() -> orderCourseMapper.selectByOrderId(user.getCorpId(), listed.getId()).getCarryStatus() == 3);
        List<OrderIncomeReport> carried = orderIncomeReportMapper.selectByCorpIdAndOrderId(user.getCorpId(), listed.getId());
        // A single income report row carries the order course's full tuition of 1,500,000 and
        // extra fee of 500,000.
        assertEquals(1, carried.size());
        assertEquals(Long.valueOf(1_500_000L), carried.get(0).getCarriedTuitionFee());
        assertEquals(Long.valueOf(500_000L), carried.get(0).getCarriedExtraFee());
        assertEquals(Integer.valueOf(2), carried.get(0).getRuleType());
        assertEquals("正确数据", carried.get(0).getRemark());
    }

    /**
     * The score rules: on a refund-protocol order a failed exam judges the refund rule and a passed one does not;
     * a score is recorded once, only on a paid (or down-paid) order that was not refunded or transferred, and only
     * by the roles that may apply; a non-protocol order's score needs no approval.
     */
    @Test
    void scoreRules() {
        // judgeRule is called twice on the same order without recording, so judging leaves no
        // score behind and can be repeated.
        Order order = order("冯一", PROTOCOL, 3, 0L);
        ProductProtocolRuleRespDto failedRule = judge(order.getOrderNo(), false);
        assertEquals(refundRule.getId(), failedRule.getId());
        assertEquals("refund", failedRule.getAction());
        ProductProtocolRuleRespDto passedRule = judge(order.getOrderNo(), true);
        assertEquals("settle", passedRule.getAction());

        // payStatus 1 leaves the order unpaid with a paid amount of 0.
        Order unpaid = order("陈二", PROTOCOL, 1, 0L);
        assertEquals("订单未完成支付，不能录入成绩",
                assertThrows(IllegalArgumentException.class, () -> judge(unpaid.getOrderNo(), false)).getMessage());
        // 首付协议已交首付的订单可以录成绩
        OrderProtocolRule downPaid = new OrderProtocolRule();
        // A protocol state for a down-payment protocol whose down payment has been made. With it,
        // the unpaid order passes the payment check and judges the refund rule.
        downPaid.setCorpId(user.getCorpId());
        downPaid.setOrderId(unpaid.getId());
        downPaid.setCurrentRuleId(0L);
        downPaid.setAction("payment");
        downPaid.setActionFinished(true);
        downPaid.setDownPayProtocol(true);
        downPaid.setDownPaid(true);
        orderProtocolRuleMapper.insertSelective(downPaid);
        assertEquals("refund", judge(unpaid.getOrderNo(), false).getAction());
        Order refunded = order("褚三", PROTOCOL, 3, 0L);
        // Refund status 5 triggers the refund-or-transfer rejection.
        refunded.setRefundStatus(5);
        orderMapper.updateByPrimaryKeySelective(refunded);
        assertEquals("订单发生退转操作，不能录入成绩",
                assertThrows(IllegalArgumentException.class, () -> judge(refunded.getOrderNo(), false)).getMessage());

        // Under this role add throws and no score is written. The role is then switched to another
        // one for the steps below.
        user.getCurRole().setRoleName("课程顾问（内勤岗）");
        assertThrows(RuntimeException.class, () -> scoreService.add(scoreReq(order.getOrderNo(), false)));
        assertNull(orderCourseScoreMapper.selectByOrderId(user.getCorpId(), order.getId()));
        user.getCurRole().setRoleName("课程主管");

        // A non-protocol order: judgeRule returns null for it, and add approves its score at once
        // with protocol rule 0.
        Order plain = order("卫四", "F", 3, 0L);
        assertNull(judge(plain.getOrderNo(), true));
        scoreService.add(scoreReq(plain.getOrderNo(), true));
        OrderCourseScore plainScore = orderCourseScoreMapper.selectByOrderId(user.getCorpId(), plain.getId());
        assertEquals(Integer.valueOf(2), plainScore.getApproveStatus());
        assertEquals(Long.valueOf(0L), plainScore.getProtocolRuleId());
        // Once a score exists, judging the same order is rejected, so the duplicate check also
        // runs in judgeRule.
        assertEquals("已存在成绩，不可重复录入",
                assertThrows(IllegalArgumentException.class, () -> judge(plain.getOrderNo(), true)).getMessage());
        // The list holds exactly the one score just recorded, identified by its id.
        assertEquals(Collections.singletonList(plainScore.getId()), scoreService.list(plain.getOrderNo()).stream()
                .map(ScoreListRespDto::getScoreId).collect(Collectors.toList()));
    }
}
