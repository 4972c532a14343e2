package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.ClassFeedbackStatusEnum;
import cn.mirevo.trade.common.enums.ClassStatusEnum;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassShare;
import cn.mirevo.trade.dal.teaching.entity.ClassStage;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassFeedbackDraftMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassShareMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageMapper;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassStageIdListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.service.ClassFeedbackService;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassDetailReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModSubjectReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassStatusReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClassServiceImpl implements ClassService {
    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    @Autowired
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private ClassStageMapper classStageMapper;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private StudentMapper studentMapper;
    @Autowired
    private ClassFeedbackDraftMapper classFeedbackDraftMapper;
    @Autowired
    private ClassFeedbackService classFeedbackService;
    @Resource
    private UserBizUnitService userBizUnitService;

    @Resource
    private OrderCourseStageMapper orderCourseStageMapper;

    @Resource
    private ClassShareMapper classShareMapper;

    private void doModClassSubject(ClassModSubjectReqDto reqDto) {
        log.info("modClassSubject: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("modClassSubject: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("modClassSubject: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        Long classId = classInfo.getId();

        // 过滤出新增的、删除的进度
        List<SubjectUnitStageDto> reqStageList = reqDto.getSubjectUnitStageDtoList();
        Set<Long> reqStageSet = reqStageList.stream().map(SubjectUnitStageDto::getSubjectUnitStageId)
                .collect(Collectors.toSet());
        Set<Long> existStageIdSet = classStageMapper.queryStageIdByCorpAndClassId(corpId, classId);
        // 需要新增的进度
        Set<Long> insertStageIds = Sets.difference(reqStageSet, existStageIdSet);
        // 需要删除的进度
        Set<Long> delStageIds = Sets.difference(existStageIdSet, reqStageSet);
        // 如果要删除的进度中包含已反馈的进度，则不能删除
        ClassDetailReqDto detailReqDto = new ClassDetailReqDto();
        detailReqDto.setClassCode(reqDto.getClassCode());
        ClassStageIdListRespDto respDto = classFeedbackService.listForStageIdList(detailReqDto);
        Set<Long> fdStageIdList = (Set<Long>) respDto.getStageIdList();
        if (CollectionUtils.isNotEmpty(fdStageIdList)) {
            Set<Long> interIds = Sets.intersection(fdStageIdList, delStageIds);
            if (CollectionUtils.isNotEmpty(interIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能删除已反馈的阶段");
            }
        }
        // 需要新增的阶段
        List<SubjectUnitStageDto> insertStageDtoList = Lists.newArrayList();
        for (SubjectUnitStageDto dto : reqStageList) {
            if (insertStageIds.contains(dto.getSubjectUnitStageId())) {
                insertStageDtoList.add(dto);
            }
        }

        if (CollectionUtils.isNotEmpty(insertStageDtoList)) {
            this.insertClassStage(currentUserInfo, classId, insertStageDtoList);
        }
        if (CollectionUtils.isNotEmpty(delStageIds)) {
            // 删除进度，对应阶段的草稿数据也要被删除
            classStageMapper.batchDel(corpId, classId, delStageIds);
        }
        // 课表有更新，删除反馈草稿数据
        if (CollectionUtils.isNotEmpty(insertStageDtoList) || CollectionUtils.isNotEmpty(delStageIds)) {
            log.info("modClassCourse: 课表有更新，删除反馈草稿数据, corpId:{},classId:{}", corpId, classId);
            classFeedbackDraftMapper.deleteByClassId(corpId, classId);
        }
    }

    private ClassQueryParam buildQueryParam(ClassListReqDto reqDto, String corpId, Long bizId, Long userId) {
        ClassQueryParam param = reqDto.toParam();
        param.setCorpId(corpId);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(bizId, userId);
        param.setBizUnitCodes(bizUnitCodes);
        if (param.isQueryShareClass()) {
            List<ClassShare> classShareList = classShareMapper.queryListByCurrentUserId(bizId, userId);
            Set<Long> shareIds = classShareList.stream().map(ClassShare::getClassId).collect(Collectors.toSet());
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(shareIds)) {
                param.setShareIds(shareIds);
            }
        } else {
            Set<Long> manageSchoolIds = userRoleCommonService.getManageNodeIds();
            param.setManageSchoolIds(manageSchoolIds);
        }
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userId);
        param.setUserSchoolId(orgRespDto.getId());
        param.setUserId(userId);

        if (StringUtils.isNotBlank(reqDto.getStudentQuery())) {
            StudentQuery studentQuery = new StudentQuery();
            studentQuery.setCorpId(corpId);
            if (StrUtils.isInteger(reqDto.getStudentQuery())) {
                studentQuery.setMobile(reqDto.getStudentQuery());
            } else {
                studentQuery.setStudentName(reqDto.getStudentQuery());
            }
            Set<Long> studentIds = studentMapper.selectByExactQueryCondition(studentQuery);
            if (CollectionUtils.isEmpty(studentIds)) {
                param.setDirectReturnEmpty(true);
            }
            Set<Long> classIds = classCourseOrderMapper.selectByCorpIdAndStudentIds(corpId, studentIds);
            if (CollectionUtils.isEmpty(classIds)) {
                param.setDirectReturnEmpty(true);
            }
            param.setClassIds(classIds);
        }

        param.setTeacherFeedbackStatus(reqDto.getTeacherFeedbackStatus());
        return param;
    }

    @Override
    public List<ClassListRespDto> list(ClassListReqDto reqDto) {
        log.info("list: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassQueryParam param = buildQueryParam(reqDto, corpId, bizId, userId);
        if (param.isDirectReturnEmpty()) {
            return Collections.emptyList();
        }
        List<ClassInfo> classInfoList = classInfoMapper.queryListByCondition(param);

        if (CollectionUtils.isEmpty(classInfoList)) {
            log.info("list: 无法查询到班级列表，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }
        if (reqDto.getPageDto() != null) {
            int count = classInfoMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(classInfoList.size());
        }

        return buildList(bizId, corpId, classInfoList);
    }

    @Override
    public void export(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("export class list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassQueryParam param = buildQueryParam(reqDto, corpId, bizId, userId);
        param.setUserId(userId);
        param.setPageDto(null);
        List<ClassInfo> classInfoList = classInfoMapper.queryListByCondition(param);

        List<ClassListExportRespDto> respDtos = buildExportList(bizId, corpId, classInfoList);

        // 导出文件
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级列表_" + formatDateStr;
        String sheetName = "班级列表";
        // respDto 为自己需要导出的数据列表
        if (CollectionUtils.isEmpty(classInfoList)) {
            log.info("list: 无法查询到班级列表，corpId:{}, reqDto:{}", corpId, reqDto);
        }
        try {
            PojoExport2Excel.printByAnnotation(respDtos, ClassListExportRespDto.class, request, response, fileName, sheetName,
                    Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("export order list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出订单列表出错");
        }
    }

    @Override
    @Transactional
    public void del(ClassDetailReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("del: reqDto:{}, operatorId:{}", reqDto, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("del: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        if (ClassFeedbackStatusEnum.FEEDBACK.getValue() == classInfo.getFeedbackStatus()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "不能删除已反馈的班级");
        }
        classInfo.setIsDeleted(NumberUtils.INTEGER_ONE);
        classInfo.setUpdateBy(userId);
        classInfo.setUpdateTime(new Date());

        List<ClassStage> list = classStageMapper.queryClassStageIds(currentUserInfo.getBizId(),
                Sets.newHashSet(classInfo.getId()));
        if (CollectionUtils.isNotEmpty(list)) {
            Set<Long> stageIds = list.stream().map(ClassStage::getSubjectUnitStageId).collect(Collectors.toSet());

            List<ClassCourseOrder> classCourseOrders = classCourseOrderMapper.queryInClassListByCorpAndClassId(corpId,
                    classInfo.getId());
            for (ClassCourseOrder order : classCourseOrders) {
                orderCourseStageMapper.updateOrderCourseStage(order.getBizId(), order.getOrderId(), stageIds,
                        NumberUtils.INTEGER_ZERO);
            }
        }

        classInfoMapper.updateByPrimaryKey(classInfo);
        classCourseOrderMapper.quitClassByCorpIdAndClassId(corpId, classInfo.getId(), userId);
    }

    @Override
    public ClassDetailRespDto detail(ClassDetailReqDto reqDto) {
        log.info("detail: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("detail: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("detail: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        return buildDetail(currentUserInfo, classInfo);
    }

    @Override
    public ClassOrderDetailRespDto detailForClassOrder(ClassOrderReqDto reqDto) {
        log.info("detailForClassOrder: reqDto:{}", JSON.toJSONString(reqDto));
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("detailForClassOrder: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("detailClassOrder: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        return buildDetailForClassOrder(currentUserInfo, classInfo, reqDto);
    }

    @Override
    public void modStatus(ClassStatusReqDto reqDto) {
        log.info("modStatus: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("modStatus: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("modStatus: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        classInfo.setStatus(reqDto.getStatus());
        classInfo.setUpdateBy(userId);
        classInfo.setUpdateTime(new Date());
        if (ClassStatusEnum.OPEN.getValue() == reqDto.getStatus()) {
            // 开课
            classInfo.setOpenTime(new Date());
        }
        classInfoMapper.updateByPrimaryKey(classInfo);
    }

}
