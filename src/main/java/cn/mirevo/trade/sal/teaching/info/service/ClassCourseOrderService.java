/*
 * Declares the service for links between classes and orders: a filtered query returning list
 * response DTOs, and a parameterless void call about their stay days.
 */
package cn.mirevo.trade.sal.teaching.info.service;

import cn.mirevo.trade.sal.teaching.info.dto.req.ClassCourseOrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassCourseOrderListRespDto;

import java.util.List;

/**
 * OMS班次关联STL订单关系Service
 **/
public interface ClassCourseOrderService {

    /**
     * OMS班次关联STL订单数据列表
     */
    List<ClassCourseOrderListRespDto> queryClassCourseOrderList(ClassCourseOrderListReqDto reqDto);

    void fixClassCourseOrderStayDay();
}
