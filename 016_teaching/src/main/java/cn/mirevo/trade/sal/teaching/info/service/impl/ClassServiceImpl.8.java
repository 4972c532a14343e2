package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.ClassFeedbackStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.dto.ClassStageDto;
import cn.mirevo.trade.dal.teaching.entity.ClassCourse;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassFeedbackDraft;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassStage;
import cn.mirevo.trade.dal.teaching.entity.ClassStageSubject;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassFeedbackDraftMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageSubjectMapper;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.OrderJoinClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassSplitReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ImportClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ModClassCourseOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderNoReqDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClassServiceImpl implements ClassService {
    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);
    @Autowired
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private CourseMapper courseMapper;
    @Autowired
    private ClassCourseMapper classCourseMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private ClassStageMapper classStageMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private OrderMapper orderMapper;
    @Autowired
    private ClassFeedbackDraftMapper classFeedbackDraftMapper;
    @Resource
    private ClassStageSubjectMapper classStageSubjectMapper;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Value("${kafka.topic.order_join_class}")
    private String orderJoinClassTopic;

    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    @Override
    public void batchExportAllFeedback(ClassListReqDto classListReqDto, HttpServletRequest request,
                                       HttpServletResponse response) {
        log.info("batchExportAllFeedback: reqDto:{}", classListReqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("exportClassAllFeedback: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        Set<Long> classIds;
        if (CollectionUtils.isNotEmpty(classListReqDto.getClassCodes())) {
            classIds = classInfoMapper.queryIdsByCorpIdAndClassCodes(corpId, classListReqDto.getClassCodes());
        } else {
            // 按请求参数查询
            ClassQueryParam param = buildQueryParam(classListReqDto, corpId, bizId, userId);
            param.setCorpId(corpId);
            classIds = classInfoMapper.queryIdsByParams(param);
        }

        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级反馈详情_" + formatDateStr;
        String sheetName = "班级反馈详情";

        // 查询草稿
        List<ClassFeedbackDraft> draftList = classFeedbackDraftMapper.queryByClassIds(corpId, classIds);

        // 班级反馈导出数据
        List<ClassFeedbackExportRespDto> respDtoList = buildClassFeedbackExportList(currentUserInfo, classIds, null,
                classListReqDto.getFeedbackEndDateBegin(), classListReqDto.getFeedbackEndDateEnd());
        // 草稿转为导出数据
        List<ClassFeedbackExportRespDto> resolvedDraftList = resolveDraft2ExportRespDto(currentUserInfo, draftList,
                respDtoList, classListReqDto);

        resolvedDraftList.addAll(respDtoList);
        // 按班级编号升序排序
        Collections.sort(resolvedDraftList, (o1, o2) -> o1.getClassCode().compareTo(o2.getClassCode()));
        try {
            PojoExport2Excel.printByAnnotation(resolvedDraftList, ClassFeedbackExportRespDto.class, request, response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassFeedback, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "批量导出全部反馈详情异常");
        }
    }

    @Override
    public void modClassCourseOrder(ModClassCourseOrderReqDto reqDto) {
        // 数据校验
        reqDto.validate();
        CurrentUserInfo currentUserInfo = baseValidate();
        if (StringUtils.isBlank(reqDto.getNum()) && CollectionUtils.isEmpty(reqDto.getNums())) {
            log.info("modClassCourseOrder,num和nums都为空");
            return;
        }

        log.info("mod class course order user: {}, params: {}", currentUserInfo.getId(), reqDto);

        classCourseOrderMapper.updateClassCourseOrder(currentUserInfo.getCorpId(), reqDto.getNum(), reqDto.getNums(),
                currentUserInfo.getId(), reqDto.getOnClassStatus(), reqDto.getStayDay(),
                reqDto.getInClassTime(), reqDto.getOutClassTime());
        // 改为入班状态时发送订单入班消息
        if (reqDto.getOnClassStatus() != null && OnClassStatusEnum.IN_CLASS.getValue() == reqDto.getOnClassStatus().intValue()) {
            // 构建需要更新的订单班级课程编号
            Set<String> nums = Sets.newHashSet();
            if (StringUtils.isNotBlank(reqDto.getNum()) && CollectionUtils.isEmpty(reqDto.getNums())) {
                nums.add(reqDto.getNum());
            } else if (StringUtils.isBlank(reqDto.getNum()) && CollectionUtils.isNotEmpty(reqDto.getNums())) {
                nums.addAll(reqDto.getNums());
            } else {
                if (!reqDto.getNums().contains(reqDto.getNum())) {
                    return;
                }
                nums.add(reqDto.getNum());
            }

            if (CollectionUtils.isEmpty(nums)) {
                return;
            }

            List<ClassCourseOrder> classCourseOrders = classCourseOrderMapper.queryListByNums(nums);
            if (CollectionUtils.isEmpty(classCourseOrders)) {
                return;
            }
            // 构建发送订单入班对象
            Date curDate = new Date();
            for (ClassCourseOrder classCourseOrder : classCourseOrders) {
                // 构建发送对象
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(currentUserInfo.getBizId());
                orderJoinClassDto.setClassId(classCourseOrder.getClassId());
                orderJoinClassDto.setStudentIds(Sets.newHashSet(classCourseOrder.getStudentId()));
                orderJoinClassDto.setCreateTime(curDate);
                //发送入班消息
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }
        }
    }

    /**
     * 导入现有班级订单
     *
     * @param reqDto 班级订单参数
     */
    @Override
    public void importClassOrder(ImportClassOrderReqDto reqDto) {
        // 数据校验
        reqDto.validate();
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        ClassInfo fromClassInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getFromNum());
        ClassInfo toClassInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getToNum());
        // 查询目标班级关联的课程
        Set<Long> existCourseIds =
                classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, toClassInfo.getId());
        Set<Long> fromCourseIds =
                classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, fromClassInfo.getId());
        Set<Long> insertCourseIds = Sets.difference(fromCourseIds, existCourseIds);
        // 查询待插入的课程
        courseMapper.queryListByCorpAndIds(corpId, insertCourseIds);
        Set<Long> existStageIdSet =
                classStageMapper.queryStageIdByCorpAndClassId(corpId, toClassInfo.getId());
        Set<Long> fromStageIds =
                classStageMapper.queryStageIdByCorpAndClassId(corpId, fromClassInfo.getId());

        Set<Long> insertStageIds = Sets.difference(fromStageIds, existStageIdSet);
        List<SubjectUnitStageDto> insertStageDtoList = Lists.newArrayList();
        for (Long stageId : insertStageIds) {
            SubjectUnitStageDto subjectUnitStageDto = new SubjectUnitStageDto();
            subjectUnitStageDto.setSubjectUnitStageId(stageId);
            insertStageDtoList.add(subjectUnitStageDto);
        }
        //查询源班已入班的课程
        List<ClassCourseOrder> classCourseOrderList = classCourseOrderMapper.queryInClassListByCorpAndClassId(
                corpId, fromClassInfo.getId());
        Set<Long> courseIdSet =
                classCourseOrderList.stream().map(e -> e.getCourseId()).collect(Collectors.toSet());
        // 订单自动入班
        log.info("import class order 订单自动入班，corpId:{}, classInfoId:{}, courseIdSet:{}, fromClassInfoId:{}",
                corpId, toClassInfo.getId(), courseIdSet, fromClassInfo.getId());
        insertClassCourseOrder(currentUserInfo, toClassInfo.getId(), toClassInfo.getFullCount(), courseIdSet, toClassInfo.getIsAutoOffline(), fromClassInfo.getId());
    }

    @Override
    public void recordOpenCourseCount(OrderNoReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("recordOpenCourseCount,reqDto:{},operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Date curDate = new Date();
        List<String> orderNos = reqDto.getOrderNos();
        Lists.partition(orderNos, 100).forEach(partitionOrderNos -> {
            // 将订单号转为订单ID,注意：会存在订单查询不到的情况
            Map<String, Long> orderNo2IdMap = orderMapper.queryIdByOrderNos(userInfo.getCorpId(),
                    partitionOrderNos);
            if (MapUtils.isNotEmpty(orderNo2IdMap)) {
                // 根据订单ID查询订单扩展信息
                List<OrderExtension> orderExtensions = orderExtensionMapper.queryListByOrderIds(orderNo2IdMap.values());
                Map<Long, OrderExtension> orderId2ExtensionMap = null;
                List<OrderExtension> addOrderExtensions = Lists.newArrayList();
                List<Long> updateOrderIds = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(orderExtensions)) {
                    orderId2ExtensionMap = orderExtensions.stream().collect(
                            Collectors.toMap(e -> e.getOrderId(), Functions.identity()));
                }
                for (String orderNo : partitionOrderNos) {
                    Long orderId = orderNo2IdMap.get(orderNo);
                    if (orderId == null) {
                        log.info("recordOpenCourseCount 根据orderNo:{}未查询到orderId",
                                orderNo);
                        continue;
                    }
                    if (orderId2ExtensionMap != null && orderId2ExtensionMap.containsKey(orderId)) {
                        // 更新开课提醒信息
                        updateOrderIds.add(orderId);
                    } else {
                        // 添加订单扩展信息
                        OrderExtension orderExtension = new OrderExtension();
                        addOrderExtensions.add(orderExtension);
                        orderExtension.setOpenCourseRemindCount(NumberUtils.INTEGER_ONE);
                        orderExtension.setOrderId(orderId);
                        orderExtension.setStudyPhaseSubject("");
                        orderExtension.setInvoiceStatus(NumberUtils.INTEGER_ZERO);
                        orderExtension.setCreateTime(curDate);
                        orderExtension.setUpdateTime(curDate);
                    }
                }
                if (CollectionUtils.isNotEmpty(addOrderExtensions)) {
                    orderExtensionMapper.batchInsert(addOrderExtensions);
                }
                if (CollectionUtils.isNotEmpty(updateOrderIds)) {
                    orderExtensionMapper.updateOpenCourseRemindCountByOrderIds(updateOrderIds);
                }
            }
        });

    }

    @Override
    public void repairFeedbackStatus(String corpId) {
        // 查询处于待反馈状态的班级
        List<Long> classIds = classInfoMapper.queryWaitFeedbackClassIds();
        if (CollectionUtils.isEmpty(classIds)) {
            log.info("repairFeedbackStatus 没有处于待反馈的班级");
            return;
        }
        // 分批查询阶段数据
        Lists.partition(classIds, 200).forEach(partitionClassIds -> {
            List<ClassStageDto> classStageDtos =
                    classStageMapper.queryByCorpIdAndClassIds(corpId, partitionClassIds);
            List<Long> needUpdateStatusClassIds = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(classStageDtos)) {
                Map<Long, List<Integer>> classId2ApproveStatusMap =
                        classStageDtos.stream().collect(Collectors.groupingBy(ClassStageDto::getClassId,
                                Collectors.mapping(ClassStageDto::getApproveStatus, Collectors.toList())));
                // 处理数据
                for (Long classId : partitionClassIds) {
                    List<Integer> approveStatus = classId2ApproveStatusMap.get(classId);
                    if (CollectionUtils.isNotEmpty(approveStatus)) {
                        // 去掉未创建的状态，既有未创建又有已创建的班级改为部分反馈
                        List<Integer> filterApproveStatus =
                                approveStatus.stream()
                                        .filter(as -> !as.equals(NumberUtils.INTEGER_ZERO))
                                        .collect(Collectors.toList());
                        if (approveStatus.contains(NumberUtils.INTEGER_ZERO) && filterApproveStatus.size() > 0) {
                            needUpdateStatusClassIds.add(classId);
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(needUpdateStatusClassIds)) {
                classInfoMapper.updateFeedbackStatus(needUpdateStatusClassIds,
                        ClassFeedbackStatusEnum.PART_FEEDBACK.getValue());
            }
        });
    }

    @Transactional
    @Override
    public void split(ClassSplitReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("split class ,reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validate();
        String corpId = userInfo.getCorpId();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        List<ClassCourseOrder> inClassCourseOrders =
                classCourseOrderMapper.queryInClassListByCorpAndClassId(corpId, classInfo.getId());
        Set<Long> inClassCourseOrderIds =
                inClassCourseOrders.stream().map(ClassCourseOrder::getId).collect(Collectors.toSet());
        // 按入班时间排序
        inClassCourseOrders = inClassCourseOrders.stream().sorted(
                Comparator.comparing(ClassCourseOrder::getJoinClassTime)).collect(Collectors.toList());
        List<ClassInfo> insertClassInfoList = Lists.newArrayList();
        // 查询子班级
        List<ClassInfo> subClassList = classInfoMapper.querySubClassListByClassCode(corpId,
                reqDto.getClassCode());
        // 生成多少个子班级
        Integer size = reqDto.getSize();
        // 子班级起始编号
        Integer startNum = subClassList.size() + 1;
        List<ClassCourse> originClassCourseList =
                classCourseMapper.queryByCorpAndClassId(corpId, classInfo.getId());
        List<ClassCourse> insertClassCourseList = Lists.newArrayList();
        List<ClassStage> originClassStageList =
                classStageMapper.queryByCorpAndClassId(corpId, classInfo.getId());
        List<ClassStage> insertClassStageList = Lists.newArrayList();
        List<ClassStageSubject> originClassStageSubjectList =
                classStageSubjectMapper.queryListByClassId(corpId, classInfo.getId());
        List<ClassStageSubject> insertClassStageSubjectList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(inClassCourseOrders)) {
            List<List<ClassCourseOrder>> lists = Lists.newArrayList();
            for (int i = 0; i < size; i++) {
                List<ClassCourseOrder> list = Lists.newArrayList();
                // 构建子班
                ClassInfo insertClassInfo = new ClassInfo();
                BeanUtils.copyProperties(classInfo, insertClassInfo);
                insertClassInfo.setClassName(classInfo.getClassName() + "_" + (startNum + i));
                insertClassInfo.setClassCode(classInfo.getClassCode() + "_" + (startNum + i));
                insertClassInfo.setOriginClassCode(classInfo.getClassCode());
                insertClassInfo.setId(null);
                insertClassInfoList.add(insertClassInfo);
                lists.add(list);
            }
            classInfoMapper.batchInsert(insertClassInfoList);
            for (int i = 0; i < insertClassInfoList.size(); i++) {
                for (int j = 0; j < originClassCourseList.size(); j++) {
                    ClassCourse classCourse = new ClassCourse();
                    BeanUtils.copyProperties(originClassCourseList.get(j), classCourse);
                    classCourse.setClassId(insertClassInfoList.get(i).getId());
                    classCourse.setId(null);
                    insertClassCourseList.add(classCourse);
                }
                for (int j = 0; j < originClassStageList.size(); j++) {
                    ClassStage classStage = new ClassStage();
                    BeanUtils.copyProperties(originClassStageList.get(j), classStage);
                    classStage.setClassId(insertClassInfoList.get(i).getId());
                    classStage.setId(null);
                    insertClassStageList.add(classStage);
                }
                for (int j = 0; j < originClassStageSubjectList.size(); j++) {
                    ClassStageSubject classStageSubject = new ClassStageSubject();
                    BeanUtils.copyProperties(originClassStageSubjectList.get(j), classStageSubject);
                    classStageSubject.setClassId(insertClassInfoList.get(i).getId());
                    classStageSubject.setId(null);
                    insertClassStageSubjectList.add(classStageSubject);
                }
            }
            for (int i = 0; i < inClassCourseOrders.size(); i++) {
                Integer index = i % size;
                ClassCourseOrder insertClassCourseOrder = new ClassCourseOrder();
                BeanUtils.copyProperties(inClassCourseOrders.get(i), insertClassCourseOrder);
                insertClassCourseOrder.setNum(idGen.getNum());
                insertClassCourseOrder.setClassId(insertClassInfoList.get(index).getId());
                insertClassCourseOrder.setId(null);
                lists.get(index).add(insertClassCourseOrder);
            }
            // 数据入库
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            lists.forEach(list -> insertClassCourseOrderList.addAll(list));
            classCourseOrderMapper.batchDelByIds(corpId, userInfo.getId(), inClassCourseOrderIds);
            classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
            classCourseMapper.batchInsert(insertClassCourseList);
            if (CollectionUtils.isNotEmpty(insertClassStageList)) {
                classStageMapper.batchInsert(insertClassStageList);
            }
            if (CollectionUtils.isNotEmpty(insertClassStageSubjectList)) {
                classStageSubjectMapper.batchInsert(insertClassStageSubjectList);
            }
        }
    }
}
