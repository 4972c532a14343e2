package cn.mirevo.trade.sal.teaching.info.service;

import cn.mirevo.trade.dal.teaching.entity.ClassChargeManFeedback;
import cn.mirevo.trade.sal.teaching.chargeManFeedback.dto.req.ClassChargeManFeedbackAddReq;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 成交跟进情况服务
 */
public interface ClassChargeManFeedbackService {

    /**
     * 新增成交跟进情况
     * @param request
     */
    void add(ClassChargeManFeedbackAddReq request);

    /**
     * 成交跟进情况详情
     * @param classCode
     * @return
     */
    ClassChargeManFeedback detail(String classCode);

    /**
     * 修改成交跟进情况
     * @param request
     */
    void update(ClassChargeManFeedbackAddReq request);

    /**
     * 批量导出反馈单
     * @param reqDto
     * @param request
     * @param response
     */
    void batchExport(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 修改审核状态
     * @param classCode
     * @param approveStatus
     * @param chargeManApproveStatus
     */
    void updateApproveStatus(String classCode, String approveStatus, Integer chargeManApproveStatus);
}
