package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.dto.SimpleProductTypeDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.IdStatusReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeAddReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeListReqDto;
import cn.mirevo.trade.sal.common.req.ProductTypeModReqDto;
import cn.mirevo.trade.sal.common.resp.ProductTypeRespDto;

import java.util.List;

/**
 * 产品类型
 *
 */

public interface ProductTypeService {

    /**
     * 初始化产品类型
     * @param reqDto
     */
    void initProductType(BizIdAndCorpIdDto reqDto);

    /**
     * 产品类型列表
     * @param reqDto
     * @return
     */
    List<ProductTypeRespDto> list(ProductTypeListReqDto reqDto);

    /**
     * 添加产品类型
     * @param reqDto
     */
    void add(ProductTypeAddReqDto reqDto);

    /**
     * 修改产品类型
     * @param reqDto
     */
    void mod(ProductTypeModReqDto reqDto);

    /**
     * 产品类型状态操作
     * @param reqDto
     */
    void enableOrDisable(IdStatusReqDto reqDto);

    /**
     * 列表
     * @param reqDto
     * @return
     */
    List<SimpleProductTypeDto> simpleList(ProductTypeListReqDto reqDto);
}
