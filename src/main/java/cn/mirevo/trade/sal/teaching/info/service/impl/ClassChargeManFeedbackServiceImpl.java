/*
 * Stores one feedback record per class, one per class code within the current business unit, and
 * submits it as an approval request to an external OA approval API. add and update save the record
 * and then call applyEvent. applyEvent builds the request from the corp's stored flow template,
 * uploads image attachments through getMediaId, sends the request and saves the returned approval
 * number on the record. updateApproveStatus finds the record again by that approval number and,
 * when the approval has passed, marks the class. batchExport queries records within the caller's
 * data scope and streams them as an Excel file through buildExportList. Every public method reads
 * the caller from LoginUtils, so each needs a logged-in request context.
 */
package cn.mirevo.trade.sal.teaching.info.service.impl;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.DownloadUtils;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassChargeManFeedback;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassShare;
import cn.mirevo.trade.dal.teaching.mapper.ClassChargeManFeedbackMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassShareMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.teaching.chargeManFeedback.dto.req.ClassChargeManFeedbackAddReq;
import cn.mirevo.trade.sal.teaching.chargeManFeedback.dto.resp.ChargeManFeedbackExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassChargeManFeedbackService;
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

import com.alibaba.excel.EasyExcel;
import org.apache.commons.lang3.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClassChargeManFeedbackServiceImpl implements ClassChargeManFeedbackService {

    private static final Logger log = LoggerFactory.getLogger(ClassChargeManFeedbackServiceImpl.class);

    @Resource
    private ClassChargeManFeedbackMapper chargeManFeedbackMapper;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private ApproveTokenService approveTokenService;
    @Autowired
    private FlowTemplateDetailMapper flowTemplateDetailMapper;

    /**
     * Used only by getMediaId, to upload attachment files before they are referenced in an
     * approval request.
     */
    @Resource
    private WwMaterialApi mediaApi;
    /**
     * Used only by applyEvent, to submit the approval request and get back its approval number.
     */
    @Resource
    private OaApi oaApi;
    @Resource
    private ClassShareMapper classShareMapper;

    /**
     * Rolls back on any exception. If applyEvent fails, the insert below is undone, so no feedback
     * row is left without a submitted approval.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(ClassChargeManFeedbackAddReq reqDto) {
        log.info("Class ChargeMan Feedback AddReq:{}", JSON.toJSONString(reqDto));
        reqDto.validate();
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // 入参校验, 避免重复添加
        ClassChargeManFeedback detail = chargeManFeedbackMapper.queryByClassCode(currentUser.getBizId(), reqDto.getClassCode());
        // Feedback is keyed by bizId plus class code. A second add for the same class is rejected,
        // and existing records must go through update.
        if (detail != null) {
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "教务反馈已存在");
        }
        ClassChargeManFeedback classChargeManFeedback = new ClassChargeManFeedback();
        // The record starts as in-approval because applyEvent submits it at once, within the same
        // call.
        classChargeManFeedback.setApproveStatus(ApproveStatusEnum.IN_APPROVAL.getValue());
        // Copies the same-named properties of the request onto the entity, so fields with matching
        // names need no explicit setters here.
        BeanUtils.copyProperties(reqDto, classChargeManFeedback);
        classChargeManFeedback.setCreateBy(currentUser.getId());
        // Finds the class by corp and code. Its id fills both classId and classInfoId, which later
        // lookups and the export rely on.
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(currentUser.getCorpId(), reqDto.getClassCode());
        Date date = new Date();
        classChargeManFeedback.setUpdateTime(date);
        classChargeManFeedback.setCreateTime(date);
        classChargeManFeedback.setUpdateBy(currentUser.getBizId());
        classChargeManFeedback.setClassId(classInfo.getId());
        classChargeManFeedback.setClassInfoId(classInfo.getId());
        classChargeManFeedback.setBizId(currentUser.getBizId());
        classChargeManFeedback.setCorpId(currentUser.getCorpId());
        // Stays empty until applyEvent stores the approval number returned by the OA API.
        classChargeManFeedback.setApproveNo("");
        // applyEvent later saves the approval number with updateByPrimaryKey on this same object.
        chargeManFeedbackMapper.insert(classChargeManFeedback);
        // 发起审批流程
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(currentUser.getCorpId(),
                FlowTemplateTypeEnum.CHARGE_MAN_FEEDBACK.getValue());
        // The approval template is the corp's template of type CHARGE_MAN_FEEDBACK. applyEvent
        // reads its JSON and its template id.
        applyEvent(currentUser, classInfo, templateDetail, classChargeManFeedback);
    }

    @Override
    public ClassChargeManFeedback detail(String classCode) {
        // The bizId of the current user scopes the lookup, so the same class code can have
        // separate records in different business units.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        if (StringUtils.isBlank(classCode)) {
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "班级编号不能为空");
        }
        ClassChargeManFeedback classChargeManFeedback =
                chargeManFeedbackMapper.queryByClassCode(currentUser.getBizId(), classCode);
        // Returns null when no record exists. Callers such as update treat null as "not found".
        if (classChargeManFeedback != null) {
            // approveDesc is derived from approveStatus for display and is not stored by this
            // method.
            classChargeManFeedback.setApproveDesc(ApproveStatusEnum.get(classChargeManFeedback.getApproveStatus()).getDesc());
        }
        return classChargeManFeedback;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(ClassChargeManFeedbackAddReq reqDto) {
        reqDto.validate();
        // Reusing detail applies its blank-code check and its bizId scope, so update can only
        // reach records that add created for this business unit.
        ClassChargeManFeedback classChargeManFeedback = detail(reqDto.getClassCode());
        if (classChargeManFeedback == null) {
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "班级教务反馈不存在");
        }
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("update charge man feedback:{}", currentUser.getName());
        // Request values overwrite the loaded record. Fields the request does not carry keep their
        // stored values.
        BeanUtils.copyProperties(reqDto, classChargeManFeedback);
        classChargeManFeedback.setUpdateBy(currentUser.getBizId());
        classChargeManFeedback.setUpdateTime(new Date());
        // The full row is written back by primary key.
        chargeManFeedbackMapper.updateByPrimaryKey(classChargeManFeedback);

        // The class is loaded by the stored classId rather than by code, so it is the class the
        // record was created for.
        ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classChargeManFeedback.getClassId());
        // 发起审批流程
        FlowTemplateDetail templateDetail = flowTemplateDetailMapper.getByCorpIdAndTemplateType(currentUser.getCorpId(),
                FlowTemplateTypeEnum.CHARGE_MAN_FEEDBACK.getValue());
        // Each update submits a new approval request, and applyEvent replaces approveNo with the
        // new approval number.
        applyEvent(currentUser, classInfo, templateDetail, classChargeManFeedback);
    }

    /**
     * Called with the approval number and status reported for an approval. The record is found by
     * approveNo, so it must be the number most recently saved by applyEvent.
     */
    @Override
    @Transactional
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        // The feedback row gets every reported status. The class is only touched on a pass, below.
        chargeManFeedbackMapper.updateApproveStatus(corpId, spNo, spStatus);
        ClassChargeManFeedback classChargeManFeedback = chargeManFeedbackMapper.queryByApproveNo(corpId, spNo);
        ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classChargeManFeedback.getClassId());

        log.info("update charge man feedback spStatus: {}, " +
                "classChargeManFeedbackStatus: {}", spStatus, classInfo.getChargeManFeedbackStatus());

        // spStatus must be non-null because of intValue. For a status equal to PASSED, the class's
        // chargeManFeedbackStatus becomes that value; for any other status the class is left
        // unchanged.
        if (spStatus.intValue() == ApproveStatusEnum.PASSED.getValue()) {
            classInfo.setChargeManFeedbackStatus(spStatus);
            classInfo.setUpdateTime(new Date());
            classInfoMapper.updateByPrimaryKey(classInfo);
        }
    }

    @Override
    public void batchExport(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("export class charge man feedback list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // Request filters are turned into a query parameter, then narrowed to the caller's corp,
        // managed users and business units.
        ClassQueryParam param = reqDto.toParam();
        param.setCorpId(corpId);
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        param.setManageUserIds(manageUserIds);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(currentUserInfo.getBizId(),
                currentUserInfo.getId());
        param.setBizUnitCodes(bizUnitCodes);

        // In share mode only classes shared with the caller are in scope. If the caller has no
        // shares, shareIds stays unset. Otherwise the scope is the caller's managed nodes.
        if (param.isQueryShareClass()) {
            //分享班级权限，只能看自己的分享班级
            List<ClassShare> classShareList = classShareMapper.queryListByCurrentUserId(bizId, userId);
            Set<Long> shareIds = classShareList.stream().map(ClassShare::getClassId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(shareIds)) {
                param.setShareIds(shareIds);
            }
        } else {
            Set<Long> manageSchoolIds = userRoleCommonService.getManageNodeIds();
            param.setManageSchoolIds(manageSchoolIds);
        }

        param.setUserId(currentUserInfo.getId());
        // The caller's school or head office is passed to the query as userSchoolId.
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userId);
        param.setUserSchoolId(orgRespDto.getId());
        param.setUserId(userId);
        //分页设置为空，不使用分页查询
        param.setPageDto(null);
        // pageDto was cleared just above, so this returns every matching row rather than one page.
        List<ClassChargeManFeedback> list = chargeManFeedbackMapper.queryListByCondition(param);

        // The timestamp pattern yyyyMMdd.HHmmss makes each export's file name differ by second.
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级教务反馈列表" + "_" + formatDateStr;
        String sheetName = "订单列表";
        List<ChargeManFeedbackExportRespDto> respDtos = buildExportList(list);


        try {
            response.setContentType("application/vnd.ms-excel");
            response.setCharacterEncoding("utf-8");
            // The name is URL-encoded together with its .xlsx suffix so non-ASCII characters
            // survive in the Content-disposition header.
            fileName = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            // EasyExcel takes columns from the export DTO class and writes all rows to the
            // response stream in one sheet.
            EasyExcel.write(response.getOutputStream(), ChargeManFeedbackExportRespDto.class)
                    .sheet(sheetName).doWrite(respDtos);
        } catch (Exception e) {
            // Any failure while writing, including I/O on the response, is logged and reported as
            // a single business error.
            log.error("export charge man list error:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出班级教务反馈出错");
        }
    }

    /**
     * 构建班级教务反馈导出数据
     * @param list 查询的数据
     * @return 导出行
     */
    private List<ChargeManFeedbackExportRespDto> buildExportList(List<ClassChargeManFeedback> list) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        List<ChargeManFeedbackExportRespDto> result = Lists.newArrayList();
        // Empty input returns before any lookups, so no batch query is run with an empty id set.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(list)) {
            return Collections.EMPTY_LIST;
        }
        Set<Long> classIds = list.stream().map(ClassChargeManFeedback::getClassInfoId).collect(Collectors.toSet());
        // Classes are loaded in one batch query and indexed by id, instead of one query per row.
        List<ClassInfo> classList = classInfoMapper.queryByCorpAndIds(currentUserInfo.getCorpId(), classIds);
        Map<Long, ClassInfo> classId2ClassMap = classList.stream().collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
        Set<Long> creatorIds = list.stream().map(ClassChargeManFeedback::getCreateBy).collect(Collectors.toSet());
        // Creator names and charge-man names are each resolved in one batch call. Ids with no name
        // give null cells.
        Map<Long, String> creatorMap = scrmUserService.getNameByIds(creatorIds);
        Set<Long> chargeIds = classList.stream().map(ClassInfo::getChargeManId).collect(Collectors.toSet());
        Map<Long, String> chargeManMap = scrmUserService.getNameByIds(chargeIds);
        list.forEach(e -> {
            ChargeManFeedbackExportRespDto respDto = new ChargeManFeedbackExportRespDto();
            BeanUtils.copyProperties(e, respDto);
            // Every row's classInfoId must have a class in the map for class name and code to be
            // filled.
            respDto.setClassName(classId2ClassMap.get(e.getClassInfoId()).getClassName());
            respDto.setClassCode(classId2ClassMap.get(e.getClassInfoId()).getClassCode());
            // Rows with a null id keep only the copied fields plus class name and code.
            if (e.getId() != null) {
                JSONArray images = JSON.parseArray(e.getImages());
                // images holds a JSON array of strings and is flattened with commas, so ["a","b"]
                // becomes "a,b". A null parse result gives an empty cell.
                respDto.setImages(images == null ? "" : Joiner.on(',').join(images));
                respDto.setApproveStatusDesc(ApproveStatusEnum.get(e.getApproveStatus()).getDesc());
                respDto.setCreateTime(DateUtil.dateToDateString(e.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
                respDto.setCreateName(creatorMap.get(e.getCreateBy()));
                respDto.setChargeManName(chargeManMap.get(classId2ClassMap.get(e.getClassInfoId()).getChargeManId()));
            }
            result.add(respDto);
        });

        return result;
    }

    private void applyEvent(CurrentUserInfo userInfo, ClassInfo classInfo,
                            FlowTemplateDetail templateDetail, ClassChargeManFeedback classChargeManFeedback) {
        // Users with the role named "教务主管" are looked up in the corp. They become both the single
        // approval node and copy recipients.
        Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(
                userInfo.getCorpId(), Sets.newHashSet("教务主管"));
        Set<String> firstApprover = Sets.newHashSet();
        Set<String> ccWeworkUserIds = Sets.newHashSet();
        // Fails before any remote call when that role has no users, so add and update roll back.
        if (MapUtils.isEmpty(roleName2WeworkUserIds) || !roleName2WeworkUserIds.containsKey("教务主管")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到【教务主管】角色的用户");
        }
        if (MapUtils.isNotEmpty(roleName2WeworkUserIds) && roleName2WeworkUserIds.containsKey("教务主管")) {
            ccWeworkUserIds.addAll(roleName2WeworkUserIds.get("教务主管"));
        }
        firstApprover.addAll(roleName2WeworkUserIds.get("教务主管"));

        // Every failure below is logged and rethrown as a business error. A BusinessException,
        // such as one from getMediaId, keeps its own message; any other error gets a generic retry
        // message.
        try {
            String weworkUserId = userInfo.getWeworkUserId();
            // 解析模板详情
            TemplateDetailResp templateDetailResp = JacksonUtil
                    .str2Obj(templateDetail.getTemplateInfo(),
                            TemplateDetailResp.class);
            // Template info is stored as JSON. Its controls list decides which form fields are
            // sent and in what order.
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();
            // 发起审批申请事件
            String token = approveTokenService.getAccessToken(userInfo.getCorpId());
            // The access token is fetched per corp and used both for attachment uploads and for
            // the apply call.
            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // Zero is sent with the explicit approver node built below, instead of the template's
            // own approvers.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);

            // 一级审批人
            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(firstApprover);
            nodeApprovers.add(nodeApprover);
            applyEventReq.setNodeApprover(nodeApprovers);

            // 抄送人
            List<String> notifiers = new ArrayList<>();
            // The submitter is always notified. The supervisor ids are added after, without
            // removing duplicates.
            notifiers.add(weworkUserId);
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(ccWeworkUserIds)) {
                notifiers.addAll(Lists.newArrayList(ccWeworkUserIds));
            }
            applyEventReq.setNotifyType(1);
            applyEventReq.setNotifyer(notifiers);

            // 审批单
            ApplyData applyData = new ApplyData();

            List<Content> contents = Lists.newArrayList();
            UserSimpleInfo user = scrmUserService.getById(classInfo.getChargeManId());
            // 获取图片素材的mediaId
            List<String> mediaIds = new ArrayList<>();
            // images is a JSON array of URLs. Each is downloaded and uploaded as type "file" in
            // order, so mediaIds keeps the same order as the stored images.
            if (StringUtils.isNotBlank(classChargeManFeedback.getImages())) {
                JSONArray attachments = JSON.parseArray(classChargeManFeedback.getImages());
                log.info("attachments: {}", attachments);
                for (Object url : attachments) {
                    mediaIds.add(getMediaId(token, url.toString(), "file"));
                }
            }

            // One Content is built per template control, using the control's id. Controls whose
            // title matches no branch below are still sent, with an empty Value.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                Value value = new Value();

                // 字段对应的值
                String textName = ((TextLang)control.getProperty().getTitle().get(0)).getText();
                // Controls are matched by the text of their first title entry, which is cast to
                // TextLang, so the template titles must equal these literals exactly.
                if ("班级编码".equals(textName)) {
                    value.setText(classInfo.getClassCode());
                } else if ("班级名称".equals(textName)) {
                    value.setText(classInfo.getClassName());
                } else if ("教务".equals(textName)) {
                    // The charge man comes from the class's chargeManId, not from the submitter.
                    value.setText(user.getName());
                } else if ("工作职责".equals(textName)) {
                    value.setText(classChargeManFeedback.getDuty());
                } else if ("班级人数".equals(textName)) {
                    // realCount and feedbackCount are read with toString, so both must be set on
                    // the record. The two scores below are optional and become empty text.
                    value.setText(classChargeManFeedback.getRealCount().toString());
                } else if ("反馈人数".equals(textName)) {
                    value.setText(classChargeManFeedback.getFeedbackCount().toString());
                } else if ("学员意见与建议".equals(textName)) {
                    value.setText(classChargeManFeedback.getAdvice());
                } else if ("教务平均分".equals(textName)) {
                    if (classChargeManFeedback.getJwAvgScore() != null) {
                        value.setText(classChargeManFeedback.getJwAvgScore().toString());
                    } else {
                        value.setText("");
                    }
                } else if ("督学平均分".equals(textName)) {
                    if (classChargeManFeedback.getDxAvgScore() != null) {
                        value.setText(classChargeManFeedback.getDxAvgScore().toString());
                    } else {
                        value.setText("");
                    }
                } else if ("备注".equals(textName)) {
                    value.setText(classChargeManFeedback.getRemark());
                } else if ("附件".equals(textName)) {
                    // The attachment field switches to the File control type and lists every
                    // uploaded media id. It is an empty list when there are no images.
                    content.setControl("File");
                    List<ApproveFile> files = new ArrayList<>();
                    for (String mediaId : mediaIds) {
                        ApproveFile approveFile = new ApproveFile();
                        approveFile.setFileId(mediaId);
                        files.add(approveFile);
                    }
                    value.setFiles(files);
                }

                content.setValue(value);
            }
            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);

            // 调用审批申请事件接口
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);

            // 修改班级反馈审批编号
            classChargeManFeedback.setApproveNo(applyEventResp.getSpNo());
            // Saves the approval number taken from the OA response. updateApproveStatus later
            // finds this record by that number.
            chargeManFeedbackMapper.updateByPrimaryKey(classChargeManFeedback);
        } catch (Exception e) {
            log.error("班级反馈解析模板详情:{}, 异常:{}", templateDetail.getTemplateInfo(), e);
            String tipMsg = "发起班级反馈审批申请失败,请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }

    }

    /**
     * Downloads the URL to a local file, uploads it and returns the media id. Any failure becomes
     * a BusinessException, whose message applyEvent passes on to the caller.
     */
    private String getMediaId(String token, String url, String type) {
        log.info("getMediaId,token:{}, url:{}, type:{}", token, url, type);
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
