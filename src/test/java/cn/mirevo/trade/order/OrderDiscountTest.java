package cn.mirevo.trade.order;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.mapper.DiscountMapper;
import cn.mirevo.trade.dal.order.dto.OrderStatisticsAmountResult;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.sal.common.req.SetUserBizUnitReqDto;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.discount.dto.DiscountDto;
import cn.mirevo.trade.sal.order.req.DiscountAmountReqDto;
import cn.mirevo.trade.sal.order.req.DiscountOrderReqDto;
import cn.mirevo.trade.sal.order.req.OrderAddReqDto;
import cn.mirevo.trade.sal.order.resp.DiscountAmountRespDto;
import cn.mirevo.trade.sal.order.resp.OrderListRespDto;
import cn.mirevo.trade.sal.order.service.OrderDiscountService;
import com.kuaike.common.exception.BusinessException;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test adds its own discounts and orders, and every number and code is made unique through
 * fresh().
 */
@TradeTest
class OrderDiscountTest extends OrderTestBase {

    @Resource
    private OrderDiscountService orderDiscountService;
    @Resource
    private DiscountMapper discountMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private UserBizUnitService userBizUnitService;

    /**
     * A discount of the signed-in corp; way 1 takes amount off, way 2 charges amount / 100000 of the price.
     */
    private Discount discount(int type, int way, long amount, Long createBy) {
        Discount discount = new Discount();
        discount.setBizId(user.getBizId());
        discount.setCorpId(user.getCorpId());
        // A unique discount number, because discounts are looked up by number (see dtos), never by
        // id.
        discount.setDiscountNo("D" + fresh());
        discount.setName("discount " + discount.getDiscountNo());
        discount.setType(type);
        discount.setWay(way);
        discount.setAmount(amount);
        discount.setSaleCount(0);
        discount.setStatus(1);
        // The window opens tomorrow, yet the calls below that expect success still accept these
        // discounts.
        discount.setValidateDateStart(DateUtils.addDays(new Date(), 1));
        discount.setValidateDateEnd(DateUtils.addDays(new Date(), 30));
        discount.setIsEnabled(1);
        discount.setIsDeleted(0);
        discount.setCreateBy(createBy);
        discount.setBizUnitCode("BU");
        discount.setPid(0L);
        discount.setApproveStatus(0);
        discountMapper.insertSelective(discount);
        return discount;
    }

    /**
     * Only the number is filled in, which is how an order or an amount request names its
     * discounts.
     */
    private static List<DiscountDto> dtos(Discount... discounts) {
        List<DiscountDto> dtos = new ArrayList<>();
        for (Discount discount : discounts) {
            DiscountDto dto = new DiscountDto();
            dto.setDiscountNo(discount.getDiscountNo());
            dtos.add(dto);
        }
        return dtos;
    }

    private DiscountOrderReqDto usageReq(Discount discount) {
        DiscountOrderReqDto reqDto = new DiscountOrderReqDto();
        reqDto.setDiscountId(discount.getId());
        return reqDto;
    }

