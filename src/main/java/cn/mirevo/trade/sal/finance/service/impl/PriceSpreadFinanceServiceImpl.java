/*
 * Books a successful price-spread refund on an order. It recomputes what the order is still owed
 * and splits that into tuition, extra and promotion fee. It then writes refund report rows,
 * replaces the current pay report rows with one carry-over row, and replaces the current income
 * report rows with a recomputed carry row. handleRefundSuccessEvent runs these steps in a fixed
 * order. It loads the current pay and income reports once and hands the same lists to every
 * handler, so refund rows are built from the reports as they stood before the later handlers mark
 * them non-current.
 */
package cn.mirevo.trade.sal.finance.service.impl;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.CarryStatusEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.RefundTypeEnum;
import cn.mirevo.trade.common.service.ScrmProvideService;
import cn.mirevo.trade.dal.order.dto.OrderReportQuery;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;
import cn.mirevo.trade.dal.order.entity.OrderIncomeReport;
import cn.mirevo.trade.dal.order.entity.OrderPayReport;
import cn.mirevo.trade.dal.order.entity.OrderProductProtocolRule;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderIncomeReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderPayReportMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProductProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.entity.OrderRefundReport;
import cn.mirevo.trade.dal.refund.entity.RefundPaymentDetail;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundReportMapper;
import cn.mirevo.trade.sal.common.enums.ActionEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.finance.dto.FeeDto;
import cn.mirevo.trade.sal.finance.enums.RuleTypeEnum;
import cn.mirevo.trade.sal.finance.service.PriceSpreadFinanceService;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.service.ProductProtocolRuleService;

import com.google.common.base.Functions;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose fields hold only injected collaborators, so every amount in a call lives in
 * locals and parameters. All money values are long integers of one unit.
 */
@Service
public class PriceSpreadFinanceServiceImpl implements PriceSpreadFinanceService {

    private static final Logger log = LoggerFactory.getLogger(PriceSpreadFinanceServiceImpl.class);

    @Resource
    private OrderMapper orderMapper;
    /**
     * Holds rule values stored per price spread: the pre-payment amount, the set of data values,
     * and the full rule rows looked up by spread id.
     */
    @Resource
    private OrderProductProtocolRuleMapper ruleMapper;
    @Resource
    private OrderPayReportMapper orderPayReportMapper;
    @Resource
    private OrderIncomeReportMapper orderIncomeReportMapper;
    @Resource
    private OrderRefundReportMapper orderRefundReportMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private OrderCourseScoreMapper scoreMapper;
    @Resource
    private ProductProtocolRuleService productProtocolRuleService;

    /**
     * Resolves the branch school of the user who created the spread; the result labels every
     * refund report row written in one call.
     */
    @Resource
    private ScrmProvideService scrmProvideService;

    /**
     * Gives the order's current rule id to currentRule, and is read and rewritten by
     * handleOrderProtocolRule.
     */
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;

    @Override
    public void handleRefundSuccessEvent(OrderRefundPriceSpread priceSpread,
            List<RefundPaymentDetail> refundPaymentDetails) {
        // Owed total after the refund is total plus stay fee minus the recorded price-spread
        // amount minus this refund. Example: total 10000, stay fee 500, price spread 1000, refund
        // 2000 gives 7500, which drives the fee split and the new pay report's should-pay amount.
        Order order = orderMapper.selectByPrimaryKey(priceSpread.getOrderId());
        //退差价后，订单应收费用总额
        long totalAmount = order.getTotalAmount() + order.getStayFee() - order.getPriceSpreadAmount() - priceSpread.getRefundAmount();
        //退差价后，订单学费和杂费
        FeeDto feeDto = getFeeAfterRefundPriceSpread(totalAmount, order.getProtocolCode(), priceSpread.getId());
        log.info("handleRefundSuccessEvent, orderNo:{}, totalAmount:{}, feeDto:{}", order.getOrderNo(), totalAmount, feeDto);
        //查询缴费流水
        OrderReportQuery orderReportQuery = new OrderReportQuery();
        // The query keeps only current rows with the "正确数据" remark for this biz and order. Both
        // lists are read here, before any handler runs, because the pay and income handlers mark
        // exactly these rows non-current.
        orderReportQuery.setBizId(order.getBizId());
        orderReportQuery.setOrderNo(order.getOrderNo());
        orderReportQuery.setIsCurrent(NumberUtils.INTEGER_ONE);
        orderReportQuery.setRemark("正确数据");
        List<OrderPayReport> orderPayReports = orderPayReportMapper.selectCurrentOrderPayReportRecords(orderReportQuery);
        List<OrderIncomeReport> orderIncomeReports = orderIncomeReportMapper.selectCurrentOrderIncomeReportRecords(orderReportQuery);
        //退差价退款流水处理
        handlePriceSpreadRefundReport(priceSpread, orderPayReports, orderIncomeReports, refundPaymentDetails, order);
        //订单缴费流水处理
        handleOrderPayReportAfterRefundPriceSpread(totalAmount, feeDto, priceSpread, orderPayReports, order);
        //订单结收入流水处理
        handleOrderIncomeReportByRefundPriceSpreadSuccess(totalAmount, feeDto, priceSpread, orderIncomeReports, order);
        //产品协议规则表历史数据处理
        log.info("protocolCode:{}, isDownPayProtocol:{}", priceSpread.getProtocolCode(),
                ProtocolCodeEnum.isDownPayProtocol(priceSpread.getProtocolCode()));
        // For down-payment protocols this branch only logs; no protocol rule data is changed by
        // this method.
        if (ProtocolCodeEnum.isDownPayProtocol(priceSpread.getProtocolCode())) {
            // 先交部分协议订单对应的现付金额或者预付金额修改为原来的金额，暂时不处理
            log.info("handleRefundSuccess  modify isDownPayProtocol : {}", order.getOrderNo());
        }
    }

