/*
 * Implements class feedback: it lists class stage subjects with their looked-up names, exports
 * that list to Excel, keeps one free-form draft per class, and submits stage feedback that starts
 * an approval through OaApi. Every public entry point except the approval callback first resolves
 * the logged-in user with baseValidate and, where a class code is given, loads the class by corp
 * and code. The submit paths (submitFeedback, and modFeedback through submitFeedbackForStage)
 * rewrite stage subject rows, then call checkAndGetIsNeedApprove, which either returns true or
 * throws. applyEvent then sends the approval and stamps the returned approval number, with
 * IN_APPROVAL status, on the chosen stages and their subjects. updateApproveStatus later matches
 * rows by that approval number, and both it and the submit paths end in updateClassFeedback, which
 * recomputes the class-level feedback status.
 */
package cn.mirevo.trade.sal.teaching.feedback.service.impl;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.ClassFeedbackStatusEnum;
import cn.mirevo.trade.common.enums.ClassTeacherTypeEnum;
import cn.mirevo.trade.common.enums.FlowTemplateTypeEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.dal.common.entity.FlowTemplateDetail;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.FlowTemplateDetailMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitStageMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitSubjectMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassFeedbackQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassFeedback;
import cn.mirevo.trade.dal.teaching.entity.ClassFeedbackDraft;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassStage;
import cn.mirevo.trade.dal.teaching.entity.ClassStageSubject;
import cn.mirevo.trade.dal.teaching.mapper.ClassFeedbackDraftMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassFeedbackMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageSubjectMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.dal.teaching.mapper.TeacherMapper;
import cn.mirevo.trade.sal.common.service.ApproveTokenService;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassDraftModReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackAddReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackImageDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackListReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackModReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackStageDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackStageSubDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackSubjectDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackSubjectSubDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassDraftDetailRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackExportRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackStageListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassStageIdListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.service.ClassFeedbackService;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassDetailReqDto;
import cn.mirevo.wework.sdk.api.OaApi;
import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.api.req.SummaryInfoReq;
import cn.mirevo.wework.sdk.api.req.SummaryReq;
import cn.mirevo.wework.sdk.entity.oa.ApplyEventResp;
import cn.mirevo.wework.sdk.entity.oa.Control;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TextLang;
import cn.mirevo.wework.sdk.entity.oa.Value;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JacksonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose only state is its injected collaborators, so concurrent requests share no
 * mutable data through this bean; per-request identity comes from LoginUtils in baseValidate.
 */
@Service
public class ClassFeedbackServiceImpl implements ClassFeedbackService {
    private static final Logger log = LoggerFactory.getLogger(ClassFeedbackServiceImpl.class);

    @Autowired
    private ClassFeedbackMapper classFeedbackMapper;
    @Autowired
    private SubjectUnitStageMapper subjectUnitStageMapper;
    @Autowired
    private SubjectUnitSubjectMapper subjectUnitSubjectMapper;
    /**
     * Holds the approval template for each corp and template type; the FEEDBACK entry's JSON
     * template info decides which form controls applyEvent fills.
     */
    @Autowired
    private FlowTemplateDetailMapper flowTemplateDetailMapper;
    /**
     * Supplies the per-corp access token that applyEvent passes to oaApi.applyEvent.
     */
    @Autowired
    private ApproveTokenService approveTokenService;
    /**
     * Client that sends the approval application; its response carries the approval number used to
     * tag stage and subject rows.
     */
    @Autowired
    private OaApi oaApi;
    @Autowired
    private ClassStageMapper classStageMapper;
    @Autowired
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private ClassStageSubjectMapper classStageSubjectMapper;
    /**
     * Used both for updater display names and for mapping role names to the member ids that become
     * approvers and cc recipients.
     */
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private ClassroomMapper classroomMapper;
    /**
     * Stores at most one draft per class as modDraft uses it: it updates the row returned by
     * queryByClassId and inserts only when none exists.
     */
    @Autowired
    private ClassFeedbackDraftMapper classFeedbackDraftMapper;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private ProductTypeMapper productTypeMapper;
    /**
     * Resolves branch school names; listing tolerates its failures, while applyEvent turns a
     * failure into a retry message.
     */
    @Resource
    private NodeService nodeService;
    @Autowired
    private TeacherMapper teacherMapper;