    /**
     * The orders that used a discount and their amount totals; a discount the user
     * neither manages nor was shared is refused.
     */
    @Test
    void ordersOfADiscount() {
        // This discount is created by the signed-in user. Its unit is BU, matching the scope set
        // below.
        Discount discount = discount(8, 1, 100_000L, user.getId());
        Course course = course(product("F", 1_000_000L, 0L));
        OrderAddReqDto reqDto = addReq(course, 1_000_000L, freshMobile());
        reqDto.setDiscountDtos(dtos(discount));
        // The discount and the amount due must agree: 1,000,000 − 100,000 = 900,000.
        reqDto.setDiscountAmount(100_000L);
        reqDto.setShouldPayAmount(900_000L);
        String orderNo = orderService.add(reqDto);
        // A second order without a discount, so the usage queries must leave it out.
        addOrder(500_000L);

        Order order = orderMapper.selectByCode(user.getCorpId(), orderNo);
        assertEquals(Long.valueOf(100_000L), order.getDiscountAmount());
        // Using the discount once raises its sale count from 0 to 1.
        assertEquals(Integer.valueOf(1), discountMapper.selectByPrimaryKey(discount.getId()).getSaleCount());
        // Puts the user in unit BU before the detail and usage queries.
        SetUserBizUnitReqDto scope = new SetUserBizUnitReqDto();
        scope.setUserId(user.getId());
        scope.setBizUnitCodes(Collections.singleton("BU"));
        userBizUnitService.setUserBizUnit(scope);
        assertEquals(discount.getId(), orderService.detail(orderNo).getDiscountListRespDtos().get(0).getId());

        List<OrderListRespDto> orders = orderDiscountService.getOrderListByDiscount(usageReq(discount));
        assertEquals(1, orders.size());
        assertEquals(orderNo, orders.get(0).getOrderNo());
        // Nothing has been paid, so the remaining amount is the whole 900,000 due.
        assertEquals(Long.valueOf(900_000L), orders.get(0).getRemainAmount());

        OrderStatisticsAmountResult summary = orderDiscountService.getOrderSummaryByDiscount(usageReq(discount));
        // The totals cover only the discounted order: 1,000,000 − 100,000 − 0 paid = 900,000
        // remaining. The 500,000 order is not counted.
        assertEquals(Long.valueOf(1_000_000L), summary.getTotalAmount());
        assertEquals(Long.valueOf(100_000L), summary.getDiscountAmount());
        assertEquals(Long.valueOf(0L), summary.getPaidAmount());
        assertEquals(Long.valueOf(900_000L), summary.getRemainAmount());

        // Same unit BU and only a different creator, so the refusal rests on who created it, not
        // on unit scope.
        Discount othersDiscount = discount(8, 1, 100_000L, user.getId() + 1);
        assertThrows(BusinessException.class, () -> orderDiscountService.getOrderListByDiscount(usageReq(othersDiscount)));
    }

    /**
     * A rebate is taken on the tuition before the amount discounts; more than the tuition
     * off, two discounts of one type and unknown discounts are refused.
     */
    @Test
    void discountAmounts() {
        Course course = course(product("F", 1_000_000L, 0L));
        DiscountAmountReqDto reqDto = new DiscountAmountReqDto();
        reqDto.setCourseCode(course.getCourseCode());
        reqDto.setMobile(freshMobile());
        reqDto.setTotalAmount(1_000_000L);

        // Way 2 charges 90,000 / 100,000 = 90% of 1,000,000, so it takes 900,000 and gives 100,000
        // off.
        Discount rebate = discount(10, 2, 90_000L, user.getId());
        Discount amount = discount(8, 1, 50_000L, user.getId());
        // The rebate is sent second but comes back first, so the results are reordered, not
        // echoed.
        reqDto.setDiscountDtos(dtos(amount, rebate));
        List<DiscountAmountRespDto> amounts = orderDiscountService.calcDiscountAmount(reqDto, null);
        assertEquals(2, amounts.size());
        assertEquals(rebate.getId(), amounts.get(0).getDiscountId());
        assertEquals(100_000L, amounts.get(0).getDiscountAmount().longValue());
        assertEquals(50_000L, amounts.get(1).getDiscountAmount().longValue());

        // One more than the 1,000,000 tuition.
        reqDto.setDiscountDtos(dtos(discount(8, 1, 1_000_001L, user.getId())));
        BusinessException tooMuch = assertThrows(BusinessException.class, () -> orderDiscountService.calcDiscountAmount(reqDto, null));
        assertTrue(tooMuch.getMessage().contains("大于学费合计"), tooMuch.getMessage());

        // A second type-8 discount next to the first; the 1 amount is not what gets refused.
        reqDto.setDiscountDtos(dtos(amount, discount(8, 1, 1L, user.getId())));
        assertThrows(BusinessException.class, () -> orderDiscountService.calcDiscountAmount(reqDto, null));

        // Never inserted, so its number matches no discount.
        Discount unknown = new Discount();
        unknown.setDiscountNo("nope-" + fresh());
        reqDto.setDiscountDtos(dtos(unknown));
        assertThrows(BusinessException.class, () -> orderDiscountService.calcDiscountAmount(reqDto, null));
    }
}