    @Override
    public FeeDto getFeeAfterRefundPriceSpread(Long totalAmount, String protocolCode, Long priceSpreadId) {
        FeeDto feeDto = new FeeDto();
        // Non-protocol orders put the whole owed total into extra fee; tuition and promotion fee
        // are not set.
        if (ProtocolCodeEnum.F.name().equals(protocolCode)) {
            feeDto.setExtraFee(totalAmount);
            return feeDto;
        }
        // Down-payment protocols read the pre-payment stored for this spread; it becomes extra fee
        // and the rest tuition. Example: total 7500, pre-payment 2000 gives tuition 5500 and extra
        // 2000. A null or non-numeric stored value makes Long.valueOf throw.
        if (ProtocolCodeEnum.isDownPayProtocol(protocolCode)) {
            String dataValue = ruleMapper.selectPrePaymentAmountByPriceSpreadId(priceSpreadId);
            Long prePaymentAmount = Long.valueOf(dataValue);
            feeDto.setTuitionFee(totalAmount - prePaymentAmount);
            feeDto.setExtraFee(prePaymentAmount);
            return feeDto;
        }
        // Other protocols take the largest of the spread's rule data values as the tuition
        // ceiling; an empty set leaves it at 0, so the whole total becomes extra fee.
        Set<String> dataValues = ruleMapper.selectDataValuesByPriceSpreadId(priceSpreadId);
        long maxRefundAmount = 0L;
        for (String dataValue : dataValues) {
            long temp = Long.parseLong(dataValue);
            if (temp > maxRefundAmount) {
                maxRefundAmount = temp;
            }
        }
        // Example: ceiling 8000 over total 7500 gives tuition 7500 and promotion 500, with extra
        // fee not set here; ceiling 5000 gives tuition 5000 and extra 2500.
        if (maxRefundAmount > totalAmount) {
            //发生转化
            feeDto.setTuitionFee(totalAmount);
            feeDto.setPromotionFee(maxRefundAmount - totalAmount);
        }else {
            feeDto.setTuitionFee(maxRefundAmount);
            feeDto.setExtraFee(totalAmount - maxRefundAmount);
        }
        return feeDto;
    }

