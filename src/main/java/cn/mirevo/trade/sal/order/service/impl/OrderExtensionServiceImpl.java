/*
 * Marks orders as old-student orders and creates order extension rows. fixOrderIsOldStudent runs
 * as a background task that walks through all orders page by page and asks isOldStudentOrder about
 * each one. For each order that qualifies, it sets the flag to 1 on the existing extension row, or
 * has insertOrderExtension create a row. isOldStudentOrder first checks a count of older orders.
 * If there are none, it compares the student's other products in the same period with this order's
 * product, skipping names that match DEPOSIT_PRODUCT_NAME_KEY_WORD.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.order.service.OrderExtensionService;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 订单扩展信息 数据操作接口
 */
@Service
public class OrderExtensionServiceImpl implements OrderExtensionService {

    private static final Logger log = LoggerFactory.getLogger(OrderExtensionServiceImpl.class);

    @Resource
    private OrderExtensionMapper orderExtensionMapper;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private ProductMapper productMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    @Override
    public void fixOrderIsOldStudent() {
        // Orders are read in pages of 1000. The page counter is an AtomicInteger because the
        // lambda can only capture effectively final locals, so it needs a mutable holder.
        int pageSize = 1000;
        AtomicInteger page = new AtomicInteger(0);
        // runAsync with no executor runs on the common ForkJoinPool. The method returns before any
        // order is processed, and the caller cannot tell when the work finishes.
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {

            while (true) {
                // Example: on the third pass page is 2, so offset is 2000 and the mapper is asked
                // for 1000 rows starting there.
                int offset = page.get() * pageSize;
                log.info("fixOrderIsOldStudent, page:{}", page);
                List<Order> orderList = orderMapper.selectOrdersWithPagination(offset, pageSize);
                // An empty page is the only way out of the loop.
                if (orderList.isEmpty()) {
                    log.info("fixOrderIsOldStudent, end");
                    break;
                }
                for (Order order : orderList) {
                    boolean isOldStudent = isOldStudentOrder(order);
                    // Only orders judged to be old-student orders are touched. The flag is set to
                    // 1 and is never cleared here.
                    if (isOldStudent) {
                        OrderExtension existOrderExtension = orderExtensionMapper.queryByOrderId(order.getId());
                        if (existOrderExtension != null) {
                            existOrderExtension.setIsOldStudent(1);
                            orderExtensionMapper.updateByPrimaryKey(existOrderExtension);
                        } else {
                            // With no extension row yet, insertOrderExtension builds one. It looks
                            // the row up again by order id before inserting.
                            OrderExtension orderExtension = new OrderExtension();
                            orderExtension.setIsOldStudent(1);
                            this.insertOrderExtension(order, orderExtension);
                        }
                    }
                }
                page.incrementAndGet(); // Increment the page count after processing each batch
            }
        });

