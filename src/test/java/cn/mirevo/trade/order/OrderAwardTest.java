/*
 * Tests student cash-award applications. The @BeforeEach step inserts an order signed at the
 * user's node with company tag MR, plus an OrgPaySetting for the same business, node and tag that
 * points at payAwardAppId. awardApproval configures the award approval template and its control
 * titles, the two role holders, three approver levels and the accountant setting; it returns the
 * template id that the approval callback needs. addReq uploads the recommendation image first and
 * puts its URL in the request. The main test follows an add through to the WeCom approval detail,
 * the uploaded media and the callback-driven listing. The second test checks the refusals in
 * order: role, then template, then pay app.
 */
package cn.mirevo.trade.order;

import cn.mirevo.pay.business.dto.response.PayAppResp;
import cn.mirevo.pay.business.service.CorpPayAppServiceStandIn;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.CommonUploadTest;
import cn.mirevo.trade.common.utils.AliyunOssUtils;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.sal.approval.service.ApprovalService;
import cn.mirevo.trade.dal.common.entity.OrgPaySetting;
import cn.mirevo.trade.dal.common.mapper.OrgPaySettingMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderAward;
import cn.mirevo.trade.dal.order.mapper.OrderAwardMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.sal.order.req.OrderAwardAddReqDto;
import cn.mirevo.trade.sal.order.req.OrderAwardListReqDto;
import cn.mirevo.trade.sal.order.resp.OrderAwardListRespDto;
import cn.mirevo.trade.sal.order.service.OrderAwardService;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.entity.oa.SpInfo;
import cn.mirevo.wework.sdk.entity.oa.sp.ApprovalInfo;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.impl.ScrmUserServiceStandIn;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

import javax.annotation.Resource;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@TradeTest
class OrderAwardTest extends CorpTestBase {

    @Resource
    private OrderAwardService orderAwardService;
    @Resource
    private OrderAwardMapper orderAwardMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrgPaySettingMapper orgPaySettingMapper;
    @Resource
    private ApprovalService approvalService;
    @Resource
    private CorpPayAppServiceStandIn corpPayAppService;
    @Resource
    private ScrmUserServiceStandIn scrmUserService;
    @Resource
    private WwMaterialApi wwMaterialApi;
    @Resource
    private Environment env;

    /**
     * Set again before each test. Its order number is the fromOrderNo of every award request.
     */
    private Order order;
    /**
     * Built from the business id. It links the OrgPaySetting row to the pay app that the first
     * test registers under the same id.
     */
    private String payAwardAppId;

    /**
     * 学员报名的订单（签单分校、公司主体），该分校主体的奖励收款账号在支付中心开通
     */
    @BeforeEach
    void orderOfSchoolWithAwardPayApp() {
        order = new Order();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        // fresh() keeps order numbers unique across tests and runs.
        order.setOrderNo("AW" + fresh());
        order.setSignNodeId(user.getUserNodeId());
        order.setCompanyTag("MR");
        order.setPayStatus(3);
        order.setRefundStatus(1);
        order.setIsDeleted(0);
        orderMapper.insertSelective(order);
        payAwardAppId = "award-app-" + user.getBizId();
        OrgPaySetting orgPaySetting = new OrgPaySetting();
        orgPaySetting.setBizId(user.getBizId());
        orgPaySetting.setOrgId(user.getUserNodeId());
        orgPaySetting.setCompanyTag("MR");
        orgPaySetting.setAppId("app-" + user.getBizId());
        orgPaySetting.setSecret("secret");
        // The award's pay company is found through this id, so the first test registers its pay
        // app under the same value.
        orgPaySetting.setPayAwardAppId(payAwardAppId);
        orgPaySettingMapper.insertSelective(orgPaySetting);
    }

