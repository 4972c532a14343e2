package cn.mirevo.trade.sal.teaching.info.service.impl;

import cn.mirevo.teach.common.req.UserSimpleInfoReq;
import cn.mirevo.teach.common.resp.UserSimpleInfoResp;
import cn.mirevo.teach.common.service.TeachUserService;
import cn.mirevo.trade.common.enums.ClassFeedbackStatusEnum;
import cn.mirevo.trade.common.enums.ClassStatusEnum;
import cn.mirevo.trade.common.enums.DormDepositStatusEnum;
import cn.mirevo.trade.common.enums.DormResideStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormDepositRecordMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.dto.ScoreResult;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.OrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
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
    private ClassCourseOrderMapper classCourseOrderMapper;

    @Autowired
    private ExamTypeMapper examTypeMapper;

    @Autowired
    private ProductTypeMapper productTypeMapper;

    @Autowired
    private ScrmUserService scrmUserService;

    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;

    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;

    @Resource
    private UserBizUnitService userBizUnitService;

    @Resource
    private TeachUserService teachUserService;

    @Resource
    private DormStudentMapper dormStudentMapper;

    @Resource
    private DormDepositRecordMapper dormDepositRecordMapper;

    private ClassOrderDetailRespDto buildDetailForClassOrder(CurrentUserInfo userInfo, ClassInfo classInfo,
                                                             ClassOrderReqDto reqDto) {
        String corpId = userInfo.getCorpId();
        Long classId = classInfo.getId();
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(),
                userInfo.getId());
        long startTime = System.currentTimeMillis();
        List<ClassCourseOrder> classCourseOrderList = new ArrayList<>();
        // 学员查询条件为数字时按手机号查询，否则按姓名查询
        String studentMobile = "";
        String studentName = "";
        String studentQuery = reqDto.getStudentQuery();
        if (StringUtils.isNotBlank(studentQuery)) {
            if (StrUtils.isInteger(studentQuery)) {
                studentMobile = studentQuery;
            } else {
                studentName = studentQuery;
            }
        }
        // 需要 join 主订单 直接判断下要不要主订单
        Boolean joinOrder = StringUtils.isNoneBlank(studentQuery)
                || reqDto.getPayStatus() != null || reqDto.getRefundStatus() != null;
        Integer orderCount = classCourseOrderMapper.queryCountByCorpAndClassId(corpId, classInfo.getId(),
                bizUnitCodes, reqDto.getOnClassStatus(), studentName, studentMobile, reqDto.getPayStatus(),
                reqDto.getRefundStatus(), joinOrder);
        if (orderCount > 0) {
            classCourseOrderList = classCourseOrderMapper.queryByCorpAndClassId(corpId, classInfo.getId(),
                    bizUnitCodes, reqDto.getOnClassStatus(), null);
            if (reqDto.getPageDto() != null) {
                reqDto.getPageDto().setCount(orderCount);
            }
        }
        log.info("查询班级订单时间:{}ms", System.currentTimeMillis() - startTime);
        // 查询班级中所有学员订单
        Set<Long> orderIdSet = classCourseOrderList.stream().map(ClassCourseOrder::getOrderId)
                .collect(Collectors.toSet());
        OrderListReqDto orderListReqDto = new OrderListReqDto();
        orderListReqDto.setClassId(classId);
        orderListReqDto.setIds(orderIdSet);
        orderListReqDto.setIsFromPc(reqDto.getIsFromPc());
        // 下面属性仅需要值赋值
        BeanUtils.copyProperties(reqDto, orderListReqDto);
        List<ClassOrderListRespDto> orderListRespDtoList = listForClass(userInfo, orderListReqDto,
                reqDto.getOnClassStatus());
        // 当需要查询面试状态，需要进行内存分页
        if (reqDto.getInterviewStatus() != null && reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(orderListRespDtoList.size());
        }

        // 住宿数据
        Map<Long, DormStudent> dormStudentMap = new HashMap<>();
        Map<Long, DormDepositRecord> dormDepositRecordMap = new HashMap<>();
        List<Long> studentIds = orderListRespDtoList.stream().map(OrderListRespDto::getStudentId)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(studentIds)) {
            List<DormStudent> dormStudents = dormStudentMapper.queryByStudentIds(userInfo.getBizId(), studentIds);
            dormStudentMap = dormStudents.stream()
                    .collect(Collectors.toMap(DormStudent::getStudentId, v -> v, (v1, v2) -> v2));
            List<DormDepositRecord> dormDepositRecords = dormDepositRecordMapper.queryLastByBizIdAndStudentIds(userInfo.getBizId(), studentIds);
            dormDepositRecordMap = dormDepositRecords.stream().collect(Collectors.toMap(DormDepositRecord::getStudentId, v -> v, (v1, v2) -> v2));
        }

        Date now = new Date();
        Date todayBeginTime = new Date(DateUtil.getTheDateBegin(now));
        Date todayEndTime = new Date(DateUtil.getTheDateEnd(now));
        if (CollectionUtils.isNotEmpty(orderListRespDtoList) && reqDto.getIsFromPc()) {
            // 查询课程是否录分
            Set<String> orderNos = orderListRespDtoList.stream().map(OrderListRespDto::getOrderNo)
                    .collect(Collectors.toSet());
            List<ScoreResult> scoreResultList = orderCourseScoreMapper.selectByMainOrderNos(corpId,
                    orderNos);
            log.info("查询班级订单成绩，耗时:{}ms", System.currentTimeMillis() - startTime);
            Map<String, List<ScoreResult>> orderNo2scoreResultListMap = scoreResultList.stream()
                    .collect(Collectors.groupingBy(ScoreResult::getOrderNo));
            for (ClassOrderListRespDto respDto : orderListRespDtoList) {
                // - 没有协议的订单，有（及后续的）未支付退费订单时不能再添加，以外状态均可
                // 新增条件，首付协议，且未支付首付，也不能再加成绩
                if (StringUtils.isEmpty(respDto.getProtocolOrderNo())
                        && respDto.getRefundStatus() == RefundStatusEnum.NONE.getValue()
                        && (respDto.getPayStatus() == PayStatusEnum.PAID.getValue()
                        || downPaid(corpId, respDto.getOrderId()))) {
                    List<ScoreResult> scoreResults = orderNo2scoreResultListMap.get(respDto.getOrderNo());
                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(scoreResults)) {
                        int beforeFilterScoreSize = scoreResults.size();
                        // 过滤掉审批状态为空或为0的成绩
                        scoreResults = scoreResults.stream()
                                .filter(scoreResult -> Objects.nonNull(scoreResult.getApproveStatus())
                                        && !Objects.equals(scoreResult.getApproveStatus(), NumberUtils.INTEGER_ZERO))
                                .collect(Collectors.toList());
                        int afterFilterScoreSize = 0;
                        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(scoreResults)) {
                            afterFilterScoreSize = scoreResults.size();
                        }

                        // 过滤后数量不变时不可再添加成绩，否则可以添加
                        if (beforeFilterScoreSize == afterFilterScoreSize) {
                            respDto.setCanAddScore(false);
                        } else {
                            respDto.setCanAddScore(true);
                        }
                    }
                }

                // 住宿状态
                DormStudent dormStudent = dormStudentMap.get(respDto.getStudentId());
                DormDepositRecord dormDepositRecord = dormDepositRecordMap.get(respDto.getStudentId());
                if (dormStudent == null) {
                    respDto.setDormResideStatus(0);
                    respDto.setDormResideStatusDesc("未入住");
                } else if (Objects.nonNull(dormStudent.getRealCheckoutTime())) {
                    DormResideStatusEnum dormResideStatusEnum = DormResideStatusEnum.CHECKED_OUT;
                    respDto.setDormResideStatus(dormResideStatusEnum.getValue());
                    respDto.setDormResideStatusDesc(dormResideStatusEnum.getDesc());
                } else {
                    DormResideStatusEnum dormResideStatusEnum;
                    if (dormStudent.getCheckoutTime().before(todayBeginTime)) {
                        dormResideStatusEnum = DormResideStatusEnum.OVERTIME;
                    } else if (dormStudent.getCheckoutTime().after(todayEndTime)) {
                        dormResideStatusEnum = DormResideStatusEnum.IN_HOUSE;
                    } else {
                        // 计划离校时间在当天内，且没有实际离校时间
                        dormResideStatusEnum = DormResideStatusEnum.PRE_DEPARTURE;
                    }
                    respDto.setDormResideStatus(dormResideStatusEnum.getValue());
                    respDto.setDormResideStatusDesc(dormResideStatusEnum.getDesc());
                }
                // 押金状态
                // 有记录 已缴纳，没有是未缴纳
                if (dormDepositRecord != null) {
                    respDto.setDepositStatus(DormDepositStatusEnum.PAID.getValue());
                } else {
                    respDto.setDepositStatus(DormDepositStatusEnum.UNPAID.getValue());
                }
                // 如果住宿信息里保存的押金信息，需要做适配，以住宿信息为准
                if (dormStudent != null && dormStudent.getDepositStatus() != null) {
                    respDto.setDepositStatus(dormStudent.getDepositStatus());
                }

                respDto.setDepositStatusDesc(DormDepositStatusEnum.get(respDto.getDepositStatus()).getDesc());
            }
        }
        ClassOrderDetailRespDto respDto = new ClassOrderDetailRespDto();
        respDto.setClassCode(classInfo.getClassCode());
        PageDto pageDto = reqDto.getPageDto();
        // 传了分页数据时进行内存分页
        if (pageDto != null) {
            int count = orderListRespDtoList.size();
            int offset = Math.min(pageDto.getOffset(), count);
            int pageSize = pageDto.getPageSize();
            int currentPageSize = Math.min(count - offset, pageSize);
            List<ClassOrderListRespDto> pageResult = orderListRespDtoList
                    .subList(offset, offset + currentPageSize);
            respDto.setClassOrderList(pageResult);
        } else {
            respDto.setClassOrderList(orderListRespDtoList);
        }
        return respDto;
    }

    public boolean downPaid(String corpId, Long orderId) {
        OrderProtocolRule opr = orderProtocolRuleMapper.selectByOrderId(corpId, orderId);
        return Objects.nonNull(opr) && opr.getDownPayProtocol() && opr.getDownPaid();
    }

    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    @Override
    public List<ClassListRespDto> buildList(Long bizId, String corpId, List<ClassInfo> classInfoList) {
        List<ClassListRespDto> respDtoList = Lists.newArrayList();
        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId,
                examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId,
                productTypeCodes);
        Set<Long> chargeManIds = classInfoList.stream().map(ClassInfo::getChargeManId)
                .collect(Collectors.toSet());
        Map<Long, String> chargeManIdNameMap = scrmUserService.getNameByIds(chargeManIds);
        Set<Long> classroomIds = classInfoList.stream().map(ClassInfo::getClassroomId)
                .collect(Collectors.toSet());
        Map<Long, String> classroomIdNameMap = classroomMapper.queryIdNameMap(corpId, classroomIds);
        classroomMapper.queryIdNumMap(corpId, classroomIds);
        Set<Long> classIds = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
        Map<Long, Integer> inClassMap = classCourseOrderMapper.queryInClassCount(corpId, classIds,
                OnClassStatusEnum.IN_CLASS.getValue(), null);
        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId)
                .collect(Collectors.toSet());
        Map<Long, String> branchSchoolIdNameMap = nodeService.getNameByIds(bizId, openBranchSchoolIds);

        List<Long> supervisorIds = classInfoList.stream()
                .filter(p -> p.getSupervisorId() != null && p.getSupervisorId() != 0)
                .map(ClassInfo::getSupervisorId).collect(Collectors.toList());

        // 获取主管数据
        Map<Long, String> supervisorId2NameMap = null;
        if (CollectionUtils.isNotEmpty(supervisorIds)) {
            // 调接口获取主管名字
            UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
            userSimpleInfoReq.setBizId(bizId);
            userSimpleInfoReq.setUserIds(supervisorIds);
            List<UserSimpleInfoResp> userSimpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
            if (CollectionUtils.isNotEmpty(userSimpleInfoResps)) {
                supervisorId2NameMap = userSimpleInfoResps.stream().collect(
                        Collectors.toMap(UserSimpleInfoResp::getId, UserSimpleInfoResp::getNickname));
            }
        }

        for (ClassInfo classInfo : classInfoList) {
            ClassListRespDto respDto = new ClassListRespDto();
            BeanUtils.copyProperties(classInfo, respDto);
            respDto.setExamTypeName(examTypeCodeNameMap.get(classInfo.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCodeNameMap.get(classInfo.getProductTypeCode()));
            respDto.setOpenBranchSchoolName(branchSchoolIdNameMap.get(classInfo.getOpenBranchSchoolId()));
            respDto.setChargeManName(chargeManIdNameMap.get(classInfo.getChargeManId()));
            respDto.setClassroomName(classroomIdNameMap.get(classInfo.getClassroomId()));
            respDto.setStatusDesc(ClassStatusEnum.get(classInfo.getStatus()).getDesc());
            respDto.setInClassCount(inClassMap.get(classInfo.getId()));
            respDto.setFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getFeedbackStatus()).getDesc());
            respDto.setChargeManFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getChargeManFeedbackStatus()).getDesc());
            if (classInfo.getFullCount() <= 0) {
                respDto.setFullCount(null);
            }
            if (classInfo.getLeastCount() <= 0) {
                respDto.setLeastCount(null);
            }
            if (MapUtils.isNotEmpty(supervisorId2NameMap) && Objects.nonNull(classInfo.getSupervisorId())) {
                respDto.setSupervisorName(supervisorId2NameMap.get(classInfo.getSupervisorId()));
            }
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    public List<ClassListExportRespDto> buildExportList(Long bizId, String corpId, List<ClassInfo> classInfoList) {
        List<ClassListExportRespDto> respDtoList = Lists.newArrayList();
        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId,
                examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId,
                productTypeCodes);
        Set<Long> chargeManIds = classInfoList.stream().map(ClassInfo::getChargeManId)
                .collect(Collectors.toSet());
        Map<Long, String> chargeManIdNameMap = scrmUserService.getNameByIds(chargeManIds);
        Set<Long> classroomIds = classInfoList.stream().map(ClassInfo::getClassroomId)
                .collect(Collectors.toSet());
        Map<Long, String> classroomIdNameMap = classroomMapper.queryIdNameMap(corpId, classroomIds);
        Set<Long> classIds = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
        Map<Long, Integer> inClassMap = classCourseOrderMapper.queryInClassCount(corpId, classIds,
                OnClassStatusEnum.IN_CLASS.getValue(), null);
        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId)
                .collect(Collectors.toSet());
        Map<Long, String> branchSchoolIdNameMap = nodeService.getNameByIds(bizId, openBranchSchoolIds);
        for (ClassInfo classInfo : classInfoList) {
            ClassListExportRespDto respDto = new ClassListExportRespDto();
            BeanUtils.copyProperties(classInfo, respDto);
            respDto.setExamTypeName(examTypeCodeNameMap.get(classInfo.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCodeNameMap.get(classInfo.getProductTypeCode()));
            respDto.setOpenBranchSchoolName(branchSchoolIdNameMap.get(classInfo.getOpenBranchSchoolId()));
            respDto.setChargeManName(chargeManIdNameMap.get(classInfo.getChargeManId()));
            respDto.setClassroomName(classroomIdNameMap.get(classInfo.getClassroomId()));
            respDto.setStatusDesc(ClassStatusEnum.get(classInfo.getStatus()).getDesc());
            respDto.setInClassCount(inClassMap.get(classInfo.getId()));
            respDto.setFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getFeedbackStatus()).getDesc());
            if (classInfo.getFullCount() <= 0) {
                respDto.setFullCount(null);
            }
            if (classInfo.getLeastCount() <= 0) {
                respDto.setLeastCount(null);
            }
            respDtoList.add(respDto);
        }
        return respDtoList;
    }
}
