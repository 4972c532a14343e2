/*
 * Writes and reads finance report rows for course orders and deposit orders: pay reports, refund
 * reports and income (carry) reports. The carry methods work out how much of the amount paid, net
 * of any price spread, can be recognised as extra fee and then as tuition fee after the discount,
 * subtract what earlier income rows already carried, and insert the difference. The order course
 * carry status (NOT_CARRY, CARRIED_EXTRA_FEE, CARRIED_OVER) decides which carry step runs.
 * Corrections mark the current "正确数据" rows as "错误数据", insert negated copies marked "红冲数据", then
 * regenerate. The list methods limit queries to the current user's corp and biz unit codes, store
 * the total count in the request's page object, and add sales and protocol names to each row.
 */
package cn.mirevo.trade.sal.finance.service.impl;

import cn.mirevo.trade.common.constants.Conf;
import cn.mirevo.trade.common.dto.StopWatchDto;
import cn.mirevo.trade.common.enums.AdjustTypeEnum;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.CarryStatusEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RefundTransferEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.common.service.ScrmProvideService;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.common.entity.PayChannel;
import cn.mirevo.trade.dal.common.mapper.PayChannelMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.order.dto.IncomeReportQuery;
import cn.mirevo.trade.dal.order.dto.OrderCourseDto;
import cn.mirevo.trade.dal.order.dto.OrderReportQuery;
import cn.mirevo.trade.dal.order.dto.ReceivingReportQuery;
import cn.mirevo.trade.dal.order.entity.DiscountPayReport;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderForDiscount;
import cn.mirevo.trade.dal.order.entity.OrderIncomeReport;
import cn.mirevo.trade.dal.order.entity.OrderPayReport;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.PayRecord;
import cn.mirevo.trade.dal.order.mapper.DiscountPayReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderForDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderIncomeReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderPayReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.refund.dto.RefundReportQuery;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefundReport;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.OrderRefundReport;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.entity.RefundToHistoryOrder;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundReportMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundReportMapper;
import cn.mirevo.trade.dal.refund.mapper.RefundToHistoryOrderMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.finance.dto.FeeDto;
import cn.mirevo.trade.sal.finance.dto.req.CarryExtraFeeReqDto;
import cn.mirevo.trade.sal.finance.dto.req.IncomeReportReqDto;
import cn.mirevo.trade.sal.finance.dto.req.ReceivingReportReqDto;
import cn.mirevo.trade.sal.finance.dto.req.RefundReportReqDto;
import cn.mirevo.trade.sal.finance.dto.resp.DiscountReceivingReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.DiscountRefundReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderIncomeReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderReceivingReportRespDto;
import cn.mirevo.trade.sal.finance.dto.resp.OrderRefundReportRespDto;
import cn.mirevo.trade.sal.finance.enums.CarryDataTypeEnum;
import cn.mirevo.trade.sal.finance.enums.RuleTypeEnum;
import cn.mirevo.trade.sal.finance.service.FinanceService;
import cn.mirevo.trade.sal.finance.service.PriceSpreadFinanceService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 财务结转业务处理
 */
@Service
public class FinanceServiceImpl implements FinanceService {
    private static final Logger log = LoggerFactory.getLogger(FinanceServiceImpl.class);

    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private OrderIncomeReportMapper orderIncomeReportMapper;
    @Resource
    private OrderForDiscountMapper orderForDiscountMapper;
    @Resource
    private OrderForDiscountRefundReportMapper orderForDiscountRefundReportMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderRefundReportMapper orderRefundReportMapper;
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private PayRecordMapper payRecordMapper;
    @Resource
    private DiscountPayReportMapper discountPayReportMapper;
    @Resource
    private OrderPayReportMapper orderPayReportMapper;
    @Resource
    private PayChannelMapper payChannelMapper;
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private ProtocolMapper protocolMapper;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    /**
     * Used in two ways. The id of the latest completed price-spread record switches fee splitting
     * over to PriceSpreadFinanceService, and the latest record of any state lets
     * checkIsCanCarryExtra block carrying while a price-spread refund is pending.
     */
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private RefundToHistoryOrderMapper refundToHistoryOrderMapper;
    /**
     * Shared secret for the scheduled carry entry point; validateParams rejects any request whose
     * token does not equal this value.
     */
    @Value("${permission.token}")
    private String permissionToken;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Resource
    private ScrmProvideService scrmProvideService;
    @Resource
    private PriceSpreadFinanceService priceSpreadFinanceService;
    /**
     * Page size for the keyset paging in carryExtraFeeByCourseEndDate. For example, 120 matching
     * courses give 3 pages of 50, 50 and 20 rows.
     */
    private static final int PAGE_SIZE = 50;


