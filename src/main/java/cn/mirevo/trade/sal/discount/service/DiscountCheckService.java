/*
 * Declares the validation steps a discount goes through when it is used on an order, with one
 * method per discount kind, plus a scope check of a product against a discount's apply scopes.
 * Every method returns void, so none of them hands a result back to the caller.
 */
package cn.mirevo.trade.sal.discount.service;

import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.dal.discount.entity.DiscountApplyScope;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.sal.discount.dto.req.DiscountForOrderDto;

import java.util.List;
import java.util.Map;

public interface DiscountCheckService {

    void validateOldStudentDiscount(Discount discount, String corpId, String orderNo, String interviewPoolId);

    void validateFrontMoneyDiscount(String interviewPoolId, Long orderNo);

    void validateCertainStudentDiscount(Long discountId, String corpId, String interviewPoolId, String orderNo);

    void validateNumberOneScholarDiscount(String interviewPoolId, String tel, String corpId, Float orderAmount);

    void validateComponentDiscount(Discount discount, String corpId, DiscountForOrderDto order, Long orgId);

    /**
     * Receives apply scopes already grouped under Long ids, together with the discount id, pid and
     * product to test against them.
     */
    void checkApplyScope(Map<Long, List<DiscountApplyScope>> pidToApplyScopeMap, Long discountId, Long pid, Product product, String corpId);

}