    private String awardApproval() {
        // The titles after the template type become the approval's controls, and text() later
        // looks them up by title.
        String templateId = configApproval(FlowTemplateTypeEnum.FEE_APPLY_FOR_STUDENT_AWARD.getValue(),
                "发票公司", "推荐人姓名", "报名学员姓名", "报名订单号（合同单号）", "支付金额", "形式", "推荐记录");
        // Holders of these two roles must exist for the approval to be built.
        scrmUserService.addRoleHolder(user.getCorpId(), "课程顾问（内勤岗）", "ww-clerk-" + user.getBizId());
        scrmUserService.addRoleHolder(user.getCorpId(), "总部财务", "ww-finance-" + user.getBizId());
        // Three approver levels, one WeCom user each.
        setting(user.getBizId(), "orderAwardApplyNodeApprover",
                "[{\"userId\":[\"ww-a\"]},{\"userId\":[\"ww-b\"]},{\"userId\":[\"ww-c\"]}]");
        // The first test expects exactly this user as the approval's only notified person.
        setting(user.getBizId(), "accountant", "[\"ww-accountant-" + user.getBizId() + "\"]");
        return templateId;
    }

    /**
     * The recommendation image as the admin page uploads it: to the school's OSS (the Aliyun stand-in).
     */
    private String uploaded(Path image) throws Exception {
        // The upload goes to OSS, so the Aliyun side is started before each upload.
        CommonUploadTest.startAliyun(env);
        return AliyunOssUtils.uploadFile(user.getCorpId(), image.toFile(), image.getFileName().toString());
    }

    /**
     * Every call uploads the image again, so each request carries its own OSS URL.
     */
    private OrderAwardAddReqDto addReq(Path recommendImage) throws Exception {
        OrderAwardAddReqDto reqDto = new OrderAwardAddReqDto();
        reqDto.setFromOrderNo(order.getOrderNo());
        reqDto.setAwardOrderNo("AWD" + fresh());
        reqDto.setRecmomenderName("老学员甲");
        reqDto.setRecmomenderMobile("13800000000");
        reqDto.setFromStudentName("新学员乙");
        reqDto.setRecommendImageUrl(uploaded(recommendImage));
        // 300F appears as "300.0" in the approval text, the result of converting the float to a
        // string.
        reqDto.setAmount(300F);
        reqDto.setPayType("返现");
        reqDto.setAccountTypeStr("银行卡");
        return reqDto;
    }

    /**
     * Returns the text of the control whose id is "Text-" plus the title, or null when there is
     * none; a null makes the calling assertEquals fail.
     */
    private static String text(SpInfo spInfo, String title) {
        for (Content content : spInfo.getApplyData().getContents()) {
            if (("Text-" + title).equals(content.getId())) {
                return content.getValue().getText();
            }
        }
        return null;
    }

