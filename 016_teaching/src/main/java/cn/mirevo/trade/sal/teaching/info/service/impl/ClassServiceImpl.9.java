package cn.mirevo.trade.sal.teaching.info.service.impl;

import cn.mirevo.teach.common.req.UserSimpleInfoReq;
import cn.mirevo.teach.common.resp.UserSimpleInfoResp;
import cn.mirevo.teach.common.service.TeachUserService;
import cn.mirevo.trade.common.enums.ClassFeedbackStatusEnum;
import cn.mirevo.trade.common.enums.ClassStatusEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.SexEnum;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourse;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.ClassStage;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassTeacherMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.sal.course.dto.req.CourseListReqDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.service.SubjectUnitService;
import cn.mirevo.trade.sal.teaching.info.dto.req.SupervisorReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassStageOrderStageMatchDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.OrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.SearchOptimalClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.SupervisorInfoResp;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmOfficialMsgService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClassServiceImpl implements ClassService {
    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);
    @Autowired
    private ClassroomMapper classroomMapper;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private CourseMapper courseMapper;
    @Autowired
    private ClassCourseMapper classCourseMapper;
    @Autowired
    private ClassStageMapper classStageMapper;
    @Autowired
    private SubjectUnitService subjectUnitService;
    @Autowired
    private ExamTypeMapper examTypeMapper;
    @Autowired
    private ProductTypeMapper productTypeMapper;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private CourseService courseService;
    @Autowired
    private PayRecordMapper payRecordMapper;
    @Autowired
    private ProductMapper productMapper;
    @Autowired
    private StudentMapper studentMapper;
    @Resource
    private TeachUserService teachUserService;
    @Resource
    private ScrmOfficialMsgService scrmOfficialMsgService;
    @Resource
    private ClassTeacherMapper classTeacherMapper;


    @Override
    public List<SupervisorInfoResp> getSupervisor(SupervisorReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = reqDto.getBizId();
        if (userInfo != null) {
            bizId = userInfo.getBizId();
        }
        log.info("getSupervisor,reqDto:{}", reqDto);
        UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
        userSimpleInfoReq.setBizId(bizId);
        if (StringUtils.isNotBlank(reqDto.getSupervisorName())) {
            userSimpleInfoReq.setNickname(reqDto.getSupervisorName());
        }
        List<UserSimpleInfoResp> simpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
        if (CollectionUtils.isEmpty(simpleInfoResps)) {
            return Collections.emptyList();
        }
        List<SupervisorInfoResp> supervisorInfoResps = Lists.newArrayList();
        for (UserSimpleInfoResp simpleInfoResp : simpleInfoResps) {
            SupervisorInfoResp supervisorInfoResp = new SupervisorInfoResp();
            supervisorInfoResps.add(supervisorInfoResp);
            supervisorInfoResp.setSupervisorId(simpleInfoResp.getId());
            supervisorInfoResp.setSupervisorName(simpleInfoResp.getNickname());
        }
        return supervisorInfoResps;
    }

    private List<OrderListRespDto> buildOrderList(CurrentUserInfo userInfo, List<OrderQueryResult> orderQueryResults,
                                                  Boolean isFromPc) {
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<Long> orderIds = new HashSet<>();
        Set<Long> nodeIds = new HashSet<>();
        for (OrderQueryResult o : orderQueryResults) {
            productIds.add(o.getProductId());
            courseIds.add(o.getCourseId());
            studentIds.add(o.getStudentId());
            userIds.add(o.getUpdateBy());
            orderIds.add(o.getId());
            Optional.ofNullable(o.getSalesId()).ifPresent(e -> userIds.add(e));
            Optional.ofNullable(o.getSalesNodeId()).ifPresent(e -> nodeIds.add(e));
        }
        Map<Long, Product> productMap = Maps.newHashMap();
        List<Course> courses = courseMapper.selectByIds(userInfo.getCorpId(), courseIds);
        Map<Long, Course> courseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
        Map<Long, String> userIdNameMap = Maps.newHashMap();
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));
        Map<Long, String> nodeMap = Maps.newHashMap();
        List<Long> payingOrderIds = Lists.newArrayList();
        List<String> subscribeUnionIds = null;
        if (isFromPc) {
            List<Product> products = productMapper.selectByIds(userInfo.getCorpId(), productIds);
            productMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
            payingOrderIds = payRecordMapper.selectPayingBizIdsByIds(userInfo.getCorpId(),
                    orderIds, PayRecordBusinessTypeEnum.ORDER.getValue());
            nodeMap = nodeService.getNameByIds(userInfo.getBizId(), nodeIds);
            List<String> unionIds = students.stream().filter(student -> StringUtils.isNotBlank(student.getUnionId()))
                    .map(Student::getUnionId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(unionIds)) {
                try {
                    subscribeUnionIds = scrmOfficialMsgService.getExistUnionIds(unionIds);
                } catch (Exception e) {
                    log.info("buildOrderList,调用getExistUnionIds接口发生异常:", e);
                }

            }
        }
        userIdNameMap = scrmUserService.getNameByIds(userIds);
        List<OrderListRespDto> respDtos = new ArrayList<>(orderQueryResults.size());
        for (OrderQueryResult o : orderQueryResults) {
            if (payingOrderIds.contains(o.getId())) {
                o.setPayStatus(PayStatusEnum.PAYING.getValue());
            }
            OrderListRespDto respDto = new OrderListRespDto();
            BeanUtils.copyProperties(o, respDto);
            respDtos.add(respDto);
            respDto.setStudentName(studentMap.get(o.getStudentId()).getStudentName());
            respDto.setGender(studentMap.get(o.getStudentId()).getGender());
            respDto.setGenderDesc(SexEnum.get(respDto.getGender()).getDesc());
            Course course = courseMap.get(o.getCourseId());
            respDto.setCourseName(course.getCourseName());
            respDto.setStartDate(course.getStartDate());
            respDto.setEndDate(course.getEndDate());
            Product product = productMap.get(o.getProductId());
            if (product != null) {
                respDto.setClassHour(product.getClassHour());
                respDto.setDays(product.getDays());
                respDto.setProtocolCode(product.getProtocolCode());
                respDto.setIsStay(product.getIsStay());
            }
            respDto.setPayStatusDesc(PayStatusEnum.get(o.getPayStatus()).getDesc());
            respDto.setRefundStatusDesc(RefundStatusEnum.get(o.getRefundStatus()).getDesc());
            respDto.setUpdaterName(userIdNameMap.get(o.getUpdateBy()));
            if (userIdNameMap.get(o.getSalesId()) != null) {
                respDto.setSalesName(userIdNameMap.get(o.getSalesId()));
            }
            if (nodeMap.get(o.getSalesNodeId()) != null) {
                respDto.setSalesNodeName(nodeMap.get(o.getSalesNodeId()));
            }
            String unionId = studentMap.get(o.getStudentId()).getUnionId();
            if (StringUtils.isNotBlank(unionId) && CollectionUtils.isNotEmpty(subscribeUnionIds)
                    && subscribeUnionIds.contains(unionId)) {
                respDto.setUnionId(unionId);
                respDto.setSubscribe(NumberUtils.INTEGER_ONE);
            } else {
                respDto.setSubscribe(NumberUtils.INTEGER_ZERO);
            }
        }
        return respDtos;
    }

    /**
     * 批量获取班级和节匹配的Map
     *
     * @param bizId
     * @param classIds
     * @return key是classId, value是stageIds
     */
    private Map<Long, Set<Long>> queryClassStageIds(Long bizId, Set<Long> classIds) {
        List<ClassStage> list = classStageMapper.queryClassStageIds(bizId, classIds);
        return list.stream().collect(Collectors.groupingBy(ClassStage::getClassId, Collectors.mapping(
                ClassStage::getSubjectUnitStageId, Collectors.toSet())));
    }

    private SearchOptimalClassDto searchOptimalClass(
            Map<Long, Set<Long>> classId2StageIds,
            Set<Long> outClassStageId) {
        SearchOptimalClassDto searchOptimalClassDto = new SearchOptimalClassDto();
        Long optimalClassId = NumberUtils.LONG_ZERO;
        //已经匹配完毕
        if (CollectionUtils.isEmpty(outClassStageId)) {
            searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(false);
            searchOptimalClassDto.setClassId(optimalClassId);
            return searchOptimalClassDto;
        }
        Map<Long, Set<Long>> searchIntersectionResult = Maps.newHashMap();
        for (Long key : classId2StageIds.keySet()) {
            Set<Long> intersection = Sets.intersection(outClassStageId, classId2StageIds.get(key));
            searchIntersectionResult.put(key, intersection);
        }
        Integer maxMatchSize = 0;
        for (Long key : searchIntersectionResult.keySet()) {
            //匹配的节数相同，选择班级Id较小的
            if (maxMatchSize > 0 && searchIntersectionResult.get(key).size() == maxMatchSize && key < optimalClassId) {
                optimalClassId = key;
                continue;
            }
            //匹配数更多，选择匹配节数多的
            if (searchIntersectionResult.get(key).size() > maxMatchSize) {
                maxMatchSize = searchIntersectionResult.get(key).size();
                optimalClassId = key;
            }
        }
        //找到匹配的班级,也有可能单个节都没有匹配上
        if (maxMatchSize > 0) {
            //完全匹配
            if (maxMatchSize == outClassStageId.size()) {
                searchOptimalClassDto.setClassId(optimalClassId);
                searchOptimalClassDto.setMatchedOrderStageIds(outClassStageId);
                searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(false);
            } else {
                //部分匹配，一个或者多个班级，其匹配节集合有交集
                searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(true);
                searchOptimalClassDto.setMatchedOrderStageIds(searchIntersectionResult.get(optimalClassId));
                searchOptimalClassDto.setClassId(optimalClassId);
            }
        } else {
            //一节都没有匹配上的情况,默认接节为NULL，则直接退出
            searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(false);
        }
        return searchOptimalClassDto;
    }

    /**
     * 批量获取班级和订单节的匹配结果，返回的结果是班级Id集合和匹配的节Id集合
     *
     * @param classId2StageIds Map<Long, Set<Long>>类型，key是classId,value是stageIds
     * @param outClassStageId  Set<Long>类型 订单stageIds
     * @return ClassStageOrderStageMatchDto
     */
    private ClassStageOrderStageMatchDto getClassOrderMatchedResult(
            Map<Long, Set<Long>> classId2StageIds,
            Set<Long> outClassStageId) {
        log.info("start match class order:{}, {}", classId2StageIds, outClassStageId);
        ClassStageOrderStageMatchDto classStageOrderStageMatchDto = new ClassStageOrderStageMatchDto();
        //下面简单的挑选顺序：1.跟订单最匹配的班级;2.相同选择班级Id小的
        SearchOptimalClassDto searchOptimalClassDto = new SearchOptimalClassDto();
        if (CollectionUtils.isEmpty(outClassStageId)) {
            return classStageOrderStageMatchDto;
        }
        do {
            searchOptimalClassDto = searchOptimalClass(classId2StageIds, outClassStageId);
            if (searchOptimalClassDto.getClassId() != null && searchOptimalClassDto.getClassId() > NumberUtils.LONG_ZERO) {
                classStageOrderStageMatchDto.getMatchedClassIds().add(searchOptimalClassDto.getClassId());
            }
            if (searchOptimalClassDto.getHasMoreNotMatchedOrderStageIds() != null) {
                classStageOrderStageMatchDto.getMatchedStageIds().addAll(searchOptimalClassDto.getMatchedOrderStageIds());
                //移除已匹配上的节
                outClassStageId.removeAll(Sets.newHashSet(searchOptimalClassDto.getMatchedOrderStageIds()));
            }
        } while (searchOptimalClassDto.getHasMoreNotMatchedOrderStageIds());
        return classStageOrderStageMatchDto;
    }

    private ClassDetailRespDto buildDetail(CurrentUserInfo userInfo, ClassInfo classInfo) {
        String corpId = userInfo.getCorpId();
        Long classId = classInfo.getId();
        Set<Long> userIdSet = Sets.newHashSet();
        userIdSet.add(classInfo.getChargeManId());
        userIdSet.add(classInfo.getCreateBy());
        Map<Long, String> chargeManIdNameMap = scrmUserService.getNameByIds(userIdSet);
        Map<Long, String> classroomIdNameMap = classroomMapper.queryIdNameMap(userInfo.getCorpId(), Collections.singleton(classInfo.getClassroomId()));
        Map<Long, String> classroomIdNumMap = classroomMapper.queryIdNumMap(userInfo.getCorpId(), Collections.singleton(classInfo.getClassroomId()));
        String examTypeCode = classInfo.getExamTypeCode();
        Map<String, String> examTypeCodeNameMap = examTypeMapper.
                queryCodeAndName(corpId, Collections.singleton(examTypeCode));
        String productTypeCode = classInfo.getProductTypeCode();
        Map<String, String> productTypeCodeNameMap = productTypeMapper.
                queryCodeAndName(corpId, Collections.singleton(productTypeCode));
        ClassDetailRespDto respDto = new ClassDetailRespDto();
        BeanUtils.copyProperties(classInfo, respDto);
        respDto.setChargeManName(chargeManIdNameMap.get(classInfo.getChargeManId()));
        respDto.setClassroomId(classroomIdNumMap.get(classInfo.getClassroomId()));
        respDto.setClassroomName(classroomIdNameMap.get(classInfo.getClassroomId()));
        respDto.setCreatorName(chargeManIdNameMap.get(classInfo.getCreateBy()));
        respDto.setStatusDesc(ClassStatusEnum.get(classInfo.getStatus()).getDesc());
        respDto.setExamTypeName(examTypeCodeNameMap.get(examTypeCode));
        respDto.setProductTypeName(productTypeCodeNameMap.get(productTypeCode));
        if (classInfo.getFullCount() <= 0) {
            respDto.setFullCount(null);
        }
        if (classInfo.getLeastCount() <= 0) {
            respDto.setLeastCount(null);
        }
        List<ClassCourse> classCourseList = classCourseMapper.queryByCorpAndClassId(userInfo.getCorpId(), classInfo.getId());
        Set<Long> courseIds = classCourseList.stream().map(ClassCourse::getCourseId).collect(Collectors.toSet());
        // 设置课程
        if (CollectionUtils.isEmpty(courseIds)) {
            respDto.setCourseList(Collections.emptyList());
        } else {
            CourseListReqDto reqDto = new CourseListReqDto();
            reqDto.setIds(courseIds);
            reqDto.setPage(false);
            List<CourseListRespDto> courseListRespDtoList = courseService.list(reqDto);
            respDto.setCourseList(courseListRespDtoList);
        }
        List<ClassStage> subjectUnitStageList = classStageMapper.queryByCorpAndClassId(corpId, classId);
        Set<Long> stageIds = subjectUnitStageList.stream().map(ClassStage::getSubjectUnitStageId).collect(Collectors.toSet());
        List<SubjectUnitStageDto> stageDtoList = subjectUnitService.detailForStages(classId, stageIds);
        respDto.setSubjectUnitStageList(stageDtoList);
        respDto.setFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getFeedbackStatus()).getDesc());
        respDto.setOpenBranchSchoolId(classInfo.getOpenBranchSchoolId());
        if (Objects.nonNull(classInfo.getOpenBranchSchoolId()) && classInfo.getOpenBranchSchoolId() > 0L) {
            try {
                String nodeName = nodeService.getOrgNameById(classInfo.getBizId(), classInfo.getOpenBranchSchoolId());
                respDto.setOpenBranchSchoolName(nodeName);
            } catch (Exception ex) {
                log.error("调用getOrgNameById, bizId:{}, openBranchSchoolId:{}接口发生异常", classInfo.getBizId(), classInfo.getOpenBranchSchoolId());
            }
        }
        if (Objects.nonNull(classInfo.getSupervisorId()) && classInfo.getSupervisorId() > 0L) {
            UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
            userSimpleInfoReq.setBizId(userInfo.getBizId());
            userSimpleInfoReq.setUserIds(Collections.singletonList(classInfo.getSupervisorId()));
            List<UserSimpleInfoResp> userSimpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
            if (CollectionUtils.isNotEmpty(userSimpleInfoResps)) {
                respDto.setSupervisorId(userSimpleInfoResps.get(0).getId());
                respDto.setSupervisorName(userSimpleInfoResps.get(0).getNickname());
            }
        }
        List<Long> teacherIds = classTeacherMapper.getTeacherIdsByClassId(corpId, classId);
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            respDto.setTeacherIds(teacherIds);
            UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
            userSimpleInfoReq.setBizId(userInfo.getBizId());
            userSimpleInfoReq.setUserIds(teacherIds);
            List<UserSimpleInfoResp> userSimpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
            Map<Long, String> teachUserId2NameMap = userSimpleInfoResps.stream().collect(Collectors
                    .toMap(UserSimpleInfoResp::getId, UserSimpleInfoResp::getNickname));
            List<String> teacherNames = Lists.newArrayList();
            for (Long teacherId : teacherIds) {
                if (teachUserId2NameMap.get(teacherId) != null) {
                    teacherNames.add(teachUserId2NameMap.get(teacherId));
                }
            }
            respDto.setTearchNames(teacherNames);
        }
        return respDto;
    }
}
