package cn.mirevo.trade.sal.product.service;

import cn.mirevo.trade.sal.product.req.ProductSpecReqDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;

import java.util.List;

public interface ProductSpecService {

    /**
     * 新增规格
     * @param reqList reqList
     * @return 新增规格的ID
     */
    List<Long> addBatch(List<ProductSpecReqDto> reqList);

    /**
     * 按ID查询规格
     * @param replaceSpecIds replaceSpecIds
     * @param corpId corpId
     * @return 规格列表
     */
    List<ProductSpecRespDto> queryByIds(List<Long> replaceSpecIds,String corpId);

}
