package cn.mirevo.trade.sal.teaching.feedback.service;

import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassDraftModReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackAddReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackListReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.req.ClassFeedbackModReqDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassDraftDetailRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackStageListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassStageIdListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassDetailReqDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 班级反馈service;
public interface ClassFeedbackService {

    /**
     * 新增课消反馈
     * @param classFeedbackAddReqDto
     */
    void addFeedback(ClassFeedbackAddReqDto classFeedbackAddReqDto);

    /**
     * 班级反馈列表查询;
     * @param listReqDto
     * @return
     */
    List<ClassFeedbackListRespDto> listForFeedback(ClassFeedbackListReqDto listReqDto);

    /**
     * 导出班级反馈;
     * @param reqDto
     * @param request
     * @param response
     */
    void exportClassFeedback(ClassFeedbackListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 更新反馈情况
     * @param modReqDto
     */
    void modFeedback(ClassFeedbackModReqDto modReqDto);

    /**
     * 提交反馈情况
     * @param addReqDto
     */
    void submitFeedback(ClassFeedbackAddReqDto addReqDto);

    /**
     * 获取班级阶段列表
     * @param classDetailReqDto
     * @return
     */
    ClassFeedbackStageListRespDto listForFeedbackStage(ClassDetailReqDto classDetailReqDto);

    /**
     * 更新班级审核状态
     * @param classNo
     * @param approveStatus
     * @param approveType
     */
    void updateApproveStatus(String classNo, String approveStatus, Integer approveType);

    /**
     * 反馈草稿内容编辑
     * @param clsDraftModReqDto
     */
    void modDraft(ClassDraftModReqDto clsDraftModReqDto);

    /**
     * 课消反馈草稿详情
     * @param classDetailReqDto
     * @return
     */
    ClassDraftDetailRespDto detailDraft(ClassDetailReqDto classDetailReqDto);


    /**
     * 获取当前班级所有课节id集合
     * @param classDetailReqDto
     * @return
     */
    ClassStageIdListRespDto listForStageIdList(ClassDetailReqDto classDetailReqDto);

    /**
     * 更新当前班级课消反馈总状态;
     * @param classNo
     * @param classInfo
     */
    void updateClassFeedback(String classNo, ClassInfo classInfo);
}
