package cn.mirevo.trade.sal.teaching.info.service.impl;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.ClassTeacherTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitStageMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitSubjectMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassOrderQueryDto;
import cn.mirevo.trade.dal.teaching.entity.ClassFeedbackDraft;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassStageSubject;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageSubjectMapper;
import cn.mirevo.trade.dal.teaching.mapper.TeacherMapper;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackDraftRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackDraftStageDtoList;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackExportRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClassServiceImpl implements ClassService {
    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    @Autowired
    private ClassInfoMapper classInfoMapper;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;

    @Autowired
    private ExamTypeMapper examTypeMapper;

    @Autowired
    private ProductTypeMapper productTypeMapper;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private ScrmRemindService scrmRemindService;

    @Autowired
    private StudentMapper studentMapper;

    @Resource
    private SubjectUnitStageMapper subjectUnitStageMapper;

    @Resource
    private ClassStageSubjectMapper classStageSubjectMapper;

    @Resource
    private SubjectUnitSubjectMapper subjectUnitSubjectMapper;

    @Autowired
    private TeacherMapper teacherMapper;

    private void remindForQuitClass(String corpId, Long userId, Integer refundStatus, Collection<Long> orderIds) {
        List<ClassOrderQueryDto> queryDtoList = classCourseOrderMapper.queryListByOrderIds(corpId, orderIds);
        if (CollectionUtils.isEmpty(queryDtoList)) {
            log.info("remindForQuitClass: 根据订单id无法查询到班级订单在班记录, corpId:{}, userId:{}, orderIds:{}", corpId, userId, orderIds);
            return;
        }
        Set<Long> studentIds = queryDtoList.stream().map(ClassOrderQueryDto::getStudentId).collect(Collectors.toSet());
        Set<Long> salesIds = queryDtoList.stream().map(ClassOrderQueryDto::getSalesId).collect(Collectors.toSet());

        List<Student> students = studentMapper.selectByIds(studentIds);

        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(salesIds);

        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));

        Set<Long> classCourseOrderIds = queryDtoList.stream().map(ClassOrderQueryDto::getClassCourseOrderId).collect(Collectors.toSet());
        log.info("remindForQuitClass: corpId:{}, refundStatus:{}, 退班提醒列表：{}", corpId, refundStatus, classCourseOrderIds);
        Set<Long> chargeIdSet = queryDtoList.stream().map(ClassOrderQueryDto::getChargeManId).collect(Collectors.toSet());
        Map<Long, String> userAndWeworkUserMap = scrmUserService.getUserIdWeworkUserIdMap(chargeIdSet);
        Map<Long,List<ClassOrderQueryDto>> chargeManMap = queryDtoList.stream().collect(Collectors.groupingBy(ClassOrderQueryDto::getChargeManId));
        for(Map.Entry<Long, List<ClassOrderQueryDto>> entry : chargeManMap.entrySet()) {
            Long chargeManId = entry.getKey();
            String target = userAndWeworkUserMap.get(chargeManId);
            if(StringUtils.isEmpty(target)){
                log.info("remindForQuitClass: 提醒目标为空，corpId:{}, chargeManId:{}", corpId, chargeManId);
                continue;
            }
            List<ClassOrderQueryDto> dtoList = entry.getValue();
            List<String> classNameList = dtoList.stream().map(ClassOrderQueryDto::getClassName).collect(Collectors.toList());
            List<String> orderNoList = dtoList.stream().map(ClassOrderQueryDto::getOrderNo).collect(Collectors.toList());
            List<String> studentNameList = dtoList.stream().map(dto -> studentMap.get(dto.getStudentId()).getStudentName()).collect(Collectors.toList());
            List<String> mobileList = dtoList.stream().map(ClassOrderQueryDto::getMobile).collect(Collectors.toList());
            List<String> salesNameList = dtoList.stream().map(dto -> userIdNameMap.get(dto.getSalesId())).collect(Collectors.toList());
            String className = Joiner.on("；").join(classNameList);
            String orderNo = Joiner.on("；").join(orderNoList);
            String studentName = Joiner.on("；").join(studentNameList);
            String mobile = Joiner.on("；").join(mobileList);
            String dateTime = getDateTime(new Date());
            String salesName = Joiner.on("；").join(salesNameList);
            String message = "";
            if (RefundStatusEnum.REFUNDED.getValue() == refundStatus || RefundStatusEnum.REFUNDING.getValue() == refundStatus) { // 已退款,退款中
                message = MessageFormat.format(REMIND_STR[1], className, orderNo, studentName, mobile, dateTime, salesName);
            } else if (RefundStatusEnum.TRANSFERRED.getValue() == refundStatus || RefundStatusEnum.TRANSFERRING.getValue() == refundStatus) { // 已转出,转出中
                message = MessageFormat.format(REMIND_STR[2], className, orderNo, studentName, mobile, dateTime, salesName);
            }
            if (StringUtils.isBlank(message)) {
                return;
            }
            log.info("remindForQuitClass: 退班提醒. corpId:{}, target:{}, message:{}", corpId, target, message);
            try {
                scrmRemindService.sendMsg(corpId, target, message);
            } catch (Exception ex) {
                log.error("remindOpenClass: 推送百家云提醒失败，ex:", ex);
            }
        }

    }

    private String getDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private List<ClassOrderListRespDto> getCallList(ClassOrderReqDto reqDto) {
        return detailForClassOrder(reqDto).getClassOrderList();
    }

    /**
     * 构建课时反馈导出列表
     */
    private List<ClassFeedbackExportRespDto> buildClassFeedbackExportList(CurrentUserInfo userInfo, Collection<Long> classIds, Integer approveStatus, Date feedbackEndDateBegin, Date feedbackEndDateEnd) {
        List<ClassFeedbackExportRespDto> respDtoList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(classIds)) {
            return respDtoList;
        }

        // 线上数据
        List<ClassStageSubject> classStageSubjectList = classStageSubjectMapper.queryListByCorpIdAndClassIds(userInfo.getCorpId(), classIds, approveStatus, feedbackEndDateBegin, feedbackEndDateEnd);
        if (CollectionUtils.isEmpty(classStageSubjectList)) {
            return Collections.emptyList();
        }

        List<ClassFeedbackListRespDto> classFeedbackListRespDtoList = buildListForFeedback(userInfo, classStageSubjectList);
        classFeedbackListRespDtoList.forEach(e -> {
            ClassFeedbackExportRespDto respDto = new ClassFeedbackExportRespDto();
            BeanUtils.copyProperties(e, respDto);
            respDtoList.add(respDto);
        });
        return respDtoList;
    }

    /**
     * 线上数据
     */
    private List<ClassFeedbackListRespDto> buildListForFeedback(CurrentUserInfo userInfo, List<ClassStageSubject> classStageSubjectList) {
        String corpId = userInfo.getCorpId();
        List<ClassFeedbackListRespDto> respDtoList = Lists.newArrayList();
        Set<Long> classIdSet = classStageSubjectList.stream().map(ClassStageSubject::getClassId).collect(Collectors.toSet());
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIdSet);
        Map<Long, ClassInfo> classIdMap = classInfoList.stream().collect(Collectors.toMap(ClassInfo::getId, info -> info, (k, v) -> v));
        Set<Long> stageIdSet = classStageSubjectList.stream().map(ClassStageSubject::getSubjectUnitStageId).collect(Collectors.toSet());
        List<SubjectUnitStage> stageList = subjectUnitStageMapper.queryByCorpAndStageIds(corpId, stageIdSet);
        Map<Long, SubjectUnitStage> stageIdMap = stageList.stream().collect(Collectors.toMap(SubjectUnitStage::getId, unitStage -> unitStage, (k, v) -> v));

        Set<Long> subjectUnitSubjectIdSet = classStageSubjectList.stream().map(ClassStageSubject::getSubjectUnitSubjectId).collect(Collectors.toSet());
        Map<Long,String> subjectIdAndNameMap = subjectUnitSubjectMapper.queryIdNameMap(corpId, subjectUnitSubjectIdSet);

        Set<Long> teacherIdSet = classStageSubjectList.stream().map(ClassStageSubject::getTeacherId).collect(Collectors.toSet());
        Set<Long> updateIdSet = classStageSubjectList.stream().map(ClassStageSubject::getUpdateBy).collect(Collectors.toSet());
        //填充老师名称等字段
        Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, teacherIdSet);
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(updateIdSet);

        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);

        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId).collect(Collectors.toSet());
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
            BeanUtils.copyProperties(classStageSubject, respDto);
            ClassInfo classInfo = classIdMap.get(classId);
            if (classInfo != null) {
                respDto.setClassCode(classInfo.getClassCode());
                respDto.setClassName(classInfo.getClassName());
                respDto.setProjectName(examTypeCode2NameMap.get(classInfo.getExamTypeCode()) + "-" + productTypeCode2NameMap.get(
                        classInfo.getProductTypeCode()));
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

            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(classStageSubject.getApproveStatus());
            if (Objects.nonNull(approveStatusEnum)) {
                respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }

            respDtoList.add(respDto);
        }
        return respDtoList;
    }


    /**
     * 解析草稿对应成ClassFeedbackExportRespDto对象
     * @param userInfo 当前登录用户信息
     * @param draftList 草稿数据，对sql查询结果进行json字符串的解析获取到操作草稿的信息，再根据班级id查询相关的班级信息填充到ClassFeedbackExportRespDto中
     * @return 未提交反馈的草稿导出数据
     */
    private List<ClassFeedbackExportRespDto> resolveDraft2ExportRespDto(CurrentUserInfo userInfo, List<ClassFeedbackDraft> draftList, List<ClassFeedbackExportRespDto> feedbackListReqDtoList, ClassListReqDto classListReqDto) {
        List<ClassFeedbackExportRespDto> list = new ArrayList<>();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Set<Long> classIds = draftList.stream().map(ClassFeedbackDraft::getClassId).collect(Collectors.toSet());
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIds);

        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId).collect(Collectors.toSet());
        Map<Long, ClassInfo> classId2ClassInfoMap = classInfoList.stream().collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
        Map<Long, String> schoolId2NameMap = nodeService.getNameByIds(bizId, openBranchSchoolIds);

        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);
        Set<Long> teacherIdSet = new HashSet<>();

        Set<Long> userIds = draftList.stream().map(ClassFeedbackDraft::getCreateBy).collect(Collectors.toSet());
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);
        // 已有反馈记录的班级编码+科目+老师组合
        Set<String> feedbackedSubjectAndTeacherIds = feedbackListReqDtoList.stream()
                .map(item -> item.getClassCode() + item.getSubjectUnitSubjectId().toString() + item.getTeacherId().toString())
                .collect(Collectors.toSet());

        draftList.forEach(e -> {
            String draftJson = e.getDraftJson();
            if (StringUtils.isNoneBlank(draftJson)) {
                ClassFeedbackDraftStageDtoList draftObj = JSON.parseObject(draftJson, ClassFeedbackDraftStageDtoList.class);
                log.info("resolve feedback json：{}", draftJson);
                List<ClassFeedbackDraftRespDto> classFeedbackStageDtoList = draftObj.getClassFeedbackStageDtoList();
                if (CollectionUtils.isNotEmpty(classFeedbackStageDtoList)) {
                    classFeedbackStageDtoList
                            .forEach(stage -> {
                                stage.getClassFeedbackSubjectDtoList().forEach(subject -> {
                                    if (subject.getTeacherId() == null) {
                                        return;
                                    }
                                    if (classListReqDto.getFeedbackEndDateEnd() != null && classListReqDto.getFeedbackEndDateBegin() != null
                                            && (subject.getEndDate().before(classListReqDto.getFeedbackEndDateBegin()) ||
                                            subject.getEndDate().after(classListReqDto.getFeedbackEndDateEnd()))) {
                                        return;
                                    }
                                    ClassFeedbackExportRespDto classFeedbackExportRespDto = new ClassFeedbackExportRespDto();
                                    ClassInfo classInfo = classId2ClassInfoMap.get(e.getClassId());
                                    BeanUtils.copyProperties(subject, classFeedbackExportRespDto);
                                    classFeedbackExportRespDto.setClassCode(classInfo.getClassCode());
                                    classFeedbackExportRespDto.setClassName(classInfo.getClassName());
                                    classFeedbackExportRespDto.setProjectName(examTypeCode2NameMap.get(classInfo.getExamTypeCode()) + "-" + productTypeCode2NameMap.get(
                                            classInfo.getProductTypeCode()));
                                    classFeedbackExportRespDto.setOpenBranchSchoolName(schoolId2NameMap.get(classInfo.getOpenBranchSchoolId()));
                                    classFeedbackExportRespDto.setApproveStatusDesc("草稿");
                                    classFeedbackExportRespDto.setUpdateTime(e.getUpdateTime());
                                    classFeedbackExportRespDto.setUpdaterName(userIdNameMap.get(e.getCreateBy()));
                                    if (subject.getTeacherType() != null) {
                                        classFeedbackExportRespDto.setTeacherTypeDesc(ClassTeacherTypeEnum.get(subject.getTeacherType()).getDesc());
                                    }
                                    if (!feedbackedSubjectAndTeacherIds.contains(classInfo.getClassCode() + subject.getSubjectUnitSubjectId()
                                            .toString() + subject.getTeacherId().toString())) {
                                        teacherIdSet.add(subject.getTeacherId());
                                        list.add(classFeedbackExportRespDto);
                                    }
                                });
                            });
                }
            }
        });

        Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, teacherIdSet);

        list.forEach(item -> {
            if (item.getTeacherId() != null) {
                item.setTeacherName(teacherIdNameMap.get(item.getTeacherId()));
            }
        });

        return list;
    }


}
