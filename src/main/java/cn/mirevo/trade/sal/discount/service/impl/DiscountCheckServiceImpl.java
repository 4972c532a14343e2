/*
 * Decides whether a student may receive a discount on an order, and whether the product and branch
 * school fall inside that discount's scope. Each check returns normally when the rule holds and
 * throws BusinessException with a user-facing message when it does not. validateComponentDiscount
 * loads the discounts returned for one discount id and sends each to the matching single-type
 * check. checkApplyScope works on scope rows the caller has already grouped by discount id, and
 * calls compareHasSameSpec when the scope is set by product spec. Apart from the injected mappers,
 * the class holds no state between calls.
 */
package cn.mirevo.trade.sal.discount.service.impl;

import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.OldStudentTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.dal.common.dto.PositionQueryParam;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.entity.DiscountApplyScope;
import cn.mirevo.trade.dal.discount.entity.DiscountConditionStudent;
import cn.mirevo.trade.dal.discount.mapper.DiscountConditionStudentMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.entity.XbbMobile;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.order.mapper.XbbMobileMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.ProductSpec;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductSpecMapper;
import cn.mirevo.trade.dal.refund.entity.OrderRefund;
import cn.mirevo.trade.dal.refund.mapper.OrderRefundMapper;
import cn.mirevo.trade.enums.RefundTypeEnum;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.discount.dto.req.DiscountForOrderDto;
import cn.mirevo.trade.sal.discount.enums.DiscountApplyTypeEnum;
import cn.mirevo.trade.sal.discount.service.DiscountCheckService;

import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring singleton. Every check reads the database through the injected mappers and writes
 * nothing.
 */
@Service
public class DiscountCheckServiceImpl implements DiscountCheckService {

    private static final Logger log = LoggerFactory.getLogger(DiscountCheckServiceImpl.class);

    @Resource
    private ProductMapper productMapper;

    @Resource
    private OrderCourseMapper orderCourseMapper;

    @Resource
    private StudentMapper studentMapper;

    @Resource
    private DiscountConditionStudentMapper discountConditionStudentMapper;

    @Resource
    private PositionMapper positionMapper;

    @Resource
    private PositionInterviewMapper positionInterviewMapper;

    @Resource
    private DiscountMapper discountMapper;

    @Resource
    private ProductSpecMapper productSpecMapper;

    @Resource
    private XbbMobileMapper xbbMobileMapper;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private OrderRefundMapper orderRefundMapper;

    /**
     * Exam type code of a position that is checked by interview score instead of by the imported
     * interview list.
     */
    private static final String GK_EXAM_TYPE_CODE = "GK";

    /**
     * Threshold for the summed paid amount of qualifying orders. A total equal to this value still
     * fails, because the check uses <=.
     */
    private static final Integer OLD_DISCOUNT_MIN_AMOUNT = 5000000;