    /**
     * Only runs baseValidate, which throws when the login lacks a user, biz id or corp id, and
     * logs the ids; no rows are read or written despite the transaction.
     */
    @Transactional
    @Override
    public void addFeedback(ClassFeedbackAddReqDto reqDto) {
        log.info("addFeedback: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("addFeedback: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
    }

    /**
     * Returns one row per matching class stage subject; query filters come from the request plus
     * the caller's corp via toQueryParam, and names are filled in by buildListForFeedback.
     */
    @Override
    public List<ClassFeedbackListRespDto> listForFeedback(ClassFeedbackListReqDto reqDto) {
        log.info("listForFeedback: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("listForFeedback: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        ClassFeedbackQueryParam queryParam = reqDto.toQueryParam(currentUserInfo);
        // 班级阶段科目
        List<ClassStageSubject> classStageSubjectList = classStageSubjectMapper.queryListByCondition(queryParam);

        // An empty result returns before the count query, so a supplied page object keeps whatever
        // count it had.
        if (CollectionUtils.isEmpty(classStageSubjectList)) {
            log.info("listForFeedback: 根据条件无法查询到班级反馈数据，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }

        // Counting runs only when the request carries a page object; the total comes from a
        // separate count query, while the current page size is simply the size of the fetched
        // list.
        if (reqDto.getPageDto() != null) {
            int count = classStageSubjectMapper.queryCountByCondition(queryParam);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(classStageSubjectList.size());
        }

        //  封装返回数据
        return buildListForFeedback(currentUserInfo, classStageSubjectList);
    }

    /**
     * Streams an Excel sheet of the same rows listForFeedback returns, unpaged, for one class
     * code.
     */
    @Override
    public void exportClassFeedback(ClassFeedbackListReqDto reqDto, HttpServletRequest request,
                                    HttpServletResponse response) {
        log.info("exportClassFeedback: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("exportClassFeedback: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        // The class code is the only required filter here; other filters pass through unchanged to
        // the list query.
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getClassCode()), "班级编码不能为空");

        // A new SimpleDateFormat per call, since that class is not thread-safe; the file name
        // becomes the fixed prefix plus an underscore and the time in yyyyMMdd.HHmmss form.
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级反馈详情_" + formatDateStr;
        String sheetName = "班级反馈详情";
        // Every failure inside, including validation errors raised by listForFeedback, is logged
        // and replaced by one SYSTEM_ERROR with a generic export message.
        try {
            // 构建要导出的数据
            List<ClassFeedbackExportRespDto> respDtoList = buildClassFeedbackExportList(reqDto);
            // 导出
            PojoExport2Excel
                    .printByAnnotation(respDtoList, ClassFeedbackExportRespDto.class, request, response, fileName,
                            sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassFeedback, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出班级反馈详情异常");
        }
    }

    /**
     * Edits a single stage: it syncs that stage's subject rows with the request (update, insert,
     * delete), updates the linked feedback text and images, then submits the stage for approval in
     * the same transaction.
     */
    @Override
    @Transactional
    public void modFeedback(ClassFeedbackModReqDto reqDto) {
        log.info("modFeedback: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();

        log.info("modFeedback: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        // The image DTO is stored as a JSON string; a blank serialization fails the request before
        // any lookup.
        String images = JacksonUtil.obj2Str(reqDto.getClassFeedbackImageDto());
        Preconditions.checkArgument(StringUtils.isNotBlank(images), "图片列表参数错误");

        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("modFeedback: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }

        Long classId = classInfo.getId();
        Long stageId = reqDto.getSubjectUnitStageId();
        // 班级阶段
        ClassStage classStage = classStageMapper.queryByClassIdAndStageId(corpId, classId, stageId);
        if (classStage == null) {
            log.info("modFeedback: 无法查询到班级阶段，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级阶段不存在");
        }

        // A stage already IN_APPROVAL or PASSED cannot be edited; any other status, for example
        // one that came back from an unsuccessful approval, is allowed.
        Preconditions.checkArgument(
                ApproveStatusEnum.IN_APPROVAL.getValue() != classStage.getApproveStatus().intValue()
                        && ApproveStatusEnum.PASSED.getValue() != classStage.getApproveStatus().intValue(),
                "已反馈的阶段不能编辑");

        // 班级阶段科目
        List<ClassStageSubject> existStageSubjectList =
                classStageSubjectMapper.queryListByClassIdAndStageId(corpId, classId, stageId);
        if (CollectionUtils.isEmpty(existStageSubjectList)) {
            log.info("modFeedback: 无法查询到阶段科目，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "阶段科目不存在");
        }
        // 校验是否已提交反馈
        existStageSubjectList.forEach(e -> Preconditions.checkArgument(
                ApproveStatusEnum.IN_APPROVAL.getValue() != e.getApproveStatus().intValue()
                        && ApproveStatusEnum.PASSED.getValue() != e.getApproveStatus().intValue(),
                "已反馈的阶段科目不能编辑"));
        List<ClassFeedbackSubjectSubDto> reqSubDtoList = reqDto.getClassFeedbackSubjectSubDtoList();
        // 请求的所有班级阶段科目id
        Set<Long> reqIdSet =
                reqSubDtoList.stream().map(ClassFeedbackSubjectSubDto::getClassStageSubjectId)
                        .collect(Collectors.toSet());

        // 保存当前数据中所有用到的教室信息
        Set<String> classroomNumSet = reqSubDtoList.stream().map(ClassFeedbackSubjectDto::getClassroomId)
                .collect(Collectors.toSet());
        classroomMapper.queryNumIdMap(corpId, classroomNumSet);

        // Existing subjects by id; the merge function keeps the later row if the mapper ever
        // returns a duplicate id.
        Map<Long, ClassStageSubject> existSubjectMap = existStageSubjectList.stream()
                .collect(Collectors.toMap(ClassStageSubject::getId, a -> a, (k, v) -> v));

        List<ClassStageSubject> insertList = Lists.newArrayList();
        List<ClassStageSubject> updateList = Lists.newArrayList();
        // Example: existing ids {1,2,3} and request rows with ids 1, 3 and none give updates for 1
        // and 3, one insert, and deletion of 2.
        for (ClassFeedbackSubjectSubDto dto : reqSubDtoList) {
            if (dto.getClassStageSubjectId() != null && existSubjectMap.containsKey(dto.getClassStageSubjectId())) {
                // 编辑
                ClassStageSubject updateSubject = existSubjectMap.get(dto.getClassStageSubjectId());
                // Copies the request's same-named properties over the loaded row, so fields the
                // DTO shares with the entity replace stored values while other columns keep
                // theirs.
                BeanUtils.copyProperties(dto, updateSubject);
                updateSubject.setUpdateTime(new Date());
                updateList.add(updateSubject);
            } else {
                // 新增
                ClassStageSubject newSubject = dto.toSubject(currentUserInfo);
                newSubject.setClassId(classId);
                newSubject.setSubjectUnitStageId(stageId);
                insertList.add(newSubject);
            }
        }

        // Each batch call runs only when its list is non-empty, so the mapper never receives an
        // empty batch.
        if (CollectionUtils.isNotEmpty(insertList)) {
            classStageSubjectMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            classStageSubjectMapper.batchUpdate(updateList);
        }

        Set<Long> existIdSet = existStageSubjectList.stream().map(ClassStageSubject::getId).collect(Collectors.toSet());
        // The guava difference is a live view of existIdSet minus reqIdSet; neither set changes
        // afterwards, so it is read as a fixed set.
        Set<Long> delIdSet = Sets.difference(existIdSet, reqIdSet);

        if (CollectionUtils.isNotEmpty(delIdSet)) {
            classStageSubjectMapper.batchDelByIds(corpId, classId, delIdSet);
        }

        // The feedback row is found through the stage's stored feedback id; when it is absent only
        // a warning is logged, and the subject changes and the submission still go ahead.
        ClassFeedback classFeedback = classFeedbackMapper.selectByPrimaryKey(classStage.getClassFeedbackId());
        if (classFeedback != null) {
            classFeedback.setQuitReason(reqDto.getQuitReason());
            classFeedback.setAdvice(reqDto.getAdvice());
            classFeedback.setRemark(reqDto.getRemark());
            classFeedback.setImages(images);
            classFeedback.setUpdateBy(userId);
            classFeedback.setUpdateTime(new Date());
            // 更新班级反馈
            classFeedbackMapper.updateByPrimaryKey(classFeedback);
        } else {
            log.warn("modFeedback: 无法查询到班级反馈附件等信息，corpId:{},reqDto:{}", corpId, reqDto);
        }

        // 提交当前阶段的反馈
        submitFeedbackForStage(currentUserInfo, classInfo, stageId, reqDto);
    }

    /**
     * Submits the non-draft stages of a class: it creates a new feedback row, links the stages to
     * it, rebuilds their subject rows, starts one approval covering all newly inserted stages, and
     * refreshes the class status.
     */
    @Override
    @Transactional
    public void submitFeedback(ClassFeedbackAddReqDto reqDto) {
        log.info("submitFeedback: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        String weworkUserId = currentUserInfo.getWeworkUserId();
        log.info("submitFeedback: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        // Null entries and stages flagged as draft are dropped; if nothing remains, the request
        // fails.
        List<ClassFeedbackStageDto> reqStageDtoList = reqDto.getClassFeedbackStageDtoList()
                .stream()
                .filter(a -> a != null && !a.isDraft())
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(reqStageDtoList)) {
            log.info("submitFeedback: 无可提交的阶段，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "无可提交的阶段");
        }

        String images = JacksonUtil.obj2Str(reqDto.getClassFeedbackImageDto());
        Preconditions.checkArgument(StringUtils.isNotBlank(images), "图片列表参数错误");

        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("submitFeedback: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }

        Long classId = classInfo.getId();
        Long chargeManId = classInfo.getChargeManId();
        // 请求的阶段id
        Set<Long> reqStageIdSet = reqStageDtoList.stream()
                .map(ClassFeedbackStageDto::getSubjectUnitStageId)
                .collect(Collectors.toSet());

        // 先插入班级反馈表
        ClassFeedback feedback = reqDto.toClassFeedback(currentUserInfo, classId, images);
        classFeedbackMapper.insertSelective(feedback);

        Long classFeedbackId = feedback.getId();
        // 更新每个阶段的班级反馈id
        classStageMapper.updateClassFeedbackId(corpId, classId, classFeedbackId, userId, reqStageIdSet);

        // 当前班级所有的阶段id
        Set<Long> existStageIdSet = classStageMapper.queryStageIdByCorpAndClassId(corpId, classId);

        // 待审批、审批通过的阶段id不删除，其余的都删除，然后重新插入
        // 查找已反馈的阶段id，这些阶段不能被删除
        Set<Long> approveStageIds =
                classStageSubjectMapper.queryApproveStageIds(corpId, classId, existStageIdSet);
        // 删除未反馈的阶段科目数据
        if (CollectionUtils.isNotEmpty(existStageIdSet)) {
            // Guarded by the emptiness check so the mapper never gets an empty stage id set; the
            // zero argument narrows which subject rows are removed.
            classStageSubjectMapper.batchDel(corpId, classId, NumberUtils.INTEGER_ZERO, existStageIdSet);
        }

        List<ClassFeedbackStageDto> insertStageDtoList = Lists.newArrayList();
        // Example: requested stages {10, 11} with approved stages {10} leave only stage 11 to
        // reinsert and submit.
        for (ClassFeedbackStageDto stageDto : reqStageDtoList) {
            // 排除已反馈的阶段id
            if (!approveStageIds.contains(stageDto.getSubjectUnitStageId())) {
                insertStageDtoList.add(stageDto);
            }
        }

        // 重新插入未反馈的阶段科目
        if (CollectionUtils.isNotEmpty(insertStageDtoList)) {
            insertClassStageSubject(currentUserInfo, classId, insertStageDtoList);

            Set<Long> submitStageIdSet =
                    insertStageDtoList.stream().map(ClassFeedbackStageDto::getSubjectUnitStageId).collect(
                            Collectors.toSet());
            log.info("submitFeedback: 提交反馈的阶段列表，corpId:{}, stageIdSet:{}", corpId, submitStageIdSet);

            // 获取审批模板信息
            FlowTemplateDetail templateDetail =
                    flowTemplateDetailMapper.getByCorpIdAndTemplateType(corpId,
                            FlowTemplateTypeEnum.FEEDBACK.getValue());

            // Either returns true or throws, so the branch below always runs once this call
            // succeeds.
            boolean isNeedApprove = checkAndGetIsNeedApprove(corpId, weworkUserId, userId, chargeManId, templateDetail);
            if (isNeedApprove) {
                StringBuilder sb = new StringBuilder();
                StringBuilder mainTeacher = new StringBuilder();
                // Builds one text block per subject, teacher, date range, hours and average score,
                // each block followed by a blank line; main teachers (type 1) collect as
                // comma-terminated names that applyEvent trims.
                for (ClassFeedbackStageDto stageDto : insertStageDtoList) {
                    Set<Long> teacherIds =
                            stageDto.getClassFeedbackSubjectDtoList().stream().map(ClassFeedbackSubjectDto::getTeacherId)
                                    .collect(Collectors.toSet());
                    // Teacher names are fetched per stage, so a teacher in several stages is
                    // looked up once for each of them.
                    Map<Long, String> teacherId2NameMap = teacherMapper.getNameByIds(corpId, teacherIds);
                    for (ClassFeedbackSubjectDto subjectDto : stageDto.getClassFeedbackSubjectDtoList()) {
                        if (subjectDto.getTeacherType() == 1) {
                            mainTeacher.append(teacherId2NameMap.get(subjectDto.getTeacherId())).append(',');
                        }
                        sb.append("授课老师：").append(teacherId2NameMap.get(subjectDto.getTeacherId())).append("\n");
                        sb.append("开结课时间：").append(DateFormatUtils.format(subjectDto.getStartDate(), "yyyy-MM-dd") + " ~ "
                                + DateFormatUtils.format(subjectDto.getEndDate(), "yyyy-MM-dd")).append("\n");
                        sb.append("授课时长(小时)：").append(subjectDto.getTeachingHours()).append("\n");
                        sb.append("平均分：").append(subjectDto.getAvgScore()).append("\n\n");
                    }
                }
                String feedbackDetail = sb.toString();
                // Drops only the final character, so a detail ending in "平均分：90\n\n" ends in a
                // single newline.
                if (sb.toString().length() > 0) {
                    feedbackDetail = feedbackDetail.substring(0, feedbackDetail.length() - 1);
                }
                //需要反馈的阶段发起审批
                applyEvent(currentUserInfo, classInfo, submitStageIdSet, templateDetail,
                        reqDto.getAdvice(), feedbackDetail, mainTeacher.toString());
            }
        }

        // 更新班级反馈状态字段
        updateClassFeedback(corpId, classInfo);
    }

    /**
     * Returns the class's stage subjects grouped by stage, each group carrying the stage's
     * feedback flag, approval status and feedback text and images; it returns null, not an empty
     * object, when the class has no subjects.
     */
    @Override
    public ClassFeedbackStageListRespDto listForFeedbackStage(ClassDetailReqDto reqDto) {
        log.info("listForFeedbackStage: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("listForFeedbackStage: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("listForFeedbackStage: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }

        Long classId = classInfo.getId();

        ClassFeedbackQueryParam param = new ClassFeedbackQueryParam();
        param.setCorpId(corpId);
        param.setClassId(classId);
        // 班级阶段科目
        List<ClassStageSubject> classStageSubjectList = classStageSubjectMapper.queryListByCondition(param);
        // Only corp and class id are set on the query param, so all subjects of the class come
        // back whatever their status.
        if (CollectionUtils.isEmpty(classStageSubjectList)) {
            log.info("listForFeedbackStage: 无法查询到班级阶段，corpId:{},reqDto:{}", corpId, reqDto);
            return null;
        }

        Set<Long> stageIdSet = classStageSubjectList.stream().map(ClassStageSubject::getSubjectUnitStageId)
                .collect(Collectors.toSet());
        // 班级阶段
        List<ClassStage> classStageList = classStageMapper.queryListByStageIds(corpId, classId, stageIdSet);

        // Stages keyed by stage id; with duplicates the later row wins.
        Map<Long, ClassStage> classStageMap = classStageList.stream()
                .collect(Collectors.toMap(ClassStage::getSubjectUnitStageId, a -> a, (u, v) -> v));
        // 班级反馈id列表
        Set<Long> feedbackIdSet = classStageList.stream().map(ClassStage::getClassFeedbackId)
                .collect(Collectors.toSet());
        // 班级反馈列表
        List<ClassFeedback> feedbackList = classFeedbackMapper.queryByClassAndIds(corpId, classId, feedbackIdSet);
        // This toMap has no merge function, so two feedback rows with the same id would throw
        // IllegalStateException.
        Map<Long, ClassFeedback> feedbackMap = feedbackList.stream()
                .collect(Collectors.toMap(ClassFeedback::getId, Function.identity()));

        // 阶段名称
        Map<Long, String> stageIdNameMap = subjectUnitStageMapper.queryIdAndNameMap(corpId, stageIdSet);

        // 科目名称
        Set<Long> subjectUnitSubjectIdSet = classStageSubjectList.stream().map(ClassStageSubject::getSubjectUnitSubjectId)
                .collect(Collectors.toSet());
        Map<Long, String> subjectIdAndNameMap = subjectUnitSubjectMapper.queryIdNameMap(corpId, subjectUnitSubjectIdSet);

        Set<Long> teacherIdSet = classStageSubjectList.stream().map(ClassStageSubject::getTeacherId)
                .collect(Collectors.toSet());
        Set<Long> updateIdSet = classStageSubjectList.stream().map(ClassStageSubject::getUpdateBy)
                .collect(Collectors.toSet());
        // 老师名字
        Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, teacherIdSet);
        // Updater names come from the user service, not the teacher table, because updateBy holds
        // a user id.
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(updateIdSet);

        // 按阶段id分组
        Map<Long, List<ClassStageSubject>> classStageSubjectMap =
                classStageSubjectList.stream().collect(Collectors.groupingBy(ClassStageSubject::getSubjectUnitStageId));

        // 封装返回数据
        ClassFeedbackStageListRespDto respDto = new ClassFeedbackStageListRespDto();
        List<ClassFeedbackStageSubDto> stageSubDtoList = Lists.newArrayList();
        for (Map.Entry<Long, List<ClassStageSubject>> entry : classStageSubjectMap.entrySet()) {
            Long subjectUnitStageId = entry.getKey();
            List<ClassStageSubject> stageSubjectList = entry.getValue();
            ClassFeedbackStageSubDto stageSubDto = new ClassFeedbackStageSubDto();
            stageSubDto.setSubjectUnitStageId(subjectUnitStageId);
            stageSubDto.setStageName(stageIdNameMap.get(subjectUnitStageId));

            ClassStage classStage = classStageMap.get(subjectUnitStageId);
            // A stage row can be missing for a stage id found in subjects; that group is then
            // returned without feedback flag, status or feedback text.
            if (classStage != null) {
                stageSubDto.setIsFeedback(classStage.getIsFeedback());

                Integer approveStatus = classStage.getApproveStatus();
                // An unknown status code yields no enum, and both status fields stay unset rather
                // than failing.
                ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(approveStatus);
                if (Objects.nonNull(approveStatusEnum)) {
                    stageSubDto.setApproveStatus(approveStatus);
                    stageSubDto.setApproveStatusDesc(approveStatusEnum.getDesc());
                }

                ClassFeedback classFeedback = feedbackMap.get(classStage.getClassFeedbackId());
                if (classFeedback != null) {
                    stageSubDto.setQuitReason(classFeedback.getQuitReason());
                    stageSubDto.setAdvice(classFeedback.getAdvice());
                    stageSubDto.setRemark(classFeedback.getRemark());
                    ClassFeedbackImageDto imageDto = null;
                    // Bad image JSON is logged and leaves the image DTO unset; the rest of the
                    // stage is still returned.
                    try {
                        imageDto = JacksonUtil.str2Obj(classFeedback.getImages(), ClassFeedbackImageDto.class);
                        stageSubDto.setClassFeedbackImageDto(imageDto);
                    } catch (IOException e) {
                        log.error("listForFeedbackStage: 反序列化图片失败，e:", e);
                    }
                }
            }

            List<ClassFeedbackSubjectSubDto> subjectSubDtoList = Lists.newArrayList();

            stageSubjectList.forEach(e -> {
                ClassFeedbackSubjectSubDto subjectSubDto = new ClassFeedbackSubjectSubDto();
                // Same-named properties are copied first, and the explicit setters below then fill
                // the id and display names the entity lacks.
                BeanUtils.copyProperties(e, subjectSubDto);
                subjectSubDto.setClassStageSubjectId(e.getId());
                subjectSubDto.setSubjectName(subjectIdAndNameMap.get(e.getSubjectUnitSubjectId()));
                subjectSubDto.setTeacherName(teacherIdNameMap.get(e.getTeacherId()));
                subjectSubDto.setTeacherTypeDesc(ClassTeacherTypeEnum.get(e.getTeacherType()).getDesc());
                subjectSubDto.setUpdaterName(userIdNameMap.get(e.getUpdateBy()));

                ApproveStatusEnum statusEnum = ApproveStatusEnum.get(e.getApproveStatus());
                if (Objects.nonNull(statusEnum)) {
                    subjectSubDto.setApproveStatusDesc(statusEnum.getDesc());
                }
                subjectSubDtoList.add(subjectSubDto);
            });

            stageSubDto.setClassFeedbackSubjectSubDtoList(subjectSubDtoList);

            stageSubDtoList.add(stageSubDto);
        }
        respDto.setClassFeedbackStageSubDtoList(stageSubDtoList);

        return respDto;
    }

    /**
     * Approval callback: copies the new status onto every subject and stage tagged with the
     * approval number, and when the status is PASSED marks those stages as fed back before
     * refreshing the class status.
     */
    @Override
    public void updateApproveStatus(String corpId, String spNo, Integer spStatus) {
        log.info("updateApproveStatus: corpId:{}, spNo:{}, spStatus:{}", corpId, spNo, spStatus);
        // 更新班级课程表的审批状态
        classStageSubjectMapper.updateApproveStatusByNo(corpId, spNo, spStatus);
        // 更新班级阶段的审批状态
        classStageMapper.updateApproveStatusByNo(corpId, spNo, spStatus);

        // 班级阶段科目列表
        List<ClassStageSubject> stageSubjectList = classStageSubjectMapper.queryListByApproveNo(corpId, spNo);
        if (CollectionUtils.isEmpty(stageSubjectList)) {
            log.info("updateApproveStatus: 根据审批编号无反馈记录 corpId:{}, spNo:{}", corpId, spNo);
            return;
        }
        Set<Long> stageIdSet = stageSubjectList.stream().map(ClassStageSubject::getSubjectUnitStageId)
                .collect(Collectors.toSet());
        // One class is assumed per approval number; applyEvent tags only rows of a single class id
        // with each number.
        Long classId = stageSubjectList.get(0).getClassId();
        // 审批通过，就更新班级阶段反馈状态
        if (ApproveStatusEnum.PASSED.getValue() == spStatus.intValue()) {
            log.info("updateApproveStatus: corpId:{}, classId:{}, stageIdSet:{}", corpId, classId, stageIdSet);
            classStageMapper.updateFeedbackStatus(corpId, classId,
                    NumberUtils.INTEGER_ONE, null, stageIdSet);
        }
        // The class is reloaded by primary key so updateClassFeedback compares against current
        // stored values; a missing class skips the refresh.
        ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classId);
        if (classInfo != null) {
            log.info("updateApproveStatus: 更新班级反馈状态: corpId:{}, classId:{}, stageIdSet:{}", corpId,
                    classId, stageIdSet);
            updateClassFeedback(corpId, classInfo);
        }
    }

    /**
     * Saves the raw draft string for a class, updating the existing draft row when one exists and
     * inserting otherwise.
     */
    @Override
    public void modDraft(ClassDraftModReqDto reqDto) {
        log.info("modDraft: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("modDraft: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("modDraft: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }

        Long classId = classInfo.getId();

        // Lookup is by corp and class only, so all users editing the class share and overwrite one
        // draft.
        ClassFeedbackDraft existDraft = classFeedbackDraftMapper.queryByClassId(corpId, classId);
        if (existDraft != null) {
            existDraft.setDraftJson(reqDto.getDraft());
            existDraft.setUpdateBy(userId);
            existDraft.setUpdateTime(new Date());
            classFeedbackDraftMapper.updateByPrimaryKey(existDraft);
        } else {
            ClassFeedbackDraft feedbackDraft = reqDto.toDraft(currentUserInfo, classId);
            classFeedbackDraftMapper.insertSelective(feedbackDraft);
        }
    }

    /**
     * Returns the stored draft string for the class, or an empty response when none has been
     * saved.
     */
    @Override
    public ClassDraftDetailRespDto detailDraft(ClassDetailReqDto reqDto) {
        log.info("detailDraft: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("detailDraft: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("detailDraft: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }

        Long classId = classInfo.getId();
        ClassDraftDetailRespDto respDto = new ClassDraftDetailRespDto();

        ClassFeedbackDraft feedbackDraft = classFeedbackDraftMapper.queryByClassId(corpId, classId);
        if (feedbackDraft == null) {
            log.info("detailDraft: 无法查询到班级草稿，corpId:{},reqDto:{}", corpId, reqDto);
            return respDto;
        }

        respDto.setDraft(feedbackDraft.getDraftJson());

        return respDto;
    }

    /**
     * Returns the ids of the class's stages that have been fed back, or an empty response when
     * there are none.
     */
    @Override
    public ClassStageIdListRespDto listForStageIdList(ClassDetailReqDto reqDto) {
        log.info("listForStageIdList: reqDto:{}", reqDto);

        // 当前用户
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("listForStageIdList: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("listForStageIdList: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }

        Long classId = classInfo.getId();
        ClassStageIdListRespDto respDto = new ClassStageIdListRespDto();

        // 查询到已反馈的阶段id
        Set<Long> stageIds = classStageMapper.queryFeedbackStageIds(corpId, classId);
        if (CollectionUtils.isEmpty(stageIds)) {
            log.info("listForStageIdList: 无法查询到已反馈的阶段id，corpId:{},reqDto:{}", corpId, reqDto);
            return respDto;
        }

        respDto.setStageIdList(stageIds);
        return respDto;
    }

    /**
     * Precondition failures throw IllegalArgumentException with the given message, in order: no
     * user, then no biz id, then a blank corp id.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()),
                "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * Enriches each subject row with class, stage, subject, teacher, updater, project and branch
     * school names, using one batch lookup per kind and producing output in input order.
     */
    private List<ClassFeedbackListRespDto> buildListForFeedback(CurrentUserInfo userInfo,
                                                                List<ClassStageSubject> classStageSubjectList) {
        String corpId = userInfo.getCorpId();
        List<ClassFeedbackListRespDto> respDtoList = Lists.newArrayList();
        Set<Long> classIdSet = classStageSubjectList.stream().map(ClassStageSubject::getClassId)
                .collect(Collectors.toSet());
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIdSet);
        Map<Long, ClassInfo> classIdMap = classInfoList.stream()
                .collect(Collectors.toMap(ClassInfo::getId, a -> a, (k, v) -> v));

        Set<Long> stageIdSet = classStageSubjectList.stream().map(ClassStageSubject::getSubjectUnitStageId)
                .collect(Collectors.toSet());
        // 查询阶段名称
        List<SubjectUnitStage> stageList = subjectUnitStageMapper.queryByCorpAndStageIds(corpId, stageIdSet);
        Map<Long, SubjectUnitStage> stageIdMap = stageList.stream()
                .collect(Collectors.toMap(SubjectUnitStage::getId, a -> a, (k, v) -> v));

        // 查询科目名称
        Set<Long> subjectUnitSubjectIdSet = classStageSubjectList.stream()
                .map(ClassStageSubject::getSubjectUnitSubjectId)
                .collect(Collectors.toSet());
        Map<Long, String> subjectIdAndNameMap =
                subjectUnitSubjectMapper.queryIdNameMap(corpId, subjectUnitSubjectIdSet);

        // 查询老师名称
        Set<Long> teacherIdSet = classStageSubjectList.stream().map(ClassStageSubject::getTeacherId)
                .collect(Collectors.toSet());
        Set<Long> updateIdSet = classStageSubjectList.stream().map(ClassStageSubject::getUpdateBy)
                .collect(Collectors.toSet());
        Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, teacherIdSet);
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(updateIdSet);

        // 查询考试类型名称
        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);

        // 查询产品类型名称
        Set<String> productTypeCodes =
                classInfoList.stream().map(ClassInfo::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);

        // 查询开班分校名称
        Set<Long> openBranchSchoolIds =
                classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId).collect(Collectors.toSet());
        // A failing school name service is logged and leaves the map null, and the isNotEmpty
        // check below then skips the branch school name instead of failing the list.
        Map<Long, String> schoolId2NameMap = null;
        try {
            schoolId2NameMap = nodeService.getNameByIds(userInfo.getBizId(), openBranchSchoolIds);
        } catch (Exception ex) {
            log.error("调用scrm getNameByIds接口发生异常:", ex);
        }

        for (ClassStageSubject classStageSubject : classStageSubjectList) {
            Long classId = classStageSubject.getClassId();
            Long subjectUnitStageId = classStageSubject.getSubjectUnitStageId();
            Long subjectUnitSubjectId = classStageSubject.getSubjectUnitSubjectId();
            Long teacherId = classStageSubject.getTeacherId();
            ClassFeedbackListRespDto respDto = new ClassFeedbackListRespDto();
            // Copying same-named fields first lets the explicit setters below override or add the
            // display values.
            BeanUtils.copyProperties(classStageSubject, respDto);

            ClassInfo classInfo = classIdMap.get(classId);
            if (classInfo != null) {
                respDto.setClassCode(classInfo.getClassCode());
                respDto.setClassName(classInfo.getClassName());
                // The project name joins the exam type name and product type name with a hyphen,
                // for example A and B give A-B.
                respDto.setProjectName(examTypeCode2NameMap.get(classInfo.getExamTypeCode())
                        + "-" + productTypeCode2NameMap.get(classInfo.getProductTypeCode()));
                if (MapUtils.isNotEmpty(schoolId2NameMap)) {
                    respDto.setOpenBranchSchoolName(schoolId2NameMap.get(classInfo.getOpenBranchSchoolId()));
                }
            }

            respDto.setSubjectUnitStageId(subjectUnitStageId);
            SubjectUnitStage stage = stageIdMap.get(subjectUnitStageId);
            if (stage != null) {
                respDto.setStageName(stage.getStageName());
            }

            respDto.setSubjectName(subjectIdAndNameMap.get(subjectUnitSubjectId));
            respDto.setTeacherName(teacherIdNameMap.get(teacherId));
            respDto.setTeacherTypeDesc(ClassTeacherTypeEnum.get(classStageSubject.getTeacherType()).getDesc());
            respDto.setUpdaterName(userIdNameMap.get(classStageSubject.getUpdateBy()));

            // Unknown approval codes leave the description empty rather than failing the row.
            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(classStageSubject.getApproveStatus());
            if (Objects.nonNull(approveStatusEnum)) {
                respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }

            respDtoList.add(respDto);
        }

        return respDtoList;
    }

    /**
     * Sets the class to FEEDBACK unless some stage is still unfed-back, in which case it is
     * PART_FEEDBACK, and writes only when the value changes.
     */
    @Override
    public void updateClassFeedback(String corpId, ClassInfo classInfo) {
        int feedbackStatus = ClassFeedbackStatusEnum.FEEDBACK.getValue();

        boolean isExistUnFeedback =
                classStageMapper.isExistUnFeedbackByStatus(corpId, classInfo.getId());

        if (isExistUnFeedback) {
            feedbackStatus = ClassFeedbackStatusEnum.PART_FEEDBACK.getValue();
        }

        log.info("updateClassFeedback: 更新班级反馈状态：corpId:{}, classId:{}, feedbackStatus:{}, "
                        + "classStatus:{}", corpId, classInfo.getId(), feedbackStatus,
                classInfo.getFeedbackStatus());

        // updateByPrimaryKey writes the whole row from the given classInfo, so the caller's copy
        // should reflect stored values; updateApproveStatus passes a freshly loaded row, while the
        // submit paths pass the row loaded at the start of the request.
        if (feedbackStatus != classInfo.getFeedbackStatus().intValue()) {
            classInfo.setFeedbackStatus(feedbackStatus);
            classInfo.setUpdateTime(new Date());
            classInfoMapper.updateByPrimaryKey(classInfo);
        }
    }

    /**
     * Never returns false: it throws when the FEEDBACK template is missing or has blank info, when
     * the caller has no member id, or when the caller is not the class's charge man.
     */
    private boolean checkAndGetIsNeedApprove(String corpId, String weworkUserId, Long userId, Long chargeManId,
                                             FlowTemplateDetail templateDetail) {
        if (!Objects.isNull(templateDetail) && !StringUtils.isBlank(templateDetail.getTemplateInfo())) {
            if (StringUtils.isBlank(weworkUserId)) {
                log.warn("当前用户id:{}不是企微成员不能发起审批", userId);
                throw new BusinessException(
                        CommonErrorCode.BUSINESS_ERROR, "当前用户不是企微成员，不能发起审批");
            }
            // Objects.equals treats a null charge man as a mismatch for any non-null user id.
            if (!Objects.equals(userId, chargeManId)) {
                log.warn("当前用户id:{}不是班级负责人不能发起审批", userId);
                throw new BusinessException(
                        CommonErrorCode.BUSINESS_ERROR, "当前用户不是班级负责人，不能发起审批");
            }
        } else {
            log.warn("corpId:{},templateType:{}还未配置审批模板信息", corpId, FlowTemplateTypeEnum.FEEDBACK.getValue());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请先配置优惠审批模板信息");
        }

        return true;
    }

    /**
     * Builds and sends the approval request: role members give two approver nodes and optional cc
     * recipients, template controls are filled by title, summaries are added, and after a
     * successful send the approval number is stamped on the given stages and their subjects.
     */
    private void applyEvent(CurrentUserInfo userInfo, ClassInfo classInfo, Collection<Long> reqStageIdSet,
                            FlowTemplateDetail templateDetail, String advice,
                            String feedbackDetail, String mainTeacher) {
        Map<String, List<String>> roleName2WeworkUserIds = scrmUserService.getWeworkUserIdsByRoleName(userInfo.getCorpId(),
                Sets.newHashSet("教学主管", "教务主管", "教学专员"));
        Set<String> firstApprover = Sets.newHashSet();
        Set<String> ccWeworkUserIds = Sets.newHashSet();
        // 指定审批人
        Set<String> secondApprover = Sets.newHashSet();
        // Both approver roles are required and fail fast with a message naming the missing role;
        // the cc role is optional.
        if (MapUtils.isEmpty(roleName2WeworkUserIds) || !roleName2WeworkUserIds.containsKey("教学专员")) {
            throw new BusinessException(
                CommonErrorCode.BUSINESS_ERROR, "未查询到【教学专员】角色的用户");
        }

        if (MapUtils.isEmpty(roleName2WeworkUserIds) || !roleName2WeworkUserIds.containsKey("教学主管")) {
            throw new BusinessException(
                CommonErrorCode.BUSINESS_ERROR, "未查询到【教学主管】角色的用户");
        }

        if (MapUtils.isNotEmpty(roleName2WeworkUserIds) && roleName2WeworkUserIds.containsKey("教务主管")) {
            ccWeworkUserIds.addAll(roleName2WeworkUserIds.get("教务主管"));
        }

        // The first approver node is every member of 教学专员, the second every member of 教学主管.
        firstApprover.addAll(roleName2WeworkUserIds.get("教学专员"));
        secondApprover.addAll(roleName2WeworkUserIds.get("教学主管"));

        try {
            String corpId = userInfo.getCorpId();
            String weworkUserId = userInfo.getWeworkUserId();
            Long classId = classInfo.getId();

            String branchSchoolName = "";
            try {
                // A failure here becomes a BusinessException, which the outer catch re-raises with
                // this same message.
                branchSchoolName = nodeService.getOrgNameById(classInfo.getBizId(), classInfo.getOpenBranchSchoolId());
            } catch (Exception ex) {
                log.error("调用scrm getOrgNameById接口发生异常:", ex);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "系统开小差了，请稍后重试");
            }

            //解析模板详情
            TemplateDetailResp templateDetailResp =
                    JacksonUtil.str2Obj(templateDetail.getTemplateInfo(), TemplateDetailResp.class);
            List<Control> controls = templateDetailResp.getTemplateContent().getControls();

            String token = approveTokenService.getAccessToken(userInfo.getCorpId());

            ApplyEventReq applyEventReq = new ApplyEventReq();
            applyEventReq.setTemplateId(templateDetail.getTemplateId());
            applyEventReq.setCreatorUserId(weworkUserId);
            // Zero together with the two nodes built below means the approvers come from this
            // request instead of the template.
            applyEventReq.setUseTemplateApprover(NumberUtils.INTEGER_ZERO);

            List<NodeApprover> nodeApprovers = Lists.newArrayList();
            NodeApprover nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(firstApprover);
            nodeApprovers.add(nodeApprover);

            nodeApprover = new NodeApprover();
            nodeApprover.setAttr(NumberUtils.INTEGER_ONE);
            nodeApprover.setUserId(secondApprover);
            nodeApprovers.add(nodeApprover);

            applyEventReq.setNodeApprover(nodeApprovers);

            // The submitter is always notified, plus every member of the cc role when there is
            // one.
            List<String> notifiers = new ArrayList<>();
            notifiers.add(weworkUserId);
            if (CollectionUtils.isNotEmpty(ccWeworkUserIds)) {
                notifiers.addAll(Lists.newArrayList(ccWeworkUserIds));
            }
            applyEventReq.setNotifyType(1);
            applyEventReq.setNotifyer(notifiers);
            ApplyData applyData = new ApplyData();
            List<Content> contents = Lists.newArrayList();
            List<SummaryReq> summaryReqList = Lists.newArrayList();
            applyEventReq.setSummaryList(summaryReqList);

            // Every template control gets a Text value; it is matched on its first title text, and
            // controls with an unmatched title are sent with an empty value.
            for (Control control : controls) {
                Content content = new Content();
                contents.add(content);
                String id = control.getProperty().getId();
                content.setId(id);
                content.setControl("Text");
                Value value = new Value();
                String textName = control.getProperty().getTitle().get(0).getText();
                if ("班级编码".equals(textName)) {
                    value.setText(classInfo.getClassCode());
                } else if ("班级名称".equals(textName)) {
                    value.setText(classInfo.getClassName());

                    // The class name summary is added only if the template has a control titled
                    // 班级名称, so it comes before the main teacher and date summaries.
                    SummaryReq summaryReq = new SummaryReq();
                    summaryReqList.add(summaryReq);
                    List<SummaryInfoReq> infoReqs = Lists.newArrayList();
                    summaryReq.setSummaryInfo(infoReqs);
                    SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
                    infoReqs.add(summaryInfoReq);
                    summaryInfoReq.setText("班级名称：" + classInfo.getClassName());
                    summaryInfoReq.setLang("zh_CN");
                } else if ("开课分校".equals(textName)) {
                    value.setText(branchSchoolName);
                } else if ("学员意见与建议".equals(textName)) {
                    value.setText(advice);
                } else if ("反馈明细".equals(textName)) {
                    value.setText(feedbackDetail);
                }
                content.setValue(value);
            }

            applyData.setContents(contents);
            applyEventReq.setApplyData(applyData);

            //添加摘要
            if (StringUtils.isNotBlank(mainTeacher)) {
                mainTeacher = mainTeacher.substring(0, mainTeacher.length() - 1);
            }
            SummaryReq summaryReq = new SummaryReq();
            summaryReqList.add(summaryReq);
            List<SummaryInfoReq> infoReqs = Lists.newArrayList();
            summaryReq.setSummaryInfo(infoReqs);
            SummaryInfoReq summaryInfoReq = new SummaryInfoReq();
            infoReqs.add(summaryInfoReq);
            summaryInfoReq.setText("主讲老师：" + mainTeacher);
            summaryInfoReq.setLang("zh_CN");

            String startDateStr =
                    DateUtil.dateToDateString(classInfo.getStartDate(), "yyyy-MM-dd");
            String endDateStr =
                    DateUtil.dateToDateString(classInfo.getEndDate(), "yyyy-MM-dd");
            summaryReq = new SummaryReq();
            summaryReqList.add(summaryReq);
            infoReqs = Lists.newArrayList();
            summaryReq.setSummaryInfo(infoReqs);
            summaryInfoReq = new SummaryInfoReq();
            infoReqs.add(summaryInfoReq);

            summaryInfoReq.setText("开结课时间：" + startDateStr + "-" + endDateStr);
            summaryInfoReq.setLang("zh_CN");

            log.info("applyEventReq:{}", applyEventReq);
            // Status columns are written only after the send returns, so a failed send leaves
            // every row untouched.
            ApplyEventResp applyEventResp = oaApi.applyEvent(token, applyEventReq);

            // 更新班级课程表的审批状态
            classStageSubjectMapper
                    .updateApproveStatusByStageIds(corpId, classId, applyEventResp.getSpNo(),
                            ApproveStatusEnum.IN_APPROVAL.getValue(), reqStageIdSet);
            // 更新班级阶段的审批状态
            classStageMapper.updateApproveStatusByStageIds(corpId, classId, applyEventResp.getSpNo(),
                    ApproveStatusEnum.IN_APPROVAL.getValue(), reqStageIdSet);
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
     * Creates one subject row per subject DTO across the given stages, stamping biz, corp, class,
     * stage and the current user as both creator and updater.
     */
    private void insertClassStageSubject(CurrentUserInfo currentUserInfo, Long classInfoId,
                                         List<ClassFeedbackStageDto> subjectUnitStageDtoList) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();

        // 保存当前数据中所有用到的教室信息
        Set<String> classroomNumSet = Sets.newHashSet();
        for (ClassFeedbackStageDto stageDto : subjectUnitStageDtoList) {
            Set<String> tempSet =
                    stageDto.getClassFeedbackSubjectDtoList().stream().map(ClassFeedbackSubjectDto::getClassroomId)
                            .collect(Collectors.toSet());
            classroomNumSet.addAll(tempSet);
        }
        classroomMapper.queryNumIdMap(corpId, classroomNumSet);

        List<ClassStageSubject> insertSubjectList = Lists.newArrayList();
        for (ClassFeedbackStageDto stageDto : subjectUnitStageDtoList) {
            Long stageId = stageDto.getSubjectUnitStageId();
            List<ClassFeedbackSubjectDto> subjectDtoList = stageDto.getClassFeedbackSubjectDtoList();

            for (ClassFeedbackSubjectDto subjectDto : subjectDtoList) {
                ClassStageSubject classStageSubject = new ClassStageSubject();
                // DTO properties are copied first, so the ownership fields set below always
                // override same-named DTO values.
                BeanUtils.copyProperties(subjectDto, classStageSubject);
                classStageSubject.setBizId(bizId);
                classStageSubject.setCorpId(corpId);
                classStageSubject.setClassId(classInfoId);
                classStageSubject.setSubjectUnitStageId(stageId);
                classStageSubject.setCreateBy(userId);
                classStageSubject.setCreateTime(new Date());
                classStageSubject.setUpdateBy(userId);
                classStageSubject.setUpdateTime(new Date());

                insertSubjectList.add(classStageSubject);
            }
        }

        // An empty list skips the insert, for example when every stage arrives with no subjects.
        if (CollectionUtils.isNotEmpty(insertSubjectList)) {
            classStageSubjectMapper.batchInsert(insertSubjectList);
        }
    }

    private List<ClassFeedbackExportRespDto> buildClassFeedbackExportList(ClassFeedbackListReqDto reqDto) {
        List<ClassFeedbackExportRespDto> respDtoList = Lists.newArrayList();
        // Turns paging off on the caller's request before reusing the list query, so the export
        // covers all matches.
        reqDto.setPage(false);
        List<ClassFeedbackListRespDto> classFeedbackListRespDtoList = listForFeedback(reqDto);
        classFeedbackListRespDtoList.forEach(e -> {
            ClassFeedbackExportRespDto respDto = new ClassFeedbackExportRespDto();
            // Export rows take only the properties whose names match in the export DTO.
            BeanUtils.copyProperties(e, respDto);
            respDtoList.add(respDto);
        });
        return respDtoList;
    }

    /**
     * 提交一个阶段进行反馈
     */
    public void submitFeedbackForStage(CurrentUserInfo userInfo, ClassInfo classInfo,
                                       Long stageId, ClassFeedbackModReqDto reqDto) {
        // Runs inside modFeedback's transaction, so the subject query below sees that method's
        // just-written inserts, updates and deletes.
        String corpId = userInfo.getCorpId();
        Long classId = classInfo.getId();
        Long chargeManId = classInfo.getChargeManId();
        String weworkUserId = userInfo.getWeworkUserId();
        Long userId = userInfo.getId();
        log.info("submitFeedbackForStage: 提交一个阶段反馈，corpId:{}, classId:{}, stageId:{}", corpId, classId, stageId);

        // 获取审批模板信息
        FlowTemplateDetail templateDetail =
                flowTemplateDetailMapper.getByCorpIdAndTemplateType(corpId,
                        FlowTemplateTypeEnum.FEEDBACK.getValue());

        boolean isNeedApprove = checkAndGetIsNeedApprove(corpId, weworkUserId, userId, chargeManId, templateDetail);
        if (isNeedApprove) {
            // Unlike submitFeedback, the detail text is built from the stored subject rows of the
            // stage, not from request DTOs.
            List<ClassStageSubject> stageSubjects = classStageSubjectMapper.selectByCorpIdClassIdAndStageId(
                    corpId, classId, stageId);
            Set<Long> teacherIds =
                    stageSubjects.stream().map(ClassStageSubject::getTeacherId)
                            .collect(Collectors.toSet());
            Map<Long, String> teacherId2NameMap = teacherMapper.getNameByIds(corpId, teacherIds);
            StringBuilder sb = new StringBuilder();
            StringBuilder mainTeacher = new StringBuilder();
            for (ClassStageSubject stageSubject : stageSubjects) {
                // Same detail format as submitFeedback; main teachers are the subjects of teacher
                // type 1, with names comma-terminated for applyEvent to trim.
                if (stageSubject.getTeacherType() == 1) {
                    mainTeacher.append(teacherId2NameMap.get(stageSubject.getTeacherId())).append(',');
                }
                sb.append("授课老师：").append(teacherId2NameMap.get(stageSubject.getTeacherId())).append("\n");
                sb.append("开结课时间：").append(DateFormatUtils.format(stageSubject.getStartDate(), "yyyy-MM-dd") + " ~ "
                        + DateFormatUtils.format(stageSubject.getEndDate(), "yyyy-MM-dd")).append("\n");
                sb.append("授课时长(小时)：").append(stageSubject.getTeachingHours()).append("\n");
                sb.append("平均分：").append(stageSubject.getAvgScore()).append("\n\n");
            }
            String feedbackDetail = sb.toString();
            if (sb.toString().length() > 0) {
                feedbackDetail = feedbackDetail.substring(0, feedbackDetail.length() - 1);
            }

            // The approval number is stamped only on this one stage and its subjects.
            applyEvent(userInfo, classInfo, Collections.singleton(stageId), templateDetail,
                    reqDto.getAdvice(), feedbackDetail, mainTeacher.toString());
        }

        // 更新班级反馈状态字段
        updateClassFeedback(corpId, classInfo);
    }
}
