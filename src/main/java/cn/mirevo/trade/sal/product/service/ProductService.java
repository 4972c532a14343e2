/*
 * Declares the product operations behind the product API: listing, detail, create, copy, edit,
 * status and approval updates, deletion and export. Queries take request DTOs, or a corpId with
 * product ids, and return list or detail DTOs. buildList lets callers that already hold Product
 * entities produce the same list view.
 */
package cn.mirevo.trade.sal.product.service;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.sal.product.req.BatchUpdateStatusReqDto;
import cn.mirevo.trade.sal.product.req.ProductAddReqDto;
import cn.mirevo.trade.sal.product.req.ProductDelReqDto;
import cn.mirevo.trade.sal.product.req.ProductListReqDto;
import cn.mirevo.trade.sal.product.req.ProductModReqDto;
import cn.mirevo.trade.sal.product.req.ProductModStatusDto;
import cn.mirevo.trade.sal.product.req.SetSubjectUnitReqDto;
import cn.mirevo.trade.sal.product.resp.ProductDetailRespDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ProductService {

    List<ProductListRespDto> list(ProductListReqDto reqDto);

    /**
     * Takes entities already in hand together with their corpId, so code that loaded Products
     * elsewhere gets the same DTO shape that list returns.
     */
    List<ProductListRespDto> buildList(String corpId, List<Product> productList);

    ProductDetailRespDto detail(StrIdDto reqDto);

    /**
     * add, copy and mod each return a String to the caller, while every other write here returns
     * void.
     */
    String add(ProductAddReqDto reqDto);

    String copy(ProductAddReqDto product);

    String mod(ProductModReqDto reqDto);

    void setSubjectUnit(SetSubjectUnitReqDto reqDto);

    ProductListRespDto getProductInfo(Long productId);

    void modStatus(ProductModStatusDto reqDto);

    /**
     * 批量修改产品状态
     */
    void batchUpdateStatus(BatchUpdateStatusReqDto reqDto);

    List<ProductListRespDto> getByCorpIdAndProductIds(String corpId, Collection<Long> productIds);

    /**
     * Receives the approval result both as a String and as an Integer, with corpId scoping the
     * update.
     */
    void updateApproveStatus(String corpId, String result, Integer resultInt);

    void del(ProductDelReqDto delReqDto);

    /**
     * Returns nothing and takes the servlet request and response, so any export output must go
     * through the response.
     */
    void export(ProductListReqDto reqDto, HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取产品与其全地域名称（eg. 四川-成都）映射
     *
     * @param productList productList
     * @return key-产品id，value-全地域名称
     */
    Map<Long, String> getProductId2FullAreaNameMap(List<Product> productList);

}