    /**
     * 处理退差价后退款流水
     * @param priceSpread
     * @param orderPayReports
     * @param orderIncomeReports
     * @param refundPaymentDetails
     * @param order
     */
    private void handlePriceSpreadRefundReport(OrderRefundPriceSpread priceSpread,
            List<OrderPayReport> orderPayReports, List<OrderIncomeReport> orderIncomeReports,
            List<RefundPaymentDetail> refundPaymentDetails, Order order) {
        //查询最新的缴费信息
        long totalPaidTuitionFee = orderPayReports.stream().mapToLong(OrderPayReport::getPaidTuitionFee).sum();
        // Paid tuition and paid extra are summed over every current pay report; these two pools
        // are used up detail by detail in the second split of the loop below.
        long totalPaidExtraFee = orderPayReports.stream().mapToLong(OrderPayReport::getPaidExtraFee).sum();
        // Untouched copies of the paid totals, because the originals are decremented inside the
        // loop while each row must record the totals as they were before the refund.
        long tmpPaidTuitionFee = totalPaidTuitionFee;
        long tmpPaidExtraFee = totalPaidExtraFee;
        //要退款给学员的金额
        long refund2StudentAmount = priceSpread.getRefundAmount();
        //结余金额就是总缴费金额 - 退款给学员金额
        long carriedAmount = totalPaidTuitionFee + totalPaidExtraFee - refund2StudentAmount;
        //查询已做收入记录表 计算各校区统计数据
        //最新的已做收入流水记录里沉淀的预付学费总额
        long totalCarriedTuitionFee = 0L;
        //最新的已做收入流水记录里沉淀的预付杂费总额
        long totalCarriedExtraFee = 0L;

        // With no current income rows the carried totals stay 0, so all paid money counts as
        // advance, not yet carried.
        if(CollectionUtils.isNotEmpty(orderIncomeReports)){
            totalCarriedTuitionFee = orderIncomeReports.stream().mapToLong(OrderIncomeReport::getCarriedTuitionFee).sum();
            totalCarriedExtraFee = orderIncomeReports.stream().mapToLong(OrderIncomeReport::getCarriedExtraFee).sum();
        }
        // Advance is paid minus carried per fee kind. Example: paid tuition 6000 with 2000 carried
        // gives 4000 advance tuition.
        long advanceTuitionFee = totalPaidTuitionFee - totalCarriedTuitionFee;
        long advanceExtraFee = totalPaidExtraFee - totalCarriedExtraFee;
        OrgRespDto orgRespDto = scrmProvideService.getBranchSchoolIdByUserId(priceSpread.getCreateBy());
        // Whatever was paid and not refunded is added to the caller's detail list as a "结余" entry,
        // so it also gets a refund row. Example: paid 9000, refund 2000 adds a 7000 entry after
        // the real channels.
        if (carriedAmount > 0L) {
            RefundPaymentDetail carryPaymentDetail = new RefundPaymentDetail();
            carryPaymentDetail.setRefundAmount(carriedAmount);
            carryPaymentDetail.setChannelTypeName("结余");
            refundPaymentDetails.add(carryPaymentDetail);
        }

        // One refund row per detail. The advance, carried and paid pools are shared across
        // iterations, so each detail only draws what earlier details left.
        for (RefundPaymentDetail refundPaymentDetail : refundPaymentDetails) {
            // The property filler sets the shared fields and zeroes all four red-dashed fields
            // first. It uses the first current pay report, so at least one must exist.
            OrderRefundReport orderRefundReport = new OrderRefundReport();
            //设置orderRefundReport的其他值
            paddingRefundReportProperty(order, orderRefundReport, refundPaymentDetail, priceSpread, orderPayReports.get(0), tmpPaidTuitionFee, tmpPaidExtraFee, orgRespDto);
            // First split: the detail amount is taken from advance tuition, then advance extra,
            // then carried tuition, then carried extra. Example: detail 3000 with advance tuition
            // 4000 records 3000 red-dashed advance tuition and leaves 1000 for the next detail.
            long realRefundAmount = refundPaymentDetail.getRefundAmount();
            //先减预付学费
            if (realRefundAmount >= advanceTuitionFee) {
                realRefundAmount -= advanceTuitionFee;
                orderRefundReport.setRedDashedAdvanceTuitionFee(advanceTuitionFee);
                advanceTuitionFee = 0L;
            } else {
                advanceTuitionFee -= realRefundAmount;
                orderRefundReport.setRedDashedAdvanceTuitionFee(realRefundAmount);
                realRefundAmount = 0L;
            }
            //再减预付杂费
            if (realRefundAmount > 0 && advanceExtraFee > 0) {
                if (realRefundAmount >= advanceExtraFee) {
                    realRefundAmount -= advanceExtraFee;
                    orderRefundReport.setRedDashedAdvanceExtraFee(advanceExtraFee);
                    advanceExtraFee = 0L;
                } else {
                    advanceExtraFee -= realRefundAmount;
                    orderRefundReport.setRedDashedAdvanceExtraFee(realRefundAmount);
                    realRefundAmount = 0L;
                }
            }
            //再减沉淀学费
            if (realRefundAmount > 0 && totalCarriedTuitionFee > 0) {
                if (realRefundAmount >= totalCarriedTuitionFee) {
                    realRefundAmount -= totalCarriedTuitionFee;
                    orderRefundReport.setRedDashedTuitionFee(totalCarriedTuitionFee);
                    totalCarriedTuitionFee = 0L;
                } else {
                    totalCarriedTuitionFee -= realRefundAmount;
                    orderRefundReport.setRedDashedTuitionFee(realRefundAmount);
                    realRefundAmount = 0L;
                }
            }
            //再减沉淀杂费
            if (realRefundAmount > 0 && totalCarriedExtraFee > 0) {
                if (realRefundAmount >= totalCarriedExtraFee) {
                    orderRefundReport.setRedDashedExtraFee(totalCarriedExtraFee);
                    totalCarriedExtraFee = 0L;
                } else {
                    totalCarriedExtraFee -= realRefundAmount;
                    orderRefundReport.setRedDashedExtraFee(realRefundAmount);
                }
            }
            //退款流水金额
            orderRefundReport.setPromotionFee(NumberUtils.LONG_ZERO);
            // Second split, independent of the first: the full detail amount is charged against
            // paid tuition, then paid extra. Example: paid tuition 6000, paid extra 3000, details
            // 2000 then 7000 give refund tuition 2000, then tuition 4000 with extra 3000.
            realRefundAmount = refundPaymentDetail.getRefundAmount();
            //减总缴费学费
            if (realRefundAmount >= totalPaidTuitionFee) {
                realRefundAmount -= totalPaidTuitionFee;
                orderRefundReport.setRefundTuitionFee(totalPaidTuitionFee);
                totalPaidTuitionFee = 0L;
            } else {
                totalPaidTuitionFee -= realRefundAmount;
                orderRefundReport.setRefundTuitionFee(realRefundAmount);
                realRefundAmount = 0L;
            }
            //减总缴费杂费
            if (realRefundAmount >= totalPaidExtraFee) {
                orderRefundReport.setRefundExtraFee(totalPaidExtraFee);
                totalPaidExtraFee = 0L;
            } else {
                totalPaidExtraFee -= realRefundAmount;
                orderRefundReport.setRefundExtraFee(realRefundAmount);
            }
            orderRefundReportMapper.insert(orderRefundReport);
        }
    }

