/*
 * Backfills the position id on order course records for orders matched by fixed exam filters.
 * autoFillOrderCoursePosition lists orders through OrderService. In batches of 500 it matches each
 * order's student name to interview records, turns the interview's recruit code into a position
 * id, and writes that id only where the order course has none.
 * autoFixedStudentHistoryOrderPosition starts from orders listed with the position flag set and
 * copies each one's position id onto the same student's other orders whose product has the same
 * exam type and period. Both read the corp id from the logged-in user, so they need a login
 * context, and both write through OrderCourseMapper.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dto.OrderListReqDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.service.OrderCourseService;
import cn.mirevo.trade.sal.order.service.OrderService;

import com.google.common.collect.Lists;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderCourseServiceImpl implements OrderCourseService {

    private final static Logger log = LoggerFactory.getLogger(OrderCourseServiceImpl.class);

    @Autowired
    private OrderService orderService;

    @Autowired
    private OrderCourseMapper orderCourseMapper;

    @Resource
    private PositionInterviewMapper positionInterviewMapper;
    @Resource
    private OrderMapper orderMapper;

    @Resource
    private PositionMapper positionMapper;

    @Resource
    private ProductMapper productMapper;

    /**
     * The fixed period, product type and exam type drive both the order listing and the interview
     * and position lookups below; paging is turned off so the whole result set is loaded before it
     * is partitioned.
     */
    @Override
    public void autoFillOrderCoursePosition() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        OrderListReqDto orderListReqDto = new OrderListReqDto();
        String examPeriod = "2024";
        String prductTypeCode = "M";
        String examTypeCode = "SK";
        orderListReqDto.setExamPeriod(examPeriod);
        orderListReqDto.setExamTypeCode(examTypeCode);
        orderListReqDto.setProductTypeCode(prductTypeCode);
        orderListReqDto.setPage(false);
        List<OrderListRespDto> orderList = orderService.list(orderListReqDto);
        String corpId = userInfo.getCorpId();

        // Each chunk of up to 500 orders is served by bulk queries (names to interviews, order
        // numbers to ids and order courses, recruit codes to positions), so the per-order loop
        // below only reads these lists and maps.
        Lists.partition(orderList, 500).forEach(operateList -> {
            List<String> studentNames = operateList.stream().map(OrderListRespDto::getStudentName).collect(Collectors.toList());

            List<PositionInterview> positionInterviewList = positionInterviewMapper.queryListByStudentNamesExamTypePeriod(corpId, studentNames, examTypeCode, examPeriod);
            List<String> positionInterviewStudentNames = positionInterviewList.stream().map(PositionInterview::getCandidateName).collect(Collectors.toList());
            // When a candidate name appears in several interviews, the name-to-code map keeps the
            // last recruit code, but such names never reach the update because the count check
            // below requires exactly one occurrence.
            Set<String> recruitCodeSet = positionInterviewList.stream().map(PositionInterview::getRecruitCode).collect(Collectors.toSet());
            // 学生-职位编码
            Map<String, String> studentName2PositionCodeMap = positionInterviewList.stream().collect(Collectors.toMap(PositionInterview::getCandidateName, PositionInterview::getRecruitCode, (k1, k2) -> k2));

            List<String> orderOrders = operateList.stream().map(OrderListRespDto::getOrderNo).collect(Collectors.toList());
            Map<String, Long> orderNo2IdMap = orderMapper.queryIdByOrderNos(corpId, orderOrders);
            List<Long> orderIds = orderNo2IdMap.values().stream().collect(Collectors.toList());
            List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
            Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourseList.stream().collect(Collectors.toMap(OrderCourse::getOrderId, Function.identity()));

            List<Position> positionList = positionMapper.selectIdsByRecruitCodeExamPeriodExamTypeCode(corpId, recruitCodeSet, examPeriod, examTypeCode);
            Map<String,Long> positionCode2IdMap = positionList.stream().collect(Collectors.toMap(Position::getRecruitCode, Position::getId));

            // The student name is the only link between an order and an interview, so it must
            // occur exactly once among the interviews; for example, names [A, A, B] let B through
            // and log A as ambiguous, and a name with no interview gives count 0 and is logged the
            // same way.
            operateList.forEach(order -> {
                // 名字保持不重复
                Long count = positionInterviewStudentNames.stream().filter(name -> name.equals(order.getStudentName())).count();
                if (count == 1L) {
                    // The order id comes from the number-to-id map and the recruit code from the
                    // name map; an unknown recruit code finds no position and falls to the
                    // not-found log.
                    Long orderId = orderNo2IdMap.get(order.getOrderNo());
                    String positionCode = studentName2PositionCodeMap.get(order.getStudentName());
                    // 如果有见面面单数据和职位数据
                    if (positionCode2IdMap.get(positionCode) != null) {
                        // A position id of null or 0 counts as empty, and only then is the order
                        // course updated, so a position already set is never overwritten by this
                        // method.
                        if (orderId2OrderCourseMap.get(orderId).getPositionId() == null || orderId2OrderCourseMap.get(orderId).getPositionId() == 0L) {
                            log.info("补充职位: {}, 学生:{}, 职位: {}", order.getOrderNo(), order.getMobile(), positionCode);
                            orderCourseMapper.updatePositionIdByCorpIdAndOrderNo(corpId, orderId, positionCode2IdMap.get(positionCode));
                        } else {
                            log.info("订单中职位已存在，不用补充: {}, 学生:{}, 职位: {}", order.getOrderNo(), order.getMobile(), positionCode);
                        }
                    } else {
                        log.info("职位没有找到: {}, 学生:{}", order.getOrderNo(), order.getMobile());
                    }
                } else {
                    log.info("见面面单中学生 出现多次或0次: {}, 学生:{}", order.getOrderNo(), order.getMobile());
                }
            });
        });
    }

    /**
     * Lists orders of a fixed exam period and type that carry the position flag. For each one, its
     * order course's position id becomes the source value for that student's orders that lack a
     * position.
     */
    @Override
    public void autoFixedStudentHistoryOrderPosition() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        OrderListReqDto orderListReqDto = new OrderListReqDto();
        String examPeriod = "2025";
        String examTypeCode = "SK";
        orderListReqDto.setExamPeriod(examPeriod);
        orderListReqDto.setExamTypeCode(examTypeCode);
        orderListReqDto.setIsWidthPosition(1);
        orderListReqDto.setPage(false);
        String corpId = userInfo.getCorpId();
        List<OrderListRespDto> orderList = orderService.list(orderListReqDto);
        // The chunks do not batch any queries here; every order still triggers its own selects and
        // updates.
        Lists.partition(orderList, 500).forEach(operateList -> {
            operateList.forEach(order -> {
                // 查出已带职位的订单数据
                Order widthPositonOrder = orderMapper.selectByCode(corpId, order.getOrderNo());
                // The source position id is read from this order course, and every qualifying
                // target order of the same student receives exactly this value.
                OrderCourse widthPositonOrderCourse = orderCourseMapper.selectByOrderId(corpId, widthPositonOrder.getId());
                // 该学生不带职位的订单
                List<Long> widthPositionOrderIds = orderMapper.selectWithOutPositionOrderIdsByStudentId(corpId,  order.getStudentId());
                // 如果需要补充其他订单的职位
                if (CollectionUtils.isNotEmpty(widthPositionOrderIds)) {
                    List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, widthPositionOrderIds);
                    // The target courses are processed in the reverse of the order the mapper
                    // returned them.
                    Collections.reverse(orderCourseList);
                    // 需要补充的其他订单的产品
                    Set<Long> productIds = orderCourseList.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
                    List<Product> products = productMapper.selectByIds(corpId, productIds);
                    // Products are loaded once per student for all target orders; an order course
                    // whose product is not found is skipped without any log line.
                    Map<Long, Product> productId2ProductMap = products.stream().collect(Collectors.toMap(Product::getId, product -> product));
                    for (OrderCourse orderCourse : orderCourseList) {
                        Product product = productId2ProductMap.get(orderCourse.getProductId());
                        if (product != null) {
                            // Only targets whose product has the same exam type code and period as
                            // the filter are updated; a product from another period, for example,
                            // is logged and left unchanged.
                            if (product.getExamTypeCode().equals(examTypeCode) && product.getExamPeriod().equals(examPeriod)) {
                                log.info("补充职位订单: {}, 学生:{}, 职位: {}, 原职位订单: {}", orderCourse.getOrderId(), order.getMobile(), widthPositonOrderCourse.getPositionId(), order.getOrderNo());
                                orderCourseMapper.updatePositionIdByCorpIdAndOrderNo(corpId, orderCourse.getOrderId(), widthPositonOrderCourse.getPositionId());
                            } else {
                                log.info("没有满足条件，不用补充, orderId: {}, examTypeCode: {}, examPeriod: {}", orderCourse.getOrderId(), product.getExamTypeCode(), product.getExamPeriod());
                            }
                        }

                    }
                } else {
                    log.info("没有额外不带职位的订单，不用补充 订单: {}, 学生:{}", order.getOrderNo(), order.getMobile());
                }
            });
        });
    }
}
