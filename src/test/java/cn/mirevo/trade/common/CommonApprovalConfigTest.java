/*
 * Tests the approval-template configuration service against templates registered through OaApi and
 * an approval secret stored as a setting. Each test signs in, writes the secret through
 * setApproveSecret, registers a template through addTemplate, and then drives
 * FlowTemplateConfigService.config, list and detailByTemplateType. config needs the approveSecret
 * setting for the user's corp: without it config fails, as the second test shows. The first test
 * also checks that ApproveTokenService returns the token TokenApi issues for that corp and secret.
 */
package cn.mirevo.trade.common;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.sal.common.req.FlowTemplateConfigReqDto;
import cn.mirevo.trade.sal.common.req.FlowTemplateDetailReqDto;
import cn.mirevo.trade.sal.common.resp.FlowTemplateConfigRespDto;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.FlowTemplateConfigService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.TokenApi;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class CommonApprovalConfigTest {

    @Resource
    private FlowTemplateConfigService flowTemplateConfigService;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private SettingMapper settingMapper;
    @Resource
    private OaApi oaApi;
    @Resource
    private TokenApi tokenApi;

    /**
     * Upserts the approveSecret setting for the user's biz and corp ids, so a later config call
     * for that corp can get a token instead of throwing.
     */
    private void setApproveSecret(CurrentUserInfo user, String secret) {
        Setting setting = new Setting();
        setting.setBizId(user.getBizId());
        setting.setCorpId(user.getCorpId());
        setting.setParamName("approveSecret");
        setting.setParamValue(secret);
        settingMapper.insertOrUpdate(setting);
    }

    private static FlowTemplateConfigReqDto config(FlowTemplateTypeEnum type, String templateId) {
        FlowTemplateConfigReqDto req = new FlowTemplateConfigReqDto();
        req.setTemplateType(type.getValue());
        req.setTemplateId(templateId);
        return req;
    }

    private static FlowTemplateDetailReqDto detailOf(FlowTemplateTypeEnum type) {
        FlowTemplateDetailReqDto req = new FlowTemplateDetailReqDto();
        req.setTemplateType(type.getValue());
        return req;
    }

    /**
     * Registers a template with a single Text control whose id and title come from the given
     * title, so the title can later be looked for in detailByTemplateType's templateInfo; the
     * nanoTime suffix keeps the id distinct across calls and tests.
     */
    private String addTemplate(String title) {
        Control.Property property = new Control.Property();
        property.setId("Text-" + title);
        property.setControl("Text");
        TextLang text = new TextLang();
        text.setText(title);
        property.setTitle(Collections.singletonList(text));
        Control control = new Control();
        control.setProperty(property);
        TemplateDetailResp template = new TemplateDetailResp();
        template.setTemplateContent(new TemplateDetailResp.TemplateContent());
        template.getTemplateContent().setControls(Collections.singletonList(control));
        String templateId = "tpl-" + System.nanoTime();
        oaApi.addTemplate(templateId, template);
        return templateId;
    }

    @Test
    void approvalTemplatesAreConfiguredPerBusinessType() {
        CurrentUserInfo user = CommonReferenceDataTest.signIn();
        setApproveSecret(user, "approve-secret");
        // list yields one entry per FlowTemplateTypeEnum value, and calling it again must not add
        // a second set of entries.
        assertEquals(FlowTemplateTypeEnum.values().length, flowTemplateConfigService.list().size());
        assertEquals(FlowTemplateTypeEnum.values().length, flowTemplateConfigService.list().size(), "made once");

        String templateId = addTemplate("产品名称");
        // Only PRODUCT_ONLINE is configured; the set holds a single request.
        flowTemplateConfigService.config(Sets.newHashSet(config(FlowTemplateTypeEnum.PRODUCT_ONLINE, templateId)));
        FlowTemplateDetail detail = flowTemplateConfigService.detailByTemplateType(detailOf(FlowTemplateTypeEnum.PRODUCT_ONLINE));
        assertEquals(templateId, detail.getTemplateId());
        assertEquals(Integer.valueOf(FlowTemplateTypeEnum.PRODUCT_ONLINE.getValue()), detail.getTemplateType());
        // templateInfo carries the registered template's controls, so the Text control title added
        // above must show up in it.
        assertTrue(detail.getTemplateInfo().contains("产品名称"));
        // list must report the new template id for the same type as well.
        assertEquals(templateId, flowTemplateConfigService.list().stream()
                .filter(c -> c.getTemplateType() == FlowTemplateTypeEnum.PRODUCT_ONLINE.getValue())
                .findFirst().get().getTemplateId());

        // The service's token must match what TokenApi issues for the same corp and secret, and a
        // second call must return that same token.
        String token = approveTokenService.getAccessToken(user.getCorpId());
        assertEquals(tokenApi.getToken(user.getCorpId(), "approve-secret").getAccessToken(), token);
        assertEquals(token, approveTokenService.getAccessToken(user.getCorpId()));
    }

    @Test
    void templateConfigRefusesUnknownAndRepeatedTemplatesAndClears() {
        CurrentUserInfo user = CommonReferenceDataTest.signIn();
        // list is called before config, as in the other tests; the first test shows it yields an
        // entry per type.
        flowTemplateConfigService.list();
        String templateId = addTemplate("退款金额");
        // No approveSecret has been written for this user yet, so config must throw.
        assertThrows(BusinessException.class, () -> flowTemplateConfigService.config(
                Sets.newHashSet(config(FlowTemplateTypeEnum.REFUND, templateId))), "no approval secret, no token");

        setApproveSecret(user, "approve-secret");
        flowTemplateConfigService.config(Sets.newHashSet(config(FlowTemplateTypeEnum.REFUND, templateId)));
        // One valid REFUND request plus a DISCOUNT request with a template id never registered
        // through addTemplate is refused, and the message names the discount type.
        BusinessException unknown = assertThrows(BusinessException.class, () -> flowTemplateConfigService.config(
                Sets.newHashSet(config(FlowTemplateTypeEnum.REFUND, templateId),
                        config(FlowTemplateTypeEnum.DISCOUNT, "tpl-unknown"))));
        assertTrue(unknown.getMessage().contains("优惠申请的模板id不正确"), unknown.getMessage());
        // Using the same template id for REFUND and FEEDBACK in one set is refused, and the
        // message names the feedback type.
        BusinessException repeated = assertThrows(BusinessException.class, () -> flowTemplateConfigService.config(
                Sets.newHashSet(config(FlowTemplateTypeEnum.REFUND, templateId),
                        config(FlowTemplateTypeEnum.FEEDBACK, templateId))));
        assertTrue(repeated.getMessage().contains("反馈的模板id重复"), repeated.getMessage());
        // After both refusals, REFUND still holds the template id it was configured with earlier.
        assertEquals(templateId, flowTemplateConfigService.detailByTemplateType(detailOf(FlowTemplateTypeEnum.REFUND))
                .getTemplateId());

        // An empty template id clears the type, after which detailByTemplateType returns null for
        // it.
        flowTemplateConfigService.config(Sets.newHashSet(config(FlowTemplateTypeEnum.REFUND, "")));
        assertNull(flowTemplateConfigService.detailByTemplateType(detailOf(FlowTemplateTypeEnum.REFUND)));
    }

    /**
     * A template id the WeCom stand-in refuses leaves the type's previous template id and detail in place.
     */
    @Test
    void refusedTemplateKeepsThePreviousTemplate() {
        CurrentUserInfo user = CommonReferenceDataTest.signIn();
        setApproveSecret(user, "approve-secret");
        flowTemplateConfigService.list();
        String templateId = addTemplate("退款金额");
        // REFUND first gets a valid template whose control title is 退款金额.
        flowTemplateConfigService.config(Sets.newHashSet(config(FlowTemplateTypeEnum.REFUND, templateId)));

        // tpl-unknown was never registered through addTemplate, so config throws.
        assertThrows(BusinessException.class, () -> flowTemplateConfigService.config(
                Sets.newHashSet(config(FlowTemplateTypeEnum.REFUND, "tpl-unknown"))));
        FlowTemplateDetail detail = flowTemplateConfigService.detailByTemplateType(detailOf(FlowTemplateTypeEnum.REFUND));
        assertEquals(templateId, detail == null ? null : detail.getTemplateId());
        // templateInfo still holds the earlier template's control title.
        assertTrue(detail.getTemplateInfo().contains("退款金额"));
    }
}