    /**
     * 处理退差价后缴费流水
     * @param totalAmount
     * @param feeDto
     * @param priceSpread
     * @param orderPayReports
     * @param order
     */
    private void handleOrderPayReportAfterRefundPriceSpread(Long totalAmount, FeeDto feeDto,
            OrderRefundPriceSpread priceSpread, List<OrderPayReport> orderPayReports, Order order) {

        //将所有的当前流水，都修改为非当前
        Set<Long> payReportIds = orderPayReports.stream().map(OrderPayReport::getId).collect(Collectors.toSet());
        // Every current pay row is marked non-current before anything else. If the carried amount
        // later proves to be zero or less, no replacement row is inserted, and the order is left
        // with no current pay report.
        orderPayReportMapper.updateIsCurrentByIds(NumberUtils.INTEGER_ZERO, payReportIds);

        long tuitionFee;
        long extraFee;
        //为非协议订单，直接处理抵扣
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
            tuitionFee = NumberUtils.LONG_ZERO;
            extraFee = feeDto.getExtraFee() - order.getDiscountAmount();
        } else {
            //抵扣金额大于学费，不足的抵在杂费上
            if (order.getDiscountAmount() > feeDto.getTuitionFee()) {
                tuitionFee = NumberUtils.LONG_ZERO;
                extraFee = feeDto.getExtraFee() + feeDto.getTuitionFee() - order.getDiscountAmount();
            } else {
                //全部抵扣到学费上
                tuitionFee = feeDto.getTuitionFee() - order.getDiscountAmount();
                extraFee = feeDto.getExtraFee();
            }
        }
        //选一条最老的缴费流水
        OrderPayReport oldPayReport = orderPayReports.get(0);
        // The new row starts as a copy of the first current pay report. Its id is cleared, and its
        // fee, transfer, origin-order and channel fields are overridden so it stands for the "结余"
        // carry-over.
        OrderPayReport orderPayReport = new OrderPayReport();
        BeanUtils.copyProperties(oldPayReport, orderPayReport);