    /**
     * Batch entry point. For each corp it counts order courses still NOT_CARRY as of now and walks
     * them page by page. For each course it works out the extra fee that can be recognised from
     * what was paid, updates the carry status, and inserts an income row for any amount not yet
     * carried. Status updates and inserts are applied in bulk at the end of each page.
     */
    @Override
    public void carryExtraFeeByCourseEndDate(CarryExtraFeeReqDto reqDto) {
        log.info("carryExtraFeeByCourseEndDate");
        // A null request, a token mismatch or an empty corp set ends the run silently without
        // touching any data.
        boolean isValidate = validateParams(reqDto);
        if (!isValidate) {
            return;
        }
        StopWatchDto stopWatchDto = new StopWatchDto("carryExtraFee", true, log);
        stopWatchDto.start("业务处理");
        // One cutoff time is taken for the whole run, so the count and every page query for every
        // corp use the same moment.
        Date currentDate = new Date();
        for (String corpId : reqDto.getCorpIds()) {
            int count = orderCourseMapper.selectByCorpIdCarryStatusAndDate(corpId, CarryStatusEnum.NOT_CARRY.getValue(), currentDate);
            log.info("corpId:{},count:{}", corpId, count);
            if (count == 0) {
                log.info("本次商户corpId:{}下没有需要结转杂费的订单",corpId);
                continue;
            }
            // Ceiling division. A count of 101 gives 101/50 = 2, and the remainder 1 raises it to
            // 3 pages.
            int totalPage = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPage++;
            }
            log.info("totalPage:{}", totalPage);
            // Keyset cursor. After each page it becomes the id of the page's last row and is
            // passed to the next page query together with PAGE_SIZE, so pages are fetched by
            // position after that id rather than by offset.
            long maxRecordId = 0;
            for (int i = 0; i < totalPage; i++) {
                List<OrderCourseDto> orderCourseDtos = orderCourseMapper.selectNeedCarryRecords(corpId, CarryStatusEnum.NOT_CARRY.getValue(), currentDate, PAGE_SIZE,
                        maxRecordId);
                // A page can come back empty before totalPage is reached, for example when rows
                // changed status after the count, and the loop then stops early for this corp.
                if (CollectionUtils.isEmpty(orderCourseDtos)) {
                    break;
                }
                maxRecordId = orderCourseDtos.get(orderCourseDtos.size() - 1).getId();

                // Per-page accumulators. Course ids are grouped by the status they should get, and
                // new income rows are collected, so each page ends with at most two status updates
                // and one batch insert.
                List<OrderIncomeReport> needInsertRecords = Lists.newArrayList();
                Set<Long> carriedExtraFeeOrderCourseIds = Sets.newHashSet();
                Set<Long> carriedOverOrderCourseIds = Sets.newHashSet();
                for (OrderCourseDto orderCourseDto : orderCourseDtos) {

                    // Skips ineffective orders, orders with any refund status, orders with nothing
                    // paid, and orders whose latest price-spread refund is in approval or approved
                    // but not yet paid out.
                    boolean isCanCarry = checkIsCanCarryExtra(orderCourseDto);
                    if (!isCanCarry) {
                        continue;
                    }
                    // When a completed price-spread record exists, tuition and extra fee are
                    // recomputed from total amount plus stay fee minus the price-spread amount,
                    // and they replace the DTO values. For example, 10000 + 500 - 1000 gives a
                    // base of 9500 passed to the service.
                    Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(orderCourseDto.getBizId(), orderCourseDto.getOrderNo());
                    if (priceSpreadId != null){
                        FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(orderCourseDto.getTotalAmount() + orderCourseDto.getStayFee() - orderCourseDto.getPriceSpreadAmount(), orderCourseDto.getProtocolCode(), priceSpreadId);
                        orderCourseDto.setTuitionFee(feeDto.getTuitionFee());
                        orderCourseDto.setExtraFee(feeDto.getExtraFee());
                    }
                    // Under protocol code F the tuition fee is moved into the extra fee. For
                    // example, tuition 3000 and extra 2000 become tuition 0 and extra 5000. This
                    // runs after the price-spread override, so it also applies to the recomputed
                    // values.
                    if (ProtocolCodeEnum.F.name().equals(orderCourseDto.getProtocolCode())) {
                        orderCourseDto.setExtraFee(orderCourseDto.getExtraFee() + orderCourseDto.getTuitionFee());
                        orderCourseDto.setTuitionFee(NumberUtils.LONG_ZERO);
                    }

                    // A discount larger than the tuition fee eats into the extra fee. For example,
                    // tuition 3000, extra 2000 and discount 3500 leave extra 2000 - 500 = 1500.
                    // For F the tuition is already 0, so both branches subtract the whole
                    // discount.
                    if (orderCourseDto.getDiscountAmount() > orderCourseDto.getTuitionFee()) {
                        //F类协议， 杂费覆盖需要把全部学费+杂费 ， 再减去折扣
                        if (!ProtocolCodeEnum.F.name().equals(orderCourseDto.getProtocolCode())) {
                            orderCourseDto.setExtraFee(orderCourseDto.getExtraFee() - (orderCourseDto.getDiscountAmount() - orderCourseDto.getTuitionFee()) );
                        } else {
                            orderCourseDto.setExtraFee(orderCourseDto.getExtraFee() - orderCourseDto.getDiscountAmount() );
                        }
                    }

                    // Nothing left to carry after the discount. Non-F courses are marked
                    // CARRIED_EXTRA_FEE so a later step can carry tuition. F courses hold
                    // everything in the extra fee and are marked CARRIED_OVER. No income row is
                    // written in either case.
                    if (NumberUtils.LONG_ZERO.equals(orderCourseDto.getExtraFee())) {
                        if (!ProtocolCodeEnum.F.name().equals(orderCourseDto.getProtocolCode())) {
                            carriedExtraFeeOrderCourseIds.add(orderCourseDto.getId());
                        } else {
                            carriedOverOrderCourseIds.add(orderCourseDto.getId());
                        }
                        continue;
                    }

                    // Carry at most what was actually paid, net of the price spread. For example,
                    // paid 1200, spread 200 and extra 1500 give min(1000, 1500) = 1000. The course
                    // keeps NOT_CARRY, so a later run can carry more after further payments.
                    long canCarryAmount = Math.min(orderCourseDto.getPaidAmount() - orderCourseDto.getPriceSpreadAmount(), orderCourseDto.getExtraFee());
                    // When payment covers the whole discounted extra fee, the course gets its
                    // final status here. This happens before the comparison with earlier carry
                    // rows, so a course that was already fully carried still leaves the NOT_CARRY
                    // pool.
                    if (canCarryAmount == orderCourseDto.getExtraFee()) {
                        if (!ProtocolCodeEnum.F.name().equals(orderCourseDto.getProtocolCode())) {
                            carriedExtraFeeOrderCourseIds.add(orderCourseDto.getId());
                        } else {
                            carriedOverOrderCourseIds.add(orderCourseDto.getId());
                        }
                    }
                    //计算已结转金额
                    List<OrderIncomeReport> carryRecords = orderIncomeReportMapper.getCarryRecordsByParams(corpId, orderCourseDto.getId());
                    log.info("corpId:{}, orderCourseDto:{}, carryRecords:{}", corpId, orderCourseDto, carryRecords);

                    // Sums the extra fee carried by the income rows already stored for this order
                    // course. No rows gives 0.
                    long alreadyCarriedAmount = 0L;
                    if (CollectionUtils.isNotEmpty(carryRecords)) {
                        alreadyCarriedAmount = carryRecords.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
                    }
                    // An equal amount means this course has nothing new. A smaller canCarryAmount
                    // gives a negative remainder, which is inserted as a negative row that reduces
                    // the running total.
                    if (canCarryAmount == alreadyCarriedAmount) {
                        continue;
                    }
                    //剩余需要补充的结转金额为canCarryAmount-alreadyCarriedAmount
                    long remainCanCarryAmount = canCarryAmount - alreadyCarriedAmount;
                    log.info("remainCanCarryAmount:{}, canCarryAmount:{}, alreadyCarriedAmount:{}", remainCanCarryAmount,
                            canCarryAmount, alreadyCarriedAmount);
                    // Builds an extra-fee-only row typed CORRECT with rule COURSE_END_TIME, using
                    // the course end date as the candidate business time.
                    OrderIncomeReport orderIncomeReport = buildOrderCarryRecord(orderCourseDto, remainCanCarryAmount, CarryDataTypeEnum.CORRECT.getValue(),
                            RuleTypeEnum.COURSE_END_TIME.getValue(), orderCourseDto.getCourseEndDate());
                    needInsertRecords.add(orderIncomeReport);
                }
                // Status updates run before the batch insert, and both run once per page after all
                // of that page's courses have been evaluated.
                if (CollectionUtils.isNotEmpty(carriedExtraFeeOrderCourseIds)) {
                    orderCourseMapper.updateCarryStatusByIds(CarryStatusEnum.CARRIED_EXTRA_FEE.getValue(), carriedExtraFeeOrderCourseIds);
                }
                if (CollectionUtils.isNotEmpty(carriedOverOrderCourseIds)) {
                    orderCourseMapper.updateCarryStatusByIds(CarryStatusEnum.CARRIED_OVER.getValue(), carriedOverOrderCourseIds);
                }
                if (CollectionUtils.isNotEmpty(needInsertRecords)) {
                    orderIncomeReportMapper.batchInsert(needInsertRecords);
                }
            }
        }
        // Stops and prints the timing around the whole multi-corp run.
        stopWatchDto.stop();
        stopWatchDto.print();
    }

    /**
     * Called with an order once its score is handled. When something was paid, it carries the fees
     * that remain according to the carry status. It then marks the course CARRIED_OVER whatever
     * happened, so even an unpaid order leaves the carry pool.
     */
    @Override
    public void carryFeeByScore(Order order) {
        // No order course means no carry and no status change.
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.isNull(orderCourse)) {
            log.warn("根据订单id:{}未查询到orderCourse", order.getId());
            return;
        }
        log.info("carryFeeByScore, orderNo:{}, carryStatus:{}", order.getOrderNo(), orderCourse.getCarryStatus());

        // With paidAmount 0 or less, no income row is written, but the status update at the end
        // still runs.
        if (order.getPaidAmount() > 0) {
            Date currentDate = new Date();
            CarryStatusEnum carryStatusEnum = CarryStatusEnum.get(orderCourse.getCarryStatus());
            switch (carryStatusEnum) {
                case CARRIED_OVER:
                    log.info("订单id:{}已结转完, 不用重新结转", order.getId());
                    break;
                case CARRIED_EXTRA_FEE:
                    // Extra fee was already carried, so only the tuition fee is left;
                    // carryTuitionFee works out how much payment is left for it.
                    carryTuitionFee(order, orderCourse, currentDate, RuleTypeEnum.SCORE.getValue());
                    break;
                case NOT_CARRY:
                    // Nothing carried yet, so carryAllFee splits the payment extra-first across
                    // both fees.
                    carryAllFee(order, orderCourse, currentDate, RuleTypeEnum.SCORE.getValue());
                    break;
                default:
                    break;
            }
        }
        // Runs for every branch, including the already CARRIED_OVER case and the unpaid case.
        orderCourseMapper.updateCarryStatusByIds(CarryStatusEnum.CARRIED_OVER.getValue(), Sets.newHashSet(orderCourse.getId()));
    }

    /**
     * Re-carries the extra fee after a discount change, using rule MOD_ORDER_DISCOUNT. It compares
     * the new carryable extra fee with what the current "正确数据" rows already carried, inserts the
     * difference, and moves the course status between NOT_CARRY and CARRIED_EXTRA_FEE depending on
     * whether payment covers the discounted extra fee.
     */
    @Override
    public void carryExtraFee(Order order, OrderCourse orderCourse) {
        log.info("carryExtraFee, orderNo:{}", order.getOrderNo());
        long extraFee = orderCourse.getExtraFee();
        long tuitionFee = orderCourse.getTuitionFee();
        // The F folding happens first. When a completed price-spread record exists, the FeeDto
        // values then replace both fees, including the folded ones.
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
            extraFee += tuitionFee;
            tuitionFee = 0L;
        }
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (priceSpreadId != null){
            FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount(), order.getProtocolCode(), priceSpreadId);
            extraFee = feeDto.getExtraFee();
            tuitionFee = feeDto.getTuitionFee();
        }
        // Discount beyond the tuition fee comes off the extra fee. Tuition 3000, extra 2000 and
        // discount 3500 give 1500. A discount of exactly 3000 gives 2000 - 0 = 2000, and a
        // discount of 1000 leaves the extra fee at 2000.
        long discountAmount = order.getDiscountAmount();
        //如果是F类协议的订单，会将有应收学费，放入杂费一起过滤，故如果是F类协议，也不用考虑学费的情况
        long extraFeeAfterDiscount = discountAmount >= tuitionFee ? extraFee - (discountAmount - tuitionFee) : extraFee;
        // Paid amount net of the price spread, the same base used by the batch carry.
        long paidAmount = order.getPaidAmount() - order.getPriceSpreadAmount();

        // Only rows with remark "正确数据" count. After redDashOrderIncomeReportRecordByModDiscount
        // has marked the old rows "错误数据", this sum starts from 0 and the full amount is carried
        // again.
        List<OrderIncomeReport> orderIncomeReports = orderIncomeReportMapper.selectByOrderIdAndRemark(order.getCorpId(), order.getId(), "正确数据");
        long carriedExtraFee = 0L;
        if (CollectionUtils.isNotEmpty(orderIncomeReports)) {
            carriedExtraFee = orderIncomeReports.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
        }
        // For example, paid 1000, discounted extra 1500 and 600 already carried give totalCanCarry
        // 1000 and a new row of 400. If more was carried than is now allowed, incomeExtraFee is
        // negative and a negative row is written.
        long totalCanCarryExtraFee = Math.min(paidAmount, extraFeeAfterDiscount);
        long incomeTuitionFee = 0L;
        long incomeExtraFee = totalCanCarryExtraFee - carriedExtraFee;
        //已标记为结转杂费，但可结转杂费不足优惠后杂费时，重置为未结转
        if (CarryStatusEnum.CARRIED_EXTRA_FEE.getValue() == orderCourse.getCarryStatus()) {
            // A course marked CARRIED_EXTRA_FEE whose payment no longer covers the discounted
            // extra fee goes back to NOT_CARRY. The batch only selects NOT_CARRY courses, so it
            // will pick this one up again.
            if (extraFeeAfterDiscount > totalCanCarryExtraFee) {
                orderCourseMapper.updateCarryStatusByIds(CarryStatusEnum.NOT_CARRY.getValue(), Sets.newHashSet(orderCourse.getId()));
            }
        }
        // The status reset above has already happened even when no row is written.
        if (incomeExtraFee == 0L) {
            return;
        }
        // Extra-fee-only row (tuition 0) timed now. buildRecord does not set the biz unit code, so
        // it is copied from the course on the next line.
        OrderIncomeReport orderIncomeReport = buildRecord(order, orderCourse, incomeTuitionFee, incomeExtraFee,
                RuleTypeEnum.MOD_ORDER_DISCOUNT.getValue(), new Date());
        orderIncomeReport.setBizUnitCode(orderCourse.getBizUnitCode());
        orderIncomeReportMapper.insert(orderIncomeReport);
        //更新订单课程标识
        if (totalCanCarryExtraFee == extraFeeAfterDiscount) {
            // Reached when payment covers the whole discounted extra fee, for example paid 2000
            // against 1500.
            orderCourseMapper.updateCarryStatusByIds(CarryStatusEnum.CARRIED_EXTRA_FEE.getValue(), Sets.newHashSet(orderCourse.getId()));
        }
    }

    /**
     * 处理订单退费报表数据
     *
     * @param order
     * @param orderRefund
     */
    @Override
    public void handleOrderRefundReport(Order order, OrderRefund orderRefund, List<RefundPaymentDetail> refundPaymentDetails) {
        // Writes one refund report row per refund payment detail. It splits each detail's amount
        // across paid tuition, paid extra fee and promotion fee, and separately across the
        // uncarried paid amounts and the already carried amounts to be reversed. The last row also
        // records what paid money remains carryable. Transfers add a "结余" detail to the caller's
        // list. Afterwards the course is marked CARRIED_OVER.
        log.info("handleOrderRefundReport, orderId:{}, refundNo:{}, refundAmount:{}", order.getId(), orderRefund.getRefundNo(),
                orderRefund.getRefundAmount());
        // No order course means no report rows and no status change.
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.isNull(orderCourse)) {
            log.warn("根据corpId:{}, orderNo:{}未查询到订单课程", order.getCorpId(), order.getOrderNo());
            return;
        }
        // Paid amount net of the price spread. The fee splits and the leftover carryable amount
        // below are derived from it.
        long paidAmount = order.getPaidAmount() - order.getPriceSpreadAmount();
        //退款详情中有可退转金额，需要在退款流水中补充一笔金额为可退转金额的结转数据信息，来源支付方式字段记录为：结余
        boolean isTransfer = RefundTypeEnum.isTransfer(orderRefund.getRefundType());
        // Stays null unless this is a transfer. It then supplies the carried amount and, for
        // course transfers, the new order number.
        Order newOrder = null;
        if (isTransfer) {
            // A course transfer looks up the order created from this one. Otherwise a placeholder
            // Order is built from the selected history orders: for example, targets A with 300 and
            // B with 200 give order number "A,B" and carried amount 500.
            if (RefundTransferEnum.TRANSFER_COURSE.getValue() == orderRefund.getRefundTransfer()) {
                //新订单
                newOrder = orderMapper.selectByOriginOrderNo(order.getCorpId(), order.getOrderNo());
            } else {
                //所有已选择的历史订单
                List<RefundToHistoryOrder> refundToHistoryOrderList = refundToHistoryOrderMapper.selectByOrderRefundId(orderRefund.getId());
                newOrder = new Order();
                newOrder.setOrderNo(refundToHistoryOrderList.stream().map(RefundToHistoryOrder::getToOrderNo).collect(Collectors.joining(",")));
                newOrder.setCarriedAmount(refundToHistoryOrderList.stream().mapToLong(RefundToHistoryOrder::getCarriedAmount).sum());
            }

        }
        long refundAmount = orderRefund.getRefundAmount();
        OrderForDiscount orderForDiscount = null;
        // A refund linked to a deposit order is treated as a transfer whatever its refund type.
        // Its carried amount is the deposit's real pay amount, which replaces any placeholder
        // built above.
        if (Objects.nonNull(orderRefund.getOrderForDiscountId()) && orderRefund.getOrderForDiscountId() > 0L) {
            log.info("handleOrderRefundReport,退款转购定金优惠,orderForDiscountId:{}", orderRefund.getOrderForDiscountId());

            orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderRefund.getOrderForDiscountId());
            isTransfer = true;
            newOrder = new Order();
            newOrder.setCarriedAmount(orderForDiscount.getRealPayAmount());
        }

        // The transferred amount becomes an extra "结余" detail appended to the caller's list, and
        // it is added to refundAmount. For example, refund 800 plus carried 500 gives 1300. Being
        // last, this detail is the one on which the leftover carry is computed.
        if (isTransfer) {
            RefundPaymentDetail transferPaymentDetail = new RefundPaymentDetail();
            transferPaymentDetail.setRefundAmount(newOrder.getCarriedAmount());
            transferPaymentDetail.setChannelTypeName("结余");
            refundPaymentDetails.add(transferPaymentDetail);
            refundAmount += newOrder.getCarriedAmount();
        }

        long discountAmount = order.getDiscountAmount();
        long tuitionFee = orderCourse.getTuitionFee();
        long extraFee = orderCourse.getExtraFee();
        // Protocol F folds tuition into the extra fee before the optional price-spread override.
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
            extraFee += tuitionFee;
            tuitionFee = 0;
        }
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (priceSpreadId != null){
            FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount(), order.getProtocolCode(), priceSpreadId);
            extraFee = feeDto.getExtraFee();
            tuitionFee = feeDto.getTuitionFee();
        }
        // Discount is taken from tuition first and any excess from the extra fee. Tuition 3000,
        // extra 2000 and discount 3500 give 0 and 1500. A discount of 1000 gives 2000 and 2000.
        long tuitionFeeAfterDiscount = discountAmount >= tuitionFee ? 0 : tuitionFee - discountAmount;
        // The paid amount is then split extra-first. Paid 2500 against a discounted extra 1500
        // gives paidExtra 1500 and paidTuition 1000. Any refund beyond paid counts as promotion
        // fee: a refund of 2800 gives 300.
        long extraFeeAfterDiscount = discountAmount >= tuitionFee ? extraFee + tuitionFee - discountAmount : extraFee;

        //已支付杂费不能超过优惠后杂费
        long paidExtraFee = Math.min(paidAmount, extraFeeAfterDiscount);
        //已支付学费为实付超出优惠后杂费的部分
        long paidTuitionFee = paidAmount >= extraFeeAfterDiscount ? paidAmount - extraFeeAfterDiscount : 0;
        //本次推广费
        long promotionFee = refundAmount > paidAmount ? refundAmount - paidAmount : 0;

        // Totals carried by this order's income rows. This lookup is made without a remark
        // argument, unlike the "正确数据" lookups in the carry methods.
        long incomeCarriedTuitionFee = 0L;
        long incomeCarriedExtraFee = 0L;
        List<OrderIncomeReport> carryRecords = orderIncomeReportMapper.selectByCorpIdAndOrderId(order.getCorpId(),
                order.getId());
        if (CollectionUtils.isNotEmpty(carryRecords)) {
            incomeCarriedTuitionFee = carryRecords.stream().mapToLong(OrderIncomeReport::getCarriedTuitionFee).sum();
            incomeCarriedExtraFee = carryRecords.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
        }

        //已支付但尚未结转的学费和杂费
        long redDashedAdvanceTuitionFee = paidTuitionFee - incomeCarriedTuitionFee;
        // Paid but not yet carried. For example, paidTuition 1000 with 0 carried gives 1000, and
        // paidExtra 1500 with 1500 carried gives 0.
        long redDashedAdvanceExtraFee = paidExtraFee - incomeCarriedExtraFee;

        // Running balances shared across all details in list order: earlier details consume them
        // first, and later details get what is left.
        long restPaidTuitionFee = paidTuitionFee;
        long restPaidExtraFee = paidExtraFee;
        long restPromotionFee = promotionFee;
        long restRedDashedAdvanceTuitionFee = redDashedAdvanceTuitionFee;
        long restRedDashedAdvanceExtraFee = redDashedAdvanceExtraFee;
        long restIncomeCarriedTuitionFee = incomeCarriedTuitionFee;
        long restIncomeCarriedExtraFee = incomeCarriedExtraFee;

        // Each detail is allocated twice. First pass: its amount goes to tuition, then extra fee,
        // then promotion fee. Second pass: the full amount again goes to uncarried tuition,
        // uncarried extra fee, then carried tuition and carried extra fee to reverse. For example,
        // paidTuition 1000, paidExtra 1500 and details [1500, 1000] give tuition 1000 and extra
        // 500, then tuition 0 and extra 1000.
        for (int i = 0; i < refundPaymentDetails.size(); i++) {

            //退款金额
            long perRefundAmount = refundPaymentDetails.get(i).getRefundAmount();
            long restPerRefundAmount = perRefundAmount;

            //退款学费
            long refundTuitionFee;
            // The same take-up-to-balance step is repeated for each bucket below: take the whole
            // balance if the amount covers it, otherwise take the amount and reduce the balance.
            if (restPerRefundAmount >= restPaidTuitionFee) {
                refundTuitionFee = restPaidTuitionFee;
                restPerRefundAmount = restPerRefundAmount - restPaidTuitionFee;
                restPaidTuitionFee = 0;
            } else {
                refundTuitionFee = restPerRefundAmount;
                restPaidTuitionFee = restPaidTuitionFee - restPerRefundAmount;
                restPerRefundAmount = 0;
            }
            //退款杂费
            long refundExtraFee = 0;
            if (restPerRefundAmount >= restPaidExtraFee) {
                refundExtraFee = restPaidExtraFee;
                restPerRefundAmount = restPerRefundAmount - restPaidExtraFee;
                restPaidExtraFee = 0;
            } else {
                refundExtraFee = restPerRefundAmount;
                restPaidExtraFee = restPaidExtraFee - restPerRefundAmount;
                restPerRefundAmount = 0;
            }

            //推广费
            long refundPromotionFee = 0;
            // The leftover after promotion is not carried further, because the second pass
            // restarts from the full detail amount.
            if (restPerRefundAmount >= restPromotionFee) {
                refundPromotionFee = restPromotionFee;
                restPromotionFee = 0;
            } else {
                refundPromotionFee = restPerRefundAmount;
                restPromotionFee = restPromotionFee - restPerRefundAmount;
            }

            //定转前结转学费
            restPerRefundAmount = perRefundAmount;
            // The second pass starts again from perRefundAmount, so the same money is counted once
            // in the fee split and once in the carry reversal split.
            long perRedDashedAdvanceTuitionFee;
            if (restPerRefundAmount >= restRedDashedAdvanceTuitionFee) {
                perRedDashedAdvanceTuitionFee = restRedDashedAdvanceTuitionFee;
                restPerRefundAmount = restPerRefundAmount - restRedDashedAdvanceTuitionFee;
                restRedDashedAdvanceTuitionFee = 0;
            } else {
                perRedDashedAdvanceTuitionFee = restPerRefundAmount;
                restRedDashedAdvanceTuitionFee = restRedDashedAdvanceTuitionFee - restPerRefundAmount;
                restPerRefundAmount = 0;
            }

            //定转前结转杂费
            long perRedDashedAdvanceExtraFee = 0;
            if (restPerRefundAmount >= restRedDashedAdvanceExtraFee) {
                perRedDashedAdvanceExtraFee = restRedDashedAdvanceExtraFee;
                restPerRefundAmount = restPerRefundAmount - restRedDashedAdvanceExtraFee;
                restRedDashedAdvanceExtraFee = 0;
            } else {
                perRedDashedAdvanceExtraFee = restPerRefundAmount;
                restRedDashedAdvanceExtraFee = restRedDashedAdvanceExtraFee - restPerRefundAmount;
                restPerRefundAmount = 0;
            }

            //退款覆盖已结转学费红冲
            long redDashedTuitionFee = 0;
            // Carried amounts are reversed only with what remains after the uncarried tuition and
            // extra fee have been covered.
            if (restPerRefundAmount >= restIncomeCarriedTuitionFee) {
                redDashedTuitionFee = restIncomeCarriedTuitionFee;
                restPerRefundAmount = restPerRefundAmount - restIncomeCarriedTuitionFee;
                restIncomeCarriedTuitionFee = 0;
            } else {
                redDashedTuitionFee = restPerRefundAmount;
                restIncomeCarriedTuitionFee = restIncomeCarriedTuitionFee - restPerRefundAmount;
                restPerRefundAmount = 0;
            }
            //退款覆盖已结转杂费红冲
            long redDashedExtraFee = 0;
            if (restPerRefundAmount >= restIncomeCarriedExtraFee) {
                redDashedExtraFee = restIncomeCarriedExtraFee;
                restPerRefundAmount = restPerRefundAmount - restIncomeCarriedExtraFee;
                restIncomeCarriedExtraFee = 0;
            } else {
                redDashedExtraFee = restPerRefundAmount;
                restIncomeCarriedExtraFee = restIncomeCarriedExtraFee - restPerRefundAmount;
                restPerRefundAmount = 0;
            }

            //剩余可结余金额
            long carriedTuitionFee = 0;
            long carriedExtraFee = 0;
            // Only the last detail records the carryable leftover. For example, paid 2500 and
            // refund 1800 (transfer included) leave 700. The extra-fee part is min(700, paidExtra
            // 1500) = 700 and the tuition part is 0, each minus the carried amount not yet
            // reversed, and only when the difference is positive.
            if (i == refundPaymentDetails.size() - 1) {
                //最后一次结转剩余的订单实付金额
                long totalCanCarriedAmount = paidAmount - refundAmount;
                if (totalCanCarriedAmount > 0) {
                    long totalCanCarriedExtraFee = Math.min(totalCanCarriedAmount, paidExtraFee);
                    long totalCanCarriedTuitionFee = totalCanCarriedAmount - totalCanCarriedExtraFee;

                    if (totalCanCarriedExtraFee > restIncomeCarriedExtraFee) {
                        carriedExtraFee = totalCanCarriedExtraFee - restIncomeCarriedExtraFee;
                    }
                    if (totalCanCarriedTuitionFee > restIncomeCarriedTuitionFee) {
                        carriedTuitionFee = totalCanCarriedTuitionFee - restIncomeCarriedTuitionFee;
                    }
                }

            }

            //退款操作人校区信息
            OrgRespDto refundOrgRespDto = scrmProvideService.getBranchSchoolIdByUserId(orderRefund.getCreateBy());
            //退款报表
            OrderRefundReport refundReport = new OrderRefundReport();
            // Order-level figures (receivable fees, paid fees, total refund amount) repeat on
            // every row, while the split amounts and the channel name are per detail. The
            // refunder's branch school is looked up once per detail.
            refundReport.setBizId(order.getBizId());
            refundReport.setCorpId(order.getCorpId());
            refundReport.setOrderNo(order.getOrderNo());
            refundReport.setOrderRefundNo(orderRefund.getRefundNo());
            refundReport.setBizUnitCode(orderRefund.getBizUnitCode());
            refundReport.setStudentId(order.getStudentId());
            //应收学费，为商品学费减去优惠金额
            refundReport.setTuitionFee(tuitionFeeAfterDiscount);
            //应收杂费，为优惠抵扣后的杂费
            refundReport.setExtraFee(extraFeeAfterDiscount);
            //实付学费
            refundReport.setPaidTuitionFee(paidTuitionFee);
            //实付杂费
            refundReport.setPaidExtraFee(paidExtraFee);
            //转入退款记为1，否则为0
            refundReport.setIsTransferRefund(isTransfer ? 1 : 0);
            // A refund linked to a deposit order is reported as non-transfer, even though it was
            // handled as a transfer above.
            if (Objects.nonNull(orderForDiscount)) {
                // 退款转定购优惠，退款类型是转入订单的判断为否
                refundReport.setIsTransferRefund(0);
            }
            refundReport.setRefundWay(orderRefund.getRefundWay());
            //退款金额，含转结余金额
            refundReport.setRefundAmount(refundAmount);
            refundReport.setNewOrderNo("");
            // The new order number is filled only for non-deposit transfers with a non-blank
            // number. A history-order transfer shows the joined list.
            if (Objects.nonNull(newOrder) && Objects.isNull(orderForDiscount) && StringUtils.isNotBlank(newOrder.getOrderNo())) {
                refundReport.setNewOrderNo(newOrder.getOrderNo());
            }
            //剩余可结余学费
            refundReport.setCarriedTuitionFee(carriedTuitionFee);
            //剩余可结余杂费
            refundReport.setCarriedExtraFee(carriedExtraFee);

            //退款覆盖已结转学费红冲
            refundReport.setRedDashedTuitionFee(redDashedTuitionFee);
            //退款覆盖已结转杂费红冲
            refundReport.setRedDashedExtraFee(redDashedExtraFee);
            //定转前转结学费
            refundReport.setRedDashedAdvanceTuitionFee(perRedDashedAdvanceTuitionFee);
            //定转前转结杂费
            refundReport.setRedDashedAdvanceExtraFee(perRedDashedAdvanceExtraFee);
            //退款推广费
            refundReport.setPromotionFee(refundPromotionFee);
            //退款学费
            refundReport.setRefundTuitionFee(refundTuitionFee);
            //退款杂费
            refundReport.setRefundExtraFee(refundExtraFee);
            //退款费用小计
            refundReport.setRealRefundAmount(perRefundAmount);
            refundReport.setProtocolCode(order.getProtocolCode());
            refundReport.setSalesId(order.getSalesId());
            refundReport.setSalesBranchSchoolId(order.getSalesNodeId());
            refundReport.setSalesBranchSchoolName(order.getSalesNodeName());
            // Without a branch school for the refunder, id 0 and an empty name are stored.
            if (Objects.nonNull(refundOrgRespDto)) {
                refundReport.setRefundBranchSchoolId(refundOrgRespDto.getId());
                refundReport.setRefundBranchSchoolName(refundOrgRespDto.getName());
            } else {
                refundReport.setRefundBranchSchoolId(NumberUtils.LONG_ZERO);
                refundReport.setRefundBranchSchoolName("");
            }
            refundReport.setEntryBranchSchoolId(order.getEntryNodeId());
            refundReport.setEntryBranchSchoolName(order.getEntryNodeName());
            refundReport.setPerformanceSchoolId(order.getPerformanceNodeId());
            refundReport.setPerformanceSchoolName(order.getPerformanceNodeName());
            refundReport.setRefundType(orderRefund.getRefundType());
            // Each row takes its own current time for both refund and create time.
            Date currentDate = new Date();
            refundReport.setRefundTime(currentDate);
            refundReport.setCreateTime(currentDate);
            refundReport.setRemark("正确数据");
            //退款流水费用支付方式名称
            refundReport.setRefundChannelName(refundPaymentDetails.get(i).getChannelTypeName());

            // One insert per detail. After the loop the course is marked CARRIED_OVER, so the
            // course-end batch, which selects NOT_CARRY, will not carry it again.
            orderRefundReportMapper.insert(refundReport);
        }
        //更新订单课程标识
        orderCourseMapper.updateCarryStatusByIds(CarryStatusEnum.CARRIED_OVER.getValue(), Lists.newArrayList(orderCourse.getId()));
    }

    /**
     * 处理定金退款报表数据
     *
     * @param discountRefund
     */
    @Override
    public void handleDiscountRefundReport(OrderForDiscountRefund discountRefund,
                                           List<RefundPaymentDetail> refundPaymentDetails) {
        // Writes one deposit refund row per payment detail and inserts them in one batch. An empty
        // detail list inserts nothing. Refund time comes from the refund's update time, the rows
        // are marked non-transfer, and the refunder's branch school is looked up once for all
        // rows.
        log.info("handleDiscountRefundReport, refundNo:{}", discountRefund.getRefundNo());
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(discountRefund.getOrderForDiscountId());
        // 退款人校区信息
        OrgRespDto refundOrgRespDto = scrmProvideService.getBranchSchoolIdByUserId(discountRefund.getCreateBy());
        List<OrderForDiscountRefundReport> discountRefundReports = Lists.newArrayList();
        for (RefundPaymentDetail paymentDetail : refundPaymentDetails) {
            OrderForDiscountRefundReport discountRefundReport = new OrderForDiscountRefundReport();
            // The row is added to the list before its fields are set, and the list holds that same
            // object.
            discountRefundReports.add(discountRefundReport);
            discountRefundReport.setBizId(orderForDiscount.getBizId());
            discountRefundReport.setCorpId(orderForDiscount.getCorpId());
            discountRefundReport.setDiscountOrderNo(orderForDiscount.getNum());
            discountRefundReport.setDiscountRefundNo(discountRefund.getRefundNo());
            discountRefundReport.setBizUnitCode(orderForDiscount.getBizUnitCode());
            discountRefundReport.setStudentId(orderForDiscount.getStudentId());
            discountRefundReport.setRefundWay(discountRefund.getRefundWay());
            discountRefundReport.setRefundAmount(paymentDetail.getRefundAmount());
            discountRefundReport.setRefundChannelName(paymentDetail.getChannelTypeName());
            discountRefundReport.setSalesId(orderForDiscount.getSalesId());
            discountRefundReport.setIsTransferRefund(NumberUtils.INTEGER_ZERO);
            discountRefundReport.setNewOrderNo("");
            discountRefundReport.setSalesBranchSchoolId(orderForDiscount.getSalesNodeId());
            discountRefundReport.setSalesBranchSchoolName(orderForDiscount.getSalesNodeName());
            if (Objects.nonNull(refundOrgRespDto)) {
                discountRefundReport.setRefundBranchSchoolId(refundOrgRespDto.getId());
                discountRefundReport.setRefundBranchSchoolName(refundOrgRespDto.getName());
            } else {
                discountRefundReport.setRefundBranchSchoolId(NumberUtils.LONG_ZERO);
                discountRefundReport.setRefundBranchSchoolName("");
            }
            discountRefundReport.setEntryBranchSchoolId(orderForDiscount.getEntryNodeId());
            discountRefundReport.setEntryBranchSchoolName(orderForDiscount.getEntryNodeName());
            discountRefundReport.setPerformanceSchoolId(orderForDiscount.getPerformanceNodeId());
            discountRefundReport.setPerformanceSchoolName(orderForDiscount.getPerformanceNodeName());
            Date currentTime = new Date();
            // The refund time is the refund record's update time, while the create time is now.
            discountRefundReport.setRefundTime(discountRefund.getUpdateTime());
            discountRefundReport.setCreateTime(currentTime);
            discountRefundReport.setRemark("正确数据");
        }
        log.info("handleDiscountRefundReport,discountRefundReports.size:{}", discountRefundReports.size());
        if (CollectionUtils.isNotEmpty(discountRefundReports)) {
            orderForDiscountRefundReportMapper.batchInsert(discountRefundReports);
        }
    }

    /**
     * 新增订单时，定金转入订单生成的退款报表数据
     *
     * @param orderForDiscount
     * @param orderCreatorId
     * @param orderNo
     */
    @Override
    public void handleDiscountRefundReportByAddOrder(OrderForDiscount orderForDiscount,
                                                     Long orderCreatorId, String orderNo) {
        // Records a deposit that was moved into a new order as a single transfer refund: no refund
        // number, way TRANSFER, amount equal to the deposit's real pay amount, channel "结余", and
        // the new order number. The order creator counts as the refunder for the branch school
        // fields.
        OrgRespDto refundOrgRespDto = scrmProvideService.getBranchSchoolIdByUserId(orderCreatorId);
        OrderForDiscountRefundReport discountRefundReport = new OrderForDiscountRefundReport();
        discountRefundReport.setBizId(orderForDiscount.getBizId());
        discountRefundReport.setCorpId(orderForDiscount.getCorpId());
        discountRefundReport.setDiscountOrderNo(orderForDiscount.getNum());
        discountRefundReport.setDiscountRefundNo("");
        discountRefundReport.setBizUnitCode(orderForDiscount.getBizUnitCode());
        discountRefundReport.setStudentId(orderForDiscount.getStudentId());
        discountRefundReport.setRefundWay(RefundWayEnum.TRANSFER.getValue());
        discountRefundReport.setRefundAmount(orderForDiscount.getRealPayAmount());
        discountRefundReport.setIsTransferRefund(NumberUtils.INTEGER_ONE);
        discountRefundReport.setNewOrderNo(orderNo);
        discountRefundReport.setSalesId(orderForDiscount.getSalesId());
        discountRefundReport.setSalesBranchSchoolId(orderForDiscount.getSalesNodeId());
        discountRefundReport.setSalesBranchSchoolName(orderForDiscount.getSalesNodeName());
        if (Objects.nonNull(refundOrgRespDto)) {
            discountRefundReport.setRefundBranchSchoolId(refundOrgRespDto.getId());
            discountRefundReport.setRefundBranchSchoolName(refundOrgRespDto.getName());
        } else {
            discountRefundReport.setRefundBranchSchoolId(NumberUtils.LONG_ZERO);
            discountRefundReport.setRefundBranchSchoolName("");
        }
        discountRefundReport.setEntryBranchSchoolId(orderForDiscount.getEntryNodeId());
        discountRefundReport.setEntryBranchSchoolName(orderForDiscount.getEntryNodeName());
        discountRefundReport.setPerformanceSchoolId(orderForDiscount.getPerformanceNodeId());
        discountRefundReport.setPerformanceSchoolName(orderForDiscount.getPerformanceNodeName());
        discountRefundReport.setRemark("正确数据");
        Date currentTime = new Date();
        discountRefundReport.setRefundTime(currentTime);
        discountRefundReport.setCreateTime(currentTime);
        discountRefundReport.setRefundChannelName("结余");
        orderForDiscountRefundReportMapper.insert(discountRefundReport);
    }

    /**
     * 处理定金支付报表数据
     *
     * @param orderForDiscountId
     */
    @Override
    public void handleDiscountPayReport(Long orderForDiscountId) {
        // Writes one pay report row for a deposit order. A missing deposit order writes nothing.
        log.info("handleDiscountPayReport,orderForDiscountId:{}", orderForDiscountId);
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountId);
        if (Objects.isNull(orderForDiscount)) {
            log.warn("根据orderForDiscountId:{}未查询到记录", orderForDiscountId);
            return;
        }
        //查询该定购优惠由订单转报名费生成的退款记录，isTransfer 为 true
        boolean isTransfer = false;
        // A refund record pointing at this deposit order means the deposit was paid by
        // transferring money from an order. The channel is then "结余" and the origin order number
        // comes from that refund.
        OrderRefund orderRefund = orderRefundMapper.selectByCorpIdAndOrderForDiscountId(orderForDiscount.getCorpId(),
                orderForDiscountId);
        if (Objects.nonNull(orderRefund)) {
            isTransfer = true;
        }
        String originOrderNo = "";
        PayRecord payRecord = null;
        String payChannelName;
        if (isTransfer) {
            payChannelName = "结余";
            originOrderNo = orderRefund.getOrderNo();
        } else {
            // Otherwise the first pay record with status PAID supplies the channel name and the
            // pay time.
            List<PayRecord> payRecords = payRecordMapper.selectListByParams(orderForDiscount.getCorpId(),
                    Lists.newArrayList(orderForDiscountId),
                    PayRecordBusinessTypeEnum.ORDER_FOR_DISCOUNT.getValue(), true);
            payRecords = payRecords.stream().filter(pr -> pr.getStatus() == PayStatusEnum.PAID.getValue())
                    .collect(Collectors.toList());
            payRecord = payRecords.get(0);
            payChannelName = payRecords.get(0).getPayChannelName();
        }

        DiscountPayReport discountPayReport = new DiscountPayReport();
        discountPayReport.setBizId(orderForDiscount.getBizId());
        discountPayReport.setCorpId(orderForDiscount.getCorpId());
        discountPayReport.setDiscountOrderNo(orderForDiscount.getNum());
        discountPayReport.setBizUnitCode(orderForDiscount.getBizUnitCode());
        discountPayReport.setStudentId(orderForDiscount.getStudentId());
        // The should-pay amount is the deposit's real pay amount, and the receiving report later
        // shows it as the amount received.
        discountPayReport.setShouldPayAmount(orderForDiscount.getRealPayAmount());
        discountPayReport.setIsTransfer(isTransfer ? 1 : 0);
        discountPayReport.setPayChannelName(payChannelName);
        discountPayReport.setOriginOrderNo(originOrderNo);
        discountPayReport.setSalesId(orderForDiscount.getSalesId());
        discountPayReport.setSalesBranchSchoolId(orderForDiscount.getSalesNodeId());
        discountPayReport.setSalesBranchSchoolName(orderForDiscount.getSalesNodeName());
        discountPayReport.setEntryBranchSchoolId(orderForDiscount.getEntryNodeId());
        discountPayReport.setEntryBranchSchoolName(orderForDiscount.getEntryNodeName());
        discountPayReport.setPerformanceSchoolId(orderForDiscount.getPerformanceNodeId());
        discountPayReport.setPerformanceSchoolName(orderForDiscount.getPerformanceNodeName());
        discountPayReport.setRemark("正确数据");
        // The pay time defaults to now and is replaced by the pay record's update time when one
        // was used.
        Date currentDate = new Date();
        discountPayReport.setPayTime(currentDate);
        if (Objects.nonNull(payRecord)) {
            discountPayReport.setPayTime(payRecord.getUpdateTime());
        }
        discountPayReport.setCreateTime(currentDate);

        discountPayReportMapper.insert(discountPayReport);
    }

    /**
     * 处理订单支付报表数据
     *
     * @param order
     * @param orderCourse
     */
    @Override
    public void handleOrderPayReportByAddOrder(Order order, OrderCourse orderCourse, Long paidAmount,
                                               String payChannleTypeStr) {
        // Writes one pay report row for an amount paid outside a pay record, such as a deposit or
        // a carried balance, splitting it extra-first against the extra fee already reported. Fees
        // are prepared as elsewhere: F folding, optional price-spread override, then the discount
        // taken from tuition first.
        long discountAmount = order.getDiscountAmount();
        long tuitionFee = orderCourse.getTuitionFee();
        long extraFee = orderCourse.getExtraFee();
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
            extraFee += tuitionFee;
            tuitionFee = 0;
        }
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (priceSpreadId != null){
            FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount(), order.getProtocolCode(), priceSpreadId);
            extraFee = feeDto.getExtraFee();
            tuitionFee = feeDto.getTuitionFee();
        }
        long tuitionFeeAfterDiscount = discountAmount >= tuitionFee ? 0 : tuitionFee - discountAmount;
        long extraFeeAfterDiscount = discountAmount >= tuitionFee ? extraFee - (discountAmount - tuitionFee) : extraFee;

        long paidExtraFee = 0;
        // Paid extra fee already reported across this order's pay reports.
        List<OrderPayReport> payReports = orderPayReportMapper.selectByCorpIdAndOrderNo(order.getCorpId(),
                order.getOrderNo());
        if (CollectionUtils.isNotEmpty(payReports)) {
            paidExtraFee = payReports.stream().mapToLong(OrderPayReport::getPaidExtraFee).sum();
        }

        long payTuitionFee = 0;
        long payExtraFee = 0;
        // The extra fee is filled first and the rest goes to tuition. With discounted extra 1500
        // and 1000 already reported, a payment of 800 gives extra 500 and tuition 300, and a
        // payment of 400 gives extra 400. Once 1500 has been reported, all of the payment is
        // tuition.
        if (paidExtraFee < extraFeeAfterDiscount) {
            if (extraFeeAfterDiscount - paidExtraFee > paidAmount) {
                payExtraFee = paidAmount;
            } else {
                payExtraFee = extraFeeAfterDiscount - paidExtraFee;
                payTuitionFee = paidAmount - (extraFeeAfterDiscount - paidExtraFee);
            }
        } else {
            payTuitionFee = paidAmount;
        }

        OrderPayReport orderPayReport = new OrderPayReport();
        orderPayReport.setBizId(order.getBizId());
        orderPayReport.setCorpId(order.getCorpId());
        orderPayReport.setOrderNo(order.getOrderNo());
        orderPayReport.setBizUnitCode(orderCourse.getBizUnitCode());
        orderPayReport.setTuitionFee(tuitionFeeAfterDiscount);
        orderPayReport.setExtraFee(extraFeeAfterDiscount);
        orderPayReport.setShouldPayAmount(tuitionFeeAfterDiscount + extraFeeAfterDiscount);
        orderPayReport.setProtocolCode(order.getProtocolCode());
        orderPayReport.setStudentId(order.getStudentId());
        orderPayReport.setSalesId(order.getSalesId());
        orderPayReport.setSalesBranchSchoolId(order.getSalesNodeId());
        orderPayReport.setSalesBranchSchoolName(order.getSalesNodeName());
        orderPayReport.setEntryBranchSchoolId(order.getEntryNodeId());
        orderPayReport.setEntryBranchSchoolName(order.getEntryNodeName());
        orderPayReport.setPerformanceSchoolId(order.getPerformanceNodeId());
        orderPayReport.setPerformanceSchoolName(order.getPerformanceNodeName());
        orderPayReport.setIsTransferEntry(NumberUtils.INTEGER_ZERO);
        orderPayReport.setOriginOrderNo("");
        // An order created from another order is marked as a transfer entry and keeps the origin
        // order number.
        if (StringUtils.isNotBlank(order.getOriginOrderNo())) {
            orderPayReport.setIsTransferEntry(NumberUtils.INTEGER_ONE);
            orderPayReport.setOriginOrderNo(order.getOriginOrderNo());
        }
        // A blank channel name is stored as "结余". The redDash regeneration passes null for deposit
        // and carried-balance amounts.
        if (StringUtils.isNotBlank(payChannleTypeStr)) {
            orderPayReport.setPayChannelName(payChannleTypeStr);
        } else {
            orderPayReport.setPayChannelName("结余");
        }
        orderPayReport.setPaidAmount(paidAmount);
        orderPayReport.setPaidTuitionFee(payTuitionFee);
        orderPayReport.setPaidExtraFee(payExtraFee);
        orderPayReport.setRemark("正确数据");
        orderPayReport.setPayTime(new Date());
        orderPayReport.setIsCurrent(NumberUtils.INTEGER_ONE);

        orderPayReportMapper.insert(orderPayReport);
    }

    /**
     * 支付成功后，订单支付报表
     *
     * @param payRecord 支付记录
     * @param order     订单信息
     */
    @Override
    public void handleOrderPayReportByPaySucceed(PayRecord payRecord, Order order, Date curDate) {
        // Writes the pay report row for one successful pay record, using the same extra-first
        // split as handleOrderPayReportByAddOrder. The amount comes from the pay record and the
        // channel name from its pay channel.
        log.info("handleOrderPayReportByPaySucceed, payRecordId:{}, orderId:{}", payRecord.getId(), order.getId());
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        // No order course means no row.
        if (Objects.isNull(orderCourse)) {
            log.warn("根据corpId:{}, orderId:{}", order.getCorpId(), order.getId());
            return;
        }
        long discountAmount = order.getDiscountAmount();
        long tuitionFee = orderCourse.getTuitionFee();
        long extraFee = orderCourse.getExtraFee();
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
            extraFee += tuitionFee;
            tuitionFee = 0;
        }
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (priceSpreadId != null){
            long totalAmount = order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount();
            FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(totalAmount, order.getProtocolCode(), priceSpreadId);
            extraFee = feeDto.getExtraFee();
            tuitionFee = feeDto.getTuitionFee();
        }
        long tuitionFeeAfterDiscount = discountAmount >= tuitionFee ? 0 : tuitionFee - discountAmount;
        // When the discount equals the tuition fee, this strict comparison and the >= used
        // elsewhere give the same value, extra - 0.
        long extraFeeAfterDiscount = discountAmount > tuitionFee ? extraFee - (discountAmount - tuitionFee) : extraFee;

        long paidExtraFee = 0;
        List<OrderPayReport> payReports = orderPayReportMapper.selectByCorpIdAndOrderNo(order.getCorpId(),
                order.getOrderNo());
        if (CollectionUtils.isNotEmpty(payReports)) {
            paidExtraFee = payReports.stream().mapToLong(OrderPayReport::getPaidExtraFee).sum();
        }

        long payTuitionFee = 0;
        long payExtraFee = 0;
        // The split below uses this single payment, not the order's total paid amount.
        long paidAmount = payRecord.getAmount();
        if (paidExtraFee < extraFeeAfterDiscount) {
            if (extraFeeAfterDiscount - paidExtraFee > paidAmount) {
                payExtraFee = paidAmount;
            } else {
                payExtraFee = extraFeeAfterDiscount - paidExtraFee;
                payTuitionFee = paidAmount - (extraFeeAfterDiscount - paidExtraFee);
            }
        } else {
            payTuitionFee = paidAmount;
        }

        // The channel name comes from the pay channel of this corp matching the record's channel
        // id.
        PayChannel payChannel = payChannelMapper.selectByCorpIdAndId(order.getCorpId(),
                payRecord.getPayChannelId());

        OrderPayReport orderPayReport = new OrderPayReport();
        orderPayReport.setBizId(order.getBizId());
        orderPayReport.setCorpId(order.getCorpId());
        orderPayReport.setOrderNo(order.getOrderNo());
        orderPayReport.setBizUnitCode(orderCourse.getBizUnitCode());
        orderPayReport.setTuitionFee(tuitionFeeAfterDiscount);
        orderPayReport.setExtraFee(extraFeeAfterDiscount);
        orderPayReport.setShouldPayAmount(tuitionFeeAfterDiscount + extraFeeAfterDiscount);
        orderPayReport.setProtocolCode(order.getProtocolCode());
        orderPayReport.setStudentId(order.getStudentId());
        orderPayReport.setSalesId(order.getSalesId());
        orderPayReport.setSalesBranchSchoolId(order.getSalesNodeId());
        orderPayReport.setSalesBranchSchoolName(order.getSalesNodeName());
        orderPayReport.setEntryBranchSchoolId(order.getEntryNodeId());
        orderPayReport.setEntryBranchSchoolName(order.getEntryNodeName());
        orderPayReport.setPerformanceSchoolId(order.getPerformanceNodeId());
        orderPayReport.setPerformanceSchoolName(order.getPerformanceNodeName());
        orderPayReport.setIsTransferEntry(NumberUtils.INTEGER_ZERO);
        orderPayReport.setOriginOrderNo("");
        if (StringUtils.isNotBlank(order.getOriginOrderNo())) {
            orderPayReport.setIsTransferEntry(NumberUtils.INTEGER_ONE);
            orderPayReport.setOriginOrderNo(order.getOriginOrderNo());
        }
        orderPayReport.setPayChannelName(payChannel.getName());
        orderPayReport.setPaidAmount(paidAmount);
        orderPayReport.setPaidTuitionFee(payTuitionFee);
        orderPayReport.setPaidExtraFee(payExtraFee);
        orderPayReport.setPayTime(payRecord.getUpdateTime());
        // A supplied date replaces the record's update time, so a regeneration run stamps all of
        // its rows with one time.
        if (Objects.nonNull(curDate)) {
            orderPayReport.setPayTime(curDate);
        }
        orderPayReport.setRemark("正确数据");
        orderPayReport.setIsCurrent(NumberUtils.INTEGER_ONE);

        orderPayReportMapper.insert(orderPayReport);
    }

    /**
     * 定金类协议且规则动作为paymentRemain的订单，成绩审批通过后结转剩余的学费和杂费
     *
     * @param order
     */
    @Override
    public void handleIncomeReportByPaymentRemainAmount(Order order) {
        // Carries all remaining discounted tuition and extra fee once, under rule
        // PAYMENT_REMAIN_AMOUNT. Each guard below exits with a warning and no change: the protocol
        // must be a down-pay protocol, there must be no refund status, the protocol rule action
        // must be paymentRemain, the score must be PASSED, and the course must not be
        // CARRIED_OVER. The amounts are not capped by the paid amount.
        log.info("handleIncomeReportByPaymentRemainAmount,orderNo:{}", order.getOrderNo());
        if (!ProtocolCodeEnum.isDownPayProtocol(order.getProtocolCode())) {
            log.warn("orderNo:{}的协议编码为:{}", order.getOrderNo(), order.getProtocolCode());
            return;
        }
        if (order.getRefundStatus() != RefundStatusEnum.NONE.getValue()) {
            log.warn("orderNo:{}订单的退费状态为:{}", order.getOrderNo(), order.getRefundStatus());
            return;
        }

        OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.isNull(orderProtocolRule)) {
            log.warn("根据corpId:{}, orderId:{}未查询到orderProtocolRule", order.getCorpId(), order.getId());
            return;
        }
        if (!ActionEnum.paymentRemain.name().equals(orderProtocolRule.getAction())) {
            log.warn("orderNo:{}对应的orderProtocolRule.action:{}", order.getOrderNo(), orderProtocolRule.getAction());
            return;
        }
        OrderCourseScore orderCourseScore = orderCourseScoreMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (Objects.isNull(orderCourseScore) || orderCourseScore.getApproveStatus() != ApproveStatusEnum.PASSED.getValue()) {
            log.warn("订单orderNo:{}成绩未审批完不能做结转", order.getOrderNo());
            return;
        }
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        if (CarryStatusEnum.CARRIED_OVER.getValue() == orderCourse.getCarryStatus()) {
            log.warn("orderNo:{}已结转完，放弃结转", order.getOrderNo());
            return;
        }
        // No F folding here. The price-spread override may still replace both fees.
        long discountAmount = order.getDiscountAmount();
        long tuitionFee = orderCourse.getTuitionFee();
        long extraFee = orderCourse.getExtraFee();
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (priceSpreadId != null){
            FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount(), order.getProtocolCode(), priceSpreadId);
            extraFee = feeDto.getExtraFee();
            tuitionFee = feeDto.getTuitionFee();
        }
        // Tuition 3000, extra 2000 and discount 3500 give 0 and 1500. A discount equal to the
        // tuition fee gives 0 and the full extra fee.
        long tuitionFeeAfterDiscount = discountAmount > tuitionFee ? 0 : tuitionFee - discountAmount;
        long extraFeeAfterDiscount = discountAmount > tuitionFee ? extraFee - (discountAmount - tuitionFee) : extraFee;

        log.info("tuitionFeeAfterDiscount:{}, extraFeeAfterDiscount:{}", tuitionFeeAfterDiscount, extraFeeAfterDiscount);

        long incomeTuitionFee = 0L;
        long incomeExtraFee = 0L;
        List<OrderIncomeReport> incomeReports = orderIncomeReportMapper.getCarryRecordsByParams(order.getCorpId(), orderCourse.getId());
        if (CollectionUtils.isNotEmpty(incomeReports)) {
            incomeTuitionFee = incomeReports.stream().mapToLong(OrderIncomeReport::getCarriedTuitionFee).sum();
            incomeExtraFee = incomeReports.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
        }
        // Carried amounts are subtracted and floored at 0. Discounted tuition 2000 with 500
        // carried gives 1500; 2500 carried gives 0.
        long needCarryTuitionFee = tuitionFeeAfterDiscount > incomeTuitionFee ? tuitionFeeAfterDiscount - incomeTuitionFee : 0L;
        long needCarryExtraFee = extraFeeAfterDiscount > incomeExtraFee ? extraFeeAfterDiscount - incomeExtraFee : 0L;

        //更新订单课程标识
        orderCourseMapper.updateCarryStatusByIds(CarryStatusEnum.CARRIED_OVER.getValue(), Lists.newArrayList(orderCourse.getId()));
        // The course is already marked CARRIED_OVER at this point, even when both amounts are 0
        // and no row follows.
        log.info("orderNo:{}, needCarryTuitionFee:{}, needCarryExtraFee:{}", order.getOrderNo(), needCarryTuitionFee, needCarryExtraFee);
        if (needCarryExtraFee == 0L && needCarryTuitionFee == 0L) {
            return;
        }
        OrderIncomeReport orderIncomeReport = new OrderIncomeReport();
        orderIncomeReport.setBizId(order.getBizId());
        orderIncomeReport.setCorpId(order.getCorpId());
        orderIncomeReport.setOrderId(order.getId());
        orderIncomeReport.setOrderNo(order.getOrderNo());
        orderIncomeReport.setStudentId(order.getStudentId());
        orderIncomeReport.setCourseId(orderCourse.getCourseId());
        orderIncomeReport.setOrderCourseId(orderCourse.getId());
        orderIncomeReport.setBizUnitCode(orderCourse.getBizUnitCode());
        orderIncomeReport.setSalesId(order.getSalesId());
        orderIncomeReport.setSalesBranchSchoolId(order.getSalesNodeId());
        orderIncomeReport.setSalesBranchSchoolName(order.getSalesNodeName());
        orderIncomeReport.setEntryBranchSchoolId(order.getEntryNodeId());
        orderIncomeReport.setEntryBranchSchoolName(order.getEntryNodeName());
        orderIncomeReport.setPerformanceSchoolId(order.getPerformanceNodeId());
        orderIncomeReport.setPerformanceSchoolName(order.getPerformanceNodeName());
        orderIncomeReport.setCarriedTuitionFee(needCarryTuitionFee);
        orderIncomeReport.setCarriedExtraFee(needCarryExtraFee);
        orderIncomeReport.setProtocolCode(order.getProtocolCode());
        // Data type 0 is set directly here, while the other row builders use
        // CarryDataTypeEnum.CORRECT.
        orderIncomeReport.setDataType(NumberUtils.INTEGER_ZERO);
        orderIncomeReport.setCourseEndDate(orderCourse.getCourseEndDate());
        orderIncomeReport.setRuleType(RuleTypeEnum.PAYMENT_REMAIN_AMOUNT.getValue());
        Date date = new Date();
        orderIncomeReport.setCreateTime(date);
        orderIncomeReport.setBusinessDataTime(date);
        orderIncomeReport.setRemark("正确数据");
        orderIncomeReport.setIsCurrent(NumberUtils.INTEGER_ONE);
        orderIncomeReportMapper.insert(orderIncomeReport);
    }

    /**
     * 折扣销售业绩校区-定金收款报表列表
     *
     * @param reqDto
     * @return
     */
    @Override
    public List<DiscountReceivingReportRespDto> discountReceivingReportList(ReceivingReportReqDto reqDto) {
        // List queries are scoped to the logged-in user's corp and to the biz unit codes that user
        // may see.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("discountReceivingReportList, params:{}, operatorId:{}", reqDto, userInfo.getId());
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        ReceivingReportQuery receivingReportQuery = reqDto.toQuery(userInfo.getCorpId());
        receivingReportQuery.setBizUnitCodes(bizUnitCodes);
        // A zero count returns an empty list without setting the page count or loading rows.
        int count = discountPayReportMapper.selectCountByParams(receivingReportQuery);
        if (count < 1) {
            return Collections.emptyList();
        }
        // The total count is written into the request's page object for the caller to return with
        // the page.
        reqDto.getPageDto().setCount(count);
        List<DiscountPayReport> payReports = discountPayReportMapper.selectListByParams(receivingReportQuery);
        Set<Long> salesIds = payReports.stream().map(DiscountPayReport::getSalesId).collect(Collectors.toSet());
        Map<Long, String> salesId2NameMap = scrmProvideService.getUserNameByIds(salesIds);

        List<DiscountReceivingReportRespDto> respDtos = Lists.newArrayList();
        for (DiscountPayReport discountPayReport : payReports) {
            DiscountReceivingReportRespDto respDto = new DiscountReceivingReportRespDto();
            BeanUtils.copyProperties(discountPayReport, respDto);
            // The received amount shown is the deposit's should-pay amount.
            respDto.setReceivedAmount(discountPayReport.getShouldPayAmount());
            // The sales name is filled only when the lookup returned a name for that sales id.
            if (MapUtils.isNotEmpty(salesId2NameMap) && salesId2NameMap.containsKey(discountPayReport.getSalesId())) {
                respDto.setSalesName(salesId2NameMap.get(discountPayReport.getSalesId()));
            }
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * 折扣销售业绩校区报名费退款
     *
     * @param reqDto
     */
    @Override
    public List<DiscountRefundReportRespDto> discountRefundReportList(RefundReportReqDto reqDto) {
        // Same scoping and count pattern as the receiving report, over deposit refund rows. Each
        // row is flagged as a cross-school refund and given a refund-way description.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("discountRefundReportList, params:{}, operatorId:{}", reqDto, userInfo.getId());
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        RefundReportQuery refundReportQuery = reqDto.toQuery(userInfo.getCorpId());
        refundReportQuery.setBizUnitCodes(bizUnitCodes);
        int count = orderForDiscountRefundReportMapper.selectCountByParams(refundReportQuery);
        if (count < 1) {
            return Collections.emptyList();
        }
        reqDto.getPageDto().setCount(count);
        List<OrderForDiscountRefundReport> refundReports = orderForDiscountRefundReportMapper.selectListByParams(refundReportQuery);
        Set<Long> salesIds = refundReports.stream().map(OrderForDiscountRefundReport::getSalesId).collect(Collectors.toSet());
        Map<Long, String> salesId2NameMap = scrmProvideService.getUserNameByIds(salesIds);
        Set<Long> branchSchoolIds = refundReports.stream().map(OrderForDiscountRefundReport::getSalesBranchSchoolId).collect(Collectors.toSet());
        branchSchoolIds.addAll(refundReports.stream().map(OrderForDiscountRefundReport::getEntryBranchSchoolId).collect(Collectors.toSet()));
        branchSchoolIds.addAll(refundReports.stream().map(OrderForDiscountRefundReport::getRefundBranchSchoolId).collect(Collectors.toSet()));

        List<DiscountRefundReportRespDto> respDtos = Lists.newArrayList();
        for (OrderForDiscountRefundReport refundReport : refundReports) {
            DiscountRefundReportRespDto respDto = new DiscountRefundReportRespDto();
            BeanUtils.copyProperties(refundReport, respDto);
            // 退款校区与录入校区不一致为跨校退款
            respDto.setIsAcrossRefund(NumberUtils.INTEGER_ZERO);
            // Cross-school when the refund and entry school ids differ; Objects.equals also covers
            // null ids. A refund school stored as 0 because none was found counts as different
            // unless the entry school is also 0.
            if (!Objects.equals(refundReport.getRefundBranchSchoolId(), refundReport.getEntryBranchSchoolId())) {
                respDto.setIsAcrossRefund(NumberUtils.INTEGER_ONE);
            }

            if (MapUtils.isNotEmpty(salesId2NameMap) && salesId2NameMap.containsKey(refundReport.getSalesId())) {
                respDto.setSalesName(salesId2NameMap.get(refundReport.getSalesId()));
            }

            // No description is set when the way is null or unknown to RefundWayEnum.
            if (Objects.nonNull(refundReport.getRefundWay())) {
                RefundWayEnum refundWayEnum = RefundWayEnum.get(refundReport.getRefundWay());
                Optional.ofNullable(refundWayEnum).ifPresent(rwe -> respDto.setRefundWayDesc(rwe.getDesc()));
            }
            respDtos.add(respDto);
        }

        return respDtos;
    }

    /**
     * 订单销售业绩校区-收款报表列表
     *
     * @param reqDto
     * @return
     */
    @Override
    public List<OrderReceivingReportRespDto> orderReceivingReportList(ReceivingReportReqDto reqDto) {
        // Same scoping and count pattern over order pay rows, adding protocol names and sales
        // names.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("orderReceivingReportList, params:{}, operatorId:{}", reqDto, userInfo.getId());
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        ReceivingReportQuery reportQuery = reqDto.toQuery(userInfo.getCorpId());
        reportQuery.setBizUnitCodes(bizUnitCodes);
        int count = orderPayReportMapper.selectCountByParams(reportQuery);
        if (count < 1) {
            return Collections.emptyList();
        }
        reqDto.getPageDto().setCount(count);
        List<OrderPayReport> payReports = orderPayReportMapper.selectListByParams(reportQuery);
        // A protocol code missing from the map leaves the protocol name null.
        Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();
        Set<Long> salesIds = payReports.stream().map(OrderPayReport::getSalesId).collect(Collectors.toSet());
        Map<Long, String> salesId2NameMap = scrmProvideService.getUserNameByIds(salesIds);
        List<OrderReceivingReportRespDto> respDtos = Lists.newArrayList();
        for (OrderPayReport payReport : payReports) {
            OrderReceivingReportRespDto respDto = new OrderReceivingReportRespDto();
            BeanUtils.copyProperties(payReport, respDto);
            respDto.setProtocolName(protocolCode2NameMap.get(payReport.getProtocolCode()));
            if (MapUtils.isNotEmpty(salesId2NameMap)) {
                respDto.setSalesName(salesId2NameMap.get(payReport.getSalesId()));
            }
            respDtos.add(respDto);
        }

        return respDtos;
    }

    /**
     * 订单销售业绩校区报名费退款
     *
     * @param reqDto
     * @return
     */
    @Override
    public List<OrderRefundReportRespDto> orderRefundReportList(RefundReportReqDto reqDto) {
        // Same pattern over order refund rows. It adds refund way and type descriptions, uses the
        // real refund amount as the total, and sets cross-school and protocol flags.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("orderRefundReportList,reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        RefundReportQuery reportQuery = reqDto.toQuery(userInfo.getCorpId());
        reportQuery.setBizUnitCodes(bizUnitCodes);
        int count = orderRefundReportMapper.selectCountByParams(reportQuery);
        if (count < 1) {
            return Collections.emptyList();
        }
        reqDto.getPageDto().setCount(count);
        List<OrderRefundReport> refundReports = orderRefundReportMapper.selectListByParams(reportQuery);
        Set<Long> salesIds = refundReports.stream().map(OrderRefundReport::getSalesId).collect(Collectors.toSet());
        Map<Long, String> salesId2NameMap = scrmProvideService.getUserNameByIds(salesIds);
        Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();

        List<OrderRefundReportRespDto> respDtos = Lists.newArrayList();
        for (OrderRefundReport refundReport : refundReports) {
            OrderRefundReportRespDto respDto = new OrderRefundReportRespDto();
            BeanUtils.copyProperties(refundReport, respDto);
            if (MapUtils.isNotEmpty(salesId2NameMap)) {
                respDto.setSalesName(salesId2NameMap.get(refundReport.getSalesId()));
            }
            // The refund way description is read without a null check on the enum lookup, unlike
            // the refund type just below.
            RefundWayEnum refundWayEnum = RefundWayEnum.get(refundReport.getRefundWay());
            respDto.setRefundWayDesc(refundWayEnum.getDesc());
            RefundTypeEnum refundTypeEnum = RefundTypeEnum.get(refundReport.getRefundType());
            if (Objects.nonNull(refundTypeEnum)) {
                respDto.setRefundTypeDesc(refundTypeEnum.getDesc());
            }
            // 退款总额取退款费用小计
            respDto.setTotalRefundAmount(refundReport.getRealRefundAmount());
            // 退款校区与录入校区不一致为跨校退款
            respDto.setIsAcrossRefund(NumberUtils.INTEGER_ZERO);
            // Cross-school when the refund and entry school ids differ.
            if (!Objects.equals(refundReport.getRefundBranchSchoolId(), refundReport.getEntryBranchSchoolId())) {
                respDto.setIsAcrossRefund(NumberUtils.INTEGER_ONE);
            }
            // 协议
            respDto.setProtocolCodeDesc(protocolCode2NameMap.get(refundReport.getProtocolCode()));
            // F类协议标记为非协议
            respDto.setIsProtocol(NumberUtils.INTEGER_ONE);
            // Protocol F rows are flagged 0 and every other protocol code 1.
            if (ProtocolCodeEnum.F.name().equals(refundReport.getProtocolCode())) {
                respDto.setIsProtocol(NumberUtils.INTEGER_ZERO);
            }
            respDtos.add(respDto);
        }

        return respDtos;
    }

    /**
     * 订单毕业结课确认收入
     *
     * @param reqDto
     * @return
     */
    @Override
    public List<OrderIncomeReportRespDto> orderIncomeReportList(IncomeReportReqDto reqDto) {
        // Same pattern over income rows. The carry time shown is the row's business data time.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("orderIncomeReportList, params:{}, operatorId:{}", reqDto, userInfo.getId());
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(), userInfo.getId());
        IncomeReportQuery reportQuery = reqDto.toQuery(userInfo.getCorpId());
        reportQuery.setBizUnitCodes(bizUnitCodes);
        int count = orderIncomeReportMapper.selectCountByParams(reportQuery);
        if (count < 1) {
            return Collections.emptyList();
        }
        reqDto.getPageDto().setCount(count);
        List<OrderIncomeReport> incomeReports = orderIncomeReportMapper.selectListByParams(reportQuery);
        Set<Long> salesIds = incomeReports.stream().map(OrderIncomeReport::getSalesId).collect(Collectors.toSet());
        Map<Long, String> salesId2NameMap = scrmProvideService.getUserNameByIds(salesIds);
        Map<String, String> protocolCode2NameMap = protocolMapper.getCodeNameMap();

        List<OrderIncomeReportRespDto> respDtos = Lists.newArrayList();
        for (OrderIncomeReport incomeReport : incomeReports) {
            OrderIncomeReportRespDto respDto = new OrderIncomeReportRespDto();
            BeanUtils.copyProperties(incomeReport, respDto);
            // Unlike the other lists, this checks the name map for null rather than for emptiness
            // before looking up the sales name.
            if (Objects.nonNull(salesId2NameMap) && salesId2NameMap.containsKey(incomeReport.getSalesId())) {
                respDto.setSalesName(salesId2NameMap.get(incomeReport.getSalesId()));
            }

            respDto.setProtocolName(protocolCode2NameMap.get(incomeReport.getProtocolCode()));
            respDto.setCarryTime(incomeReport.getBusinessDataTime());
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Returns false, with a warning log, on a null request, a token that does not match
     * permission.token, or no corp ids.
     */
    private boolean validateParams(CarryExtraFeeReqDto reqDto) {
        if (Objects.isNull(reqDto)) {
            log.warn("carryExtraFee reqDto is null");
            return false;
        }

        // A null request token fails this check, because equals on the configured value returns
        // false for null.
        if (!permissionToken.equals(reqDto.getToken())) {
            log.warn("carryExtraFee token不想等");
            return false;
        }
        Set<String> corpIds = reqDto.getCorpIds();
        if (CollectionUtils.isEmpty(corpIds)) {
            log.warn("carryExtraFee, corpIds is empty");
            return false;
        }
        return true;
    }

    /**
     * True only when the order is effective, has refund status NONE, has paid more than 0, and its
     * latest price-spread refund is neither in approval nor approved with a payment status listed
     * in Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS. A null isEffective passes the first
     * check.
     */
    private boolean checkIsCanCarryExtra(OrderCourseDto orderCourseDto) {
        //校验是否为有效订单
        if (NumberUtils.INTEGER_ZERO.equals(orderCourseDto.getIsEffective())) {
            log.info("订单：{}不为有效订单，放弃结转杂费", orderCourseDto.getOrderId());
            return false;
        }
        //校验是否处于退款中
        if (RefundStatusEnum.NONE.getValue() != orderCourseDto.getRefundStatus()) {
            log.info("订单：{}的退费状态为:{},放弃结转杂费", orderCourseDto.getOrderId(), orderCourseDto.getRefundStatus());
            return false;
        }
        if (orderCourseDto.getPaidAmount() <= 0) {
            log.info("订单：{}已支付金额为:{},放弃结转杂费", orderCourseDto.getOrderId(), orderCourseDto.getPaidAmount());
            return false;
        }
        // Only the latest price-spread record matters, and an order without one passes.
        OrderRefundPriceSpread existOrderRefundPriceSpread = priceSpreadMapper
                .queryLatestRecordByBizIdAndOrderNo(orderCourseDto.getBizId(), orderCourseDto.getOrderNo());
        if (existOrderRefundPriceSpread != null) {
            if (ApproveStatusEnum.IN_APPROVAL.getValue() == existOrderRefundPriceSpread.getApproveStatus()) {
                log.info("订单orderNo:{}存在审批中的退差价单:{}", orderCourseDto.getOrderNo(), existOrderRefundPriceSpread.getRefundNo());
                return false;
            }

            if (ApproveStatusEnum.PASSED.getValue() == existOrderRefundPriceSpread.getApproveStatus()
                    && Conf.CAN_NOT_REFUND_PRICE_SPREAD_PAYMENT_STATUS
                    .contains(existOrderRefundPriceSpread.getPaymentStatus())) {
                log.info("订单orderNo:{}存在未打款完成的退差价单:{}", orderCourseDto.getOrderNo(), existOrderRefundPriceSpread.getRefundNo());
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an extra-fee-only income row (tuition 0) from the batch DTO. The business data time
     * depends on how the course end date relates to today.
     */
    private OrderIncomeReport buildOrderCarryRecord(OrderCourseDto orderCourseDto, Long carryAmount, Integer dataType, Integer ruleType, Date businessDataTime) {
        OrderIncomeReport orderIncomeReport = new OrderIncomeReport();
        orderIncomeReport.setBizId(orderCourseDto.getBizId());
        orderIncomeReport.setCorpId(orderCourseDto.getCorpId());
        orderIncomeReport.setOrderId(orderCourseDto.getOrderId());
        orderIncomeReport.setOrderNo(orderCourseDto.getOrderNo());
        orderIncomeReport.setStudentId(orderCourseDto.getStudentId());
        orderIncomeReport.setCourseId(orderCourseDto.getCourseId());
        orderIncomeReport.setOrderCourseId(orderCourseDto.getId());
        orderIncomeReport.setBizUnitCode(orderCourseDto.getBizUnitCode());
        orderIncomeReport.setSalesId(orderCourseDto.getSalesId());
        orderIncomeReport.setSalesBranchSchoolId(orderCourseDto.getSalesNodeId());
        orderIncomeReport.setSalesBranchSchoolName(orderCourseDto.getSalesNodeName());
        orderIncomeReport.setEntryBranchSchoolId(orderCourseDto.getEntryNodeId());
        orderIncomeReport.setEntryBranchSchoolName(orderCourseDto.getEntryNodeName());
        orderIncomeReport.setPerformanceSchoolId(orderCourseDto.getPerformanceNodeId());
        orderIncomeReport.setPerformanceSchoolName(orderCourseDto.getPerformanceNodeName());
        orderIncomeReport.setCarriedExtraFee(carryAmount);
        orderIncomeReport.setCarriedTuitionFee(NumberUtils.LONG_ZERO);
        orderIncomeReport.setProtocolCode(orderCourseDto.getProtocolCode());
        orderIncomeReport.setDataType(dataType);
        orderIncomeReport.setCourseEndDate(orderCourseDto.getCourseEndDate());
        orderIncomeReport.setRuleType(ruleType);
        orderIncomeReport.setCreateTime(new Date());
        // Both times are truncated to the start of their day. A course that ended yesterday keeps
        // its exact end time. Any other end date, such as three days ago, gives the current time
        // minus one day.
        Date beginOfBusinessDataTime = DateUtil.theBeginOfDate(businessDataTime);
        Date beginOfToday = DateUtil.theBeginOfDate(new Date());
        if (DateUtils.addDays(beginOfBusinessDataTime, 1).getTime() == beginOfToday.getTime()) {
            orderIncomeReport.setBusinessDataTime(businessDataTime);
        } else {
            orderIncomeReport.setBusinessDataTime(DateUtils.addDays(new Date(), -1));
        }

        orderIncomeReport.setRemark("正确数据");
        orderIncomeReport.setIsCurrent(NumberUtils.INTEGER_ONE);
        return orderIncomeReport;
    }

    /**
     * Carries tuition for a course whose extra fee is already carried. The amount is limited by
     * the money left after carried extra fee and reduced by tuition already carried. There is no F
     * folding, and the price-spread override replaces only the tuition fee.
     */
    private void carryTuitionFee(Order order, OrderCourse orderCourse, Date businessDataDate, Integer ruleType) {
        long tuitionFee = orderCourse.getTuitionFee();
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (priceSpreadId != null){
            FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount(), order.getProtocolCode(), priceSpreadId);
            tuitionFee = feeDto.getTuitionFee();
        }
        long discountAmount = order.getDiscountAmount();
        // Paid amount net of the price spread.
        long paidAmount = order.getPaidAmount() - order.getPriceSpreadAmount();
        long carriedTuitionFee = 0L;
        // Carried tuition comes from this order's "正确数据" rows, while carried extra fee below comes
        // from the order course lookup.
        List<OrderIncomeReport> orderIncomeReports = orderIncomeReportMapper.selectByOrderIdAndRemark(order.getCorpId(), order.getId(), "正确数据");
        if (CollectionUtils.isNotEmpty(orderIncomeReports)) {
            carriedTuitionFee = orderIncomeReports.stream().mapToLong(OrderIncomeReport::getCarriedTuitionFee).sum();
        }
        log.info("订单id:{}, 总的学费:{}, 总的优惠:{}, 已支付的金额:{}, 已结转的学费:{}", order.getId(), tuitionFee, discountAmount, paidAmount, carriedTuitionFee);
        // A discount that uses up all the tuition leaves nothing to carry.
        tuitionFee = tuitionFee - discountAmount;
        if (tuitionFee <= 0) {
            log.info("学费:{}减去优惠:{}后小于等于0不需要结转学费", tuitionFee, discountAmount);
            return;
        }
        long carriedExtraFee = 0L;
        List<OrderIncomeReport> incomeReports = orderIncomeReportMapper.getCarryRecordsByParams(order.getCorpId(), orderCourse.getId());
        if (CollectionUtils.isNotEmpty(incomeReports)) {
            carriedExtraFee = incomeReports.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
        }
        // Tuition 3000 minus discount 1000 leaves 2000. Paid 3500 minus carried extra 2000 leaves
        // 1500, so min gives 1500. Minus 500 tuition already carried, 1000 is inserted.
        long canCarryAmount = Math.min(tuitionFee, paidAmount - carriedExtraFee);


        canCarryAmount = canCarryAmount - carriedTuitionFee;
        // An equal result writes nothing, while a negative one is inserted as a reversing row.
        if (canCarryAmount == 0) {
            return;
        }
        OrderIncomeReport orderIncomeReport = buildRecord(order, orderCourse, canCarryAmount, NumberUtils.LONG_ZERO, ruleType, businessDataDate);
        orderIncomeReport.setBizUnitCode(orderCourse.getBizUnitCode());
        orderIncomeReportMapper.insert(orderIncomeReport);
    }

    /**
     * Carries both fees from the net paid amount, extra-first, minus what the current "正确数据" rows
     * already carried. It is used when nothing was carried yet and when re-carrying after a
     * red-dash.
     */
    @Override
    public void carryAllFee(Order order, OrderCourse orderCourse, Date businessDataDate, Integer ruleType) {
        long extraFee = orderCourse.getExtraFee();
        long tuitionFee = orderCourse.getTuitionFee();
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
            extraFee += tuitionFee;
            tuitionFee = 0;
        }
        Long priceSpreadId = priceSpreadMapper.latelyCompletedRecordId(order.getBizId(), order.getOrderNo());
        if (priceSpreadId != null){
            FeeDto feeDto = priceSpreadFinanceService.getFeeAfterRefundPriceSpread(order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount(), order.getProtocolCode(), priceSpreadId);
            extraFee = feeDto.getExtraFee();
            tuitionFee = feeDto.getTuitionFee();
        }
        long discountAmount = order.getDiscountAmount();
        long tuitionFeeAfterDiscount = discountAmount >= tuitionFee ? 0 : tuitionFee - discountAmount;
        long extraFeeAfterDiscount = discountAmount >= tuitionFee ? extraFee - (discountAmount - tuitionFee) : extraFee;

        long paidAmount = order.getPaidAmount() - order.getPriceSpreadAmount();
        List<OrderIncomeReport> orderIncomeReports = orderIncomeReportMapper.selectByOrderIdAndRemark(order.getCorpId(), order.getId(), "正确数据");
        long carriedTuitionFee = 0L;
        long carriedExtraFee = 0L;
        if (CollectionUtils.isNotEmpty(orderIncomeReports)) {
            carriedTuitionFee = orderIncomeReports.stream().mapToLong(OrderIncomeReport::getCarriedTuitionFee).sum();
            carriedExtraFee = orderIncomeReports.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
        }
        log.info("订单id:{}, 总的杂费:{}, 总的优惠:{}, 已支付的金额:{}, 已结转的杂费:{}", order.getId(), extraFee, discountAmount, paidAmount, carriedExtraFee);
        // Paid 2500 against a discounted extra fee of 1500 gives extra 1500 and tuition 1000. With
        // 1500 extra already carried, the row holds extra 0 and tuition 1000.
        long totalCanCarryExtraFee = Math.min(paidAmount, extraFeeAfterDiscount);
        long totalCanCarryTuitionFee = paidAmount >= extraFeeAfterDiscount ? paidAmount - extraFeeAfterDiscount : 0L;
        long incomeTuitionFee = totalCanCarryTuitionFee - carriedTuitionFee;
        long incomeExtraFee = totalCanCarryExtraFee - carriedExtraFee;
        // A row is written when either amount is non-zero, including negative reversing amounts.
        if(incomeExtraFee == 0 && incomeTuitionFee == 0){
            return;
        }
        OrderIncomeReport orderIncomeReport = buildRecord(order, orderCourse, incomeTuitionFee, incomeExtraFee, ruleType, businessDataDate);
        orderIncomeReport.setBizUnitCode(orderCourse.getBizUnitCode());
        orderIncomeReportMapper.insert(orderIncomeReport);
    }

    /**
     * 红冲定金退款产生的报表数据
     *
     * @param corpId
     * @param orderForDiscountId
     */
    @Override
    public void redDashDiscountOrderRefundRecord(String corpId, Long orderForDiscountId) {
        // Reverses the current "正确数据" refund row of a deposit order. The original is marked
        // "错误数据", and a copy with a negated amount, remark "红冲数据" and fresh times is inserted. An
        // unknown deposit id fails the Assert with IllegalArgumentException, and no current row
        // means no change.
        log.info("redDashDiscountOrderRefundRecord, corpId:{}, orderForDiscountId:{}", corpId, orderForDiscountId);
        OrderForDiscount orderForDiscount = orderForDiscountMapper.selectByPrimaryKey(orderForDiscountId);
        Assert.notNull(orderForDiscount, "优惠券订单id不合法");
        OrderForDiscountRefundReport discountRefundReport =
                orderForDiscountRefundReportMapper.selectByDiscountOrderNo(corpId, orderForDiscount.getNum(),
                        "正确数据");
        if (Objects.isNull(discountRefundReport)) {
            return;
        }
        orderForDiscountRefundReportMapper.updateRemarkById("错误数据", discountRefundReport.getId());
        discountRefundReport.setRefundAmount(-discountRefundReport.getRefundAmount());
        discountRefundReport.setRemark("红冲数据");
        // The id is cleared so the insert is not given the original row's id.
        discountRefundReport.setId(null);
        discountRefundReport.setCreateTime(new Date());
        discountRefundReport.setRefundTime(new Date());
        orderForDiscountRefundReportMapper.insert(discountRefundReport);
    }

    /**
     * 改优惠金额操作时，重新生成订单支付报表数据前需要红冲记录
     *
     * @param order
     * @param orderForDiscount
     * @param userInfo
     */
    @Override
    public void redDashOrderPayReportRecordByModDiscount(Order order, OrderForDiscount orderForDiscount,
                                                         CurrentUserInfo userInfo) {
        // Reverses and regenerates an order's pay rows after a discount change. Current rows are
        // marked "错误数据", and negated "红冲数据" copies are inserted. New rows follow in this order:
        // the deposit amount, the carried balance, then each PAID pay record. Each handleOrderPay*
        // call splits its amount extra-first against the paid extra fee it sums from existing pay
        // reports, so this order decides which rows take the extra fee.
        log.info("redDashOrderPayReportRecordByModDiscount, orderNo:{}", order.getOrderNo());
        List<OrderPayReport> orderPayReports =
                orderPayReportMapper.selectByOrderNoAndRemark(userInfo.getCorpId(), order.getOrderNo(), "正确数据");
        if (CollectionUtils.isNotEmpty(orderPayReports)) {
            Set<Long> orderPayReportIds = orderPayReports.stream().map(OrderPayReport::getId).collect(Collectors.toSet());
            orderPayReportMapper.updateRemarkByIds("错误数据", orderPayReportIds);
            for (OrderPayReport orderPayReport : orderPayReports) {
                orderPayReport.setId(null);
                orderPayReport.setPaidAmount(-orderPayReport.getPaidAmount());
                orderPayReport.setPaidTuitionFee(-orderPayReport.getPaidTuitionFee());
                orderPayReport.setPaidExtraFee(-orderPayReport.getPaidExtraFee());
                orderPayReport.setPayTime(new Date());
                orderPayReport.setRemark("红冲数据");
                orderPayReportMapper.insert(orderPayReport);
            }
        }

        // Loaded once and passed to both regeneration calls below.
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(userInfo.getCorpId(), order.getId());
        if (Objects.nonNull(orderForDiscount)) {
            handleOrderPayReportByAddOrder(order, orderCourse, orderForDiscount.getRealPayAmount(), null);
        }
        // A carried balance from an earlier order is reported as its own "结余" payment.
        if (order.getCarriedAmount() > 0) {
            handleOrderPayReportByAddOrder(order, orderCourse, order.getCarriedAmount(), null);
        }

        List<PayRecord> payRecords = payRecordMapper.selectListByParams(userInfo.getCorpId(),
                Sets.newHashSet(order.getId()),
                PayRecordBusinessTypeEnum.ORDER.getValue(), true);
        if (CollectionUtils.isNotEmpty(payRecords)) {
            // Only PAID records are regenerated.
            payRecords = payRecords.stream().filter(payRecord -> payRecord.getStatus() == PayStatusEnum.PAID.getValue())
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(payRecords)) {
                // One date for all regenerated pay rows, passed as curDate so it replaces each
                // record's own time.
                Date date = new Date();
                for (PayRecord payRecord : payRecords) {
                    handleOrderPayReportByPaySucceed(payRecord, order, date);
                }
            }
        }
    }

    /**
     * 改优惠金额操作时，重新生成订单结转报表数据前需要红冲记录
     *
     * @param order
     * @param userInfo
     */
    @Override
    public void redDashOrderIncomeReportRecordByModDiscount(Order order, CurrentUserInfo userInfo) {
        // Reverses and regenerates an order's income rows after a discount change. Current rows
        // are marked "错误数据", and negated "红冲数据" copies are inserted, timed now. Since the carry
        // helpers only sum "正确数据" rows, they then see nothing carried and write full new amounts.
        // No current rows means nothing is reversed or regenerated.
        log.info("redDashOrderIncomeReportRecordByModDiscount, orderNo:{}", order.getOrderNo());
        List<OrderIncomeReport> incomeReports =
                orderIncomeReportMapper.selectByOrderIdAndRemark(userInfo.getCorpId(), order.getId(), "正确数据");
        if (CollectionUtils.isEmpty(incomeReports)) {
            return;
        }
        Set<Long> incomeReportIds = incomeReports.stream().map(OrderIncomeReport::getId).collect(Collectors.toSet());
        orderIncomeReportMapper.updateRemarkByIds("错误数据", incomeReportIds);
        // All negated copies share this business data time.
        Date date = new Date();
        for (OrderIncomeReport orderIncomeReport : incomeReports) {
            // 修改原结转记录字段
            orderIncomeReport.setId(null);
            orderIncomeReport.setCarriedTuitionFee(-orderIncomeReport.getCarriedTuitionFee());
            orderIncomeReport.setCarriedExtraFee(-orderIncomeReport.getCarriedExtraFee());
            orderIncomeReport.setBusinessDataTime(date);
            orderIncomeReport.setRemark("红冲数据");
            orderIncomeReportMapper.insert(orderIncomeReport);
        }
        // A CARRIED_OVER course re-carries both fees; any other status re-carries only the extra
        // fee, and carryExtraFee may move the status.
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(userInfo.getCorpId(), order.getId());
        // 下半部分，已结转完，则需要补尚未结转的实付的学费和杂费，若未结转完则补可结转的杂费
        if (CarryStatusEnum.CARRIED_OVER.getValue() == orderCourse.getCarryStatus()) {
            carryAllFee(order, orderCourse, new Date(), RuleTypeEnum.MOD_ORDER_DISCOUNT.getValue());
        } else {
            carryExtraFee(order, orderCourse);
        }
    }

    /**
     * 修复订单结转数据
     *
     * @param orderNos
     */
    @Override
    public void repairCarry(List<String> orderNos) {
        // Reruns the payment-remain carry for the given order numbers in the current user's corp.
        // Only PAID orders are passed on, and handleIncomeReportByPaymentRemainAmount applies its
        // own guards. Numbers with no matching order are skipped.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("repairCarry,orderNos:{},operatorId:{}", orderNos, userInfo.getId());

        if (CollectionUtils.isEmpty(orderNos)) {
            log.info("orderNos参数为空");
            return;
        }
        String corpId = userInfo.getCorpId();
        List<Order> orders = orderMapper.selectByOrderNos(corpId, orderNos);
        for (Order order : orders) {
            if (order.getPayStatus() == PayStatusEnum.PAID.getValue()) {
                log.info("开始修复订单:{}的结转数据", order.getOrderNo());
                handleIncomeReportByPaymentRemainAmount(order);
            }
        }
    }


    /**
     * 处理退款操作中调整流水数据
     *
     * @param adjustRecord
     */
    @Override
    public void handleRefundReportByAdjust(AdjustRecord adjustRecord, Long payOrRefundAmount,
                                           String payChannelName, Date payOrRefundTime) {
        // Writes one refund report row for an adjustment made against a refund. For ADJUST_PAY the
        // amount is money coming back, so refund amounts go negative and the amount is carried
        // again. Otherwise it is a further refund, split over the tuition and extra fee not yet
        // refunded and reversed against carried fees. The first existing row for the refund
        // supplies the paid figures and the remaining fields of the new row.
        log.info("handleRefundReportByAdjust adjustNo:{}, payOrRefundAmount:{}", adjustRecord.getAdjustNo(), payOrRefundAmount);
        OrderReportQuery orderReportQuery = new OrderReportQuery();
        orderReportQuery.setBizId(adjustRecord.getBizId());
        orderReportQuery.setOrderNo(adjustRecord.getOrderNo());
        orderReportQuery.setIsCurrent(NumberUtils.INTEGER_ONE);
        // Only current "正确数据" income rows for this order count towards the history.
        orderReportQuery.setRemark("正确数据");

        //历史累计已结转的学费和杂费
        List<OrderIncomeReport> incomeReports =
                orderIncomeReportMapper.selectCurrentOrderIncomeReportRecords(orderReportQuery);
        long historyIncomeTuitionFee = 0L;
        long historyIncomeExtraFee = 0L;
        if (CollectionUtils.isNotEmpty(incomeReports)) {
            historyIncomeTuitionFee = incomeReports.stream().mapToLong(OrderIncomeReport::getCarriedTuitionFee).sum();
            historyIncomeExtraFee = incomeReports.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
        }
        //根据退款单号获取所有退款报表记录
        List<OrderRefundReport> orderRefundReports =
                orderRefundReportMapper.selectByOrderRefundNo(adjustRecord.getRefundNo(), "正确数据");
        //退款报表中历史累计结转学费和杂费
        long historyRefundCarriedTuitionFee =
                orderRefundReports.stream().mapToLong(OrderRefundReport::getCarriedTuitionFee).sum();
        long historyRefundCarriedExtraFee =
                orderRefundReports.stream().mapToLong(OrderRefundReport::getCarriedExtraFee).sum();
        //历史累计退款覆盖已结转学费红冲
        long historyRedDashedTuitionFee =
                orderRefundReports.stream().mapToLong(OrderRefundReport::getRedDashedTuitionFee).sum();
        //历史累计退款覆盖已结转杂费红冲
        long historyRedDashedExtraFee =
                orderRefundReports.stream().mapToLong(OrderRefundReport::getRedDashedExtraFee).sum();

        //历史累计推广费
        long historyTotalPromotionFee = orderRefundReports.stream().mapToLong(OrderRefundReport::getPromotionFee).sum();

        //真实累计结转学费和杂费
        long realCarriedTuitionFee =
                historyIncomeTuitionFee + historyRefundCarriedTuitionFee - historyRedDashedTuitionFee;
        // Net carried amount equals income carried plus refund-report carried minus reversed. For
        // example, tuition 1000 + 300 - 400 = 900.
        long realCarriedExtraFee =
                historyIncomeExtraFee + historyRefundCarriedExtraFee - historyRedDashedExtraFee;

        //退款累计退学费
        long historyRefundTuitionFee =
                orderRefundReports.stream().mapToLong(OrderRefundReport::getRefundTuitionFee).sum();
        //退款累计退杂费
        long historyRefundExtraFee =
                orderRefundReports.stream().mapToLong(OrderRefundReport::getRefundExtraFee).sum();

        //结转学费
        long carriedTuitionFee = 0;
        //结转杂费
        long carriedExtraFee = 0;
        //退款覆盖已结转学费红冲
        long redDashedTuitionFee = 0;
        //退款覆盖已结转杂费红冲
        long redDashedExtraFee = 0;
        //定转前转结学费
        long redDashedAdvanceTuitionFee = 0;
        //定转前转结杂费
        long readDashedAdvanceExtraFee = 0;
        //实付学费
        long paidTuitionFee = orderRefundReports.get(0).getPaidTuitionFee();
        //实付杂费
        long paidExtraFee = orderRefundReports.get(0).getPaidExtraFee();

        //退款金额
        long refundAmount;
        //退款费用小计
        long realRefundAmount;
        //退款推广费
        long promotionFee;
        //退款杂费
        long refundExtraFee;
        //退款学费
        long refundTuitionFee;
        // Paying 1000 back with 200 historical promotion fee and 500 historical refunded extra fee
        // gives promotion -200, refund extra -min(800, 500) = -500 and refund tuition -(1000 - 500
        // - 200) = -300. With paid extra 1500 and real carried extra 1200, carried extra is
        // min(800, 300) = 300 and carried tuition is 1000 - 300 - 200 = 500.
        if (AdjustTypeEnum.ADJUST_PAY.getValue() == adjustRecord.getAdjustType()) {
            refundAmount = -payOrRefundAmount;
            realRefundAmount = -payOrRefundAmount;
            //冲回的推广费不超过历史累计推广费
            promotionFee = -Math.min(payOrRefundAmount, historyTotalPromotionFee);
            //冲回的退杂费不超过历史累计退杂费
            refundExtraFee = -Math.min(payOrRefundAmount + promotionFee, historyRefundExtraFee);
            //其余部分冲回退学费
            refundTuitionFee = -(payOrRefundAmount + refundExtraFee + promotionFee);

            //结转杂费不超过实付杂费减去真实累计结转杂费，其余为结转学费
            carriedExtraFee = Math.min(payOrRefundAmount + promotionFee, paidExtraFee - realCarriedExtraFee);
            carriedTuitionFee = payOrRefundAmount - carriedExtraFee + promotionFee;
        } else {
            // Refunding 1000 with tuition 1000 paid and 800 already refunded gives tuition 200.
            // With extra 1500 paid and 1000 refunded, extra is min(800, 500) = 500, and the
            // remaining 300 is promotion fee. The reversal takes carried tuition first, min(1000,
            // 900) = 900, then min(100, real carried extra).
            refundAmount = payOrRefundAmount;
            realRefundAmount = payOrRefundAmount;

            refundTuitionFee =
                    Math.min(payOrRefundAmount, paidTuitionFee - historyRefundTuitionFee);
            refundExtraFee =
                    Math.min(payOrRefundAmount - refundTuitionFee, paidExtraFee - historyRefundExtraFee);
            promotionFee = payOrRefundAmount - refundTuitionFee - refundExtraFee;

            redDashedTuitionFee = Math.min(payOrRefundAmount, realCarriedTuitionFee);
            redDashedExtraFee = Math.min(payOrRefundAmount - redDashedTuitionFee, realCarriedExtraFee);
        }

        // The first existing row object is reused as the new row. Clearing the id makes it an
        // insert, and the order-level and school fields it already holds are kept.
        OrderRefundReport orderRefundReport = orderRefundReports.get(0);
        orderRefundReport.setId(null);
        orderRefundReport.setIsTransferRefund(NumberUtils.INTEGER_ZERO);
        orderRefundReport.setNewOrderNo("");
        orderRefundReport.setPromotionFee(NumberUtils.LONG_ZERO);
        orderRefundReport.setRefundAmount(refundAmount);
        orderRefundReport.setRealRefundAmount(realRefundAmount);

        orderRefundReport.setRefundTuitionFee(refundTuitionFee);
        orderRefundReport.setRefundExtraFee(refundExtraFee);

        orderRefundReport.setCarriedTuitionFee(carriedTuitionFee);
        orderRefundReport.setCarriedExtraFee(carriedExtraFee);

        orderRefundReport.setRedDashedTuitionFee(redDashedTuitionFee);
        orderRefundReport.setRedDashedExtraFee(redDashedExtraFee);

        orderRefundReport.setRedDashedAdvanceTuitionFee(redDashedAdvanceTuitionFee);
        orderRefundReport.setRedDashedAdvanceExtraFee(readDashedAdvanceExtraFee);

        orderRefundReport.setPromotionFee(promotionFee);
        // The refund type records which adjustment produced the row.
        if (adjustRecord.getAdjustType() == AdjustTypeEnum.ADJUST_PAY.getValue()) {
            orderRefundReport.setRefundType(RefundTypeEnum.ADJUST_PAY.getValue());
        } else {
            orderRefundReport.setRefundType(RefundTypeEnum.ADJUST_REFUND.getValue());
        }
        // The refund time comes from the adjustment's own time, and the channel name from the
        // caller.
        orderRefundReport.setRefundTime(payOrRefundTime);
        orderRefundReport.setCreateTime(new Date());
        orderRefundReport.setRefundChannelName(payChannelName);

        orderRefundReportMapper.insert(orderRefundReport);
    }

    /**
     * Shared builder for income rows from an order and its course: typed CORRECT, remark "正确数据",
     * current flag 1. It does not set the biz unit code, and every caller in this class sets it
     * from the order course.
     */
    private OrderIncomeReport buildRecord(Order order, OrderCourse orderCourse, Long tuitionFee, Long extraFee, Integer ruleType, Date businessDataDate) {
        OrderIncomeReport orderIncomeReport = new OrderIncomeReport();
        orderIncomeReport.setBizId(order.getBizId());
        orderIncomeReport.setCorpId(order.getCorpId());
        orderIncomeReport.setOrderId(order.getId());
        orderIncomeReport.setOrderNo(order.getOrderNo());
        orderIncomeReport.setStudentId(order.getStudentId());
        orderIncomeReport.setCourseId(orderCourse.getCourseId());
        orderIncomeReport.setOrderCourseId(orderCourse.getId());
        orderIncomeReport.setCarriedTuitionFee(tuitionFee);
        orderIncomeReport.setCarriedExtraFee(extraFee);
        orderIncomeReport.setProtocolCode(order.getProtocolCode());
        orderIncomeReport.setDataType(CarryDataTypeEnum.CORRECT.getValue());
        orderIncomeReport.setCourseEndDate(orderCourse.getCourseEndDate());
        orderIncomeReport.setRuleType(ruleType);
        orderIncomeReport.setCreateTime(new Date());
        orderIncomeReport.setBusinessDataTime(businessDataDate);
        orderIncomeReport.setSalesId(order.getSalesId());
        orderIncomeReport.setSalesBranchSchoolId(order.getSalesNodeId());
        orderIncomeReport.setSalesBranchSchoolName(order.getSalesNodeName());
        orderIncomeReport.setEntryBranchSchoolId(order.getEntryNodeId());
        orderIncomeReport.setEntryBranchSchoolName(order.getEntryNodeName());
        orderIncomeReport.setPerformanceSchoolId(order.getPerformanceNodeId());
        orderIncomeReport.setPerformanceSchoolName(order.getPerformanceNodeName());
        orderIncomeReport.setRemark("正确数据");
        orderIncomeReport.setIsCurrent(NumberUtils.INTEGER_ONE);

        return orderIncomeReport;
    }
}