    @Override
    public void validateOldStudentDiscount(Discount discount, String corpId, String mobile, String orderNo) {
        // The student record is loaded before any check but is needed only after the amount check.
        // Whether a missing student fails early depends on orderNo.
        Student student = studentMapper.selectByCorpIdAndMobile(corpId, mobile);

        XbbMobile xbbMobile = xbbMobileMapper.queryByMobile(corpId, mobile);

        log.info("validate old student discount orderNo: {}, mobile:{}", orderNo, mobile);

        // 手机号在XbbMobile中存在时直接通过
        if (xbbMobile != null) {
            return;
        }

        // With no student and no orderNo, the student is rejected before any order query. When
        // orderNo is given, a missing student is rejected only later, after the amount check.
        if (Objects.isNull(student) && orderNo == null) {
            log.info("根据corpId:{}, mobile:{}未查询到学员信息", corpId, mobile);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员不是老学员不能享受老学员优惠");
        }

        // 学员所有历史订单（包含有售后订单）
        List<OrderQueryResult> orderList = orderMapper.queryOrderListByMobile(corpId, mobile);

        // When an existing order number is passed, the mobile needs at least two orders of any
        // refund status. One order alone is rejected.
        if (orderNo != null && orderList.size() < 2) {
            log.info("modify order discounts", corpId, mobile);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员不是老学员不能享受老学员优惠");
        }

        // 学员未退款的订单
        List<Order> normalOrderList = orderList.stream()
                .filter(order -> order.getRefundStatus() == RefundStatusEnum.NONE.getValue())
                .collect(Collectors.toList());
        // 已退款或退款中的订单
        List<Order> refundedOrderList = orderList.stream()
                .filter(order -> order.getRefundStatus() == RefundStatusEnum.REFUNDED.getValue()
                        || order.getRefundStatus() == RefundStatusEnum.REFUNDING.getValue())
                .collect(Collectors.toList());

        Set<String> refundOrderNos = refundedOrderList.stream().map(Order::getOrderNo).collect(Collectors.toSet());

        log.info("validate old student discount orderNos: {}", refundOrderNos);

        // 学员退过的订单
        List<OrderRefund> orderRefundList = orderRefundMapper.queryListByCorpIdAndOrderNos(corpId, refundOrderNos);

        // Only PROTOCOL_REFUND and ADVANCE_PROTOCOL_REFUND records keep a refunded order's paid
        // amount in the total. Other refund types drop it.
        List<OrderRefund> protocolOrderRefundList = orderRefundList.stream()
                .filter(refund -> refund.getRefundType().equals(RefundTypeEnum.PROTOCOL_REFUND.getValue()) || refund.getRefundType().equals(RefundTypeEnum.ADVANCE_PROTOCOL_REFUND.getValue()))
                .collect(Collectors.toList());

        Set<String> protocolOrderRefundNos = protocolOrderRefundList.stream().map(OrderRefund::getOrderNo).collect(Collectors.toSet());

        log.info("validate old student discount protocolOrderRefundNos: {}", protocolOrderRefundNos);

        // 过滤出协议解约的订单，若是协议解约的订单，该订单的支付金额需要计算到历史订单中
        List<Order> protocolRefundOrderList = orderList.stream().filter(order -> protocolOrderRefundNos.contains(order.getOrderNo())).collect(Collectors.toList());

        // An empty order list skips the amount rule entirely. Control then falls through to the
        // student and paid-course checks.
        if (CollectionUtils.isNotEmpty(orderList)) {
            Long normalOrderpaidAmountCount = 0L;
            if (CollectionUtils.isNotEmpty(normalOrderList)) {
                normalOrderpaidAmountCount = normalOrderList.stream().mapToLong(Order::getPaidAmount).sum();
            }

            Long refundOrderPaidAmountCount = 0L;
            if (CollectionUtils.isNotEmpty(protocolRefundOrderList)) {
                refundOrderPaidAmountCount = protocolRefundOrderList.stream().mapToLong(Order::getPaidAmount).sum();
            }

            log.info("validate old student discount normalOrderpaidAmountCount: {}, refundOrderPaidAmountCount: {}", normalOrderpaidAmountCount, refundOrderPaidAmountCount);

            // Example: normal orders paid 3000000 and protocol-refunded orders paid 2500000 give
            // 5500000, which passes. A total of exactly 5000000 is rejected.
            if (normalOrderpaidAmountCount + refundOrderPaidAmountCount <= OLD_DISCOUNT_MIN_AMOUNT) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员历史付款金额不足500元，不能享受老学员优惠");
            }
        }

