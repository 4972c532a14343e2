/*
 * Records exam scores on course orders, picks the protocol rule that a score triggers, and sends
 * manual scores through an OA approval. add and addByInterviewScore both call judgeRule, which
 * fills an ExamScoreDto from the order or its protocol order. judgeRule then lets applyJudge test
 * protocol rules in turn through judgeFunctionMap, so initJudgeFunctionMap must fill that map
 * first. A saved score with a positive rule id is handed to handleScoreAdd on the protocol order.
 * applyEvent opens the approval, and updateApproveStatus later stores the result and, on a pass,
 * may carry fees on a separate thread.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.InterviewScore;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;
import cn.mirevo.trade.dal.common.mapper.CorpProtocolMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.InterviewScoreMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.dal.course.dto.CourseQueryResult;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.dto.ScoreResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dto.OrderQuery;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.JudgeFunctionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.enums.SpecialMarkEnum;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.order.dto.ExamScoreDto;
import cn.mirevo.trade.sal.order.req.GenerateScoreRecordReqDto;
import cn.mirevo.trade.sal.order.req.ScoreAddReqDto;
import cn.mirevo.trade.sal.order.req.ScoreJudgeRuleReqDto;
import cn.mirevo.trade.sal.order.resp.ScoreListRespDto;
import cn.mirevo.trade.sal.order.service.OrderProtocolRuleService;
import cn.mirevo.trade.sal.order.service.ScoreService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import cn.mirevo.wework.sdk.entity.oa.Value;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

/**
 * Apart from the judge predicates, which are set up once at startup, the service keeps no state
 * between calls. Its methods work from a corp id they are given or from the logged-in user's corp.
 */
@Service
public class ScoreServiceImpl implements ScoreService {
    private static final Logger log = LoggerFactory.getLogger(ScoreServiceImpl.class);
    /**
     * Maps a JudgeFunctionEnum name to a predicate over an ExamScoreDto. applyJudge looks
     * predicates up by ProtocolRule.getJudgeFunction(), so the judge function of every rule it
     * iterates must be a key here. The map is sized to the enum's count because
     * initJudgeFunctionMap adds one entry per judge function.
     */
    private final Map<String, Function<ExamScoreDto, Boolean>> judgeFunctionMap
            = new HashMap<>(JudgeFunctionEnum.values().length);

    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    @Resource
    private ProtocolRuleMapper protocolRuleMapper;
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    /**
     * Provides the access token used by both the OA approval call and the material upload in
     * applyEvent.
     */
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private OaApi oaApi;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private OrderProtocolRuleService orderProtocolRuleService;
    @Resource
    private ProductProtocolRuleService productProtocolRuleService;
    @Resource
    private FinanceService financeService;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private CourseMapper courseMapper;
    /**
     * Used by getMediaId to upload a score attachment and obtain the media id that the approval
     * form's file control refers to.
     */
    @Resource
    private WwMaterialApi mediaApi;
    /**
     * Supplies the latest completed price-spread record id, which judgeRule uses to replace a rule
     * amount with an adjusted one.
     */
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private OrderProductProtocolRuleMapper orderProductProtocolRuleMapper;
    @Resource
    private InterviewScoreMapper interviewScoreMapper;
    @Resource
    private PositionMapper positionMapper;
    private Set<String> processInterviewScoreProtocolSet =
            Sets.newHashSet("Q", "Z", "B", "M", "F", "H", "L", "X", "Y", "S", "D", "K", "U", "DK",
                    "JQ", "JZ");
    /**
     * In addByInterviewScore, an order whose protocol code is in this set gets a fixed rule id,
     * chosen by code and pass flag, in place of the judged rule. Each code listed here has a
     * matching branch there.
     */
    private Set<String> specialProcessInterviewScoreProtocolSet =
            Sets.newHashSet("Q", "Z", "JQ", "JZ", "C", "D", "DK", "P", "S", "G");
    /**
     * Gives the protocol code to name map used for the 协议名称 field of the approval form.
     */
    @Resource
    private CorpProtocolMapper corpProtocolMapper;
    /**
     * 本类内调用 addByInterviewScore 不经过代理，由它开启事务
     */
    @Resource
    private TransactionTemplate transactionTemplate;
    /**
     * [课程顾问（分校）,课程顾问（总部）,课程主管,营销主管] 4个角色，也可以发起申请
     */
    private static final Set<String> START_ROLES = Sets.newHashSet(
            "课程顾问（分校）",
            "课程顾问（总部）",
            "课程主管",
            "营销主管");

    /**
     * [课程顾问（内勤岗）,营销主管,总部财务] 3个角色，可以审批
     */
    private static final Set<String> APPROVE_ROLES = Sets.newHashSet(
            "课程顾问（内勤岗）",
            "营销主管",
            "总部财务");
    /**
     * [招生主管,分校校长] 2个角色，抄送
     */
    private static final Set<String> CC_ROLES = Sets.newHashSet(
            "招生主管",
            "分校校长");

    /**
     * Runs once after injection, before the bean serves calls, so applyJudge finds every predicate
     * in place. downPay and supplyPaid answer false for any score, so the rule walk in applyJudge
     * passes over rules with those functions. other answers true, so a reached rule marked other
     * is chosen unless an earlier rule already matched.
     */
    @PostConstruct
    public void initJudgeFunctionMap() {
        log.info("initJudgeFunctionMap...");
        judgeFunctionMap.put(JudgeFunctionEnum.downPay.name(), examScoreDto -> false);
        judgeFunctionMap.put(JudgeFunctionEnum.supplyPaid.name(), examScoreDto -> false);
        judgeFunctionMap.put(JudgeFunctionEnum.other.name(), examScoreDto -> true);
        judgeFunctionMap.put(JudgeFunctionEnum.notPassed.name(), examScoreDto -> !examScoreDto.isPassed());
        judgeFunctionMap.put(JudgeFunctionEnum.passed.name(), examScoreDto -> examScoreDto.isPassed());
        judgeFunctionMap.put(JudgeFunctionEnum.notHired.name(), examScoreDto -> !examScoreDto.isHired());
        judgeFunctionMap.put(JudgeFunctionEnum.hired.name(), examScoreDto -> examScoreDto.isHired());
        // True only when the score is not hired, the rule under test carries the examTypeList
        // special mark, and the main order already holds at least twice as many scores as the rule
        // lists exam types.
        judgeFunctionMap.put(JudgeFunctionEnum.allNotHired.name(), examScoreDto -> {
            String corpId = examScoreDto.getCorpId();
            if (!examScoreDto.isHired()) {
                // The rule id read here is the one applyJudge put on the dto just before calling
                // this predicate, so the rule inspected is the rule under test. The returned
                // detail is dereferenced directly, so it must exist.
                ProductProtocolRuleRespDto ruleRespDto = productProtocolRuleService.detailOnlyAmount(
                        examScoreDto.getCorpId(), examScoreDto.getProtocolProductId(), examScoreDto.getProtocolCode(),
                        examScoreDto.getJudgingProtocolRuleId());
                if (SpecialMarkEnum.examTypeList.name().equals(ruleRespDto.getSpecialMark())) {
                    int examCount = ruleRespDto.getSimpleExamTypeDtos().size();
                    Order order = orderMapper.selectById(corpId, examScoreDto.getProtocolOrderId());

                    // 查询这个主单已有的成绩
                    List<ScoreResult> scoreResults = orderCourseScoreMapper.selectByMainOrderNo(corpId,
                            order.getOrderNo());
                    // Example: a rule that lists 3 exam types needs 6 or more existing scores.
                    // With 5 scores the predicate falls through to false.
                    if (scoreResults.size() >= examCount * 2) {
                        return true;
                    }
                }
            }
            return false;
        });
        // True when the score is not hired and the current time is past the moment exactly one
        // year after the protocol order was created. A hired score gives false here;
        // oneYearHasHired handles it and ignores the date.
        judgeFunctionMap.put(JudgeFunctionEnum.oneYearAllNotHired.name(), examScoreDto -> {
            if (!examScoreDto.isHired()) {
                Date date = examScoreDto.getProtocolOrderCreateTime();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar.add shifts only the year and keeps month, day and time, and after() is
                // strict, so the rule turns true only once that instant has passed.
                cal.add(Calendar.YEAR, 1);
                if (new Date().after(cal.getTime())) {
                    return true;
                }
            }
            return false;
        });
        judgeFunctionMap.put(JudgeFunctionEnum.oneYearHasHired.name(), examScoreDto -> examScoreDto.isHired());
    }

