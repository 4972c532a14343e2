package cn.mirevo.trade.sal.refund.service.impl;
import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.service.OrderProductProtocolRuleService;
import cn.mirevo.trade.sal.refund.service.OrderRefundService;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.ApproveFile;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderRefundServiceImpl implements OrderRefundService {
    private static final Logger log = LoggerFactory.getLogger(OrderRefundServiceImpl.class);
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private ApproveTokenService approveTokenService;
    @Resource
    private OaApi oaApi;
    @Resource
    private ScrmUserService scrmUserService;
    @Resource
    private OrderProductProtocolRuleService orderProductProtocolRuleService;


    @Override
    @Transactional
    public void applyEvent(OrderRefund orderRefund, CurrentUserInfo userInfo, Student student, Order order, OrderAddReqDto reqDto, String examTypeText) {
        String weworkUserId = userInfo.getWeworkUserId();
        if (StringUtils.isBlank(weworkUserId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，暂不能发起退款审批流程");
        }

        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(
                userInfo.getCorpId(), FlowTemplateTypeEnum.REFUND.getValue());
        if (Objects.isNull(templateDetail) || StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置退款审批模板，暂不能发起退款审批流程");
        }
        // 审批节点
        Set<String> firstApprover = Sets.newHashSet();
        Set<String> secondApprover = Sets.newHashSet();
        Set<String> thirdApprover = Sets.newHashSet();

        Map<String, List<String>> headWeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                Sets.newHashSet("课程顾问（内勤岗）", "总部财务"));
        // 非分校课程顾问
        int isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ONE;
        if ("课程顾问（分校）".equals(userInfo.getCurRole().getRoleName())) {
            Map<String, List<String>> branchSchoolWeworkUserIds = scrmUserService.getRoleNameWeworkUserIdsByUserIdAndRoleNames(userInfo.getCorpId(), userInfo.getId(),
                    Sets.newHashSet("招生主管", "分校校长"));
            if (MapUtils.isEmpty(branchSchoolWeworkUserIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【招生主管】/【分校校长】角色的用户");
            }
            if (branchSchoolWeworkUserIds.containsKey("招生主管")) {
                firstApprover.addAll(branchSchoolWeworkUserIds.get("招生主管"));
            }
            if (branchSchoolWeworkUserIds.containsKey("分校校长")) {
                firstApprover.addAll(branchSchoolWeworkUserIds.get("分校校长"));
            }
            isBranchSchoolCourseAdviser = NumberUtils.INTEGER_ZERO;
        }
        if (!MapUtils.isEmpty(headWeworkUserIds) && headWeworkUserIds.containsKey("课程顾问（内勤岗）")) {
            secondApprover.addAll(headWeworkUserIds.get("课程顾问（内勤岗）"));
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【课程顾问（内勤岗）】角色的用户");
        }
        if (!MapUtils.isEmpty(headWeworkUserIds) && headWeworkUserIds.containsKey("总部财务")) {
            thirdApprover.addAll(headWeworkUserIds.get("总部财务"));
        } else {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【总部财务】角色的用户");
        }

        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        Course course = courseMapper.selectByPrimaryKey(orderCourse.getCourseId());
        Product product = productMapper.selectByPrimaryKey(course.getProductId());
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(order.getCorpId(), product.getExamTypeCode());
        try {
            TemplateDetailResp templateDetailResp =
                    JacksonUtil.str2Obj(templateDetail.getTemplateInfo(), TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();

            // 模板附件上传
            String attachmentUrls = orderRefund.getAttachmentUrls();
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            List<String> mediaIds = new ArrayList<>();
            if (StringUtils.isNotBlank(attachmentUrls)) {
                String[] attachments = attachmentUrls.substring(1, (attachmentUrls.length() - 1)).split(",");
                for (String url : attachments) {
                    mediaIds.add(getMediaId(token, url.substring(1, (url.length() - 1)), "file"));
                }
            }

            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            applyEventReq.setNodeApprover(nodeApprovers);
            if (isBranchSchoolCourseAdviser == NumberUtils.INTEGER_ZERO) {
                NodeApprover nodeApprover = new NodeApprover();
                nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
                nodeApprover.setUserId(firstApprover);
                nodeApprovers.add(nodeApprover);
            }
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(secondApprover);
            nodeApprovers.add(nodeApprover);

            nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(thirdApprover);
            nodeApprovers.add(nodeApprover);

            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            Course newCourse = null;
            if (reqDto != null && StringUtils.isNotBlank(reqDto.getCourseCode())) {
                newCourse = courseMapper.queryByCorpAndCode(userInfo.getCorpId(), reqDto.getCourseCode());
            }
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                cn.mirevo.wework.sdk.entity.oa.Value value = new cn.mirevo.wework.sdk.entity.oa.Value();
                String textName = control.getProperty().getTitle().get(0).getText();
                switch (textName) {
                    case "退款单类型":
                        value.setText("订单退款");
                        break;
                    case "订单编号":
                        value.setText(orderRefund.getOrderNo());
                        break;
                    case "学员姓名":
                        value.setText(student.getStudentName());
                        SummaryReq summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("学员姓名：" + student.getStudentName());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "手机号":
                        value.setText(student.getMobile());
                        break;
                    case "课程名称":
                        value.setText(course.getCourseName());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("课程名称：" + course.getCourseName());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "考试类型":
                        value.setText(examType.getExamTypeName());
                        break;
                    case "退款单编号":
                        value.setText(orderRefund.getRefundNo());
                        break;
                    case "退款金额":
                        value.setText(BigDecimal.valueOf(orderRefund.getRefundAmount().longValue() / 10000F).setScale(
                                2, 5).toString());
                        break;
                    case "退款原因":
                        value.setText(orderRefund.getRefundReason());
                        summaryReq = new SummaryReq();
                        summaryReqList.add(summaryReq);
                        infoReqs = Lists.newArrayList();
                        summaryReq.setSummaryInfo(infoReqs);
                        summaryInfoReq = new SummaryInfoReq();
                        infoReqs.add(summaryInfoReq);
                        summaryInfoReq.setText("退款原因：" + orderRefund.getRefundReason());
                        summaryInfoReq.setLang("zh_CN");
                        break;
                    case "备注":
                        value.setText(orderRefund.getRemark());
                        break;
                    case "退款类型":
                        value.setText(RefundTypeEnum.get(orderRefund.getRefundType()).getDesc());
                        break;
                    case "退款方式":
                        value.setText(RefundWayEnum.get(orderRefund.getRefundWay()).getDesc());
                        break;
                    case "成绩结果":
                        value.setText(Optional.ofNullable(examTypeText).orElse(""));
                        break;
                    case "收款账号":
                        value.setText(orderRefund.getBankNo());
                        break;
                    case "账号姓名":
                        value.setText(orderRefund.getAccountName());
                        break;
                    case "协议退费规则":
                        StrIdDto strIdDto = new StrIdDto();
                        strIdDto.setId(order.getOrderNo());
                        value.setText(orderProductProtocolRuleService.getApplyEventStr(strIdDto));
                        break;
                    case "附件":
                        content.setControl("File");
                        List<ApproveFile> files = new ArrayList<>();
                        for (String mediaId : mediaIds) {
                            ApproveFile approveFile = new ApproveFile();
                            approveFile.setFileId(mediaId);
                            files.add(approveFile);
                        }
                        value.setFiles(files);
                        break;
                    case "非分校课程顾问":
                        content.setControl("Number");
                        value.setNewNumber(String.valueOf(isBranchSchoolCourseAdviser));
                        break;
                    case "新课程编号":
                        value.setText(Optional.ofNullable(newCourse).map(Course::getCourseCode).orElse(""));
                        break;
                    case "新课程名称":
                        value.setText(Optional.ofNullable(newCourse).map(Course::getCourseName).orElse(""));
                        break;
                    case "优惠后总价":
                        value.setText(Optional.ofNullable(newCourse).map( nc -> BigDecimal.valueOf(
                                        (reqDto.getTotalAmount().longValue() - reqDto.getDiscountAmount().longValue()) / 10000F)
                                .setScale(2, 5).toString()).orElse(""));
                        break;
                    default:
                        break;
                }
                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);
            applyEventReq.setNotifyType(1);
            applyEventReq.setNotifyer(Lists.newArrayList(weworkUserId));

            log.info("applyEventReq:{}", applyEventReq);
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);
            orderRefund.setApproveNo(applyEventResp.getSpNo());
            orderRefund.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
            orderRefund.setUpdateTime(new Date());
            orderRefundMapper.updateByPrimaryKey(orderRefund);
        } catch (Exception e) {
            log.error("解析模板详情:{}异常", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起优惠审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }
    }

}