        if (Objects.isNull(student)) {
            log.info("根据corpId:{}, mobile:{}未查询到学员信息", corpId, mobile);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员不是老学员不能享受老学员优惠");
        }
        // 学员已支付的历史课程
        List<OrderCourse> orderCourses = orderCourseMapper.getPaidOrderCourseByStudentId(corpId, student.getId(),
            ProtocolCodeEnum.downPayProtocolCodes);
        if (CollectionUtils.isEmpty(orderCourses)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员不存在已支付完的历史订单，不能享受老学员优惠");
        }
        // 任一产品缴费
        Integer type = Integer.parseInt(discount.getDiscountCondition());
        OldStudentTypeEnum oldStudentTypeEnum = OldStudentTypeEnum.get(type);
        // ANY_PAID needs only one paid course, so the product type lookup is skipped.
        if (OldStudentTypeEnum.ANY_PAID.getValue() == oldStudentTypeEnum.getValue()) {
            return;
        }
        // 历史课程对应的产品类型编码
        Set<Long> productIds = orderCourses.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
        // Product type codes come from the products of all paid courses. One matching course
        // anywhere in the history satisfies the EXAM_PAID or INTERVIEW_PAID rule.
        Set<String> productCodes = productMapper.selectProductTypeCodesByIds(corpId, productIds);
        // EXAM_PAID needs type code "B" among them, and INTERVIEW_PAID needs "M". Any other
        // condition value passes once the paid-course check has succeeded.
        if (OldStudentTypeEnum.EXAM_PAID.getValue() == oldStudentTypeEnum.getValue() && !productCodes.contains("B")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员未购买过笔试产品，不能享受该老学员优惠");
        }
        if (OldStudentTypeEnum.INTERVIEW_PAID.getValue() == oldStudentTypeEnum.getValue() && !productCodes.contains("M")) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员未购买过面试产品，不能享受该老学员优惠");
        }
    }

    /**
     * 校验是否满足定金优惠
     * 产品设置的定金金额要和优惠设置的定金相等
     *
     * @param discountCondition 优惠上设置的定金条件
     * @param productFrontMoney 产品上设置的定金金额
     */
    @Override
    public void validateFrontMoneyDiscount(String discountCondition, Long productFrontMoney) {
        // Both amounts are compared as Long values with equals. Example: a condition "1000"
        // matches a product front money of 1000L. A condition that is not a whole number throws
        // NumberFormatException.
        Long discountFrontMoney = Long.parseLong(discountCondition);
        if (!productFrontMoney.equals(discountFrontMoney)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "定金优惠的定金金额需与产品设置的定金金额相等");
        }
    }

    /***
     * 特定学员优惠或满额优惠，需要学员是满足条件的学员
     */
    @Override
    public void validateCertainStudentDiscount(Long discountId, String mobile, String corpId,
                                               String discountTypeDesc) {
        // A single condition row is read for the discount, and only its mobile is compared. The
        // student's mobile must equal that stored mobile exactly.
        DiscountConditionStudent discountConditionStudent = discountConditionStudentMapper.selectByCorpIdAndDiscountId(
            corpId, discountId);
        if (!mobile.equals(discountConditionStudent.getMobile())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员不能享受该" + discountTypeDesc);
        }
    }

    /**
     * 国考职位校验进面分数不低于职位最低分数；
     * 其他职位如已导入进面名单，校验学员准考证号在名单内
     */
    @Override
    public void validateNumberOneScholarDiscount(String corpId, String positionId, String admissionNumber, Float interviewScore) {
        // 未选择职位不能享受状元优惠
        if (Objects.isNull(positionId)) {
            // The positionId is matched against the position's num column, not a primary key.
            log.info("validateNumberOneScholarDiscount,下单时未选择职位不能享受状元优惠");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未选择职位不能享受状元优惠");
        }
        // 根据职位编号和租户查询职位
        Position position = positionMapper.selectByCorpIdAndNum(corpId, positionId);
        if (Objects.isNull(position)) {
            log.warn("根据corpId:{},num:{}未查询到记录", corpId, positionId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "职位id参数不合法");
        }
        // 国考职位只需要进面分数不低于职位的进面最低分数
        String examTypeCode = position.getExamTypeCode();
        // Only the GK exam type is checked by score. Every other exam type goes to the
        // interview-list branch.
        if (GK_EXAM_TYPE_CODE.equals(examTypeCode)) {
            // 判断进面分数
            Long positionLowestScore = position.getLowestScore();
            // A position with no lowest score passes without reading interviewScore, even when the
            // score is null.
            if (Objects.nonNull(positionLowestScore)) {
                if (Objects.isNull(interviewScore)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "选择了职位后进面分数必填");
                }
                // 职位最低分数按分数乘10000存储
                if (positionLowestScore > interviewScore * 10000) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "进面分数小于该职位的进面最低分数，不能享受该状元优惠");
                }
            }
        } else {
            // 导入的进面名单中是否包含填写的准考证号
            PositionQueryParam positionQueryParam = new PositionQueryParam();
            positionQueryParam.setCorpId(corpId);
            positionQueryParam.setExamTypeCode(position.getExamTypeCode());
            positionQueryParam.setExamPeriod(position.getExamPeriod());
            positionQueryParam.setRecruitCode(position.getRecruitCode());
            List<PositionInterview> positionInterviews = positionInterviewMapper.queryListByCondition(positionQueryParam);
            // If no interview list has been imported for that combination, the discount passes
            // without checking the admission number.
            if (CollectionUtils.isNotEmpty(positionInterviews)) {
                positionInterviews = positionInterviews.stream()
                    .filter(positionInterview -> admissionNumber != null && admissionNumber.equals(positionInterview.getAdmissionNumber()))
                    .collect(Collectors.toList());
                // 如果找不到，则不能拿状元优惠
                if (CollectionUtils.isEmpty(positionInterviews)) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该学员不在导入的进面名单内,不能享受该状元优惠");
                }
            }
        }
    }

    @Override
    public void validateComponentDiscount(Discount discount, String corpId, DiscountForOrderDto reqDto, Long productFrontMoney) {
        Long discountId = discount.getId();

        // This discount's id is passed as the only pid, and each returned discount is checked in
        // turn. An empty result passes without any check.
        List<Discount> discounts = discountMapper.selectByCorpIdAndPids(corpId, Lists.newArrayList(discountId));

        for (Discount d : discounts) {
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(d.getType());
            switch (discountTypeEnum) {
                case OLD_STUDENT:
                    // orderNo is passed as null, so the existing-order rules in
                    // validateOldStudentDiscount do not apply here. A missing student is rejected
                    // before the order query.
                    validateOldStudentDiscount(d, corpId, reqDto.getMobile(), null);
                    break;
                case FRONT_MONEY:
                    // The same product front money is compared with the condition of every
                    // returned FRONT_MONEY discount.
                    validateFrontMoneyDiscount(d.getDiscountCondition(), productFrontMoney);
                    break;
                case FULL_AMOUNT:
                // FULL_AMOUNT and SPECIAL_DISCOUNT share the mobile check. The type's description
                // is used only in the error text.
                case SPECIAL_DISCOUNT:
                    validateCertainStudentDiscount(d.getId(), reqDto.getMobile(), corpId, discountTypeEnum.getDesc());
                    break;
                case NUMBER_ONE_SCHOLAR:
                    validateNumberOneScholarDiscount(corpId, reqDto.getPositionId(), reqDto.getAdmissionNumber(),
                            reqDto.getInterviewScore());
                    break;
                // Types with no case here are accepted without validation.
                default:
                    break;
            }
        }
    }

    @Override
    public void checkApplyScope(Map<Long, List<DiscountApplyScope>> discountId2ApplyScopesMap,
                                Long discountId, Long branchSchoolId, Product product, String corpId) {
        // A discount with no scope rows in the map applies to every branch school and product.
        if (MapUtils.isNotEmpty(discountId2ApplyScopesMap)
            && discountId2ApplyScopesMap.containsKey(discountId)) {
            List<DiscountApplyScope> discountApplyScopes = discountId2ApplyScopesMap.get(
                discountId);
            // Scope rows are grouped by business type into lists of data ids. Example: rows
            // (BRANCH_SCHOOL, 3), (BRANCH_SCHOOL, 5) and (PRODUCT, 9) give {BRANCH_SCHOOL: [3, 5],
            // PRODUCT: [9]}.
            Map<Integer, List<Long>> businessType2DataIdsMap = discountApplyScopes.stream()
                .collect(Collectors.groupingBy(DiscountApplyScope::getBusinessType,
                    Collectors.mapping(DiscountApplyScope::getBusinessDataId, Collectors.toList())));
            // 判断是否包含该分校
            if (businessType2DataIdsMap.containsKey(DiscountApplyTypeEnum.BRANCH_SCHOOL.getValue())
                && !businessType2DataIdsMap.get(DiscountApplyTypeEnum.BRANCH_SCHOOL.getValue())
                    .contains(branchSchoolId)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                    "该优惠适用的开课分校不包含该课程的开课分校，不能享受该优惠");
            }
            // 判断是否包含该产品
            if (businessType2DataIdsMap.containsKey(DiscountApplyTypeEnum.PRODUCT.getValue())) {
                if (!businessType2DataIdsMap.get(DiscountApplyTypeEnum.PRODUCT.getValue())
                        .contains(product.getId())) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                                "该优惠适用的产品中不包含该产品，不能享受该优惠");
                }
            } else if (businessType2DataIdsMap.containsKey(DiscountApplyTypeEnum.PRODUCT_SPEC.getValue())) {
                // 判断是否包含该产品规格
                List<ProductSpec> productSpecs = productSpecMapper.selectByIds(corpId,
                    businessType2DataIdsMap.get(DiscountApplyTypeEnum.PRODUCT_SPEC.getValue()));
                // If none of the listed spec ids loads a spec, the check passes.
                if (CollectionUtils.isNotEmpty(productSpecs)) {
                    boolean hasSameSpec = false;
                    for (ProductSpec productSpec : productSpecs) {
                        // The loop stops at the first spec that matches. The product passes when
                        // at least one spec matches all its attributes.
                        hasSameSpec = compareHasSameSpec(product, productSpec);
                        if (hasSameSpec) {
                            break;
                        }
                    }
                    if (!hasSameSpec) {
                        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                            "该产品不满足该优惠设置的产品规格，不能享受该优惠");
                    }
                }
            }
        }
    }

    /**
     * Compares seven attributes with Objects.equals: biz unit code, exam type code, product type
     * code, class hour, days, nights and isStay. The first difference returns false. A null on
     * both sides counts as equal, so a spec that leaves a field null matches only products where
     * that field is also null.
     */
    private boolean compareHasSameSpec(Product product, ProductSpec productSpec) {
        if (!Objects.equals(product.getBizUnitCode(), productSpec.getBizUnitCode())) {
            return false;
        }

        if (!Objects.equals(product.getExamTypeCode(), productSpec.getExamTypeCode())) {
            return false;
        }

        if (!Objects.equals(product.getProductTypeCode(), productSpec.getProductTypeCode())) {
            return false;
        }

        if (!Objects.equals(product.getClassHour(), productSpec.getClassHour())) {
            return false;
        }

        if (!Objects.equals(product.getDays(), productSpec.getDays())) {
            return false;
        }

        if (!Objects.equals(product.getNights(), productSpec.getNights())) {
            return false;
        }

        if (!Objects.equals(product.getIsStay(), productSpec.getIsStay())) {
            return false;
        }

        return true;
    }
}
