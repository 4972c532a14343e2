/*
 * Declares the class service: creating, editing, deleting and changing the status of classes,
 * moving students into, out of and between classes, and listing or exporting classes, their orders
 * and their feedback. Most operations take a dedicated request DTO, while the automatic join and
 * quit methods take Order and OrderCourse entities directly instead. remindOpenClass and
 * batchOpenClass take no arguments, so they must select their own targets. buildList converts
 * ClassInfo entities into list response DTOs for a given org id and supervisor id.
 */
package cn.mirevo.trade.sal.teaching.info.service;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassAddReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassDetailReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassIntoReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModSubjectReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassSplitReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassStatusReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassTransferReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ImportClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ModClassCourseOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderNoReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.SupervisorReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.SupervisorInfoResp;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;

import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The export methods return nothing and take the servlet request and response, so any file they
 * produce reaches the caller through the response. Most other methods also return void, so changes
 * they make are seen only by querying again.
 */
public interface ClassService {

    /**
     * 创建班次
     */
    void add(ClassAddReqDto dto);

    /**
     * 修改班次
     */
    void mod(ClassModReqDto dto);

    /**
     * 修改班级归属科目
     * @param dto
     */
    void modClassSubject(ClassModSubjectReqDto dto);

    /**
     * 班次列表
     */
    List<ClassListRespDto> list(ClassListReqDto dto);

    /**
     * 班次导出
     */
    void export(ClassListReqDto dto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 删除班次
     */
    void del(ClassDetailReqDto dto);

    /**
     * 班次详情
     */
    ClassDetailRespDto detail(ClassDetailReqDto reqDto);

    /**
     * 班次订单功能的详情
     */
    ClassOrderDetailRespDto detailForClassOrder(ClassOrderReqDto reqDto);

    /**
     * 修改班次状态
     */
    void modStatus(ClassStatusReqDto reqDto);

    /**
     * 转班
     */
    void transferClass(ClassTransferReqDto dto);

    /**
     * 学员入班
     */
    void intoClass(ClassIntoReqDto dto);

    /**
     * 自动入班
     */
    void autoIntoClass(Order order, OrderCourse orderCourse);

    /**
     * 自动退班
     */
    void autoQuitClass(String expireSpuCode, Long refundStageId, Integer type, Collection<Long> allStageIds, Order order, Boolean autoNotifyOpenClass);

    /**
     * 班次订单列表导出
     */
    void exportClassOrder(ClassOrderReqDto dto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 批量导出班次列表
     *
     * @param reqDto
     * @param request
     * @param response
     */
    void batchExportClassOrder(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 提示开班
     */
    void remindOpenClass();

    /**
     * 批量开班
     */
    void batchOpenClass();

    /**
     * 班次关联的学员列表
     * @param currentUserInfo
     * @param dto
     * @param type 开班类型
     * @return
     */
    List<ClassOrderListRespDto> listForClass(CurrentUserInfo currentUserInfo, OrderListReqDto dto, Integer type);

    /**
     * 班次订单功能的详情电话group_id
     */
    BatchPhoneDto phoneBatchId(ClassOrderReqDto reqOrderDto);

    /**
     * 批量导出成交跟进情况
     * @param reqDto
     * @param request
     * @param response
     */
    void batchExportFeedback(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 批量导出全部成交跟进情况
     * @param reqDto
     * @param request
     * @param response
     */
    void batchExportAllFeedback(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 编辑班次订单
     */
    void modClassCourseOrder(ModClassCourseOrderReqDto reqDto);

    /**
     * The whole import payload arrives in one request DTO; unlike the export methods, this takes
     * no servlet request or response.
     */
    void importClassOrder(ImportClassOrderReqDto importData);

    /**
     * Its input is an order-number request DTO rather than a class DTO, and nothing is returned to
     * the caller.
     */
    void recordOpenCourseCount(OrderNoReqDto orderNoReqDto);

    /**
     * Takes a bare order number string, unlike the DTO-wrapped order number that
     * recordOpenCourseCount receives.
     */
    void repairFeedbackStatus(String orderNo);

    /**
     * All split parameters arrive in one request DTO, and the void result gives the caller no
     * resulting records back.
     */
    void split(ClassSplitReqDto dto);

    /**
     * Returns a list, so one request can yield several supervisors, each as an id and name pair.
     */
    List<SupervisorInfoResp> getSupervisor(SupervisorReqDto reqDto);

    /**
     * 班级列表数据转换
     * @param orgId 企业id
     * @param supervisorId 督课人id
     * @param classInfoList 班级list
     * @return list
     */
    List<ClassListRespDto> buildList(Long orgId, String supervisorId, List<ClassInfo> classInfoList);

}