    /**
     * Returns the product-level detail of the first protocol rule whose judge function accepts the
     * score, or null if none does. When judgingProtocolRuleId is already set, no predicate runs
     * and that rule's detail is returned directly. Otherwise a start point, fromRuleId, is derived
     * from the order's current protocol rule and its special mark. The rules for the protocol code
     * are then tested in the order the query returns them.
     */
    private ProductProtocolRuleRespDto applyJudge(ExamScoreDto examScoreDto) {
        // 查询订单上当前生效的协议规则
        OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(examScoreDto.getCorpId(),
                examScoreDto.getProtocolOrderId());
        // Stays 0 when the order has no protocol rule record, when its current rule is not found,
        // or when that rule is judged by other and carries no special mark.
        long fromRuleId = 0L;
        if (Objects.nonNull(orderProtocolRule)) {
            long currentRuleId = orderProtocolRule.getCurrentRuleId();
            // A preset judging rule replaces the order's current rule as the base for the start
            // point.
            if (examScoreDto.getJudgingProtocolRuleId() != null) {
                currentRuleId = examScoreDto.getJudgingProtocolRuleId();
            }
            ProtocolRule currentProtocolRule = protocolRuleMapper.selectByPrimaryKey(currentRuleId);
            // 描述为其他的，不做判断，继续寻找下一个规则
            if (Objects.nonNull(currentProtocolRule)
                    && !JudgeFunctionEnum.other.name().equals(currentProtocolRule.getJudgeFunction())) {
                // Example: current rule 10 with a non-other function gives 10, and a fromPlusTwo
                // mark makes it 12. If rule 10 is judged by other, the start stays 0 and
                // fromPlusTwo makes it 2.
                fromRuleId = currentRuleId;
            }
            // 需要读取当前生效规则后的两个规则
            if (Objects.nonNull(currentProtocolRule) && SpecialMarkEnum.fromPlusTwo.name().equals(currentProtocolRule.getSpecialMark())) {
                fromRuleId += 2;
            }
            // 需要读取当前生效规则前的三个规则
            if (Objects.nonNull(currentProtocolRule) &&
                    SpecialMarkEnum.fromReduceThree.name().equals(currentProtocolRule.getSpecialMark())) {
                // Computed from the current rule id, not from fromRuleId. So rule 10 marked
                // fromReduceThree starts at 7 whether or not it is judged by other.
                fromRuleId = currentRuleId - 3;
            }
        }
        // 查询当前订单协议对应的所有规则
        if (examScoreDto.getJudgingProtocolRuleId() == null) {
            // The protocol code and fromRuleId go to selectListByQuery. Each returned rule is
            // tested in list order, and the first match ends the search.
            List<ProtocolRule> protocolRules = protocolRuleMapper.selectListByQuery(
                    examScoreDto.getProtocolCode(), fromRuleId, null);
            for (ProtocolRule e : protocolRules) {
                // The dto is updated before each test because predicates such as allNotHired read
                // the rule id from it. After an unmatched loop, the dto keeps the id of the last
                // rule tried.
                examScoreDto.setJudgingProtocolRuleId(e.getId());
                if (judgeFunctionMap.get(e.getJudgeFunction()).apply(examScoreDto)) {
                    // 根据成绩找到匹配的字段，跳出循环；
                    return productProtocolRuleService.detail(examScoreDto.getCorpId(),
                            examScoreDto.getProtocolProductId(), examScoreDto.getProtocolCode(), e.getId());
                }
            }
            // No rule matched. judgeRule passes this null on, and add then records rule id 0
            // unless the request names a rule.
            return null;
        } else {
            // Taken when the request supplied a rule id: the rule is loaded and its product detail
            // returned without running any predicate.
            ProtocolRule protocolRule = protocolRuleMapper.selectByPrimaryKey(examScoreDto.getJudgingProtocolRuleId());
            return productProtocolRuleService.detail(examScoreDto.getCorpId(),
                    examScoreDto.getProtocolProductId(), examScoreDto.getProtocolCode(), protocolRule.getId());
        }
    }

    /**
     * Lists the scores under a main order for the logged-in user's corp. Each score is enriched
     * with its product's type code, its protocol code and an approval status description. The
     * assertion rejects any order that points to a protocol order, so callers must pass the main
     * order number.
     */
    @Override
    public List<ScoreListRespDto> list(String orderNo) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Order order = orderMapper.selectByCode(currentUser.getCorpId(), orderNo);
        Assert.isTrue(StringUtils.isBlank(order.getProtocolOrderNo()), "请从主订单查询成绩");
        List<ScoreResult> scoreResults =
                orderCourseScoreMapper.selectScoresByMainOrderNo(currentUser.getCorpId(), order.getOrderNo());
        List<Long> productIds = scoreResults.stream().map(ScoreResult::getProductId).collect(Collectors.toList());
        List<Product> products = productMapper.selectByIds(currentUser.getCorpId(), productIds);
        // Both maps are keyed by product id and built from one batch query, so a product shared by
        // several scores is fetched once.
        Map<Long, String> typeCodeMap =
                products.stream().collect(Collectors.toMap(Product::getId, Product::getProductTypeCode));
        Map<Long, String> protocolCodeMap =
                products.stream().collect(Collectors.toMap(Product::getId, Product::getProtocolCode));