        orderPayReport.setId(null);
        orderPayReport.setTuitionFee(tuitionFee);
        orderPayReport.setExtraFee(extraFee);
        orderPayReport.setIsTransferEntry(NumberUtils.INTEGER_ZERO);
        orderPayReport.setOriginOrderNo(order.getOrderNo());
        orderPayReport.setPayChannelName("结余");
        //沉淀金额为实际缴费金额 - 退款金额
        long carriedAmount = order.getPaidAmount() - order.getPriceSpreadAmount() - priceSpread.getRefundAmount();
        // Carried amount is paid minus the recorded price spread minus this refund. Example: paid
        // 9000, spread 0, refund 2000 gives 7000.
        if(carriedAmount <= 0){
            log.info("订单orderNo:{}退差价后结余的金额为0", order.getOrderNo());
            //不用插入新的缴费流水
            return;
        }
        orderPayReport.setPaidAmount(carriedAmount);
        orderPayReport.setPayTime(new Date());
        orderPayReport.setRemark("正确数据");
        orderPayReport.setIsCurrent(NumberUtils.INTEGER_ONE);
        //基本这里的实际金额是大于杂费，实际拆分为 实际杂费和学费部分
        if (carriedAmount >= extraFee) {
            // Extra fee is filled first and the rest counts as paid tuition. Example: carry 7000
            // with extra 2000 gives paid extra 2000 and paid tuition 5000; carry 1500 with extra
            // 2000 takes the else branch and books 1500 as extra.
            orderPayReport.setPaidExtraFee(extraFee);
            orderPayReport.setPaidTuitionFee(carriedAmount - extraFee);
        } else {
            //为了兼容数据，全部沉淀为杂费
            orderPayReport.setPaidExtraFee(carriedAmount);
            orderPayReport.setPaidTuitionFee(NumberUtils.LONG_ZERO);
        }
        // Should-pay is the owed total less the discount, e.g. 7500 minus 1000 gives 6500.
        orderPayReport.setShouldPayAmount(totalAmount - order.getDiscountAmount());
        orderPayReportMapper.insert(orderPayReport);
    }

    /**
     * Fills the fields every refund row shares. paidTuitionFee and paidExtraFee are the pre-loop
     * totals. Refund amount is paid minus the recorded price spread, while real refund amount is
     * this detail's share. Carried fees are always 0 on refund rows.
     */
    private void paddingRefundReportProperty(Order order, OrderRefundReport orderRefundReport,
            RefundPaymentDetail refundPaymentDetail, OrderRefundPriceSpread priceSpread,
            OrderPayReport payReport,
            Long paidTuitionFee, Long paidExtraFee, OrgRespDto orgRespDto) {
        orderRefundReport.setBizId(order.getBizId());
        orderRefundReport.setCorpId(order.getCorpId());
        orderRefundReport.setOrderNo(order.getOrderNo());
        orderRefundReport.setOrderRefundNo(priceSpread.getRefundNo());
        orderRefundReport.setBizUnitCode(payReport.getBizUnitCode());
        orderRefundReport.setStudentId(order.getStudentId());
        orderRefundReport.setTuitionFee(payReport.getTuitionFee());
        orderRefundReport.setExtraFee(payReport.getExtraFee());
        orderRefundReport.setPaidTuitionFee(paidTuitionFee);
        orderRefundReport.setPaidExtraFee(paidExtraFee);
        orderRefundReport.setIsTransferRefund(NumberUtils.INTEGER_ZERO);
        orderRefundReport.setRefundWay(priceSpread.getRefundWay());
        orderRefundReport.setRealRefundAmount(refundPaymentDetail.getRefundAmount());
        //应该是真实缴费金额
        orderRefundReport.setRefundAmount(order.getPaidAmount() - order.getPriceSpreadAmount());
        orderRefundReport.setRefundChannelName(refundPaymentDetail.getChannelTypeName());
        orderRefundReport.setNewOrderNo("");
        // Only the synthetic "结余" row points back to the same order as its new order; rows for
        // real channels keep an empty string.
        if("结余".equals(refundPaymentDetail.getChannelTypeName())){
            orderRefundReport.setNewOrderNo(order.getOrderNo());
        }
        //退款不设置沉淀金额
        orderRefundReport.setCarriedTuitionFee(NumberUtils.LONG_ZERO);
        orderRefundReport.setCarriedExtraFee(NumberUtils.LONG_ZERO);
        orderRefundReport.setProtocolCode(order.getProtocolCode());
        orderRefundReport.setSalesId(order.getSalesId());
        orderRefundReport.setSalesBranchSchoolId(order.getSalesNodeId());
        orderRefundReport.setSalesBranchSchoolName(order.getSalesNodeName());
        // When the creator's branch school cannot be resolved, the row gets id 0 and an empty
        // name.
        if (orgRespDto != null) {
            orderRefundReport.setRefundBranchSchoolId(orgRespDto.getId());
            orderRefundReport.setRefundBranchSchoolName(orgRespDto.getName());
        } else {
            orderRefundReport.setRefundBranchSchoolId(NumberUtils.LONG_ZERO);
            orderRefundReport.setRefundBranchSchoolName("");
        }
        orderRefundReport.setEntryBranchSchoolId(order.getEntryNodeId());
        orderRefundReport.setEntryBranchSchoolName(order.getEntryNodeName());
        orderRefundReport.setPerformanceSchoolId(order.getPerformanceNodeId());
        orderRefundReport.setPerformanceSchoolName(order.getPerformanceNodeName());
        orderRefundReport.setRefundType(RefundTypeEnum.PRICE_SPREAD.getValue());
        orderRefundReport.setRemark("正确数据");
        orderRefundReport.setRefundTime(new Date());
        orderRefundReport.setCreateTime(new Date());

        // The red-dashed fields start at 0 because the caller sets only those its allocation
        // reaches for this detail.
        orderRefundReport.setRedDashedExtraFee(NumberUtils.LONG_ZERO);
        orderRefundReport.setRedDashedTuitionFee(NumberUtils.LONG_ZERO);
        orderRefundReport.setRedDashedAdvanceExtraFee(NumberUtils.LONG_ZERO);
        orderRefundReport.setRedDashedAdvanceTuitionFee(NumberUtils.LONG_ZERO);
    }

    /**
     * 退差价退款成功处理订单收入流水
     * @param totalAmount
     * @param feeDto
     * @param priceSpread
     * @param orderIncomeReports
     * @param order
     */
    private void handleOrderIncomeReportByRefundPriceSpreadSuccess(Long totalAmount, FeeDto feeDto,
            OrderRefundPriceSpread priceSpread, List<OrderIncomeReport> orderIncomeReports, Order order) {
        //1.更新结收入流水表记录
        if(CollectionUtils.isNotEmpty(orderIncomeReports)){
            //将结收入流水全部置为非当前
            Set<Long> incomeReportIds = orderIncomeReports.stream().map(OrderIncomeReport::getId).collect(Collectors.toSet());
            // Earlier current income rows are marked non-current first; with no rows there are no
            // ids to update, so the call is skipped.
            orderIncomeReportMapper.updateIsCurrentByIds(NumberUtils.INTEGER_ZERO, incomeReportIds);
        }

        // The order's course is loaded once and passed to both handlers, which read its id and end
        // date.
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        //2.处理订单收入流水
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
            // Non-protocol orders carry everything as extra fee; protocol orders follow score and
            // rule logic.
            handleNoneProtocolOrderIncomeReport(order, orderCourse, priceSpread);
        }else {
            handleProtocolOrderIncomeReport(feeDto,order,orderCourse, priceSpread);
        }
    }

    /**
     * Non-protocol carry. A course that has not ended is set to NOT_CARRY and gets no income row.
     * An ended course is CARRIED_OVER only when the order is fully paid. Remaining paid money is
     * booked entirely as extra fee.
     */
    private void handleNoneProtocolOrderIncomeReport(Order order, OrderCourse orderCourse, OrderRefundPriceSpread priceSpread) {
        int carryStatus = CarryStatusEnum.NOT_CARRY.getValue();
        Set<Long> orderCourseIds = Sets.newHashSet(orderCourse.getId());
        Date courseEndDate = orderCourse.getCourseEndDate();
        // Compared against wall-clock time, so the same data can take either branch depending on
        // when the refund succeeds.
        if (courseEndDate.getTime() > System.currentTimeMillis()) {
            orderCourseMapper.updateCarryStatusByIds(carryStatus, orderCourseIds);
            log.info("订单orderNo:{}的结课时间大于当前时间，不用结转", order.getOrderNo());
            return;
        }
        //已结课 直接全部计算为杂费
        long tuitionFee = NumberUtils.LONG_ZERO;
        // Remaining paid money after the spread and this refund, as in the pay report handler.
        long paidAmount = order.getPaidAmount() - order.getPriceSpreadAmount() - priceSpread.getRefundAmount();
        if (PayStatusEnum.PAID.getValue() == order.getPayStatus()) {
            carryStatus = CarryStatusEnum.CARRIED_OVER.getValue();
        } else {
            carryStatus = CarryStatusEnum.NOT_CARRY.getValue();
        }
        orderCourseMapper.updateCarryStatusByIds(carryStatus, orderCourseIds);
        // Only exactly zero is skipped; a negative amount still reaches addSaveIncomeReport, which
        // stores it as 0.
        if(paidAmount == 0){
            return;
        }
        addSaveIncomeReport(order, orderCourse, tuitionFee, paidAmount);
    }

    private void handleProtocolOrderIncomeReport(FeeDto feeDto, Order order, OrderCourse orderCourse,
            OrderRefundPriceSpread priceSpread) {
        ProductProtocolRuleRespDto ruleRespDto;
        int carryStatus = CarryStatusEnum.NOT_CARRY.getValue();
        Set<Long> orderCourseIds = Sets.newHashSet(orderCourse.getId());
        long canCarryTuitionFee = NumberUtils.LONG_ZERO;
        long canCarryExtraFee = NumberUtils.LONG_ZERO;
        long paidAmount = order.getPaidAmount() - order.getPriceSpreadAmount() - priceSpread.getRefundAmount();
        long extraFee;
        // Discount handling mirrors the pay report handler. That handler tests with >, this one
        // with >=, but at equality both keep extra unchanged. Example: tuition 5500, extra 2000,
        // discount 6000 gives extra 1500.
        if (ProtocolCodeEnum.F.name().equals(order.getProtocolCode())) {
           extraFee = feeDto.getExtraFee() - order.getDiscountAmount();
        }else {
            //先抵扣到学费上，不足的抵到杂费 如果是杂费 不用管直接全部抵消
            if (order.getDiscountAmount() >= feeDto.getTuitionFee()) {
                extraFee = feeDto.getExtraFee() + feeDto.getTuitionFee() - order.getDiscountAmount();
            }else{
                //只抵了学费
                extraFee = feeDto.getExtraFee();
            }
        }
        // Whether an approved score exists chooses between carrying extra fee only and following
        // the product protocol rule.
        OrderCourseScore orderCourseScore = scoreMapper.selectByOrderIdAndApproveStatus(order.getCorpId(),
                order.getId(), ApproveStatusEnum.PASSED.getValue());
        // No approved score: if the course has not ended, it is set to NOT_CARRY and no row is
        // written. Otherwise extra is carried up to the paid amount. Example: paid 7000, extra
        // 2000 carries 2000 with status CARRIED_EXTRA_FEE; paid 1500 carries 1500 and stays
        // NOT_CARRY.
        if (orderCourseScore == null) {
            //没有成绩，就直接全部计算为杂费
            log.info("订单orderNo:{}不存在审批通过的成绩", order.getOrderNo());
            if (orderCourse.getCourseEndDate().getTime() > System.currentTimeMillis()) {
                log.info("订单orderNo:{}的结课时间大于当前时间，放弃结转杂费", order.getOrderNo());
                orderCourseMapper.updateCarryStatusByIds(carryStatus, orderCourseIds);
                return;
            }

            if (paidAmount > extraFee) {
                canCarryExtraFee = extraFee;
                carryStatus = CarryStatusEnum.CARRIED_EXTRA_FEE.getValue();
            } else{
                canCarryExtraFee = paidAmount;
            }
            orderCourseMapper.updateCarryStatusByIds(carryStatus, orderCourseIds);
            //记录结转流水
            addSaveIncomeReport(order, orderCourse, canCarryTuitionFee, canCarryExtraFee);
        } else {
            //有成绩，看产品协议
            ruleRespDto = currentRule(order, priceSpread.getId());
            // With a score, only the settle and paymentRemain actions write anything. Other
            // actions leave carry status unchanged and insert no income row, although the earlier
            // rows are already non-current.
            log.info("orderNo:{}, ruleRespDto:{}", order.getOrderNo(), ruleRespDto);
            //按成绩结转
            if (ActionEnum.settle.name().equals(ruleRespDto.getAction())
                    || ActionEnum.paymentRemain.name().equals(ruleRespDto.getAction())) {
                // Fully paid orders carry everything: tuition is paid minus extra. Example: paid
                // 7000, extra 2000 gives 5000 tuition and 2000 extra. When paid is below extra,
                // the negative tuition is stored as 0.
                if (PayStatusEnum.PAID.getValue() == order.getPayStatus()) {
                    carryStatus = CarryStatusEnum.CARRIED_OVER.getValue();
                    canCarryTuitionFee = paidAmount - extraFee;
                    canCarryExtraFee = extraFee;
                } else {
                    // A partly paid order carries tuition only when paid exceeds extra; otherwise
                    // only the paid amount is carried, as extra.
                    if (paidAmount > extraFee) {
                        canCarryExtraFee = extraFee;
                        canCarryTuitionFee = paidAmount - extraFee;
                        carryStatus = CarryStatusEnum.CARRIED_EXTRA_FEE.getValue();
                    } else {
                        canCarryExtraFee = paidAmount;
                        carryStatus = CarryStatusEnum.NOT_CARRY.ordinal();
                    }
                }
                orderCourseMapper.updateCarryStatusByIds(carryStatus, orderCourseIds);
                // Unlike the no-score path, a zero or negative remainder writes no income row
                // here.
                if(paidAmount > 0){
                    addSaveIncomeReport(order, orderCourse, canCarryTuitionFee, canCarryExtraFee);
                }
            }
        }
    }

    /**
     * Builds one current income row from the order and its course. Negative fee arguments are
     * stored as 0. Create time and business time share one timestamp, and the rule type marks the
     * row as produced by a price spread.
     */
    private void addSaveIncomeReport(Order order, OrderCourse orderCourse, long tuitionFee, long extraFee) {
        OrderIncomeReport orderIncomeReport = new OrderIncomeReport();
        orderIncomeReport.setBizId(order.getBizId());
        orderIncomeReport.setCorpId(order.getCorpId());
        orderIncomeReport.setOrderId(order.getId());
        orderIncomeReport.setOrderNo(order.getOrderNo());
        orderIncomeReport.setBizUnitCode(orderCourse.getBizUnitCode());
        orderIncomeReport.setStudentId(order.getStudentId());
        orderIncomeReport.setCourseId(orderCourse.getCourseId());
        orderIncomeReport.setOrderCourseId(orderCourse.getId());
        orderIncomeReport.setSalesId(order.getSalesId());
        orderIncomeReport.setSalesBranchSchoolId(order.getSalesNodeId());
        orderIncomeReport.setSalesBranchSchoolName(order.getSalesNodeName());
        orderIncomeReport.setEntryBranchSchoolId(order.getEntryNodeId());
        orderIncomeReport.setEntryBranchSchoolName(order.getEntryNodeName());
        orderIncomeReport.setPerformanceSchoolId(order.getPerformanceNodeId());
        orderIncomeReport.setPerformanceSchoolName(order.getPerformanceNodeName());
        orderIncomeReport.setCarriedTuitionFee(tuitionFee >= 0 ? tuitionFee : 0);
        orderIncomeReport.setCarriedExtraFee(extraFee >= 0 ? extraFee : 0);
        orderIncomeReport.setProtocolCode(order.getProtocolCode());
        orderIncomeReport.setDataType(NumberUtils.INTEGER_ONE);
        orderIncomeReport.setCourseEndDate(orderCourse.getCourseEndDate());
        orderIncomeReport.setRuleType(RuleTypeEnum.PRICE_SPREAD.getValue());
        Date curDate = new Date();
        orderIncomeReport.setCreateTime(curDate);
        orderIncomeReport.setBusinessDataTime(curDate);
        orderIncomeReport.setRemark("正确数据");
        orderIncomeReport.setIsCurrent(NumberUtils.INTEGER_ONE);
        orderIncomeReportMapper.insert(orderIncomeReport);
    }

    /**
     * Fetches the product rule detail for the order's current rule id. If this spread stored a
     * rule row for that same rule id, the detail's amount is replaced by that row's data value.
     * Example: detail id 42 and a spread row for rule 42 holding 3000 set amount to 3000.
     */
    private ProductProtocolRuleRespDto currentRule(Order order, Long priceSpreadId) {
        OrderProtocolRule opr = orderProtocolRuleMapper.selectByOrderId(order.getCorpId(), order.getId());
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        ProductProtocolRuleRespDto productProtocolRuleRespDto = productProtocolRuleService
                .detail(order.getCorpId(), orderCourse.getProductId(), order.getProtocolCode(), opr.getCurrentRuleId());
        //如果有差价，使用差价后的金额来替换
        List<OrderProductProtocolRule> rules = ruleMapper.selectListByPriceSpreadId(priceSpreadId);
        log.info("订单orderNo:{}，priceSpreadId:{}, rules:{}", order.getOrderNo(), priceSpreadId, rules);
        // With no spread rule rows, the product rule detail is returned unchanged.
        if (CollectionUtils.isEmpty(rules)) {
            return productProtocolRuleRespDto;
        }
        // Collectors.toMap throws IllegalStateException on a repeated key, so each protocolRuleId
        // may appear only once among the spread's rows.
        Map<Long, OrderProductProtocolRule> protocolRuleId2RuleMap = rules.stream()
                .collect(Collectors.toMap(OrderProductProtocolRule::getProtocolRuleId, Functions.identity()));
        if (protocolRuleId2RuleMap.containsKey(productProtocolRuleRespDto.getId())) {
            productProtocolRuleRespDto.setAmount(Long.parseLong(protocolRuleId2RuleMap.get(productProtocolRuleRespDto.getId()).getDataValue()));
        }
        return productProtocolRuleRespDto;
    }

    /**
     * 处理订单产品协议规则历史数据
     */
    private void handleOrderProtocolRule(OrderRefundPriceSpread priceSpread) {
        // Reloads the order and compares the money still paid after this refund with the spread's
        // stored pre-payment. Below it, the downPaid and actionFinished flags are cleared and the
        // whole rule row is written back. Example: paid 1500 against 2000 clears both; 2000 leaves
        // the row untouched.
        log.info("handleOrderProtocolRule, refundNo:{}", priceSpread.getRefundNo());
        Order order = orderMapper.selectByPrimaryKey(priceSpread.getOrderId());
        OrderProtocolRule orderProtocolRule = orderProtocolRuleMapper.selectByOrderId(order.getCorpId(), order.getId());
        //已支付金额是否大于等于之前先交部分
        long paidAmount = order.getPaidAmount() - order.getPriceSpreadAmount() - priceSpread.getRefundAmount();
        //先交部分金额 取对应价格
        String dataValue = ruleMapper.selectPrePaymentAmountByPriceSpreadId(priceSpread.getId());
        long prepaymentAmount = Long.parseLong(dataValue);
        log.info("订单orderNo:{}，已支付金额：{}，先交部分金额：{}", order.getOrderNo(), paidAmount, prepaymentAmount);
        if(paidAmount >= prepaymentAmount){
            return;
        }
        orderProtocolRule.setDownPaid(false);
        orderProtocolRule.setActionFinished(false);
        orderProtocolRuleMapper.updateByPrimaryKey(orderProtocolRule);
    }
}
