package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.sal.common.req.ClassNoReqDto;
import cn.mirevo.trade.sal.common.req.CourseNoReqDto;
import cn.mirevo.trade.sal.common.req.OrderNoReqDto;
import cn.mirevo.trade.sal.common.req.ProductCodeReqDto;

/**
 * 全局唯一编码生成
 *
 */

public interface SequenceService {

    /**
     * 生产产品编码
     *
     * @param reqDto
     * @return
     */
    String genProductCode(ProductCodeReqDto reqDto);

    /**
     * 生成课程编码
     *
     * @param reqDto
     * @return
     */
    String genCourseNo(CourseNoReqDto reqDto);

    /**
     * 生产订单编号
     *
     * @param orderNoReqDto orderNoReqDto
     * @return 生产订单编号
     */
    String genOrderNo(OrderNoReqDto orderNoReqDto);

    /**
     * 生产班级编号
     *
     * @param classNoReqDto classNoReqDto
     * @return 生产班级编号
     */
    String genClassNo(ClassNoReqDto classNoReqDto);
}
