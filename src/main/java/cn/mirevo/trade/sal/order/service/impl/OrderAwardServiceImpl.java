/*
 * Checks and submits student-award (referral reward) approval requests to an OA approval service,
 * and lists the awards raised against an enrollment order. add first checks the caller's role and
 * the company's template and payment configuration. It then builds an ordered approver chain from
 * role lookups plus a configured node list, fills the form from the stored template's controls,
 * submits it, and stores an OrderAward that holds the returned spNo. queryListByFromOrderNo later
 * joins those rows to approval records through the same spNo to report amount, status and
 * applicant name. getMediaId and findPayAppIdAccountant are helpers used only by add.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.pay.business.dto.response.PayAppResp;
import cn.mirevo.pay.business.service.CorpPayAppService;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.dal.approve.entity.ApproveRecord;
import cn.mirevo.trade.dal.approve.mapper.ApproveRecordMapper;
import cn.mirevo.trade.dal.common.dto.PayAppIdAccountantSetting;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.entity.OrgPaySetting;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.OrgPaySettingMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.order.entity.OrderAward;
import cn.mirevo.trade.dal.order.mapper.OrderAwardMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.order.req.OrderAwardAddReqDto;
import cn.mirevo.trade.sal.order.req.OrderAwardListReqDto;
import cn.mirevo.trade.sal.order.resp.OrderAwardAddRespDto;
import cn.mirevo.trade.sal.order.resp.OrderAwardListRespDto;
import cn.mirevo.trade.sal.order.service.OrderAwardService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import cn.mirevo.wework.sdk.entity.oa.Value;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.dto.UserRoleRespDto;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderAwardServiceImpl implements OrderAwardService {


    private static final Logger log = LoggerFactory.getLogger(OrderAwardServiceImpl.class);
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private ApproveTokenService approveTokenService;
    /**
     * Used only to upload the recommendation image as material before the request is submitted.
     */
    @Resource
    private WwMaterialApi mediaApi;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private OaApi oaApi;
    @Autowired
    private OrderAwardMapper orderAwardMapper;
    @Resource
    private SettingMapper settingMapper;
    @Resource
    private ApproveRecordMapper approveRecordMapper;
    @Autowired
    private OrderMapper orderMapper;
    @Autowired
    private NodeService nodeService;

    @Autowired
    private OrgPaySettingMapper orgPaySettingMapper;

    /**
     * Resolves the award pay app id from the organisation pay setting into the pay center's app
     * record.
     */
    @Autowired
    private CorpPayAppService corpPayAppService;

    /**
     * The current role name must match one of these full strings exactly for add to proceed, so
     * renaming a role in the user service breaks this check.
     */
    private static final Set<String> START_ROLES = Sets.newHashSet("课程顾问（分校）", "课程顾问（总部）",
            "营销主管", "分校校长");

    /**
     * Setting parameter holding a JSON array of NodeApprover objects, one per configured approval
     * node appended after the role-based nodes.
     */
    private static final String APPLY_NODE_SETTING_NAME = "orderAwardApplyNodeApprover";

    /**
     * Setting parameter holding a JSON array of user ids that are attached as notifiers on every
     * submitted request.
     */
    private static final String ACCOUNTANT_SETTING_NAME = "accountant";

    /**
     * Setting parameter holding a JSON array that maps a pay app id to the accountant user ids who
     * approve for that receiving account.
     */
    private static final String PAY_ID_ACCOUNTANT = "payAppidAccountant";

    /**
     * Runs the whole submission inside one transaction. The only write made directly here is the
     * final OrderAward insert, and it comes after the remote calls for the upload, the role
     * lookups and the OA submission.
     */
    @Override
    @Transactional
    public OrderAwardAddRespDto add(OrderAwardAddReqDto reqDto) {
        // Input validation runs before any lookup, so a malformed request fails without touching
        // the database or remote services.
        reqDto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        UserRoleRespDto curRole = userInfo.getCurRole();
        // Only the role the user is currently acting in counts, so a user who holds an allowed
        // role but has switched to another one is rejected.
        if (!START_ROLES.contains(curRole.getRoleName())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "【课程顾问（分校）】/【课程顾问（总部）】/营销主管 /分校校长 角色的用户才能发起学员奖励申请");
        }
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        String weworkUserId = userInfo.getWeworkUserId();
        log.info("add, reqDto:{}, userId: {}", reqDto, userInfo.getId());
        // The stored template JSON is required because its control list decides which form fields
        // are sent. A row with blank templateInfo is treated the same as no row.
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(userInfo.getCorpId(), FlowTemplateTypeEnum.FEE_APPLY_FOR_STUDENT_AWARD.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置学员奖励模板，暂不能发起学员奖励流程");
        }
        // The payment setting is resolved per signing node: the order's sign node if it has one,
        // otherwise the business's root node.
        Long signNodeId = orderMapper.querySignNodeIdByOrderNo(reqDto.getFromOrderNo());
        if (signNodeId == null) {
            signNodeId = nodeService.getRootNodeId(userInfo.getBizId());
        }
        // companyTag comes from the same order and is passed as is, so the pay setting lookup is
        // keyed by business, node and tag together.
        String companyTag = orderMapper.queryCompanyTagByOrderNo(reqDto.getFromOrderNo());

        // A missing pay setting for this business, node and tag stops the submission before
        // anything is uploaded or submitted.
        OrgPaySetting orgPaySetting = orgPaySettingMapper.queryByBizIdAndOrgId(bizId, signNodeId, companyTag);
        if (Objects.isNull(orgPaySetting)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "组织架构未配置支付配置，暂不能发起学员奖励流程");
        }
        // The award pay app must exist in the pay center, and its business name becomes the
        // invoice company shown on the form.
        PayAppResp payAppResp = corpPayAppService.getPayAppByAppId(orgPaySetting.getPayAwardAppId());
        if (payAppResp == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "支付中心未配置支付配置，暂不能发起学员奖励流程");
        }
        // Written back into the request so the form-filling switch below can read it like any
        // other field.
        reqDto.setPayCompany(payAppResp.getBusinessName());
        // Every failure inside this block, including the BusinessExceptions thrown by the checks,
        // is caught below and rethrown as a BusinessException.
        try {
            TemplateDetailResp templateDetailResp = JacksonUtil.str2Obj(templateDetail.getTemplateInfo(), TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();
            // One access token per corp serves both the material upload and the apply call.
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            List<String> mediaIds = new ArrayList<>();
            String attachmentUrl = reqDto.getRecommendImageUrl();
            // Only the recommendation image is uploaded, and its media id later fills the File
            // control titled 推荐记录.
            mediaIds.add(getMediaId(token, attachmentUrl, "file"));
            Set<String> firstApprover = Sets.newHashSet();
            Set<String> secondApprover = Sets.newHashSet();
            // 查询出课程顾问（内勤岗）/总部财务/行政采购角色用户
            Map<String, List<String>> headWeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                    Sets.newHashSet("课程顾问（内勤岗）", "总部财务", "行政采购"));
            // 提交者是分校课程顾问还是总部课程顾问
            int isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ONE;
            // A branch-school course adviser gets an extra first node made of the admissions
            // supervisors and branch principals linked to that user. The other allowed roles start
            // directly at the back-office adviser node.
            if ("课程顾问（分校）".equals(userInfo.getCurRole().getRoleName())) {
                // 查询出招生主管和分校校长
                Map<String, List<String>> branchSchoolWeworkUserIds = scrmUserService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(
                        userInfo.getCorpId(),
                        userInfo.getId(),
                        Sets.newHashSet("招生主管", "分校校长"));
                // An empty map means neither role was found for the user, which blocks branch
                // submissions. If only one role is present, its users alone make up the first
                // node.
                if (MapUtils.isEmpty(branchSchoolWeworkUserIds)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【招生主管】/【分校校长】角色的用户");
                }
                if (branchSchoolWeworkUserIds.containsKey("招生主管")) {
                    firstApprover.addAll(branchSchoolWeworkUserIds.get("招生主管"));
                }
                if (branchSchoolWeworkUserIds.containsKey("分校校长")) {
                    firstApprover.addAll(branchSchoolWeworkUserIds.get("分校校长"));
                }
                // 设置分校课程顾问标识为0
                isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ZERO;
            }

            // Back-office course advisers are required for every submitter, since they form the
            // first node for non-branch roles and the second node for branch advisers.
            if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("课程顾问（内勤岗）")) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
            }
            secondApprover.addAll(headWeworkUserIds.get("课程顾问（内勤岗）"));

            // Head-office finance users must exist, though only the presence of the key is
            // required here.
            if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("总部财务")) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【总部财务】角色的用户");
            }

            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            NodeApprover nodeApprover;
            // The chain starts as [supervisors plus principals, back-office advisers] for a branch
            // adviser and as [back-office advisers] for any other role. Every node built here gets
            // attr 1.
            if (isBranchSchoolCourseAdviser == NumberUtils.INTEGER_ZERO) {
                NodeApprover firstNodeApprover = new NodeApprover();
                firstNodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                firstNodeApprover.setUserId(firstApprover);
                nodeApprovers.add(firstNodeApprover);
                nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                nodeApprover.setUserId(secondApprover);
                nodeApprovers.add(nodeApprover);
            } else {
                // 非分校课程顾问提交，第一节点就是课程顾问（内勤岗）
                nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                nodeApprover.setUserId(secondApprover);
                nodeApprovers.add(nodeApprover);
            }


            // The configured node row is mandatory, but a blank value is allowed and simply adds
            // no configured nodes.
            Setting applyNodeSetting = settingMapper.queryByParamName(bizId, APPLY_NODE_SETTING_NAME);

            if (Objects.isNull(applyNodeSetting)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到节点审批人配置");
            }
            String nodeApproverStr = applyNodeSetting.getParamValue();
            if (StringUtils.isNotBlank(nodeApproverStr)) {
                // 第一个节点之后都是配置的审批人
                // 倒数第二个配置节点替换为对应收款账号的审批人
                List<NodeApprover> settingNodeApprovers = JSON.parseArray(nodeApproverStr, NodeApprover.class);
                // Accountants found for the award pay app replace the second-to-last configured
                // node, and with fewer than two configured nodes nothing is replaced. For example,
                // with 4 configured nodes the node at index 2 is replaced, while the nodes at 0, 1
                // and 3 keep their users.
                Set<String> payIdAccountant = findPayAppIdAccountant(bizId, orgPaySetting.getPayAwardAppId());
                // Covers both the empty set returned when nothing matches and a null set returned
                // by a matching entry.
                if (CollectionUtils.isNotEmpty(payIdAccountant)) {
                    int size = settingNodeApprovers.size();
                    if (size >= 2) {
                        // This node carries only user ids. The loop below copies just getUserId
                        // into a fresh node with attr 1, so the missing attr never reaches the
                        // request.
                        NodeApprover payIdAccountantApprover = new NodeApprover();
                        payIdAccountantApprover.setUserId(payIdAccountant);
                        settingNodeApprovers.set(size - 2, payIdAccountantApprover);
                    }
                }
                // 配置数量
                int totalConfigNodeApproverSize = settingNodeApprovers.size();
                // 当前解析配置
                int currentIndex = 0;

                // Every configured node except the last is appended, and the last is appended only
                // for the 京东电子券 pay type. For example, with 3 configured nodes, currentIndex 1 and
                // 2 pass the < 3 test, while 3 equals the size and is kept only for that pay type.
                for (NodeApprover node : settingNodeApprovers) {
                    nodeApprover = new NodeApprover();
                    nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                    nodeApprover.setUserId(node.getUserId());
                    // Pre-increment makes currentIndex the 1-based position of node, so comparing
                    // it with the total identifies the last element.
                    if (++currentIndex < totalConfigNodeApproverSize) {
                        nodeApprovers.add(nodeApprover);
                    } else if (currentIndex == totalConfigNodeApproverSize && reqDto.getPayType().equals("京东电子券")) {
                        nodeApprover = new NodeApprover();
                        nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                        nodeApprover.setUserId(node.getUserId());
                        nodeApprovers.add(nodeApprover);
                    }
                }


            }
            // Gift awards get one more node after everything else, made of the administrative
            // purchasing users, so purchasing always approves last for this pay type.
            if (reqDto.getPayType().equals("礼品")) {
                nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                // 查询行政采购角色用户
                Set<String> purchaseWeworkUserIds = Sets.newHashSet();
                if (MapUtils.isEmpty(headWeworkUserIds) || !headWeworkUserIds.containsKey("行政采购")) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【行政采购】角色的用户");
                }
                purchaseWeworkUserIds.addAll(headWeworkUserIds.get("行政采购"));
                nodeApprover.setUserId(purchaseWeworkUserIds);
                nodeApprovers.add(nodeApprover);
            }
            // 组装OA提交所需要消息
            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // Set to 0 so the approval flow uses the nodeApprovers built here instead of the
            // approvers defined in the template.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            applyEventReq.setNodeApprover(nodeApprovers);


            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();

            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);
            SummaryReq summaryReq;
            // Content entries are sent in template control order, and Tips controls carry no input
            // and are skipped.
            for (Control control : controls) {
                if (control.getProperty().getControl().equals("Tips")) {
                    continue;
                }
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                // Default control type; only the 推荐记录 case switches it to File.
                content.setControl("Text");
                Value value = new Value();

                List<SummaryInfoReq> infoReqs;
                // The first title entry's text picks the field, so the cases must match template
                // titles exactly. An unmatched title still sends a Content with an empty Value.
                String textName = control.getProperty().getTitle().get(0).getText();
                switch (textName) {
                    case "发票公司":
                        value.setText(reqDto.getPayCompany());
                        break;
                    case "项目归属":
                        value.setText(reqDto.getBelongProjectName());
                        break;
                    // Three fields also add a summary line, in the order their controls appear:
                    // recommender name, enrolled student name and pay amount.
                    case "推荐人姓名":
                        value.setText(reqDto.getRecmomenderName());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("推荐学员：" + reqDto.getRecmomenderName());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "推荐人联系方式":
                        value.setText(reqDto.getRecmomenderMobile());
                        break;
                    case "报名学员姓名":
                        value.setText(reqDto.getFromStudentName());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq1 = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq1);
                        summaryInfoReq1.setText("报名学员：" + reqDto.getFromStudentName());
                        summaryInfoReq1.setLang("zh_CN");
                        break;
                    case "报名订单号（合同单号）":
                        value.setText(reqDto.getFromOrderNo());
                        break;
                    case "报名项目":
                        value.setText(reqDto.getFromProjectName());
                        break;
                    case "产品类型":
                        value.setText(reqDto.getProductTypeName());
                        break;
                    case "缴费金额":
                        value.setText(reqDto.getPaidAmount());
                        break;
                    case "报名班型":
                        value.setText(reqDto.getCourseName());
                        break;
                    case "推荐记录":
                        // One ApproveFile is built per uploaded media id, and here the list holds
                        // only the recommendation image id.
                        content.setControl("File");
                        List<ApproveFile> files = new ArrayList<>();
                        for (String mediaId : mediaIds) {
                            ApproveFile approveFile = new ApproveFile();
                            approveFile.setFileId(mediaId);
                            files.add(approveFile);
                        }
                        value.setFiles(files);
                        break;
                    case "推荐人身份证号":
                        value.setText(reqDto.getRecmomenderIdCard());
                        break;
                    case "支付金额":
                        // For example, an amount of 200 is sent as the text "200" and summarised
                        // as "奖励金额：200".
                        value.setText(String.valueOf(reqDto.getAmount()));
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq2 = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq2);
                        summaryInfoReq2.setText("奖励金额：" + reqDto.getAmount());
                        summaryInfoReq2.setLang("zh_CN");
                        break;
                    case "形式":
                        value.setText(reqDto.getPayType());
                        break;
                    case "京东卡卡号":
                        value.setText(reqDto.getJdCardNo());
                        break;
                    case "京东卡卡密":
                        value.setText(reqDto.getJdCardPassword());
                        break;
                    case "收款户名":
                        value.setText(reqDto.getAccountName());
                        break;
                    case "收款账号类型":
                        value.setText(reqDto.getAccountTypeStr());
                        break;
                    case "收款账号":
                        value.setText(reqDto.getBankNo());
                        break;
                    case "收款账户开户行":
                        value.setText(reqDto.getBankName());
                        break;
                    case "收件人姓名":
                        value.setText(reqDto.getName());
                        break;
                    case "收件人电话":
                        value.setText(reqDto.getMobile());
                        break;
                    case "收件人地址":
                        value.setText(reqDto.getAddress());
                        break;
                    case "礼品选择":
                        value.setText(reqDto.getPresent());
                        break;
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            applyEventReq.setNotifyType(1);
            // Notifiers come from the accountant setting, and a missing setting or an empty array
            // leaves an empty notifier list rather than null.
            Setting accountantSetting = settingMapper.queryByParamName(bizId, ACCOUNTANT_SETTING_NAME);
            List notifyerList = Lists.newArrayList();
            if (accountantSetting != null) {
                List<String> accountantList = JSON.parseArray(accountantSetting.getParamValue(), String.class);
                if (CollectionUtils.isNotEmpty(accountantList)) {
                    notifyerList.addAll(accountantList);
                }
            }
            applyEventReq.setNotifyer(notifyerList);
            log.info("submit apply data templateId:{}, nodeApprovers:{}", templateDetail.getTemplateId(), JSON.toJSONString(nodeApprovers));
            // The request is submitted before the row is built because the row stores the spNo
            // from this response. That spNo is what queryListByFromOrderNo joins on.
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            OrderAward orderAward = new OrderAward();
            orderAward.setAwardOrderNo(reqDto.getAwardOrderNo());
            orderAward.setBizId(bizId);
            orderAward.setCorpId(corpId);
            orderAward.setFromOrderNo(reqDto.getFromOrderNo());
            orderAward.setCreateBy(userInfo.getId());
            orderAward.setCreateTime(new Date());
            orderAward.setUpdateBy(userInfo.getId());
            orderAward.setUpdateTime(new Date());
            // Only the 返现 pay type marks the award as needing payment (1), and every other pay
            // type stores 0.
            orderAward.setIsNeedPay(reqDto.getPayType().equals("返现") ? NumberUtils.INTEGER_ONE : NumberUtils.INTEGER_ZERO);
            orderAward.setSpNo(applyEventResp.getSpNo());
            orderAwardMapper.insert(orderAward);
        } catch (Exception e) {
            // The log text names template parsing, but this handler receives failures from every
            // step in the try block.
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起学员奖励申请失败,请稍后重试";
            // BusinessException messages, such as the specific configuration and role errors,
            // reach the caller unchanged, while any other exception is replaced by a generic retry
            // message.
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
        // The response carries no data, so success is signalled only by the absence of an
        // exception.
        return new OrderAwardAddRespDto();
    }

    /**
     * 查询支付账号对应的审批人
     *
     * @param bizId
     * @param payAppId
     * @return
     */
    private Set<String> findPayAppIdAccountant(Long bizId, String payAppId) {
        // Returns what getAccountant gives for the first entry whose appId equals payAppId, or an
        // empty set when the setting row is absent or no entry matches.
        Setting appIdAccountantSetting = settingMapper.queryByParamName(bizId, PAY_ID_ACCOUNTANT);
        Set<String> result = Sets.newHashSet();
        if (appIdAccountantSetting != null) {
            List<PayAppIdAccountantSetting> configList = JSON.parseArray(appIdAccountantSetting.getParamValue(), PayAppIdAccountantSetting.class);
            for (PayAppIdAccountantSetting config : configList) {
                // The first match wins, so later entries for the same app id are ignored.
                if (config.getAppId().equals(payAppId)) {
                    result = config.getAccountant();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reads the awards for one source order and enriches each with approval amount, status and
     * applicant name, with no transaction annotation and no writes.
     */
    @Override
    public List<OrderAwardListRespDto> queryListByFromOrderNo(OrderAwardListReqDto reqDto) {
        reqDto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("queryByFromOrderNo params:{}, userId: {}", JSON.toJSONString(reqDto), userInfo.getId());
        Long bizId = userInfo.getBizId();
        // 查询出orderAward
        List<OrderAward> orderAwards = orderAwardMapper.queryListByBizIdAndFromOrderNo(bizId, reqDto.getFromOrderNo());
        List<String> spNos = orderAwards.stream().map(OrderAward::getSpNo).collect(Collectors.toList());
        List<OrderAwardListRespDto> respDtos = Lists.newArrayList();
        // 查询出审批记录
        List<ApproveRecord> approveRecords = approveRecordMapper.queryListByBizIdAndSpNos(bizId, spNos);
        // toMap throws IllegalStateException if two approval records share an spNo, so this query
        // needs at most one record per spNo.
        Map<String, ApproveRecord> spNo2ApproveRecord = approveRecords.stream().collect(
                Collectors.toMap(ApproveRecord::getSpNo, Function.identity()));
        // Names are looked up for approval applicants, but the loop reads them by the award's
        // createBy. A name therefore appears only when the creator is also an applicant in these
        // records.
        List<Long> userIds = approveRecords.stream().map(ApproveRecord::getApplyerId).collect(Collectors.toList());
        Map<Long, String> userId2userNameMap = scrmUserService.getNameByIds(userIds);
        // 组装数据
        for (OrderAward orderAward : orderAwards) {
            OrderAwardListRespDto respDto = new OrderAwardListRespDto();
            // Copies same-named properties from the award, while amount and status come only from
            // the approval record and stay unset when no record matches the spNo.
            BeanUtils.copyProperties(orderAward, respDto);
            if (spNo2ApproveRecord.get(orderAward.getSpNo()) != null) {
                respDto.setAmount(spNo2ApproveRecord.get(orderAward.getSpNo()).getPayAmount());
                respDto.setSpStatus(spNo2ApproveRecord.get(orderAward.getSpNo()).getSpStatus());
                // The stored status code is turned into its display text through
                // ApproveStatusEnum.get.
                respDto.setSpStatusDesc(ApproveStatusEnum.get(spNo2ApproveRecord.get(orderAward.getSpNo()).getSpStatus()).getDesc());
            }
            if (userId2userNameMap.get(orderAward.getCreateBy()) != null) {
                respDto.setApplyerName(userId2userNameMap.get(orderAward.getCreateBy()));
            }
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * 上传素材到企微
     *
     * @param token
     * @param url
     * @param type
     * @return
     */
    private String getMediaId(String token, String url, String type) {
        // Downloads the url to a local File and uploads it as material of the given type,
        // returning the media id. Any download or upload failure is logged and turned into one
        // BusinessException, and add keeps that message when it rethrows.
        log.info("getMediaId, url:{}, type:{}", url, type);
        try {
            File file = DownloadUtils.loadFile(url, null);
            UploadMaterialResult resp = mediaApi.uploadMaterial(token, type, file);
            return resp.getMediaId();
        } catch (Exception ex) {
            log.error("上传素材到企微发生异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上传素材到企微失败");
        }
    }

}
