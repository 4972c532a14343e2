/*
 * Declares the discount operations: listing, adding, viewing in detail, modifying, and enabling or
 * disabling discounts; recording an approval result for a business id; updating expiry status; and
 * the lookups used when an order is built. Those order lookups resolve ids and amounts, list
 * discounts for a new order, fetch discounts by number and add to sale counts.
 */
package cn.mirevo.trade.sal.discount.service;

import cn.mirevo.trade.dal.discount.entity.Discount;
import cn.mirevo.trade.sal.discount.dto.DiscountDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountAddReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountDetailReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountEnableDisableReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountListReqDto;
import cn.mirevo.trade.sal.discount.dto.req.DiscountModReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountDetailRespDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountIdAndAmountDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListForAddOrderReqDto;
import cn.mirevo.trade.sal.discount.dto.resp.DiscountListRespDto;

import com.kuaike.common.dto.resp.IdAndNameDto;

import java.util.List;
import java.util.Map;

public interface DiscountService {

    /**
     * 根据企业id查询优惠列表
     *
     * @param discountListReqDto 企业id
     * @return
     */
    List<DiscountListRespDto> list(DiscountListReqDto discountListReqDto);

    /**
     * 新增优惠
     *
     * @param discountAddReqDto
     */
    void add(DiscountAddReqDto discountAddReqDto);

    /**
     * 根据id和corpId查询优惠的详细信息
     *
     * @param discountDetailReqDto
     * @return
     */
    DiscountDetailRespDto detail(DiscountDetailReqDto discountDetailReqDto);

    /**
     * 修改优惠
     *
     * @param discount
     */
    void mod(DiscountModReqDto discount);

    /**
     * 优惠启用禁用
     *
     * @param discount
     */
    void enableOrDisable(DiscountEnableDisableReqDto discount);

    /**
     * 更新审核状态
     *
     * @param corpId
     * @param businessId
     * @param audit
     */
    void updateApproveStatus(String corpId, String businessId, Integer audit);

    /**
     * 更新优惠到期状态
     */
    void updateDiscountStatus();

    /**
     * Batch lookup that returns discount id and amount pairs keyed by String for the given
     * business ids, narrowed by corpId and orgId.
     */
    Map<String, DiscountIdAndAmountDto> getDiscountIdAndAmount(String corpId, List<String> businessIdList, Long orgId);

    /**
     * Lists discounts for adding an order and returns the same response type as the general list.
     */
    List<DiscountListRespDto> listForAddOrder(DiscountListForAddOrderReqDto listForAddOrderReqDto);

    void plusOneSaleCount(String corpId, List<DiscountDto> discountDtoList);

    /**
     * Takes a list of discount numbers and returns a list of entities, but nothing here promises
     * the result matches the input in order or size.
     */
    List<Discount> getByCorpIdAndDiscountNos(String corpId, List<String> discountNos);

    List<IdAndNameDto> getComponentDiscountTypes();
}