        List<ScoreListRespDto> respDtos = new ArrayList<>(scoreResults.size());
        scoreResults.forEach(e -> {
            ScoreListRespDto respDto = new ScoreListRespDto();
            BeanUtils.copyProperties(e, respDto);
            respDto.setProductTypeCode(typeCodeMap.get(e.getProductId()));
            respDto.setProtocolCode(protocolCodeMap.get(e.getProductId()));
            // The description is set only when the stored status is non-null and
            // ApproveStatusEnum.get finds a matching constant; otherwise it stays unset.
            if (Objects.nonNull(e.getApproveStatus())) {
                ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(e.getApproveStatus());
                if (Objects.nonNull(approveStatusEnum)) {
                    respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
                }
            }
            respDtos.add(respDto);
        });
        return respDtos;
    }

    /**
     * Records or updates a manual score in one transaction. judgeRule runs first, so its refund,
     * duplicate and payment checks come before the role check. BusinessException is thrown in this
     * method without a throws clause, so it is unchecked. A failure in applyEvent therefore rolls
     * back the insert or update together with the handleScoreAdd changes.
     */
    @Transactional
    @Override
    public String add(ScoreAddReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("add score,params:{}, operatorId:{}", reqDto, currentUser.getId());
        reqDto.validateParam();

        ScoreJudgeRuleReqDto ruleReqDto = new ScoreJudgeRuleReqDto();
        BeanUtils.copyProperties(reqDto, ruleReqDto);
        // copyProperties copies the same-named properties, such as orderNo, examPass and
        // protocolRuleId, into the judge request.
        ProductProtocolRuleRespDto ruleRespDto = judgeRule(ruleReqDto);

        String corpId = currentUser.getCorpId();
        UserRoleRespDto curRole = currentUser.getCurRole();
        Assert.isTrue(curRole != null, "当前用户角色为空");
        // [课程顾问（分校）,课程顾问（总部）,课程主管,营销主管] 4个角色都可以发起申请
        if (!START_ROLES.contains(curRole.getRoleName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "【课程顾问（分校）】/【课程顾问（总部）】/课程主管/营销主管角色的用户才能录成绩");
        }

        Order order = orderMapper.selectByCode(currentUser.getCorpId(), reqDto.getOrderNo());
        // 0 means no rule, and the rule block below runs only for a positive id. A rule id in the
        // request overrides the judged one: judged 12 and requested 14 gives 14.
        Long protocolRuleId = 0L;
        if (Objects.nonNull(ruleRespDto)) {
            protocolRuleId = ruleRespDto.getId();
        }
        if (reqDto.getProtocolRuleId() != null) {
            protocolRuleId = reqDto.getProtocolRuleId();
        }

        // 申请状态的初始化，满足条件时直接审批通过，不用再跑工作流
        OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(corpId, order.getId());
        // 0 is the starting status. Only the two checks below change it, to PASSED, and a PASSED
        // score skips the approval at the end.
        Integer approveStatus = 0;
        Order primaryOrder = order;
        // First auto-pass case: the order has a protocol rule record, its protocol is a down-pay
        // protocol, the exam was passed, and the record's action is supply or payment.
        if (orderProtocolRule != null
                && ProtocolCodeEnum.isDownPayProtocol(primaryOrder.getProtocolCode())
                && reqDto.getExamPass()
                && (orderProtocolRule.getAction().equals(ActionEnum.supply.name())
                || orderProtocolRule.getAction().equals(ActionEnum.payment.name()))) {
            approveStatus = ApproveStatusEnum.PASSED.getValue();
        }
        // Second auto-pass case: protocol F on a main order, whatever the exam result.
        if (primaryOrder.getProtocolCode().equals(ProtocolCodeEnum.F.name()) && StringUtils.isBlank(primaryOrder.getProtocolOrderNo())) {
            approveStatus = ApproveStatusEnum.PASSED.getValue();
        }

        OrderCourseScore orderCourseScore;
        // Without a scoreId a new row is created. The order must have no score yet, and course,
        // product, rule id and status are filled from the order before the insert.
        if (Objects.isNull(reqDto.getScoreId())) {
            // 检查是否录入过
            boolean hasScore = orderCourseScoreMapper.checkHasScore(currentUser.getCorpId(), order.getId());
            Assert.isTrue(!hasScore, "订单" + order.getOrderNo() + "成绩已存在，请勿重复录入");
            // 保存
            // 课程id
            OrderCourse orderCourse = orderCourseMapper.selectByOrderId(currentUser.getCorpId(), order.getId());
            Product product = productMapper.selectById(currentUser.getCorpId(), orderCourse.getProductId());
            orderCourseScore = reqDto.toEntity(currentUser);
            orderCourseScore.setOrderId(order.getId());
            orderCourseScore.setCourseId(orderCourse.getCourseId());
            orderCourseScore.setProductId(orderCourse.getProductId());
            orderCourseScore.setProductTypeCode(product.getProductTypeCode());
            orderCourseScore.setProtocolRuleId(protocolRuleId);
            orderCourseScore.setApproveStatus(approveStatus);
            if (StringUtils.isNotBlank(reqDto.getExamTypeText())) {
                orderCourseScore.setExamTypeText(reqDto.getExamTypeText());
            }
            orderCourseScoreMapper.insert(orderCourseScore);
        } else {
            // With a scoreId, only the pass flag, score, first attachment, updater, approval
            // number and status are rewritten. protocolRuleId is not rewritten here, so
            // handleScoreAdd below reads the rule id already stored on the row, while the local
            // protocolRuleId only decides whether it runs. approveNo is emptied until applyEvent
            // stores a new approval number.
            orderCourseScore = orderCourseScoreMapper.selectByPrimaryKey(reqDto.getScoreId());
            Assert.notNull(orderCourseScore, "请求参数不合法");
            orderCourseScore.setExamPass(reqDto.getExamPass());
            orderCourseScore.setExamScore(reqDto.getExamScore());
            orderCourseScore.setAttachment1Url(reqDto.getAttachment1Url());
            orderCourseScore.setAttachment1Name(reqDto.getAttachment1Name());
            orderCourseScore.setUpdateBy(currentUser.getId());
            orderCourseScore.setUpdateTime(new Date());
            orderCourseScore.setApproveNo("");
            orderCourseScore.setApproveStatus(approveStatus);
            orderCourseScoreMapper.updateByPrimaryKey(orderCourseScore);
        }
        // The protocol order is the order itself when it has no protocol order number, otherwise
        // the order that number names. The rule detail is then read for that order's product and
        // protocol code.
        if (protocolRuleId > 0) {
            Order protocolOrder = order;
            if (StringUtils.isNotEmpty(order.getProtocolOrderNo())) {
                protocolOrder = orderMapper.selectByCode(orderCourseScore.getCorpId(), order.getProtocolOrderNo());
            }
            OrderCourse protocolOrderCourse = orderCourseMapper.selectByOrderId(orderCourseScore.getCorpId(),
                    protocolOrder.getId());
            ProductProtocolRuleRespDto productProtocolRuleRespDto = productProtocolRuleService.detailOnlyAmount(
                    orderCourseScore.getCorpId(), protocolOrderCourse.getProductId(), protocolOrder.getProtocolCode(),
                    orderCourseScore.getProtocolRuleId());
            // A null detail means no detail exists for this product, protocol code and rule. The
            // exception rolls back the whole transaction.
            if (productProtocolRuleRespDto == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前订单与成绩结果不匹配，请选择正确的成绩结果");
            }
            // 处理成绩，并改变订单协议关联关系
            orderProtocolRuleService.handleScoreAdd(protocolOrder, productProtocolRuleRespDto);
        }

        // Only scores that carry a pass flag and were not auto-passed start an approval.
        // applyEvent then writes the approval number and IN_APPROVAL to the same row.
        if (Objects.nonNull(reqDto.getExamPass()) && approveStatus != ApproveStatusEnum.PASSED.getValue()) {
            applyEvent(orderCourseScore, currentUser);
        }
        return reqDto.getOrderNo();
    }

    /**
     * Builds the judging input for an order and returns the matched rule's detail, or null.
     * Without a preset rule id, the order must have no refund and no score yet. An order that is
     * not fully paid must count as down-paid for orderProtocolRuleService. Protocol fields come
     * from the order when it is a main order, otherwise from its protocol order, and a completed
     * price-spread record may then replace the rule amount.
     */
    @Override
    public ProductProtocolRuleRespDto judgeRule(ScoreJudgeRuleReqDto reqDto) {
        reqDto.validateParam();

        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Order order = orderMapper.selectByCode(currentUser.getCorpId(), reqDto.getOrderNo());

        if (reqDto.getProtocolRuleId() == null) {
            // Any refund status other than NONE rejects the order.
            Assert.isTrue(order.getRefundStatus() == RefundStatusEnum.NONE.getValue(), "订单发生退转操作，不能录入成绩");
            OrderCourseScore existOcs = orderCourseScoreMapper.selectByOrderId(currentUser.getCorpId(),
                    order.getId());
            Assert.isNull(existOcs, "已存在成绩，不可重复录入");
        }

        ExamScoreDto examScoreDto = new ExamScoreDto();
        examScoreDto.setCorpId(currentUser.getCorpId());
        examScoreDto.setExamPass(reqDto.getExamPass());
        if (reqDto.getProtocolRuleId() != null) {
            examScoreDto.setJudgingProtocolRuleId(reqDto.getProtocolRuleId());
        }

        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(currentUser.getCorpId(), order.getId());
        Product product = productMapper.selectById(currentUser.getCorpId(), orderCourse.getProductId());
        examScoreDto.setProductTypeCode(product.getProductTypeCode());

        // The payment check comes before the hasRule test, so an unpaid order fails here even when
        // its protocol has no rules.
        if (order.getPayStatus() != PayStatusEnum.PAID.getValue()) {
            // 如果已完成有效的定金或半款时
            Assert.isTrue(orderProtocolRuleService.downPaid(order), "订单未完成支付，不能录入成绩");
        }
        String orderNo = order.getOrderNo();
        if (StringUtils.isEmpty(order.getProtocolOrderNo())) {
            // A main order whose protocol code has no rules gets null without running applyJudge
            // or the price-spread lookup.
            if (!ProtocolCodeEnum.hasRule(order.getProtocolCode())) {
                return null;
            }
            examScoreDto.setProtocolCode(order.getProtocolCode());
            examScoreDto.setProtocolProductId(orderCourse.getProductId());
            examScoreDto.setProtocolOrderId(order.getId());
            examScoreDto.setProtocolOrderCreateTime(order.getCreateTime());
        } else {
            Order protocolOrder = orderMapper.selectByCode(currentUser.getCorpId(), order.getProtocolOrderNo());
            OrderCourse protocolOrderCourse = orderCourseMapper.selectByOrderId(currentUser.getCorpId(),
                    protocolOrder.getId());
            examScoreDto.setProtocolCode(protocolOrder.getProtocolCode());
            examScoreDto.setProtocolProductId(protocolOrderCourse.getProductId());
            examScoreDto.setProtocolOrderId(protocolOrder.getId());
            examScoreDto.setProtocolOrderCreateTime(protocolOrder.getCreateTime());
            // From here on, orderNo is the protocol order's number, which keys the price-spread
            // lookup below.
            orderNo = protocolOrder.getOrderNo();
        }
        ProductProtocolRuleRespDto productProtocolRuleRespDto = applyJudge(examScoreDto);
        // 查询最新的结转ID
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), orderNo);
        if (priceSpreadId == null) {
            // 该订单没有发生过退转，直接返回
            return productProtocolRuleRespDto;
        } else {
            // 判断是否调整了金额
            if (productProtocolRuleRespDto != null) {
                OrderProductProtocolRule orderProductProtocolRule = orderProductProtocolRuleMapper.
                        selectByPriceSpreadIdAndProtocolRuleId(priceSpreadId, productProtocolRuleRespDto.getId());
                if (orderProductProtocolRule != null) {
                    // The adjusted amount is stored as text, so dataValue "1500" sets amount 1500.
                    // Non-numeric text makes Long.parseLong throw NumberFormatException and fails
                    // the call.
                    productProtocolRuleRespDto.setAmount(Long.parseLong(orderProductProtocolRule.getDataValue()));
                }
            }
            return productProtocolRuleRespDto;
        }
    }


    /**
     * Approval callback keyed by corp and approval number. An unknown number is logged and
     * ignored. Any status is stored as given, together with the current time. Only PASSED with a
     * positive rule id goes on to read the rule action for the protocol order.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        log.info("updateApproveStatus,corpId:{},spNo:{},spStatus:{}", corpId, spNo, spStatus);

        // 更新订单审批
        OrderCourseScore orderCourseScore = orderCourseScoreMapper.selectByCorpIdAndSpNo(corpId, spNo);
        if (Objects.isNull(orderCourseScore)) {
            log.info("根据corpId:{}, spNo:{}未查询到记录", corpId, spNo);
            return;
        }
        orderCourseScore.setApproveStatus(spStatus);
        orderCourseScore.setApproveTime(new Date());
        orderCourseScoreMapper.updateByPrimaryKey(orderCourseScore);

        // 审批通过，处理订单相关操作
        if (ApproveStatusEnum.PASSED.getValue() == spStatus && orderCourseScore.getProtocolRuleId() > 0) {
            Order order = orderMapper.selectById(orderCourseScore.getCorpId(), orderCourseScore.getOrderId());
            Order protocolOrder = order;
            if (StringUtils.isNotEmpty(order.getProtocolOrderNo())) {
                protocolOrder = orderMapper.selectByCode(orderCourseScore.getCorpId(), order.getProtocolOrderNo());
            }
            OrderCourse protocolOrderCourse = orderCourseMapper.selectByOrderId(orderCourseScore.getCorpId(),
                    protocolOrder.getId());
            log.info("updateApproveStatus order.orderNo:{}, protocolOrder.orderNo:{}, protocolRuleId:{}",
                    order.getOrderNo(), protocolOrder.getOrderNo(), orderCourseScore.getProtocolRuleId());
            ProductProtocolRuleRespDto ruleRespDto = productProtocolRuleService.detailOnlyAmount(orderCourseScore.getCorpId(),
                    protocolOrderCourse.getProductId(), protocolOrder.getProtocolCode(), orderCourseScore.getProtocolRuleId());
            // ruleRespDto is dereferenced directly, so the stored rule must still have a detail
            // for the protocol order's product and code.
            String action = ruleRespDto.getAction();
            log.info("order.orderNo:{}, protocolOrder.orderNo:{}, action:{}", order.getOrderNo(), protocolOrder.getOrderNo(), action);
            // Copied into an effectively final variable because protocolOrder is reassigned above
            // and the lambda cannot capture it.
            Order finalProtocolOrder = protocolOrder;
            // Fee carrying runs on a new thread, outside this transaction. Its exceptions are only
            // logged, so a failed carry leaves the status update in place. Carrying happens for
            // settle, or for paymentRemain when the pay status read here is PAID.
            new Thread(() -> {
                if (ActionEnum.settle.name().equals(action) ||
                        (ActionEnum.paymentRemain.name().equals(action) &&
                                (PayStatusEnum.PAID.getValue() == finalProtocolOrder.getPayStatus()))) {
                    // 结算或已付清的尾款规则，结转订单费用
                    try {
                        financeService.carryFeeByScore(finalProtocolOrder);
                    } catch (Exception ex) {
                        log.error("录完成绩，结转订单orderNo:{}的费用发生异常:", finalProtocolOrder.getOrderNo(), ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Gives a failed score of 0 to paid orders without a score under a recruit code, under two
     * conditions. The batch must hold as many interview scores for that code as the code's recruit
     * count. The order's student must also not be named in any batch interview score. Each
     * interview score is marked processed after its orders are tried, whether or not any order got
     * a score.
     */
    @Override
    public void generateFailedScoreByInterviewScore(GenerateScoreRecordReqDto reqDto) {
        reqDto.validateParams();
        String corpId = reqDto.getCorpId();
        Set<Long> ids = Sets.newHashSet();
        // A null id set becomes an empty set before the query.
        if (reqDto.getIds() != null) {
            ids = reqDto.getIds();
        }
        List<InterviewScore> unProcessedInterviewScoreList = interviewScoreMapper.queryUnProcessedList(corpId, ids);
        // The counts cover only this batch, so restricting ids changes which recruit codes reach
        // their recruit count.
        Map<String, Integer> recruitCode2StudentCountMap =
                unProcessedInterviewScoreList.stream().collect(Collectors.groupingBy(InterviewScore::getRecruitCode,
                        Collectors.summingInt(s -> 1)));
        Map<String, Integer> studentName2StudentCountMap =
                unProcessedInterviewScoreList.stream().collect(Collectors.groupingBy(InterviewScore::getStudentName,
                        Collectors.summingInt(s -> 1)));
        if (CollectionUtils.isNotEmpty(unProcessedInterviewScoreList)) {
            log.info("start match interview score 开始匹配面试成绩");
            for (InterviewScore interviewScore : unProcessedInterviewScoreList) {
                // Orders are matched by recruit code only, with no student-name filter, plus the
                // fixed exam-type code SK and exam period.
                OrderQuery query = new OrderQuery();
                query.setCorpId(reqDto.getCorpId());
                query.setJoinProduct(true);
                query.setExamPeriod("2024");
                query.setExamTypeCode("SK");
                query.setJoinPosition(true);
                query.setJoinStudent(true);
                query.setRecruitCode(interviewScore.getRecruitCode());
                List<OrderQueryResult> orderQueryResultList =
                        orderMapper.queryListByPositionCodeAndStudentName(query);
                if (CollectionUtils.isNotEmpty(orderQueryResultList)) {
                    Set<String> orderNos =
                            orderQueryResultList.stream().map(Order::getOrderNo).collect(Collectors.toSet());
                    // One query fetches the scores of all matched orders. Grouping them by order
                    // number lets each order be tested without another call.
                    List<ScoreResult> scoreResultList = orderCourseScoreMapper.selectByMainOrderNos(corpId, orderNos);
                    Map<String, List<ScoreResult>> orderNo2scoreResultListMap =
                            scoreResultList.stream().collect(Collectors.groupingBy(ScoreResult::getOrderNo));

                    for (OrderQueryResult order : orderQueryResultList) {
                        // 未付全款且未完成定金支付的订单跳过
                        if (!(order.getPayStatus() == PayStatusEnum.PAID.getValue() ||
                                downPaid(corpId, order.getId()))) {
                            log.info("order should not add score:{}, {}", order.getOrderNo(),
                                    interviewScore.getStudentName());
                            continue;
                        }
                        List<ScoreResult> scoreResults = orderNo2scoreResultListMap.get(order.getOrderNo());
                        if (CollectionUtils.isNotEmpty(scoreResults)) {
                            log.info("order already has score:{}", order.getOrderNo());
                            continue;
                        }
                        // Example: recruit code R with recruit count 3 and three batch interview
                        // scores for R qualifies its orders, as long as the order's student name
                        // appears in no batch interview score. With only two scores for R, no
                        // order gets a failed score. Objects.equals compares the values and is
                        // false when the recruit count is null.
                        if (Objects.equals(recruitCode2StudentCountMap.getOrDefault(interviewScore.getRecruitCode(), 0),
                                interviewScore.getRecruitCount())
                                && (studentName2StudentCountMap.get(order.getStudentName()) == null)) {
                            log.info("recruit failed met orderNo:{}, recruitCode: {}", order.getOrderNo(),
                                    interviewScore.getRecruitCode());
                            // 满足要求
                            ScoreAddReqDto scoreAddReqDto = new ScoreAddReqDto();
                            scoreAddReqDto.setExamScore(new BigDecimal(0));
                            scoreAddReqDto.setOrderNo(order.getOrderNo());
                            scoreAddReqDto.setExamPass(false);
                            try {
                                // 直接录入未通过成绩
                                transactionTemplate.execute(status -> addByInterviewScore(scoreAddReqDto, interviewScore));
                            } catch (Exception e) {
                                log.info("录入录取失败成绩异常: 成绩ID：{}, 订单ID: {}", interviewScore.getId(),
                                        order.getId());
                            }
                        } else {
                            log.info("order should not add failed score:{}, recruitCode:{}", order.getOrderNo(),
                                    interviewScore.getRecruitCode());
                        }
                    }
                } else {
                    log.info("can not find match interview score order:{}, {}", interviewScore.getStudentName(),
                            interviewScore.getRecruitCode());
                }
                // Marked processed even when no order matched or every add failed.
                interviewScore.setIsProcessed(true);
                interviewScore.setUpdateTime(new Date());
                interviewScoreMapper.updateByPrimaryKey(interviewScore);
            }
            log.info("end match interview score 结束匹配面试成绩");
        } else {
            log.info("没有找到待匹配的成绩");
        }
    }

    /**
     * Gives a passing score equal to the interview's mScore to every paid order without a score
     * that matches both student name and recruit code. It uses the same fixed exam filters as the
     * failed-score batch, with no recruit-count condition.
     */
    @Override
    public void generateScoreByInterviewScore(GenerateScoreRecordReqDto reqDto) {
        reqDto.validateParams();
        String corpId = reqDto.getCorpId();
        Set<Long> ids = Sets.newHashSet();
        if (reqDto.getIds() != null) {
            ids = reqDto.getIds();
        }
        List<InterviewScore> unProcessedInterviewScoreList = interviewScoreMapper.queryUnProcessedList(corpId, ids);
        if (CollectionUtils.isNotEmpty(unProcessedInterviewScoreList)) {
            log.info("start match interview score 开始匹配面试成绩");
            for (InterviewScore interviewScore : unProcessedInterviewScoreList) {
                OrderQuery query = new OrderQuery();
                query.setCorpId(reqDto.getCorpId());
                // Unlike the failed-score batch, the student name narrows the match, so only that
                // student's orders under the recruit code are scored.
                query.setStudentName(interviewScore.getStudentName());
                query.setJoinProduct(true);
                query.setExamPeriod("2024");
                query.setExamTypeCode("SK");
                query.setJoinStudent(true);
                query.setJoinPosition(true);
                query.setRecruitCode(interviewScore.getRecruitCode());
                List<OrderQueryResult> orderQueryResultList = orderMapper.queryListByPositionCodeAndStudentName(query);
                if (CollectionUtils.isNotEmpty(orderQueryResultList)) {
                    Set<String> orderNos =
                            orderQueryResultList.stream().map(Order::getOrderNo).collect(Collectors.toSet());
                    List<ScoreResult> scoreResultList = orderCourseScoreMapper.selectByMainOrderNos(corpId, orderNos);
                    Map<String, List<ScoreResult>> orderNo2scoreResultListMap =
                            scoreResultList.stream().collect(Collectors.groupingBy(ScoreResult::getOrderNo));

                    for (OrderQueryResult order : orderQueryResultList) {
                        // 未付全款且未完成定金支付的订单跳过
                        if (!(order.getPayStatus() == PayStatusEnum.PAID.getValue() ||
                                downPaid(corpId, order.getId()))) {
                            log.info("order should not add score:{}, {}", order.getOrderNo(),
                                    interviewScore.getStudentName());
                            continue;
                        }
                        List<ScoreResult> scoreResults = orderNo2scoreResultListMap.get(order.getOrderNo());
                        if (CollectionUtils.isNotEmpty(scoreResults)) {
                            log.info("order already has score:{}", order.getOrderNo());
                            continue;
                        }
                        // 满足要求
                        ScoreAddReqDto scoreAddReqDto = new ScoreAddReqDto();
                        scoreAddReqDto.setExamScore(interviewScore.getMScore());
                        scoreAddReqDto.setOrderNo(order.getOrderNo());
                        scoreAddReqDto.setExamPass(true);
                        try {
                            // 直接录入成绩通过
                            transactionTemplate.execute(status -> addByInterviewScore(scoreAddReqDto, interviewScore));
                        } catch (Exception e) {
                            log.info("录入成绩失败: 成绩ID：{}, 订单ID: {}", interviewScore.getId(), order.getId());
                        }
                    }
                } else {
                    log.info("can not find match interview score order:{}, {}", interviewScore.getStudentName(),
                            interviewScore.getRecruitCode());
                }
                interviewScore.setIsProcessed(true);
                interviewScore.setUpdateTime(new Date());
                interviewScoreMapper.updateByPrimaryKey(interviewScore);
            }
            log.info("end match interview score 结束匹配面试成绩");
        } else {
            log.info("没有找到待匹配的成绩");
        }
    }

    @Override
    public void autoApproveByGenerateScoreRecord() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        String corpId = currentUser.getCorpId();
        List<OrderCourseScore> orderCourseScoreList = orderCourseScoreMapper.selecByGenerateAndUnApproved(corpId);
        if (CollectionUtils.isNotEmpty(orderCourseScoreList)) {
            log.info("自动审批成绩开始");
            for (OrderCourseScore orderCourseScore: orderCourseScoreList) {
                log.info("自动审批成绩: 单号: {}, orderId: {}", orderCourseScore.getApproveNo(), orderCourseScore.getOrderId());
                updateApproveStatus(corpId, orderCourseScore.getApproveNo(), ApproveStatusEnum.PASSED.getValue());
            }
            log.info("自动审批成绩结束");
        } else {
            log.info("没有找到系统自动生成且没有审批的订单");
        }
    }


    /**
     * Interview-score counterpart of add, with no role check and no approval. judgeRule reads the
     * order under the logged-in user's corp while the rest uses the interview score's corp, so
     * callers need a current user of the same corp. The batch callers set no rule id, so
     * judgeRule's refund and existing-score assertions apply, and their exceptions reach the
     * callers' logging.
     */
    @Transactional
    public String addByInterviewScore(ScoreAddReqDto reqDto, InterviewScore interviewScore) {
        reqDto.validateParam();

        ScoreJudgeRuleReqDto ruleReqDto = new ScoreJudgeRuleReqDto();
        String corpId = interviewScore.getCorpId();
        BeanUtils.copyProperties(reqDto, ruleReqDto);
        ProductProtocolRuleRespDto ruleRespDto = judgeRule(ruleReqDto);

        // Built with id -1 and the interview score's corp and biz for toEntity. No role or wework
        // id is set on it.
        CurrentUserInfo currentUser = new CurrentUserInfo();
        currentUser.setId(-1L);
        currentUser.setCorpId(corpId);
        currentUser.setBizId(interviewScore.getBizId());
        Order order = orderMapper.selectByCode(corpId, reqDto.getOrderNo());
        Long protocolRuleId = 0L;
        if (Objects.nonNull(ruleRespDto)) {
            protocolRuleId = ruleRespDto.getId();
        }

        // For a code in specialProcessInterviewScoreProtocolSet, the judged rule is replaced by a
        // fixed id picked by code and pass flag; for example, Z gives 36 on a pass and 37 on a
        // fail. Codes outside the set keep the judged id, or 0.
        if (specialProcessInterviewScoreProtocolSet.contains(order.getProtocolCode())) {
            if (order.getProtocolCode().equals("Z")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 36L;
                } else {
                    protocolRuleId = 37L;
                }
            } else if (order.getProtocolCode().equals("Q")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 8L;
                } else {
                    protocolRuleId = 7L;
                }
            } else if (order.getProtocolCode().equals("JQ")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 107L;
                } else {
                    protocolRuleId = 106L;
                }
            } else if (order.getProtocolCode().equals("JZ")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 112L;
                } else {
                    protocolRuleId = 113L;
                }
            } else if (order.getProtocolCode().equals("C")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 54L;
                } else {
                    protocolRuleId = 53L;
                }
            } else if (order.getProtocolCode().equals("D")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 18L;
                } else {
                    protocolRuleId = 17L;
                }
            } else if (order.getProtocolCode().equals("DK")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 116L;
                } else {
                    protocolRuleId = 115L;
                }
            } else if (order.getProtocolCode().equals("P")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 89L;
                } else {
                    protocolRuleId = 88L;
                }
            } else if (order.getProtocolCode().equals("S")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 16L;
                } else {
                    protocolRuleId = 15L;
                }
            } else if (order.getProtocolCode().equals("G")) {
                if (reqDto.getExamPass()) {
                    protocolRuleId = 24L;
                } else {
                    protocolRuleId = 23L;
                }
            }
        }

        OrderCourseScore orderCourseScore = new OrderCourseScore();
        // 课程id
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(currentUser.getCorpId(), order.getId());
        Product product = productMapper.selectById(currentUser.getCorpId(), orderCourse.getProductId());
        // 不是省考或国考的订单不录入成绩
        if (!product.getExamTypeCode().equals("GK") && !product.getExamTypeCode().equals("SK")) {
            log.info("不是省考也不是国考订单，没有录成绩: {}", reqDto.getOrderNo());
            return reqDto.getOrderNo();
        }

        // 检查是否录入过
        boolean hasScore = orderCourseScoreMapper.checkHasScore(currentUser.getCorpId(), order.getId());
        if (!hasScore) {
            // 保存
            orderCourseScore = reqDto.toEntity(currentUser);
            orderCourseScore.setOrderId(order.getId());
            orderCourseScore.setCourseId(orderCourse.getCourseId());
            orderCourseScore.setProductId(orderCourse.getProductId());
            orderCourseScore.setProductTypeCode(product.getProductTypeCode());
            orderCourseScore.setProtocolRuleId(protocolRuleId);
            // No OA approval is started for generated scores. A random 32-character hex id fills
            // approveNo, and the row waits in IN_APPROVAL until autoApproveByGenerateScoreRecord
            // passes it by that id.
            String requestId = UUID.randomUUID().toString().replace("-", "");
            orderCourseScore.setApproveNo(requestId);
            orderCourseScore.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            // The stored score is the interview's mScore on a pass and 0 on a fail, replacing
            // whatever toEntity copied from the request.
            if (reqDto.getExamPass()) {
                orderCourseScore.setExamScore(interviewScore.getMScore());
            } else {
                orderCourseScore.setExamScore(new BigDecimal(0));
            }
            orderCourseScore.setExamPass(reqDto.getExamPass());
            log.info("add score by interview score orderNo:{}, result:{}, score: {}", reqDto.getOrderNo(),
                    reqDto.getExamPass(), reqDto.getExamScore());
            orderCourseScoreMapper.insert(orderCourseScore);
        }

        // 处理成绩，并改变订单协议关联关系
        if (protocolRuleId > 0) {
            Order protocolOrder = order;
            if (StringUtils.isNotEmpty(order.getProtocolOrderNo())) {
                protocolOrder = orderMapper.selectByCode(orderCourseScore.getCorpId(), order.getProtocolOrderNo());
            }
            OrderCourse protocolOrderCourse = orderCourseMapper.selectByOrderId(orderCourseScore.getCorpId(),
                    protocolOrder.getId());
            ProductProtocolRuleRespDto productProtocolRuleRespDto = productProtocolRuleService.detailOnlyAmount(
                    orderCourseScore.getCorpId(), protocolOrderCourse.getProductId(), protocolOrder.getProtocolCode(),
                    orderCourseScore.getProtocolRuleId());
            orderProtocolRuleService.handleScoreAdd(protocolOrder, productProtocolRuleRespDto);
        }
        return reqDto.getOrderNo();
    }

    /**
     * True only when the order has a protocol rule record whose down-pay protocol flag and
     * down-paid flag are both true. The batch methods use this check, while judgeRule uses
     * orderProtocolRuleService.downPaid.
     */
    private boolean downPaid(String corpId, Long orderId) {
        OrderProtocolRule opr = orderProtocolRuleMapper.selectByOrderId(corpId, orderId);
        return Objects.nonNull(opr) && opr.getDownPayProtocol() && opr.getDownPaid();
    }

    /**
     * Starts the score approval with two steps: 课程顾问（内勤岗） first, then 总部财务. The initiator is
     * notified, and when the initiator is a 课程顾问（分校）, the linked cc users are notified too. Form
     * values come from the order, student, course, product and exam type, matched to template
     * controls by title. On success, the returned approval number and IN_APPROVAL are written to
     * the score row.
     */
    private void applyEvent(OrderCourseScore orderCourseScore, CurrentUserInfo userInfo) {
        String weworkUserId = userInfo.getWeworkUserId();
        if (StringUtils.isBlank(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，暂不能发起审批流程");
        }
        // 查询审批模板
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(),
                FlowTemplateTypeEnum.RECORD_SCORE.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置成绩审批模板，暂不能成绩审批流程");
        }
        // The query covers all APPROVE_ROLES, but only 课程顾问（内勤岗） and 总部财务 serve as approvers
        // below. Each of the two must have at least one member, or the request fails before any
        // remote call.
        Map<String, List<String>> roleName2WeworkUserIdsMap =
                scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(), APPROVE_ROLES);
        if (MapUtils.isEmpty(roleName2WeworkUserIdsMap)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置成绩审批的用户");
        }
        // 【第一步审批人】课程顾问（内勤岗） 非或签
        if (CollectionUtils.isEmpty(roleName2WeworkUserIdsMap.get("课程顾问（内勤岗）"))) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到 课程顾问（内勤岗）");
        }
        Set<String> courseConsultants = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(roleName2WeworkUserIdsMap.get("课程顾问（内勤岗）"))) {
            courseConsultants.addAll(roleName2WeworkUserIdsMap.get("课程顾问（内勤岗）"));
        }
        // 【第二步审批人】总部财务 非或签
        if (CollectionUtils.isEmpty(roleName2WeworkUserIdsMap.get("总部财务"))) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【总部财务】角色的用户");
        }

        Set<String> ccWeworkUserIds = Sets.newHashSet();
        // Cc users are collected only when the initiator's current role is 课程顾问（分校）, through a
        // lookup tied to that user's id and CC_ROLES.
        if ("课程顾问（分校）".equals(userInfo.getCurRole().getRoleName())) {
            // 【抄送人】发起人为课程顾问（分校）时，抄送招生主管和分校校长
            Map<String, List<String>> ccRoleName2WeworkUserIdsMap =
                    scrmUserService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(userInfo.getCorpId(), userInfo.getId(),
                            CC_ROLES);
            if (MapUtils.isNotEmpty(ccRoleName2WeworkUserIdsMap)) {
                for (String roleName : CC_ROLES) {
                    if (CollectionUtils.isNotEmpty(ccRoleName2WeworkUserIdsMap.get(roleName))) {
                        ccWeworkUserIds.addAll(ccRoleName2WeworkUserIdsMap.get(roleName));
                    }
                }
            }
        }
        String corpId = orderCourseScore.getCorpId();
        // 查询订单信息及学员信息
        OrderQueryResult orderQueryResult =
                orderMapper.selectOrderCourseById(corpId, orderCourseScore.getOrderId());
        Student student =
                studentMapper.selectByCorpIdAndMobile(corpId, orderQueryResult.getMobile());
        CourseQueryResult course = courseMapper.selectById(corpId, orderQueryResult.getCourseId());
        Product product = productMapper.selectById(corpId, orderQueryResult.getProductId());
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, product.getExamTypeCode());

        Map<String, String> protocolCode2NameMap = corpProtocolMapper.selectCodeAndNameByCorpId(userInfo.getCorpId());
        try {
            // Parses the stored template JSON. Its controls decide which form fields are sent.
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(),
                    TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();

            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // Set to zero while the request lists the node approvers itself.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);

            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            // 【第一步审批人】课程顾问（内勤岗） 非或签
            NodeApprover firstApprover = new NodeApprover();
            // Both nodes use attr 1, matching the 非或签 notes, and each node carries its own
            // approver set.
            firstApprover.setAttr(1);
            firstApprover.setUserId(courseConsultants);
            nodeApprovers.add(firstApprover);
            // 【第二步审批人】总部财务 非或签
            NodeApprover secondApprover = new NodeApprover();
            secondApprover.setAttr(1);
            secondApprover.setUserId(Sets.newHashSet(roleName2WeworkUserIdsMap.get("总部财务")));
            nodeApprovers.add(secondApprover);

            // 通知申请人及抄送人
            List<String> notifiers = new ArrayList<>();
            notifiers.add(weworkUserId);
            applyEventReq.setNotifyType(1);
            // 【抄送人】招生主管、分校校长
            if (CollectionUtils.isNotEmpty(ccWeworkUserIds)) {
                notifiers.addAll(Lists.newArrayList(ccWeworkUserIds));
            }
            applyEventReq.setNotifyer(notifiers);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            String mediaId = "";
            // The attachment is uploaded once before the loop, so every 附件 control reuses the same
            // media id. Without an attachment URL the id stays empty and an empty file list is
            // sent.
            if (StringUtils.isNotBlank(orderCourseScore.getAttachment1Url())) {
                mediaId = getMediaId(token, orderCourseScore.getAttachment1Url(), "file");
            }
            // Every control gets a Content with its id and type Text, and its value is chosen by
            // the first title text. A control with any other title is sent with an empty Value.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                Value value = new Value();
                if (control.getProperty().getTitle().get(0).getText().equals("学员")) {
                    // student is dereferenced, so a student must exist for the order's mobile
                    // number within the corp.
                    value.setText(student.getStudentName() + "(" +
                            student.getMobile() + ")");
                } else if (control.getProperty().getTitle().get(0).getText().equals("订单")) {
                    value.setText(orderQueryResult.getOrderNo());
                } else if (control.getProperty().getTitle().get(0).getText().equals("课程")) {
                    value.setText(course.getCourseName());
                } else if (control.getProperty().getTitle().get(0).getText().equals("考试类型")) {
                    if (examType == null) {
                        value.setText("");
                    } else {
                        value.setText(examType.getExamTypeName());
                    }
                } else if (control.getProperty().getTitle().get(0).getText().equals("协议名称")) {
                    // The name is looked up by the score product's protocol code, not by the
                    // protocol order's code.
                    value.setText(protocolCode2NameMap.get(product.getProtocolCode()));
                } else if (control.getProperty().getTitle().get(0).getText().equals("成绩")) {
                    // examTypeText is used when present. Otherwise product type M reads as an
                    // interview pass or fail, and any other type as a written-test pass or fail.
                    if (StringUtils.isNotBlank(orderCourseScore.getExamTypeText())) {
                        value.setText(orderCourseScore.getExamTypeText());
                    } else if (product.getProductTypeCode().equals("M")) {
                        value.setText(orderCourseScore.getExamPass() ? "面试通过" : "面试未通过");
                    } else {
                        value.setText(orderCourseScore.getExamPass() ? "笔试通过" : "笔试未通过");
                    }
                } else if (control.getProperty().getTitle().get(0).getText().equals("分数")) {
                    // A null score shows 未填写; otherwise the text is BigDecimal.toString of the
                    // stored value.
                    if (orderCourseScore.getExamScore() == null) {
                        value.setText("未填写");
                    } else {
                        value.setText(orderCourseScore.getExamScore().toString());
                    }
                } else if (control.getProperty().getTitle().get(0).getText().equals("附件")) {
                    // Only this title switches the control type to File.
                    content.setControl("File");
                    List<ApproveFile> files = new ArrayList<>();
                    ApproveFile approveFile = new ApproveFile();
                    if (StringUtils.isNotBlank(mediaId)) {
                        approveFile.setFileId(mediaId);
                        files.add(approveFile);
                    }
                    value.setFiles(files);
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            log.info("applyEventReq:{}", applyEventReq);
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            // The returned approval number replaces the row's approveNo, which ties the later
            // callback lookup by corp and number to this score.
            orderCourseScore.setApproveNo(applyEventResp.getSpNo());
            orderCourseScore.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderCourseScore.setUpdateBy(userInfo.getId());
            orderCourseScore.setUpdateTime(new Date());
            orderCourseScoreMapper.updateByPrimaryKey(orderCourseScore);

        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "发起成绩审批申请失败,请稍后重试");
        }
    }

    /**
     * 上传素材到企微
     *
     * @param token
     * @param url
     * @param type  文件类型
     * @return media_id
     */
    private String getMediaId(String token, String url, String type) {
        log.info("getMediaId, url:{}, type:{}", url, type);
        try {
            // Downloads the URL to a local File before uploading it. Download or upload failures
            // are logged and raised as a BusinessException, which applyEvent then replaces with
            // its own message.
            File file = DownloadUtils.loadFile(url, null);
            UploadMaterialResult resp = mediaApi.uploadMaterial(token, type, file);
            return resp.getMediaId();
        } catch (Exception ex) {
            log.error("上传素材到企微发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传素材到企微失败");
        }
    }
}
