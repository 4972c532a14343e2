/*
 * Builds the fixture that product tests share. setUpCorp takes a new number from a shared counter,
 * signs in a product-manager user under a corp named from that number, inserts the corp's business
 * unit and exam type, and looks up three seeded protocol rules. productReq then builds an
 * add-product request on protocol X whose codes, subject unit and rule ids all come from that
 * state, so setUpCorp must run first in each test. After each test the current user is replaced
 * with null.
 */
package cn.mirevo.trade.product;

import cn.mirevo.trade.dal.common.entity.BizUnit;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.ProtocolRule;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolRuleMapper;
import cn.mirevo.trade.sal.product.req.ProductAddReqDto;
import cn.mirevo.trade.sal.product.req.ProductProtocolRuleAddReqDto;
import cn.mirevo.trade.sal.product.service.ProductService;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.AfterEach;

import javax.annotation.Resource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rows every product-area test makes for itself: a fresh corp with a signed-in product manager, its business unit and
 * exam type. Protocols are the seeded reference data: X (down payment 先交, refund) and S (supply pool 赠送).
 */
abstract class ProductTestBase {

    /**
     * Starts from the clock's last 10^9 milliseconds times 1000, so separate runs usually begin at
     * different values; incrementAndGet gives each setUpCorp call in one JVM a distinct n, even
     * across threads.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L * 1000);

    @Resource
    protected ProductService productService;
    @Resource
    protected ProtocolRuleMapper protocolRuleMapper;
    @Resource
    protected BizUnitMapper bizUnitMapper;
    @Resource
    protected ExamTypeMapper examTypeMapper;

    /**
     * Set by setUpCorp and read by productReq; n serves as user id, biz id, corp-name suffix and
     * subject unit id.
     */
    protected long n;
    protected String corpId;
    protected CurrentUserInfo user;
    protected String protocolCode;
    protected ProtocolRule downPayRule;
    protected ProtocolRule supplyRule;
    protected ProtocolRule refundRule;

    /**
     * Signs in a product manager (产品主管) of a fresh corp and makes its reference rows.
     */
    protected void setUpCorp() {
        n = SEQ.incrementAndGet();
        corpId = "corp-prd-" + n;
        user = new CurrentUserInfo();
        user.setId(n);
        user.setBizId(n);
        user.setCorpId(corpId);
        user.setName("产品主管" + n);
        user.setWeworkUserId("wx-" + n);
        UserRoleRespDto role = new UserRoleRespDto();
        role.setRoleName("产品主管");
        user.setCurRole(role);
        LoginUtils.setCurrentUser(user);

        // The codes GK and SK inserted here are the ones productReq sends, so its request refers
        // to rows of this corp.
        BizUnit bizUnit = new BizUnit();
        bizUnit.setCorpId(corpId);
        bizUnit.setBizUnitCode("GK");
        bizUnit.setBizUnitName("公考");
        bizUnit.setStatus(1);
        bizUnitMapper.insertSelective(bizUnit);
        ExamType examType = new ExamType();
        examType.setCorpId(corpId);
        examType.setExamTypeCode("SK");
        examType.setExamTypeName("省考");
        examTypeMapper.insertSelective(examType);

        // Protocol X supplies the down-payment and refund rules; the supply rule is taken from
        // protocol S.
        protocolCode = "X";
        downPayRule = seededRule("X", "payment");
        refundRule = seededRule("X", "refund");
        supplyRule = seededRule("S", "supply");
    }

    /**
     * Runs after every test, so the user signed in by setUpCorp is not left as the current user
     * for the next test.
     */
    @AfterEach
    void signOut() {
        LoginUtils.setCurrentUser(null);
    }

    /**
     * The seeded rule of the protocol with that action (reference data of the schema, shared by all corps).
     */
    private ProtocolRule seededRule(String code, String action) {
        // Fetches all rules of the protocol and keeps the first one with the given action;
        // Optional.get throws NoSuchElementException when the seed has no such rule, which fails
        // setUpCorp.
        return protocolRuleMapper.selectListByQuery(code, null, null).stream()
                .filter(r -> action.equals(r.getAction())).findFirst().get();
    }

    /**
     * A product request on protocol X: price 10000.00 = 8000.00 + 2000.00, front money 1000.00, down payment 3000.00,
     * refund 5000.00.
     */
    protected ProductAddReqDto productReq(String name) {
        ProductAddReqDto req = new ProductAddReqDto();
        req.setName(name);
        req.setExamPeriod("2025");
        req.setBizUnitCode("GK");
        req.setExamTypeCode("SK");
        req.setProductTypeCode("B");
        req.setProtocolCode(protocolCode);
        req.setClassHour(10F);
        req.setDays(3F);
        req.setNights(2F);
        // Amounts are the javadoc figures times 10,000: 80_000_000 + 20_000_000 = 100_000_000
        // stands for 8000.00 + 2000.00 = 10000.00.
        req.setTuitionFee(80_000_000L);
        req.setExtraFee(20_000_000L);
        req.setPrice(100_000_000L);
        req.setFrontMoney(10_000_000L);
        req.setProvinceOfficeNodeId(7L);
        req.setSubjectUnitIds(Collections.singleton(n));
        List<ProductProtocolRuleAddReqDto> rules = new ArrayList<>();
        // Only the down-payment and refund rules get amounts; the supply rule looked up in
        // setUpCorp is not attached.
        rules.add(ruleReq(downPayRule.getId(), 30_000_000L));
        rules.add(ruleReq(refundRule.getId(), 50_000_000L));
        req.setProductProtocolRuleAddReqDtos(rules);
        return req;
    }

    protected static ProductProtocolRuleAddReqDto ruleReq(Long ruleId, Long amount) {
        ProductProtocolRuleAddReqDto ruleReq = new ProductProtocolRuleAddReqDto();
        ruleReq.setProtocolRuleId(ruleId);
        ruleReq.setAmount(amount);
        return ruleReq;
    }
}
