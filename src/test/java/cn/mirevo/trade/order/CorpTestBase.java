/*
 * Gives each JUnit test a fresh corp: before each test it signs in a new staff user whose id,
 * bizId and corp name come from one counter value, and inserts that corp's business unit; after
 * each test it clears the signed-in user. Subclasses then call the helpers to add pay channels, a
 * pay-center setting, corp settings and an approval template. These helpers read the user field,
 * so they only work inside a test, after signIn. configApproval stores the template both in the
 * database and through the OA API under one template id. await polls for results that arrive on
 * other threads.
 */
package cn.mirevo.trade.order;

import cn.mirevo.trade.dal.common.entity.BizUnit;
import cn.mirevo.trade.dal.common.entity.FlowTemplateConfig;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.entity.PaySetting;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateConfigMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.PaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A staff user of a fresh corp signed in, its business unit, pay channels and pay-center setting.
 */
abstract class CorpTestBase {

    /**
     * Static and atomic, so subclasses and threads in one JVM never get the same value.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() / 1000);

    @Resource
    protected BizUnitMapper bizUnitMapper;
    @Resource
    protected PayChannelMapper payChannelMapper;
    @Resource
    protected PaySettingMapper paySettingMapper;
    @Resource
    protected SettingMapper settingMapper;
    @Resource
    protected FlowTemplateConfigMapper flowTemplateConfigMapper;
    @Resource
    protected FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    protected OaApi oaApi;

    protected CurrentUserInfo user;
    protected String bizUnitCode;

    /**
     * Each call returns a new, larger number than any earlier call in this JVM.
     */
    protected static long fresh() {
        return SEQ.incrementAndGet();
    }

    /**
     * A mobile number no other test uses.
     */
    protected static String freshMobile() {
        // Zero-padded to nine digits, so the result always has 11 characters: a remainder of 42
        // gives "13000000042"; numbers clash only if two counter values share their remainder mod
        // 1,000,000,000.
        return "13" + String.format("%09d", fresh() % 1_000_000_000L);
    }

    /**
     * Waits (up to a minute) until the condition holds, for work done on a background thread or a listener.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms until the condition holds or 60 seconds pass, then checks once more,
        // so a condition that turns true at the last moment still passes; the condition runs many
        // times, so it must have no side effects.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200L);
        }
        assertTrue(condition.getAsBoolean(), "not reached in time");
    }

    @BeforeEach
    void signIn() {
        // The one counter value is user id, bizId and corp suffix, and the user's node id is one
        // more, e.g. 100 gives corp "corp-o2-100" and node 101.
        long bizId = fresh();
        user = new CurrentUserInfo();
        user.setId(bizId);
        user.setBizId(bizId);
        user.setCorpId("corp-o2-" + bizId);
        user.setName("课程顾问" + bizId);
        user.setWeworkUserId("ww-" + bizId);
        user.setUserNodeId(bizId + 1);
        // The role gets a name but no role id.
        UserRoleRespDto role = new UserRoleRespDto();
        role.setRoleName("课程顾问（总部）");
        user.setCurRole(role);
        LoginUtils.setCurrentUser(user);

        // Every test's corp gets the same code, kept in a field for subclasses.
        bizUnitCode = "GWY";
        BizUnit bizUnit = new BizUnit();
        bizUnit.setCorpId(user.getCorpId());
        bizUnit.setBizUnitCode(bizUnitCode);
        bizUnit.setBizUnitName("公务员");
        bizUnit.setStatus(1);
        bizUnitMapper.insertSelective(bizUnit);
    }

    @AfterEach
    void signOut() {
        // Clears the user so a later test on the same thread never runs as this test's user.
        LoginUtils.setCurrentUser(null);
    }

    /**
     * A pay channel of the corp: channelType 0 is collected offline, others go through the pay center.
     */
    protected PayChannel payChannel(String name, int channelType) {
        PayChannel payChannel = new PayChannel();
        payChannel.setBizId(user.getBizId());
        payChannel.setCorpId(user.getCorpId());
        payChannel.setName(name);
        payChannel.setChannelType(channelType);
        // Every channel made here has online WeCom pay turned off.
        payChannel.setIsWeworkPayOnline(false);
        payChannelMapper.insertSelective(payChannel);
        return payChannel;
    }

    /**
     * The corp has opened the pay center under this app id.
     */
    protected void paySetting() {
        PaySetting paySetting = new PaySetting();
        paySetting.setBizId(user.getBizId());
        paySetting.setCorpId(user.getCorpId());
        // The app id comes from the corp id, so each test's corp has its own.
        paySetting.setAppId("app-" + user.getCorpId());
        paySetting.setSecret("secret");
        paySettingMapper.insertSelective(paySetting);
    }

    /**
     * The corp has its approval app secret and the WeCom approval template of this type (the trade system's template
     * configuration and the WeCom template detail) with these control titles.
     */
    protected String configApproval(int templateType, String... titles) {
        // The secret is stored with a null bizId, as a setting of the WeCom corp.
        setting(null, "approveSecret", "approve-secret");
        FlowTemplateConfig config = new FlowTemplateConfig();
        config.setBizId(user.getBizId());
        config.setCorpId(user.getCorpId());
        config.setTemplateType(templateType);
        // The id depends only on type and bizId, so two calls with the same type in one test give
        // the same template id.
        config.setTemplateId("tpl-" + templateType + "-" + user.getBizId());
        flowTemplateConfigMapper.insertSelective(config);
        TemplateDetailResp templateDetailResp = new TemplateDetailResp();
        templateDetailResp.setTemplateContent(new TemplateDetailResp.TemplateContent());
        // Each title becomes one Text control with id "Text-" plus the title and the title as its
        // single text.
        templateDetailResp.getTemplateContent().setControls(Stream.of(titles).map(title -> {
            TextLang textLang = new TextLang();
            textLang.setText(title);
            Control control = new Control();
            control.setProperty(new Control.Property());
            control.getProperty().setId("Text-" + title);
            control.getProperty().setControl("Text");
            control.getProperty().setTitle(Collections.singletonList(textLang));
            return control;
        }).collect(Collectors.toList()));
        FlowTemplateDetail detail = new FlowTemplateDetail();
        detail.setCorpId(user.getCorpId());
        detail.setBizId(user.getBizId());
        detail.setTemplateType(templateType);
        detail.setTemplateId(config.getTemplateId());
        detail.setFlowTemplateConfigId(config.getId());
        // The same object built above is serialized, so the stored template info and the one given
        // to the OA API have the same content.
        detail.setTemplateInfo(JacksonUtil.obj2Str(templateDetailResp));
        flowTemplateDetailMapper.insertSelective(detail);
        // Registers the template under the stored template id as well, so code that asks the OA
        // API for it gets these controls.
        oaApi.addTemplate(detail.getTemplateId(), templateDetailResp);
        return detail.getTemplateId();
    }

    /**
     * A setting of the corp (bizId given) or of the WeCom corp (bizId null).
     */
    protected void setting(Long bizId, String paramName, String paramValue) {
        Setting setting = new Setting();
        setting.setBizId(bizId);
        setting.setCorpId(user.getCorpId());
        setting.setParamName(paramName);
        setting.setParamValue(paramValue);
        settingMapper.insertSelective(setting);
    }
}
