/*
 * Declares the operations on the protocol rules of a product. The write methods take the owning
 * Product entity plus a list of rule request DTOs and return nothing. The read methods are scoped
 * by corpId, productId and protocolCode and return response DTOs, with separate amount-only
 * variants and a gift view.
 */
package cn.mirevo.trade.sal.product.service;

import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.sal.product.req.ProductProtocolRuleAddReqDto;
import cn.mirevo.trade.sal.product.resp.DownPayRuleDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleRespDto;
import cn.mirevo.trade.sal.product.resp.ProductProtocolRuleSupplyRespDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ProductProtocolRuleService {

    /**
     * The full Product entity is passed rather than its id, so the caller needs the loaded entity
     * first; modBatch and modOnlySupply take the same inputs.
     */
    void addBatch(Product product, List<ProductProtocolRuleAddReqDto> reqList);

    void modBatch(Product product, List<ProductProtocolRuleAddReqDto> reqList);

    void modOnlySupply(Product product, List<ProductProtocolRuleAddReqDto> reqList);

    /**
     * list and listOnlyAmount take the same parameters, so the caller chooses the view by method
     * rather than by a flag.
     */
    List<ProductProtocolRuleRespDto> list(String corpId, Long productId, String protocolCode);

    List<ProductProtocolRuleRespDto> listOnlyAmount(String corpId, Long productId, String protocolCode);

    /**
     * supplyDetail below puts corpId last, unlike these methods, and its two Long ids can be
     * swapped without a compile error.
     */
    ProductProtocolRuleRespDto detail(String corpId, Long productId, String protocolCode, Long ruleId);

    /**
     * 仅金额Detail
     */
    ProductProtocolRuleRespDto detailOnlyAmount(String corpId, Long productId, String protocolCode, Long ruleId);

    /**
     * 赠品Detail
     */
    ProductProtocolRuleSupplyRespDto supplyDetail(Long productId, Long protocolRuleId, String corpId);

    /**
     * 仅金额 返回学费规则描述
     */
    Map<Long, String> getProductId2AmountRuleDesc(Collection<Long> productIds);

    /**
     * 查询产品协议下的定金规则
     */
    DownPayRuleDto getDownPayRule(String corpId, Long productId, String protocolCode);
}