        // Log exceptions from the async execution
        future.exceptionally(ex -> {
            // An exception from any mapper call ends the whole loop, so later pages are not
            // processed. The failure is only logged, and the future returned by exceptionally is
            // discarded.
            log.error("Error occurred during asynchronous execution", ex);
            return null;
        });
    }

    /**
     * Returns true at once when the count of older orders for the same corp, student and period is
     * positive. Otherwise it compares the products selected by the order's create time, student
     * and period with the product on this order's course.
     */
    @Override
    public boolean isOldStudentOrder(Order order) {
        // 已存在老订单，则直接返回true
        int olderOrderCount = orderMapper.queryOldOrderCountByStudentIdAndPeriod(
                order.getCorpId(), order.getStudentId(), order.getPeriod());
        if (olderOrderCount > 0) {
            return true;
        }
        List<Product> productList = productMapper.selectListByStudentIdAndPeriod(
                order.getCreateTime(), order.getStudentId(), order.getPeriod());
        // No such products, or no course row for the order, means false.
        if (CollectionUtils.isEmpty(productList)) {
            return false;
        }
        Set<String> productTypes = new HashSet<>();
        Set<String> examTypes = new HashSet<>();
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (orderCourse == null) {
            return false;
        }
        // The order's own product is the reference that every other product is compared against.
        Product product = productMapper.selectById(orderCourse.getCorpId(), orderCourse.getProductId());
        for (Product p : productList) {
            // Products whose name contains a keyword from DEPOSIT_PRODUCT_NAME_KEY_WORD are
            // ignored.
            if (this.containsDepositProductName(p.getName())) {
                continue;
            }
            // Only codes that differ from the reference are collected, so the sets never hold the
            // reference product's own codes.
            if (!p.getProductTypeCode().equals(product.getProductTypeCode())) {
                productTypes.add(p.getProductTypeCode());
            }
            if (!p.getExamTypeCode().equals(product.getExamTypeCode())) {
                examTypes.add(p.getExamTypeCode());
            }
        }
        if (CollectionUtils.isEmpty(productTypes) && CollectionUtils.isEmpty(examTypes)) {
            return false;
        }
        // Because of that, both contains checks are false whenever this line is reached. The
        // method therefore returns true as soon as any non-ignored product differs in product type
        // or exam type; for example, a product of the same type but another exam type yields true.
        return !productTypes.contains(product.getProductTypeCode())
                || !examTypes.contains(product.getExamTypeCode());
    }

    /**
     * Only creates a row. When an extension already exists for the order, nothing is written and
     * the values in reqDto are ignored.
     */
    @Override
    public void insertOrderExtension(Order order, OrderExtension reqDto) {
        OrderExtension existOrderExtension = orderExtensionMapper.queryByOrderId(order.getId());
        Date now = new Date();
        String studyPhaseSubject = Optional.ofNullable(reqDto.getStudyPhaseSubject()).orElse(null);
        // invoiceStatus and isOldStudent default to 0 here. studyPhaseSubject and confineValue
        // stay null until the insert, where they become an empty string and 0.
        Integer invoiceStatus = Optional.ofNullable(reqDto.getInvoiceStatus()).orElse(0);
        Integer confineValue = Optional.ofNullable(reqDto.getConfineValue()).orElse(null);
        Integer isOldStudent = Optional.ofNullable(reqDto.getIsOldStudent()).orElse(0);

        if (existOrderExtension == null) {
            // 为null表示没有, 且没有需要更新的值，直接返回
            if (StringUtils.isBlank(studyPhaseSubject) && invoiceStatus == null && confineValue == null) {
                return;
            }
            OrderExtension orderExtension = new OrderExtension();
            orderExtension.setOrderId(order.getId());
            orderExtension.setCreateTime(now);
            orderExtension.setUpdateTime(now);
            orderExtension.setIsOldStudent(isOldStudent);
            orderExtension.setStudyPhaseSubject(
                    Optional.ofNullable(studyPhaseSubject).orElse(""));
            orderExtension.setInvoiceStatus(
                    Optional.ofNullable(invoiceStatus).orElse(NumberUtils.INTEGER_ZERO));
            // A new row starts with an open-course remind count of 0.
            orderExtension.setOpenCourseRemindCount(NumberUtils.INTEGER_ZERO);
            orderExtension.setConfineValue(
                    Optional.ofNullable(reqDto.getConfineValue()).orElse(NumberUtils.INTEGER_ZERO));
            orderExtensionMapper.insertSelective(orderExtension);
        }
    }

    /**
     * Plain substring match against each keyword. The name must not be null, since contains is
     * called on it directly.
     */
    private boolean containsDepositProductName(String name) {
        for (String keyword : DEPOSIT_PRODUCT_NAME_KEY_WORD) {
            if (name.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private final Set<String> DEPOSIT_PRODUCT_NAME_KEY_WORD = Sets.newHashSet("定金", "订金");
}