    /**
     * A student's cash award on an order goes to WeCom approval with the award's pay company, the
     * recommendation record uploaded and the accountants notified; the order lists its awards with the approval result.
     */
    @Test
    void appliesAwardThroughApprovalAndListsIt() throws Exception {
        // Configured before anything is added, because add refuses an award when no template
        // exists.
        String templateId = awardApproval();
        PayAppResp payApp = new PayAppResp();
        payApp.setBusinessName("某某教育科技有限公司");
        // This business name becomes the approval's 发票公司 value.
        corpPayAppService.addPayApp(payAwardAppId, payApp);
        Path recommendImage = Files.createTempFile("recommend", ".png");
        // Three bytes, so the size of the downloaded media can be checked against 3.
        Files.write(recommendImage, new byte[]{1, 2, 3});

        // 不在 OSS 上的图片地址不下载
        OrderAwardAddReqDto outside = addReq(recommendImage);
        // A file: URI points outside OSS, so add fails with the 上传素材到企微失败 message.
        outside.setRecommendImageUrl(recommendImage.toUri().toString());
        assertEquals("上传素材到企微失败",
                assertThrows(BusinessException.class, () -> orderAwardService.add(outside)).getMessage());
        OrderAwardAddReqDto reqDto = addReq(recommendImage);
        orderAwardService.add(reqDto);
        // get(0) assumes the refused add stored nothing, so the only row is this request's award.
        OrderAward award = orderAwardMapper.queryListByBizIdAndFromOrderNo(user.getBizId(), order.getOrderNo()).get(0);
        assertEquals(reqDto.getAwardOrderNo(), award.getAwardOrderNo());
        assertEquals(Integer.valueOf(1), award.getIsNeedPay());
        SpInfo spInfo = oaApi.getApprovalDetail("", award.getSpNo());
        assertEquals("某某教育科技有限公司", text(spInfo, "发票公司"));
        assertEquals("300.0", text(spInfo, "支付金额"));
        assertEquals(Collections.singletonList("ww-accountant-" + user.getBizId()),
                spInfo.getNotifyer().stream().map(SpInfo.User::getUserId).collect(Collectors.toList()));
        // The 推荐记录 control carries the uploaded file, and its first file id is the WeCom media id.
        String mediaId = spInfo.getApplyData().getContents().stream().filter(c -> "Text-推荐记录".equals(c.getId()))
                .findFirst().get().getValue().getFiles().get(0).getFileId();
        // getMedia downloads the media to a local file, whose size should match the three bytes
        // uploaded.
        File uploaded = wwMaterialApi.getMedia("", mediaId);
        assertEquals(3, Files.size(uploaded.toPath()));
        Files.delete(uploaded.toPath());
        // Files.delete throws on a non-empty directory, so the downloaded file is removed first
        // and then the directory that holds it.
        Files.delete(uploaded.toPath().getParent());
        Files.delete(recommendImage);

        // 企微回调审批通过后，审批记录由审批详情带出金额（支付金额）与结果
        ApprovalInfo passed = new ApprovalInfo();
        passed.setSpNo(award.getSpNo());
        passed.setTemplateId(templateId);
        // Marks the approval as passed in the callback, using the template id returned by
        // awardApproval.
        passed.setSpStatus(2);
        approvalService.handleUpdateApproveRecord(user.getCorpId(), user.getWeworkUserId(), 0, passed);
        OrderAwardListReqDto listReq = new OrderAwardListReqDto();
        listReq.setFromOrderNo(order.getOrderNo());
        List<OrderAwardListRespDto> awards = orderAwardService.queryListByFromOrderNo(listReq);
        assertEquals(1, awards.size());
        assertEquals(award.getSpNo(), awards.get(0).getSpNo());
        // The amount is compared with compareTo because BigDecimal.equals also compares scale, so
        // 300 and 300.0 would not be equal under it.
        assertEquals(0, new BigDecimal("300").compareTo(awards.get(0).getAmount()));
        assertEquals("已通过", awards.get(0).getSpStatusDesc());
        // The applicant is the logged-in user who made the add.
        assertEquals(user.getName(), awards.get(0).getApplyerName());
    }

    /**
     * An award is applied only by the sales roles, with the award template, and with the school's award pay app opened
     * in the pay center.
     */
    @Test
    void awardRulesRefuse() throws Exception {
        // The file stays empty, because every add here is refused before the image matters; addReq
        // still uploads it each time.
        Path recommendImage = Files.createTempFile("recommend", ".png");
        // Changes the role name on the shared current user, so the role check runs first with a
        // role that is not allowed.
        user.getCurRole().setRoleName("总部财务");
        assertEquals("【课程顾问（分校）】/【课程顾问（总部）】/营销主管 /分校校长 角色的用户才能发起学员奖励申请",
                assertThrows(BusinessException.class, () -> orderAwardService.add(addReq(recommendImage))).getMessage());
        // A sales role passes the role check, so the refusal now comes from the missing award
        // template.
        user.getCurRole().setRoleName("课程顾问（总部）");
        assertEquals("未配置学员奖励模板，暂不能发起学员奖励流程",
                assertThrows(BusinessException.class, () -> orderAwardService.add(addReq(recommendImage))).getMessage());
        // With the template configured, the remaining refusal is that no pay app exists for
        // payAwardAppId.
        awardApproval();
        assertEquals("支付中心未配置支付配置，暂不能发起学员奖励流程",
                assertThrows(BusinessException.class, () -> orderAwardService.add(addReq(recommendImage))).getMessage());
        // None of the three refusals stored an award.
        assertEquals(0, orderAwardMapper.queryListByBizIdAndFromOrderNo(user.getBizId(), order.getOrderNo()).size());
        Files.delete(recommendImage);
    }
}
