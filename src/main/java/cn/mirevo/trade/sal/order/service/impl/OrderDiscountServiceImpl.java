/*
 * Prices and records the discounts attached to course orders, and answers per-discount order
 * queries. calcDiscountAmount checks a requested set of discounts against type-combination rules,
 * per-type eligibility checks and apply scopes, then turns them into ordered amount rows. addBatch
 * stores such rows for a saved order, and getRecordsByOrderId and getDiscountInfoByOrderId read
 * them back. getOrderListByDiscount and getOrderSummaryByDiscount share one access rule and one
 * query-building sequence, returning either the matching orders or their summed amounts. The
 * calculation and both per-discount queries take the corp and the operator from the logged-in user
 * via LoginUtils.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.DiscountWayEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.entity.DiscountApplyScope;
import cn.mirevo.trade.dal.discount.mapper.DiscountApplyScopeMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.discount.mapper.DiscountShareMapper;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.dto.OrderStatisticsAmountResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderDiscount;
import cn.mirevo.trade.dal.order.mapper.OrderDiscountMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dto.OrderQuery;
import cn.mirevo.trade.sal.discount.dto.DiscountDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountForOrderDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountListReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;
import cn.mirevo.trade.sal.discount.service.DiscountCheckService;
import cn.mirevo.trade.sal.discount.service.DiscountService;
import cn.mirevo.trade.sal.order.req.DiscountAmountReqDto;
import cn.mirevo.trade.sal.order.req.DiscountOrderReqDto;
import cn.mirevo.trade.sal.order.resp.DiscountAmountRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.service.OrderDiscountService;
import cn.mirevo.trade.sal.order.service.OrderService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.util.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderDiscountServiceImpl implements OrderDiscountService {

    private static final Logger log = LoggerFactory.getLogger(OrderDiscountServiceImpl.class);

    @Resource
    private DiscountService discountService;

    @Resource
    private CourseMapper courseMapper;

    @Resource
    private ProductMapper productMapper;

    @Resource
    private OrderDiscountMapper orderDiscountMapper;

    @Resource
    private DiscountApplyScopeMapper discountApplyScopeMapper;

    @Resource
    private DiscountCheckService discountCheckService;

    @Resource
    private OrderMapper orderMapper;

    @Resource
    private PayRecordMapper payRecordMapper;

    @Autowired
    private OrderService orderService;

    @Resource
    private DiscountShareMapper discountShareMapper;

    @Resource
    private DiscountMapper discountMapper;

    /**
     * Supplies the set of users the caller manages; only the two per-discount order queries use
     * it, as half of their access check.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Override
    public List<DiscountAmountRespDto> calcDiscountAmount(DiscountAmountReqDto reqDto, String orderNo) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("calcDiscountAmount,reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        List<DiscountDto> discountDtos = reqDto.getDiscountDtos();
        if (CollectionUtils.isEmpty(discountDtos)) {
            log.warn("calcDiscountAmount,所选优惠为空");
            return Collections.emptyList();
        }
        // 优惠编号和订单优惠id的对应关系
        List<DiscountDto> filterDiscountDtos = discountDtos.stream().filter(discountDto -> discountDto.getOrderForDiscountId() != null).collect(Collectors.toList());
        Map<String, Long> discountNo2OrderForDiscountIdMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(filterDiscountDtos)) {
            discountNo2OrderForDiscountIdMap = filterDiscountDtos.stream().collect(Collectors.toMap(DiscountDto::getDiscountNo, DiscountDto::getOrderForDiscountId));
        }

        String corpId = userInfo.getCorpId();
        List<String> discountNos = discountDtos.stream().map(DiscountDto::getDiscountNo).collect(Collectors.toList());
        List<Discount> discounts = discountService.getByCorpIdAndDiscountNos(corpId, discountNos);
        // Every requested number must resolve to a discount of this corp; a count mismatch rejects
        // the whole request.
        if (CollectionUtils.isEmpty(discounts) || discounts.size() != discountNos.size()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "选择的优惠不合法");
        }
        // This grouping drives both the combination rules below and the one-per-type rule in the
        // loop. groupingBy builds a HashMap, so the loop visits types in hash order rather than
        // request order, and that order decides the sort numbers within each way.
        Map<Integer, List<Discount>> discountType2DiscountsMap = discounts.stream().collect(Collectors.groupingBy(Discount::getType));
        // A full-payment discount needs a linked main order number and cannot be combined with any
        // other type; a component discount below is exclusive in the same way.
        if (discountType2DiscountsMap.containsKey(DiscountTypeEnum.FULL_PAYMENT.getValue())) {
            if (StringUtils.isBlank(reqDto.getProtocolOrderNo())) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "订单没有关联主订单，不能使用全款优惠");
            }
            if (discountType2DiscountsMap.size() > 1) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能同时享受全款优惠和其他类型的优惠");
            }
        }
        if (discountType2DiscountsMap.containsKey(DiscountTypeEnum.COMPONENT_DISCOUNT.getValue())) {
            if (discountType2DiscountsMap.size() > 1) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能同时享受组合优惠和其他类型的优惠");
            }
        }

        // The course's product supplies frontMoney for the front-money and component checks, and
        // the course's branchSchoolId feeds the apply-scope check.
        Course course = courseMapper.queryByCorpAndCode(corpId, reqDto.getCourseCode());
        Product product = productMapper.selectById(corpId, course.getProductId());
        Set<Long> discountIds = discounts.stream().map(Discount::getId).collect(Collectors.toSet());
        List<DiscountApplyScope> applyScopes = discountApplyScopeMapper.selectByCorpIdAndDiscountIds(corpId, discountIds);
        // Stays null when none of the discounts has scope rows; checkApplyScope receives that null
        // as it is.
        Map<Long, List<DiscountApplyScope>> discountId2ApplyScopesMap = null;
        if (CollectionUtils.isNotEmpty(applyScopes)) {
            discountId2ApplyScopesMap = applyScopes.stream().collect(Collectors.groupingBy(DiscountApplyScope::getDiscountId));
        }
        List<Discount> rebateDiscounts = Lists.newArrayList();
        List<Discount> amountDiscounts = Lists.newArrayList();
        for (Map.Entry<Integer, List<Discount>> entry : discountType2DiscountsMap.entrySet()) {
            int listSize = entry.getValue().size();
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(entry.getKey());
            // Each type may contribute at most one discount, so two old-student discounts fail
            // here even if each would pass alone. The check runs per entry, so types visited
            // earlier have already been validated when this throws.
            if (listSize > 1) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "同种类型的优惠最多只能选择一个");
            }
            Discount discount = entry.getValue().get(0);
            // Types without a case here skip eligibility checks but still go through the
            // apply-scope check and pricing.
            switch (discountTypeEnum) {
                case OLD_STUDENT:
                    // 老学员优惠
                    discountCheckService.validateOldStudentDiscount(discount, corpId, reqDto.getMobile(), orderNo);
                    break;
                case FRONT_MONEY:
                    // 定金优惠
                    discountCheckService.validateFrontMoneyDiscount(discount.getDiscountCondition(), product.getFrontMoney());
                    break;
                case FULL_AMOUNT:
                case SPECIAL_DISCOUNT:
                    // 满额优惠  特殊学员优惠
                    discountCheckService.validateCertainStudentDiscount(discount.getId(), reqDto.getMobile(), corpId, discountTypeEnum.getDesc());
                    break;
                case NUMBER_ONE_SCHOLAR:
                    // 状元优惠
                    discountCheckService.validateNumberOneScholarDiscount(corpId, reqDto.getPositionId(), reqDto.getAdmissionNumber(), reqDto.getInterviewScore());
                    break;
                case COMPONENT_DISCOUNT:
                    // 组合优惠
                    DiscountForOrderDto discountForOrderDto = new DiscountForOrderDto();
                    // Copies the same-named properties of the request into the DTO that the
                    // component check expects.
                    BeanUtils.copyProperties(reqDto, discountForOrderDto);
                    discountCheckService.validateComponentDiscount(discount, corpId, discountForOrderDto, product.getFrontMoney());
                    break;
                default:
                    break;
            }
            discountCheckService.checkApplyScope(discountId2ApplyScopesMap, discount.getId(), course.getBranchSchoolId(), product, corpId);
            // Any way other than AMOUNT is priced as a rebate.
            if (DiscountWayEnum.AMOUNT.getValue() == discount.getWay()) {
                amountDiscounts.add(discount);
            } else {
                rebateDiscounts.add(discount);
            }
        }

        // Stays 0 when there is no orderNo, or when the order has no paid records and the mapper
        // returns null.
        Long paidAmount = 0L;
        if (StringUtils.isNotBlank(orderNo)) {
            Order order = orderMapper.selectByCode(corpId, orderNo);
            Assert.notNull(order, "订单编号不合法");
            paidAmount = payRecordMapper.selectPaidAmountByParams(corpId, PayRecordBusinessTypeEnum.ORDER.getValue(), order.getId());
            if (Objects.isNull(paidAmount)) {
                paidAmount = 0L;
            }
        }
        List<DiscountAmountRespDto> discountAmountRespDtos = new ArrayList<>();
        Long totalAmount = reqDto.getTotalAmount();
        // The stay fee widens the room for discounts but is not part of the base that rebates are
        // computed on.
        Long restAmount = reqDto.getTotalAmount(); // 减扣之后剩下的金额
        if (reqDto.getStayFee() != null) {
            restAmount = restAmount + reqDto.getStayFee();
        }
        int sort = 1;
        for (Discount rebateDiscount : rebateDiscounts) {
            DiscountAmountRespDto discountAmountRespDto = new DiscountAmountRespDto();
            discountAmountRespDtos.add(discountAmountRespDto);
            discountAmountRespDto.setDiscountId(rebateDiscount.getId());
            // Each rebate is taken from the original totalAmount rather than from what remains, so
            // several rebates do not compound. Example: totalAmount 10000 with amount 80000 gives
            // 10000 * 20000 / 100000 = 2000; long division truncates toward zero.
            long discountAmount = totalAmount * (100000L - rebateDiscount.getAmount()) / 100000L;
            restAmount = restAmount - discountAmount;
            // With no orderNo the floor is 0, so discounts may bring the remaining price down to
            // exactly zero but not below it.
            if (restAmount < paidAmount) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "优惠金额之合大于[学费合计-已支付金额]");
            }
            discountAmountRespDto.setDiscountAmount(discountAmount);
            if (discountNo2OrderForDiscountIdMap.containsKey(rebateDiscount.getDiscountNo())) {
                discountAmountRespDto.setOrderForDiscountId(discountNo2OrderForDiscountIdMap.get(rebateDiscount.getDiscountNo()));
            }
            discountAmountRespDto.setSort(sort++);
        }
        for (Discount amountDiscount : amountDiscounts) {
            DiscountAmountRespDto discountAmountRespDto = new DiscountAmountRespDto();
            discountAmountRespDtos.add(discountAmountRespDto);
            discountAmountRespDto.setDiscountId(amountDiscount.getId());
            // Amount discounts subtract their stored amount directly; e.g. restAmount 8000 minus
            // 3000 leaves 5000, which throws when paidAmount is 6000.
            long discountAmount = amountDiscount.getAmount();
            restAmount = restAmount - discountAmount;
            if (restAmount < paidAmount) {
                log.warn("discountAmount:{}, restAmount:{}", discountAmount, restAmount);
                // The message names the paid amount only when an existing order was given.
                String tipMsg = "优惠金额之合大于学费合计";
                if (StringUtils.isNotBlank(orderNo)) {
                    tipMsg = "优惠金额之合大于[学费合计-已支付金额]";
                }
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
            }
            discountAmountRespDto.setDiscountAmount(discountAmount);
            if (discountNo2OrderForDiscountIdMap.containsKey(amountDiscount.getDiscountNo())) {
                discountAmountRespDto.setOrderForDiscountId(discountNo2OrderForDiscountIdMap.get(amountDiscount.getDiscountNo()));
            }
            discountAmountRespDto.setSort(sort++);
        }
        return discountAmountRespDtos;
    }

    @Override
    public List<Long> addBatch(Order order, List<DiscountAmountRespDto> discountAmountRespDtos) {
        List<OrderDiscount> orderDiscounts = new ArrayList<>(discountAmountRespDtos.size());
        discountAmountRespDtos.forEach(e -> {
            OrderDiscount orderDiscount = new OrderDiscount();
            BeanUtils.copyProperties(order, orderDiscount, "id", "discountAmount");
            orderDiscount.setOrderId(order.getId());
            BeanUtils.copyProperties(e, orderDiscount);
            orderDiscounts.add(orderDiscount);
        });
        orderDiscountMapper.insertBatch(orderDiscounts);
        return orderDiscounts.stream().map(OrderDiscount::getId).collect(Collectors.toList());
    }

    @Override
    public List<OrderDiscount> getRecordsByOrderId(Long orderId) {
        // Returns the stored records as they are, with no discount details attached.
        return orderDiscountMapper.selectByOrderId(orderId);
    }

    @Override
    public List<DiscountListRespDto> getDiscountInfoByOrderId(Long orderId) {
        List<OrderDiscount> orderDiscounts = orderDiscountMapper.selectByOrderId(orderId);
        if (CollectionUtils.isNotEmpty(orderDiscounts)) {
            Map<Long, OrderDiscount> discountId2OrderDiscountMap = orderDiscounts.stream().collect(Collectors.toMap(OrderDiscount::getDiscountId, Functions.identity()));
            // 调用discount模块
            DiscountListReqDto listReqDto = new DiscountListReqDto();
            PageDto pageDto = new PageDto();
            // The page size equals the record count, so one page covers every linked discount.
            pageDto.setPageSize(orderDiscounts.size());
            listReqDto.setPageDto(pageDto);
            Set<Long> discountIds = orderDiscounts.stream().map(OrderDiscount::getDiscountId).collect(Collectors.toSet());
            listReqDto.setIds(discountIds);
            List<DiscountListRespDto> respDtos = discountService.list(listReqDto);
            if (CollectionUtils.isNotEmpty(respDtos)) {
                for (DiscountListRespDto respDto : respDtos) {
                    // 回填订单优惠记录id
                    respDto.setOrderDiscountId(discountId2OrderDiscountMap.get(respDto.getId()).getId());
                    respDto.setOrderForDiscountId(discountId2OrderDiscountMap.get(respDto.getId()).getOrderForDiscountId());
                }
            }
            return respDtos;
        }
        return null;
    }

    @Override
    public List<OrderListRespDto> getOrderListByDiscount(DiscountOrderReqDto reqDto) {
        log.info("getOrderListByDiscountId: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        reqDto.validateParams();
        Discount discount = discountMapper.selectByPrimaryKey(reqDto.getDiscountId());
        List<Long> sharedDiscountIds = discountShareMapper.queryDiscountIdsByShareUserId(userInfo.getId());
        Set<Long> manageUserIds = null;
        try {
            manageUserIds = userRoleCommonService.getManageUserIds();
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return Collections.emptyList();
        }
        if ((CollectionUtils.isNotEmpty(manageUserIds) && manageUserIds.contains(discount.getCreateBy())) ||
                (CollectionUtils.isNotEmpty(sharedDiscountIds) && sharedDiscountIds.contains(discount.getId()))) {
            // 根据优惠券id获取订单id列表
            List<Long> orderIds = orderDiscountMapper.selectOrderIdsByDiscountId(reqDto.getDiscountId());
            if (CollectionUtils.isEmpty(orderIds)) {
                log.info("getOrderListByDiscountId: no orderIds, discountId:{}", reqDto.getDiscountId());
                return Collections.emptyList();
            }
            // 根据筛选条件查询，获取订单列表
            OrderQuery orderQuery = new OrderQuery();
            String studentQuery = reqDto.getStudentQuery();
            orderQuery.setIds(orderIds);
            orderQuery.setCorpId(userInfo.getCorpId());
            if (StringUtils.isNotBlank(studentQuery)) {
                // studentQuery 可能是学员名称或者是手机号
                if (StrUtils.isInteger(studentQuery)) {
                    orderQuery.setMobile(studentQuery);
                } else {
                    orderQuery.setStudentName(studentQuery);
                }
            }
            if (StringUtils.isNotBlank(reqDto.getOrderNo())) {
                orderQuery.setOrderNo(reqDto.getOrderNo());
            }
            log.info("getOrderListByDiscountId: orderQuery:{}", JSON.toJSONString(orderQuery));
            int count = orderMapper.selectCountByQuery(orderQuery);
            if (reqDto.getPageDto() != null) {
                // The count is written onto the caller's page object before the zero check, so an
                // empty result still reports a count of 0.
                reqDto.getPageDto().setCount(count);
            }
            if (count < 1) {
                log.info("getOrderListByDiscountId: no order, discountId:{}", reqDto.getDiscountId());
                return Collections.emptyList();
            }
            List<OrderQueryResult> orderQueryResultList = orderMapper.selectListByQuery(orderQuery);
            return orderService.buildList(LoginUtils.getCurrentUser(), orderQueryResultList, false, true);
        }
        throw new BusinessException(CommonErrorCode.PARAM_ERROR, "您没有查看订单详情的权限，选联系管理员");
    }

    @Override
    public OrderStatisticsAmountResult getOrderSummaryByDiscount(DiscountOrderReqDto reqDto) {
        log.info("OrderStatisticsAmountResult: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        reqDto.validateParams();
        OrderStatisticsAmountResult resp = new OrderStatisticsAmountResult();
        Discount discount = discountMapper.selectByPrimaryKey(reqDto.getDiscountId());
        List<Long> sharedDiscountIds = discountShareMapper.queryDiscountIdsByShareUserId(userInfo.getId());
        Set<Long> manageUserIds = null;
        try {
            manageUserIds = userRoleCommonService.getManageUserIds();
        } catch (Exception ex) {
            log.error("调用scrm的获取用户:{}管辖的用户接口失败:", userInfo.getId(), ex);
            return resp;
        }
        if ((CollectionUtils.isNotEmpty(manageUserIds) && manageUserIds.contains(discount.getCreateBy())) ||
                (CollectionUtils.isNotEmpty(sharedDiscountIds) && sharedDiscountIds.contains(discount.getId()))) {
            // 根据优惠券id获取订单id列表
            List<Long> orderIds = orderDiscountMapper.selectOrderIdsByDiscountId(reqDto.getDiscountId());
            if (CollectionUtils.isEmpty(orderIds)) {
                log.info("getOrderListByDiscountId: no orderIds, discountId:{}", reqDto.getDiscountId());
                return resp;
            }
            // 根据筛选条件查询，获取订单统计金额
            OrderQuery orderQuery = new OrderQuery();
            String studentQuery = reqDto.getStudentQuery();
            orderQuery.setIds(orderIds);
            orderQuery.setCorpId(userInfo.getCorpId());
            if (StringUtils.isNotBlank(studentQuery)) {
                // studentQuery 可能是学员名称或者是手机号
                if (StrUtils.isInteger(studentQuery)) {
                    orderQuery.setMobile(studentQuery);
                } else {
                    orderQuery.setStudentName(studentQuery);
                }
            }
            if (StringUtils.isNotBlank(reqDto.getOrderNo())) {
                orderQuery.setOrderNo(reqDto.getOrderNo());
            }
            log.info("getOrderListByDiscountId: orderQuery:{}", JSON.toJSONString(orderQuery));
            // The mapper's result replaces the empty object built above, which reaches callers
            // only on the early returns.
            resp = orderMapper.selectStatisticsAmountByQuery(orderQuery);
            return resp;
        }
        throw new BusinessException(CommonErrorCode.PARAM_ERROR, "您没有查看订单详情的权限，选联系管理员");
    }
}
