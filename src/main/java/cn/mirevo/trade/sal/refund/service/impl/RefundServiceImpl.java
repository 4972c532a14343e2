/*
 * Builds refund list rows for a set of business refund numbers, each of which points at one of
 * four kinds of refund record. refundList splits each number into a kind prefix and a record
 * number, runs one batch query per kind, and collects the student and creator ids of every record
 * it finds. Those ids are then resolved with one student query and one name-service call.
 * buildRefundList walks the input set again, picks each entry's record by prefix, and passes it to
 * the matching fill method, which copies order, account, amount and time fields into the response.
 * Student and operator names are added last, and any lookup that finds nothing leaves its fields
 * unset.
 */
package cn.mirevo.trade.sal.refund.service.impl;

import cn.mirevo.trade.common.enums.AccountTypeEnum;
import cn.mirevo.trade.common.enums.RefundPaymentBusinessTypeEnum;
import cn.mirevo.trade.common.enums.RefundWayEnum;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;
import cn.mirevo.trade.dal.adjust.mapper.AdjustRecordMapper;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.refund.entity.OrderForDiscountRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.entity.OrderRefundPriceSpread;
import cn.mirevo.trade.dal.refund.mapper.OrderForDiscountRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundPriceSpreadMapper;
import cn.mirevo.trade.dto.RefundListRespDto;
import cn.mirevo.trade.enums.OrderTypeEnum;
import cn.mirevo.trade.enums.RefundTypeEnum;
import cn.mirevo.trade.service.RefundService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.scrm.common.service.ScrmUserService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RefundServiceImpl implements RefundService {

    /**
     * The four refund mappers each serve one refund kind, while studentMapper and scrmUserService
     * are shared by all kinds for the name lookups.
     */
    @Resource
    private OrderRefundMapper orderRefundMapper;
    @Resource
    private OrderForDiscountRefundMapper orderForDiscountRefundMapper;
    @Resource
    private StudentMapper studentMapper;

    @Resource
    private OrderRefundPriceSpreadMapper priceSpreadMapper;
    @Resource
    private AdjustRecordMapper adjustRecordMapper;
    /**
     * A remote name lookup whose exceptions refundList catches, so a failure only leaves operator
     * names empty.
     */
    @Resource
    private ScrmUserService scrmUserService;

    
    /**
     * Returns an empty list when the input is empty or no record of any kind is found; otherwise
     * it returns exactly one response per input entry, including entries that could not be parsed
     * or matched.
     */
    @Override
    public List<RefundListRespDto> refundList(Set<String> bizRefundNos) {
        log.info("refundList,bizRefundNos:{}", bizRefundNos);
        if (CollectionUtils.isEmpty(bizRefundNos)) {
            return Collections.emptyList();
        }

        // These sets hold the parsed record numbers, deduplicated so each mapper receives each
        // number once.
        Set<String> discountRefundNos = Sets.newHashSet();
        Set<String> orderRefundNos = Sets.newHashSet();
        Set<String> priceSpreadRefundNos = Sets.newHashSet();
        Set<String> adjustNos = Sets.newHashSet();

        // Holds the parsed record number for each input entry; entries that fail parsing are
        // absent, and buildRefundList uses that absence to return them as bare responses.
        Map<String, String> bizRefundNo2RefundNoMap = Maps.newHashMapWithExpectedSize(bizRefundNos.size());

        // 1、用refundNo查询订单退款表
        // 2、用studentId批量查询学生表
        for (String bizRefundNo : bizRefundNos) {
            if (StringUtils.isBlank(bizRefundNo)) {
                continue;
            }
            // Only the second segment is used, so "A_B_C" yields "B". The kind is tested with
            // startsWith on the whole string, not on arr[0]. String.split drops trailing empty
            // strings, so "A_" gives one element and is skipped.
            String[] arr = bizRefundNo.split("_");
            if (arr.length < 2) {
                continue;
            }
            String refundNo = arr[1];
            bizRefundNo2RefundNoMap.put(bizRefundNo, refundNo);

            // The first matching mark wins. An entry matching no mark still gets its record number
            // in the map but is queried nowhere, so its response carries only the two numbers.
            if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark())) {
                discountRefundNos.add(refundNo);
            } else if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark())) {
                orderRefundNos.add(refundNo);
            } else if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark())) {
                priceSpreadRefundNos.add(refundNo);
            } else if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark())) {
                adjustNos.add(refundNo);
            }
        }

        // Ids from all four kinds are gathered here so students and names are fetched with one
        // call each instead of once per kind.
        Set<Long> studentIds = Sets.newHashSet();
        Set<Long> creatorIds = Sets.newHashSet();
        // A list or map stays null when its kind had no entries or the query returned no rows;
        // buildRefundList treats a null map as "not found" through MapUtils.isEmpty.
        List<OrderRefund> orderRefunds = null;
        List<OrderForDiscountRefund> discountRefunds = null;
        List<OrderRefundPriceSpread> priceSpreads = null;
        List<AdjustRecord> adjustRecords = null;
        Map<String, OrderRefund> orderRefundMap = null;
        Map<String, OrderForDiscountRefund> discountRefundMap = null;
        Map<String, OrderRefundPriceSpread> priceSpreadMap = null;
        Map<String, AdjustRecord> adjustRecordMap = null;
        if (!orderRefundNos.isEmpty()) {
            orderRefunds = orderRefundMapper.queryListByRefundNos(orderRefundNos);
            if (CollectionUtils.isNotEmpty(orderRefunds)) {
                studentIds.addAll(orderRefunds.stream().map(OrderRefund::getStudentId)
                        .collect(Collectors.toSet()));
                creatorIds.addAll(orderRefunds.stream().map(OrderRefund::getCreateBy)
                        .collect(Collectors.toSet()));
                // Collectors.toMap throws IllegalStateException if the query returns two rows with
                // the same refund number; the same holds for the other three kinds and for student
                // ids.
                orderRefundMap = orderRefunds.stream()
                        .collect(Collectors.toMap(OrderRefund::getRefundNo, Functions.identity()));
            }
        }
        if (!discountRefundNos.isEmpty()) {
            discountRefunds = orderForDiscountRefundMapper.queryListByCorpIdAndRefundNos(discountRefundNos);
            if (CollectionUtils.isNotEmpty(discountRefunds)) {
                studentIds.addAll(discountRefunds.stream().map(OrderForDiscountRefund::getStudentId)
                        .collect(Collectors.toSet()));
                creatorIds.addAll(discountRefunds.stream().map(OrderForDiscountRefund::getCreateBy)
                        .collect(Collectors.toSet()));
                discountRefundMap = discountRefunds.stream()
                        .collect(Collectors.toMap(OrderForDiscountRefund::getRefundNo, Functions.identity()));
            }
        }
        if (!priceSpreadRefundNos.isEmpty()) {
            priceSpreads = priceSpreadMapper.selectByRefundNos(priceSpreadRefundNos);
            if (CollectionUtils.isNotEmpty(priceSpreads)) {
                studentIds.addAll(priceSpreads.stream().map(OrderRefundPriceSpread::getStudentId)
                        .collect(Collectors.toSet()));
                creatorIds.addAll(priceSpreads.stream().map(OrderRefundPriceSpread::getCreateBy)
                        .collect(Collectors.toSet()));
                priceSpreadMap = priceSpreads.stream()
                        .collect(Collectors.toMap(OrderRefundPriceSpread::getRefundNo, Functions.identity()));
            }
        }

        if (!adjustNos.isEmpty()) {
            adjustRecords = adjustRecordMapper.selectByAdjustNos(adjustNos);
            if (CollectionUtils.isNotEmpty(adjustRecords)) {
                studentIds.addAll(adjustRecords.stream().map(AdjustRecord::getStudentId)
                        .collect(Collectors.toSet()));
                creatorIds.addAll(adjustRecords.stream().map(AdjustRecord::getCreateBy)
                        .collect(Collectors.toSet()));
                // Adjust records are keyed by adjustNo, which is matched against the number parsed
                // from the business refund number.
                adjustRecordMap = adjustRecords.stream()
                        .collect(Collectors.toMap(AdjustRecord::getAdjustNo, Functions.identity()));
            }
        }
        // When no kind found anything, the method returns an empty list rather than bare
        // responses. Once any single record is found, every input entry gets a response.
        if (CollectionUtils.isEmpty(orderRefunds) && CollectionUtils.isEmpty(discountRefunds)
                && CollectionUtils.isEmpty(priceSpreads)
                && CollectionUtils.isEmpty(adjustRecords)) {
            return Collections.emptyList();
        }

        // studentIds may contain ids from every kind; a student missing from the result simply
        // leaves that row's name and mobile unset.
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentId2StudentMap = students.stream()
                .collect(Collectors.toMap(Student::getId, Functions.identity()));

        Map<Long, String> userId2NameMap = null;
        // A failure of the name service is logged and swallowed, leaving userId2NameMap null, so
        // buildRefundList skips operator names for every row.
        try {
            userId2NameMap = scrmUserService.getNameByIds(creatorIds);
        } catch (Exception ex) {
            log.error("调用scrm getNameByIds接口发生异常:", ex);
        }
        return buildRefundList(bizRefundNos, bizRefundNo2RefundNoMap, orderRefundMap, discountRefundMap,
                studentId2StudentMap, userId2NameMap, priceSpreadMap, adjustRecordMap);
    }

    /**
     * Iterates the input set rather than the parsed map, so the output has one entry per input and
     * follows the set's iteration order. Each of the four record maps may be null.
     */
    private List<RefundListRespDto> buildRefundList(Set<String> bizRefundNos,
                                                    Map<String, String> bizRefundNo2RefundNoMap,
                                                    Map<String, OrderRefund> orderRefundMap,
                                                    Map<String, OrderForDiscountRefund> discountRefundMap,
                                                    Map<Long, Student> studentId2StudentMap,
                                                    Map<Long, String> userId2NameMap,
                                                    Map<String, OrderRefundPriceSpread> priceSpreadMap,
                                                    Map<String, AdjustRecord> adjustRecordMap) {
        List<RefundListRespDto> respDtos = Lists.newArrayListWithCapacity(bizRefundNos.size());

        for (String bizRefundNo : bizRefundNos) {
            Long studentId = null;
            Long creatorId = null;
            RefundListRespDto refundListRespDto = new RefundListRespDto();
            // The response is added before any continue, so every skipped entry still yields a
            // response with at least bizRefundNo set.
            respDtos.add(refundListRespDto);
            refundListRespDto.setBizRefundNo(bizRefundNo);
            // Entries dropped during parsing stop here with only bizRefundNo filled; parsed
            // entries also get refundNo before their kind is checked.
            if (MapUtils.isEmpty(bizRefundNo2RefundNoMap)
                    || !bizRefundNo2RefundNoMap.containsKey(bizRefundNo)) {
                continue;
            }
            String refundNo = bizRefundNo2RefundNoMap.get(bizRefundNo);
            refundListRespDto.setRefundNo(refundNo);
            // This chain tests the order-refund mark before the discount mark, the reverse of the
            // parsing loop. Both pick the same branch as long as neither mark starts with the
            // other.
            if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.ORDER_REFUND.getMark())) {
                // A record number that the query did not return ends the row here with only the
                // two numbers set.
                if (MapUtils.isEmpty(orderRefundMap) || !orderRefundMap.containsKey(refundNo)) {
                    continue;
                }
                OrderRefund orderRefund = orderRefundMap.get(refundNo);
                studentId = orderRefund.getStudentId();
                creatorId = orderRefund.getCreateBy();
                fillOrderRefundInfo(refundListRespDto, orderRefund);
            } else if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.ORDER_FOR_DISCOUNT_REFUND.getMark())) {
                if (MapUtils.isEmpty(discountRefundMap) || !discountRefundMap.containsKey(refundNo)) {
                    continue;
                }
                OrderForDiscountRefund orderForDiscountRefund = discountRefundMap.get(refundNo);
                studentId = orderForDiscountRefund.getStudentId();
                creatorId = orderForDiscountRefund.getCreateBy();
                fillDiscountRefundInfo(refundListRespDto, orderForDiscountRefund);
            } else if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.PRICE_SPREAD.getMark())) {
                if (MapUtils.isEmpty(priceSpreadMap) || !priceSpreadMap.containsKey(refundNo)) {
                    continue;
                }
                OrderRefundPriceSpread orderRefundPriceSpread = priceSpreadMap.get(refundNo);
                studentId = orderRefundPriceSpread.getStudentId();
                creatorId = orderRefundPriceSpread.getCreateBy();
                fillPriceSpreadRefundInfo(refundListRespDto, orderRefundPriceSpread);
            } else if (bizRefundNo.startsWith(RefundPaymentBusinessTypeEnum.ADJUST_REFUND.getMark())) {
                if (MapUtils.isEmpty(adjustRecordMap) || !adjustRecordMap.containsKey(refundNo)) {
                    continue;
                }
                AdjustRecord adjustRecord = adjustRecordMap.get(refundNo);
                studentId = adjustRecord.getStudentId();
                creatorId = adjustRecord.getCreateBy();
                fillAdjustRefundInfo(refundListRespDto, adjustRecord);
            }
            // Student and operator fields come from the ids captured in the chosen branch; those
            // ids stay null for unknown prefixes, so such rows skip both lookups.
            if (Objects.nonNull(studentId) && MapUtils.isNotEmpty(studentId2StudentMap)) {
                Student student = studentId2StudentMap.get(studentId);
                if (Objects.nonNull(student)) {
                    refundListRespDto.setStudentName(student.getStudentName());
                    refundListRespDto.setStudentMobile(student.getMobile());
                }
            }
            if (Objects.nonNull(creatorId) && MapUtils.isNotEmpty(userId2NameMap)) {
                // A creator missing from the name map gets a null operator, because get returns
                // null for absent keys.
                refundListRespDto.setRefundOperator(userId2NameMap.get(creatorId));
            }
        }
        return respDtos;
    }

    /**
     * Course-order refunds are the only kind whose refundType is set. The account number comes
     * from the record's bank number field.
     */
    private void fillOrderRefundInfo(RefundListRespDto refundListRespDto,
                                     OrderRefund orderRefund) {
        refundListRespDto.setOrderNo(orderRefund.getOrderNo());
        refundListRespDto.setOrderType(OrderTypeEnum.COURSE_ORDER.getValue());
        refundListRespDto.setOrderTypeDesc(OrderTypeEnum.COURSE_ORDER.getDesc());
        refundListRespDto.setRefundType(orderRefund.getRefundType());
        refundListRespDto.setRefundTypeDesc(RefundTypeEnum.get(orderRefund.getRefundType()).getDesc());
        refundListRespDto.setRefundWay(orderRefund.getRefundWay());
        refundListRespDto.setRefundWayDesc(RefundWayEnum.get(orderRefund.getRefundWay()).getDesc());
        refundListRespDto.setAccountType(orderRefund.getAccountType());
        refundListRespDto.setAccountTypeDesc(AccountTypeEnum.get(orderRefund.getAccountType()).getDesc());
        refundListRespDto.setAccountNo(orderRefund.getBankNo());
        refundListRespDto.setAccountName(orderRefund.getAccountName());
        // Integer division by 100 truncates, so a stored 12345 becomes 123 and the remainder is
        // dropped.
        refundListRespDto.setRefundAmount(orderRefund.getRefundAmount() / 100L);
        refundListRespDto.setRefundOperateTime(orderRefund.getCreateTime());
    }

    /**
     * Discount refunds use the discount order number as orderNo and the DISCOUNT_ORDER type;
     * refundType is left unset.
     */
    private void fillDiscountRefundInfo(RefundListRespDto refundListRespDto,
                                        OrderForDiscountRefund orderForDiscountRefund) {
        refundListRespDto.setOrderNo(orderForDiscountRefund.getOrderForDiscountNo());
        refundListRespDto.setOrderType(OrderTypeEnum.DISCOUNT_ORDER.getValue());
        refundListRespDto.setOrderTypeDesc(OrderTypeEnum.DISCOUNT_ORDER.getDesc());
        refundListRespDto.setRefundWay(orderForDiscountRefund.getRefundWay());
        refundListRespDto.setRefundWayDesc(
                RefundWayEnum.get(orderForDiscountRefund.getRefundWay()).getDesc());
        refundListRespDto.setAccountType(orderForDiscountRefund.getAccountType());
        refundListRespDto.setAccountTypeDesc(
                AccountTypeEnum.get(orderForDiscountRefund.getAccountType()).getDesc());
        refundListRespDto.setAccountNo(orderForDiscountRefund.getBankNo());
        refundListRespDto.setAccountName(orderForDiscountRefund.getAccountName());
        // The same truncating division by 100 applies, so 999 becomes 9.
        refundListRespDto.setRefundAmount(orderForDiscountRefund.getRefundAmount() / 100L);
        refundListRespDto.setRefundOperateTime(orderForDiscountRefund.getCreateTime());
    }

    /**
     * Price-spread refunds are reported as course orders; unlike course-order refunds, the account
     * number is read from getAccountNo rather than a bank number field.
     */
    private void fillPriceSpreadRefundInfo(RefundListRespDto refundListRespDto,
                                           OrderRefundPriceSpread orderRefundPriceSpread) {
        refundListRespDto.setOrderNo(orderRefundPriceSpread.getOrderNo());
        refundListRespDto.setOrderType(OrderTypeEnum.COURSE_ORDER.getValue());
        refundListRespDto.setOrderTypeDesc(OrderTypeEnum.COURSE_ORDER.getDesc());
        refundListRespDto.setRefundWay(orderRefundPriceSpread.getRefundWay());
        refundListRespDto.setRefundWayDesc(
                RefundWayEnum.get(orderRefundPriceSpread.getRefundWay()).getDesc());
        refundListRespDto.setAccountType(orderRefundPriceSpread.getAccountType());
        refundListRespDto.setAccountTypeDesc(
                AccountTypeEnum.get(orderRefundPriceSpread.getAccountType()).getDesc());
        refundListRespDto.setAccountNo(orderRefundPriceSpread.getAccountNo());
        refundListRespDto.setAccountName(orderRefundPriceSpread.getAccountName());
        // The same truncating division by 100 applies here.
        refundListRespDto.setRefundAmount(orderRefundPriceSpread.getRefundAmount() / 100L);
        refundListRespDto.setRefundOperateTime(orderRefundPriceSpread.getCreateTime());
    }

    /**
     * The refund way is fixed to TRANSFER rather than read from the record, and the amount comes
     * from adjustPrice instead of a refund amount field.
     */
    private void fillAdjustRefundInfo(RefundListRespDto refundListRespDto,
                                           AdjustRecord adjustRecord) {
        refundListRespDto.setOrderNo(adjustRecord.getOrderNo());
        refundListRespDto.setOrderType(OrderTypeEnum.COURSE_ORDER.getValue());
        refundListRespDto.setOrderTypeDesc(OrderTypeEnum.COURSE_ORDER.getDesc());
        refundListRespDto.setRefundWay(RefundWayEnum.TRANSFER.getValue());
        refundListRespDto.setRefundWayDesc(RefundWayEnum.TRANSFER.getDesc());
        refundListRespDto.setAccountType(adjustRecord.getAccountType());
        refundListRespDto.setAccountTypeDesc(AccountTypeEnum.get(adjustRecord.getAccountType()).getDesc());
        refundListRespDto.setAccountNo(adjustRecord.getAccountNo());
        refundListRespDto.setAccountName(adjustRecord.getAccountName());
        // adjustPrice is divided by 100 with the same truncation, so 250 becomes 2.
        refundListRespDto.setRefundAmount(adjustRecord.getAdjustPrice() / 100L);
        refundListRespDto.setRefundOperateTime(adjustRecord.getCreateTime());
    }
}
