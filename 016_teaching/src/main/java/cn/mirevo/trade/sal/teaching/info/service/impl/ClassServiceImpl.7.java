package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.ContractSignStatusEnum;
import cn.mirevo.trade.common.enums.ContractUsedTypeEnum;
import cn.mirevo.trade.common.enums.InterviewStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PositionDefendTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.dto.OrderQuery;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.OrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
    private ClassroomMapper classroomMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private OrderCourseMapper orderCourseMapper;
    @Autowired
    private OrderMapper orderMapper;
    @Autowired
    private CachePhoneService cachePhoneService;
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private PositionInterviewMapper positionInterviewMapper;

    @Override
    public List<ClassOrderListRespDto> listForClass(CurrentUserInfo currentUser, OrderListReqDto reqDto,
                                                    Integer onClassStatus) {
        if (reqDto == null || CollectionUtils.isEmpty(reqDto.getIds())) {
            return Collections.emptyList();
        }
        String corpId = currentUser.getCorpId();
        Long classId = reqDto.getClassId();
        Collection<Long> ids = reqDto.getIds();
        OrderQuery query = new OrderQuery();
        BeanUtils.copyProperties(reqDto, query);
        query.setCorpId(corpId);
        query.setIds(ids);
        String studentQuery = reqDto.getStudentQuery();
        if (StringUtils.isNotBlank(studentQuery)) {
            if (StrUtils.isInteger(studentQuery)) {
                query.setMobile(studentQuery);
            } else {
                query.setStudentName(studentQuery);
            }
        }
        if (query.getInterviewStatus() != null) {
            query.setJoinPositionInterview(true);
            query.setJoinPosition(true);
            query.setJoinStudent(true);
        }

        log.info("listForClass order: query:{}", JSON.toJSONString(query));
        List<OrderQueryResult> orders = orderMapper.selectListByQuery(query);
        Set<Long> orderIds = orders.stream().map(Order::getId).collect(Collectors.toSet());
        if (org.apache.commons.collections.CollectionUtils.isEmpty(orders)) {
            return Collections.emptyList();
        }

        List<OrderListRespDto> orderListRespDtoList = buildOrderList(currentUser, orders, reqDto.getIsFromPc());
        Map<String, OrderListRespDto> orderNo2OrderMap =
                orderListRespDtoList.stream().collect(Collectors.toMap(OrderListRespDto::getOrderNo, a -> a, (k1, k2) -> k2));
        List<ClassCourseOrder> classCourseOrderList =
                classCourseOrderMapper.queryByClassIdAndOrderId(corpId, classId, orderIds, onClassStatus, reqDto.getClassIds());

        Map<String, Long> orderNoAndIdMap = orderMapper.queryOrderNoAndIdMap(corpId, ids);
        Map<Long, String> orderId2orderNoMap = orderMapper.queryOrderIdAndNoByOrderIds(corpId, orderIds);
        Set<String> orderNos = orderNoAndIdMap.keySet();
        Map<String, OrderContract> orderNo2ContractMap = null;
        Map<Long, Position> positionId2Position = Maps.newHashMap();
        Map<String, PositionInterview> studentName2PositionInterviewMap = Maps.newHashMap();
        Map<Long, OrderExtension> orderId2OrderExtensionMap = Maps.newHashMap();
        Map<Long, Integer> positionSignUpCountMap = Maps.newHashMap();
        Map<Long, String> classroomIdNameMap = Maps.newHashMap();
        List<String> examPeriods = orderListRespDtoList.stream().map(order -> String.valueOf(order.getPeriod())).collect(Collectors.toList());
       
        List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
        Map<Long, Long> positionId2PositionCount =
                        orderCourseList.stream().collect(Collectors.groupingBy(OrderCourse::getPositionId, Collectors.counting()));
        List<String> studentNames =
                        orderListRespDtoList.stream().map(OrderListRespDto::getStudentName).collect(Collectors.toList());
        orderCourseList = orderCourseList.stream().filter(orderCourse -> orderCourse.getPositionId() != null && orderCourse.getPositionId() > 0)
                        .collect(Collectors.toList());
        Map<Long, OrderCourse> orderId2OrderCourseMap =
                orderCourseList.stream().collect(Collectors.toMap(OrderCourse::getOrderId, a -> a, (k1, k2) -> k2));
        Set<Long> positionIds = orderCourseList.stream().map(OrderCourse::getPositionId).collect(Collectors.toSet());
        Set<Long> classIds = reqDto.getClassIds();
        if (CollectionUtils.isEmpty(classIds) && reqDto.getClassId() != null) {
            classIds = Sets.newHashSet(reqDto.getClassId());
        }
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIds);
        
        Set<String> hasScoreRecruitCodes = Sets.newHashSet();
        if (reqDto.getIsFromPc()) {
            List<OrderContract> orderContracts =
                    orderContractMapper.selectByBizIdAndOrderNos(currentUser.getBizId(), orderNos, ContractUsedTypeEnum.ORDER.getValue());
            if (CollectionUtils.isNotEmpty(orderContracts)) {
                orderNo2ContractMap =
                        orderContracts.stream().collect(Collectors.toMap(OrderContract::getOrderNo, Function.identity()));
            }
            List<Position> positionList = positionMapper.selectByIds(positionIds);
            List<String> recruitCodes =
                    positionList.stream().map(Position::getRecruitCode).collect(Collectors
                                    .toList());
            hasScoreRecruitCodes = positionInterviewMapper.queryRecruitCodesByRecruitCodes(corpId, recruitCodes, examPeriods);
            List<PositionInterview> positionInterviewList =
                    positionInterviewMapper.queryListByStudentNamesAndRecruitCodes(currentUser.getCorpId(), studentNames, recruitCodes, examPeriods);
            
            if (CollectionUtils.isNotEmpty(positionInterviewList)) {
                studentName2PositionInterviewMap =
                        positionInterviewList.stream().collect(Collectors.toMap(
                                        positionInterview -> positionInterview.getCandidateName() + positionInterview.getExamPeriod()
                                            + Optional.ofNullable(positionInterview.getRecruitCode()).orElse(""), Function.identity(), (k1, k2) -> k2));
            }
            positionId2Position = positionList.stream().collect(Collectors.toMap(Position::getId, Function.identity()));
            List<OrderExtension> orderExtensionList = orderExtensionMapper.queryListByOrderIds(orderIds);
            orderId2OrderExtensionMap =
                    orderExtensionList.stream().collect(Collectors.toMap(OrderExtension::getOrderId, Function.identity()));
            positionSignUpCountMap = orderCourseMapper.queryOrderCountByPositionIds(corpId, positionIds);   
            Set<Long> classroomIds = classInfoList.stream().map(ClassInfo::getClassroomId).collect(Collectors.toSet());
            classroomIdNameMap = classroomMapper.queryIdNameMap(corpId, classroomIds);
        }

        Map<Long, ClassInfo> classId2ClassInfoMap =
                classInfoList.stream().collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
        List<ClassOrderListRespDto> respDtos = new ArrayList<>(orders.size());
        Map<String, OrderContract> finalOrderNo2ContractMap = orderNo2ContractMap;
        for (int i = 0; i < classCourseOrderList.size(); i++) {
            ClassCourseOrder e = classCourseOrderList.get(i);
            Long orderId = e.getOrderId();
            if (orderId != null) {
                ClassOrderListRespDto respDto = new ClassOrderListRespDto();
                OrderListRespDto orderInfo = orderNo2OrderMap.get(orderId2orderNoMap.get(orderId));
                BeanUtils.copyProperties(orderInfo, respDto);
                respDto.setOrderId(orderId);
                respDto.setRemainAmount(respDto.getTotalAmount() + respDto.getStayFee() - respDto.getDiscountAmount() - respDto.getPaidAmount());
                respDto.setTotalAmount(respDto.getTotalAmount() + respDto.getStayFee());
                
                if (respDto.getPayStatus() == PayStatusEnum.PAID.getValue()) {
                    respDto.setRemainAmount(NumberUtils.LONG_ZERO);
                }
                if (RefundStatusEnum.NONE.getValue() != respDto.getRefundStatus()) {
                    respDto.setRemainAmount(NumberUtils.LONG_ZERO);
                }
                respDto.setClassCourseOrderId(e.getNum());
                respDto.setClassCode(classId2ClassInfoMap.get(e.getClassId()).getClassCode());
                respDto.setClassName(classId2ClassInfoMap.get(e.getClassId()).getClassName());

                if (classroomIdNameMap.get(classId2ClassInfoMap.get(e.getClassId()).getClassroomId()) != null) {
                    respDto.setClassroomName(classroomIdNameMap.get(classId2ClassInfoMap.get(e.getClassId()).getClassroomId()));
                }
                respDto.setOnClassStatus(e.getOnClassStatus());
                respDto.setOnClassStatusDesc(OnClassStatusEnum.get(e.getOnClassStatus()).getDesc());
                respDto.setJoinClassTime(e.getJoinClassTime());
                respDto.setQuitClassTime(e.getQuitClassTime());
                int extraStayDay =  Math.round(orderInfo.getStayFee() / 80 / 10000);
                respDto.setStayDay(e.getStayDay() + extraStayDay);
                respDto.setStayFee(orderInfo.getStayFee());
               
                respDto.setInClassTime(e.getInClassTime());
                respDto.setOutClassTime(e.getOutClassTime());
                respDto.setIsStay(respDto.getStayDay() + extraStayDay > 0 ? 1 : 0);
                respDto.setNum(e.getNum());
                

                boolean orderHasPosition = orderId2OrderCourseMap.get(orderId) != null && orderId2OrderCourseMap.get(orderId).getPositionId() != null &&
                                orderId2OrderCourseMap.get(orderId).getPositionId() > 0;
                if (orderHasPosition) {
                    Position position = positionId2Position.get(orderId2OrderCourseMap.get(orderId).getPositionId());
                    if (position != null) {
                        respDto.setPositionName(position.getPositionName());
                        respDto.setRecruitCode(position.getRecruitCode());
                        respDto.setRecruitArea(position.getRecruitArea());
                        respDto.setRecruitAgency(position.getRecruitAgency());
                        respDto.setPositionSignUpCount(positionSignUpCountMap.get(position.getId()));
                        respDto.setAgency(position.getAgency());
                        respDto.setRecruitCount(position.getRecruitCount());
                        respDto.setRecruitRemark(position.getRemark());
                        respDto.setPositionCountInClass(positionId2PositionCount.get(position.getId()));
                        
                    }
                }

                if (orderId2OrderExtensionMap.get(orderId) != null) {
                    respDto.setStudyPhaseSubject(orderId2OrderExtensionMap.get(orderId).getStudyPhaseSubject());
                    respDto.setIsOldStudent(orderId2OrderExtensionMap.get(orderId).getIsOldStudent());
                }
                // 每个订单都能添加到dtos
                respDtos.add(respDto);
                if (MapUtils.isNotEmpty(finalOrderNo2ContractMap) && finalOrderNo2ContractMap.containsKey(orderId2orderNoMap.get(orderId))) {
                    respDto.setSignStatus(finalOrderNo2ContractMap.get(orderId2orderNoMap.get(orderId)).getStatus());
                    ContractSignStatusEnum contractSignStatusEnum = ContractSignStatusEnum.get(finalOrderNo2ContractMap.get(orderId2orderNoMap.get(orderId)).getStatus());
                    respDto.setSignStatusDesc(contractSignStatusEnum.getDesc());
                }
                PositionInterview positionInterview = studentName2PositionInterviewMap.get(respDto.getStudentName() + orderInfo.getPeriod() + Optional.ofNullable(respDto.getRecruitCode()).orElse(""));
                if (positionInterview != null && hasScoreRecruitCodes.contains(respDto.getRecruitCode()) && orderHasPosition) {
                    if (positionInterview.getDiffScore() != null) {
                        respDto.setDiffScore(positionInterview.getDiffScore());
                    }
                    if (positionInterview.getDefendType() != null) {
                        respDto.setDefendType(positionInterview.getDefendType());
                        respDto.setDefendTypeName(PositionDefendTypeEnum.get(positionInterview.getDefendType()).getDesc());
                    }
                    if (positionInterview.getExamRank() != null) {
                        respDto.setExamRank(positionInterview.getExamRank());
                    }
                }
                if (hasScoreRecruitCodes.contains(respDto.getRecruitCode())) {
                   if (positionInterview != null) {
                       respDto.setInterviewStatusDesc(InterviewStatusEnum.MEXAM_SUCCESS.getDesc());
                   } else {
                       respDto.setInterviewStatusDesc(InterviewStatusEnum.MEXAM_FAILED.getDesc());
                   }
                } else {
                   respDto.setInterviewStatusDesc(InterviewStatusEnum.SCORE_NOT_APPEAR.getDesc());
                }
            }
            
        }
        return respDtos;
    }

    @Override
    public BatchPhoneDto phoneBatchId(ClassOrderReqDto reqDto) {
        log.info("phoneBatchId: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("phoneBatchId: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // 参数校验
        reqDto.validateParam();

        // 调用按条件查list接口，获取名单
        List<ClassOrderListRespDto> respDtoList = getCallList(reqDto);
        if (CollectionUtils.isEmpty(respDtoList)) {
            log.info("phoneBatchId: 根据条件查询为空，corpId:{}, reqDto:{}", corpId, reqDto);
            return null;
        }

        List<CustomerDto> list = respDtoList.stream().map(it -> {
            CustomerDto dto = new CustomerDto();
            dto.setPhone(it.getMobile());
            dto.setName(it.getStudentName());
            return dto;
        }).collect(Collectors.toList());

        BatchPhoneDto batchPhoneDto = null;
        try {
            batchPhoneDto = cachePhoneService.batchIdByCustomer(list);
        } catch (Exception e) {
            log.error("phoneBatchId: 生成批次id接口异常，e: " + e);
            String tipMsg = "系统开小差了，请稍后重试";
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }

        return batchPhoneDto;
    }

    @Override
    public void batchExportFeedback(ClassListReqDto classListReqDto, HttpServletRequest request, HttpServletResponse response) {
        log.info("batchExportFeedback: reqDto:{}", classListReqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        log.info("exportClassFeedback: corpId:{}", corpId);
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        Set<Long> classIds;
        if (CollectionUtils.isNotEmpty(classListReqDto.getClassCodes())) {
            classIds = classInfoMapper.queryIdsByCorpIdAndClassCodes(corpId, classListReqDto.getClassCodes());  
        } else {
            ClassQueryParam param = buildQueryParam(classListReqDto, corpId, bizId, userId);
            param.setCorpId(corpId);
            classIds = classInfoMapper.queryIdsByParams(param);
        }
        // javaBeans的字段对应excel的表头
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级反馈详情_" + formatDateStr;
        String sheetName = "班级反馈详情";
        try {
            // 获取javaBeans的构造出来的list<内部类型>
            List<ClassFeedbackExportRespDto> respDtoList = buildClassFeedbackExportList(currentUserInfo, classIds, ApproveStatusEnum.PASSED.getValue(),
                            classListReqDto.getFeedbackEndDateBegin(), classListReqDto.getFeedbackEndDateEnd());
            PojoExport2Excel.printByAnnotation(respDtoList, ClassFeedbackExportRespDto.class, request, response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassFeedback, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "批量导出班级反馈详情异常");
        }
    }

}
