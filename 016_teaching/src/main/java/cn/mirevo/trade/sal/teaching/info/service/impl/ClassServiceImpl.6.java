package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.dal.order.dto.ScoreResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClassServiceImpl implements ClassService {
    @Autowired
    private ClassInfoMapper classInfoMapper;

    @Autowired
    private ScrmUserService scrmUserService;

    @Autowired
    private ScrmRemindService scrmRemindService;

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private OrderMapper orderMapper;

    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;

    /* 成绩结果展示格式：分数、结果、审批 */
    String scoreResultStringTemp = "【分数】%.2f" + "【结果】%s" + "【审批】%s";

    /**
     * 批量导出班级学员订单
     *
     * @param reqDto   DTO请求实体
     * @param request  请求
     * @param response 返回
     */
    @Override
    public void batchExportClassOrder(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("batch export ClassOrder: reqDto:{}, userId:{}", reqDto, currentUserInfo.getId());

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("batch export classOrder: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        reqDto.validate();

        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级学员订单_" + formatDateStr;
        String sheetName = "班级学员订单";

        if (CollectionUtils.isEmpty(reqDto.getClassCodes())) {
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "请选择要导出的班级");
        }

        try {
            List<Order> orders = orderMapper.queryListByClassClassNos(currentUserInfo.getCorpId(), reqDto.getClassCodes());
            OrderListReqDto orderListReqDto = new OrderListReqDto();
            Set<Long> orderIds = orders.stream().map(o -> o.getId()).collect(Collectors.toSet());
            orderListReqDto.setIds(orderIds);
            Set<Long> classIds = classInfoMapper.queryIdsByCorpIdAndClassCodes(corpId, reqDto.getClassCodes());
            orderListReqDto.setClassIds(classIds);

            List<ClassOrderListRespDto> orderList = this.listForClass(currentUserInfo, orderListReqDto, null);

            // 转换为导出对象
            List<ClassOrderExportRespDto> respDtoList = classOrderList2exportList(orderList);

            Map<String, ScoreResult> orderNo2ScoreMap = Maps.newHashMap();
            // 按订单分批查询成绩
            Lists.partition(new ArrayList<>(orderIds), 500).forEach(ids -> {
                List<ScoreResult> scoreList = orderCourseScoreMapper.selectByOrderIds(corpId, ids);
                if (CollectionUtils.isNotEmpty(scoreList)) {
                    orderNo2ScoreMap.putAll(scoreList.stream().collect(Collectors.toMap(ScoreResult::getOrderNo, Functions.identity())));
                }
            });

            for (ClassOrderExportRespDto respDto : respDtoList) {
                if (orderNo2ScoreMap.get(respDto.getOrderNo()) != null) {
                    ScoreResult score = orderNo2ScoreMap.get(respDto.getOrderNo());
                    if (score != null && (score == null
                            || score.getApproveStatus() != null && score.getApproveStatus().intValue() != 0)) {
                        respDto.setScoreResult(String.format(scoreResultStringTemp, score.getExamScore(),
                                score.getExamPass() ? "通过" : "未通过", ApproveStatusEnum.get(score.getApproveStatus().intValue()).getDesc()));
                    } else {
                        respDto.setScoreResult("未提交");
                    }
                }
            }
            PojoExport2Excel.printByAnnotation(respDtoList, ClassOrderExportRespDto.class,
                    request, response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassOrder, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "批量导出班级学员报错");
        }
    }

    /**
     * 开班提醒
     */
    @Override
    public void remindOpenClass() {
        List<String> corpIds = scrmBizService.getAllCorpIds();
        log.info("query remind open class corp ids: {}", corpIds);
        if (CollectionUtils.isEmpty(corpIds)) {
            return;
        }

        corpIds.forEach(corpId -> {
            List<ClassInfo> classInfoList = classInfoMapper.queryUnOpenClass(corpId);
            if (CollectionUtils.isEmpty(classInfoList)) {
                return;
            }
            Set<Long> classIdSet = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(classIdSet)) {
                log.info("batchOpenClass: corpId:{}, 需要自动开班的班级列表：{}", corpId, classIdSet);
                classInfoMapper.batchOpenClass(corpId, classIdSet);
            }

            log.info("remindOpenClass: corpId:{}, 需要提醒开班的班级列表：{}", corpId, classIdSet);

            Set<Long> chargeIdSet = classInfoList.stream().map(ClassInfo::getChargeManId).collect(Collectors.toSet());
            Map<Long, String> userAndWeworkUserMap = scrmUserService.getUserIdWeworkUserIdMap(chargeIdSet);
            // 按照负责人分组
            Map<Long, List<ClassInfo>> chargeManMap = classInfoList.stream().collect(Collectors.groupingBy(ClassInfo::getChargeManId));
            for (Map.Entry<Long, List<ClassInfo>> entry : chargeManMap.entrySet()) {
                Long chargeManId = entry.getKey();
                String target = userAndWeworkUserMap.get(chargeManId);
                if (StringUtils.isEmpty(target)) {
                    log.info("remindOpenClass: 提醒目标为空，corpId:{}, chargeManId:{}", corpId, chargeManId);
                    continue;
                }

                List<ClassInfo> classInfos = entry.getValue();
                Lists.partition(classInfos, 50).forEach(mList -> {
                    List<String> classNameList = mList.stream().map(ClassInfo::getClassName).collect(Collectors.toList());
                    List<String> startDateList = mList.stream().map(a -> getDateTime(a.getStartDate())).collect(Collectors.toList());
                    String classNames = Joiner.on("；").join(classNameList);
                    String startDates = Joiner.on("；").join(startDateList);
                    String message = MessageFormat.format(REMIND_STR[3], classNames, startDates);

                    log.info("remindOpenClass: 开班提醒. corpId:{}, target:{}, message:{}", corpId, target, message);
                    try {
                        // 推送
                        scrmRemindService.sendMsg(corpId, target, message);
                    } catch (Exception ex) {
                        log.error("remindOpenClass: 推送百家云提醒失败，ex:", ex);
                    }
                });
            }
        });
    }

    /**
     * 批量开班
     */
    @Override
    public void batchOpenClass() {
        List<String> corpIds = scrmBizService.getAllCorpIds();
        if (CollectionUtils.isEmpty(corpIds)) {
            return;
        }

        corpIds.forEach(corpId -> {
            List<ClassInfo> classInfoList = classInfoMapper.queryUnOpenClass(corpId);
            if (CollectionUtils.isEmpty(classInfoList)) {
                return;
            }
            Set<Long> classIdSet = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
            log.info("batchOpenClass: corpId:{}, 需要自动开班的班级列表：{}", corpId, classIdSet);
            if (CollectionUtils.isNotEmpty(classIdSet)) {
                classInfoMapper.batchOpenClass(corpId, classIdSet);
            }
        });
    }
}
