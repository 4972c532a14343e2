/*
 * Holds product type list filters and optional paging, and converts them together with the
 * caller's corpId into a query condition for the data layer.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.dal.common.dto.ProductTypeQueryCondition;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

@Data
public class ProductTypeListReqDto {
    /**
     * 产品类型名称
     */
    private String productTypeName;
    /**
     * 产品类型编码
     */
    private String productTypeCode;
    /**
     * 状态
     */
    private Integer status;
    /**
     * 分页参数
     */
    private PageDto pageDto;

    public ProductTypeQueryCondition convert2QueryCondition(String corpId) {
        ProductTypeQueryCondition queryCondition = new ProductTypeQueryCondition();
        queryCondition.setCorpId(corpId);
        queryCondition.setProductTypeName(productTypeName);
        queryCondition.setProductTypeCode(productTypeCode);
        queryCondition.setStatus(status);
        // Without pageDto, offset and limit stay unset on the condition.
        if (Objects.nonNull(pageDto)) {
            // pageNum counts from 1. For example, pageNum 3 and pageSize 20 give offset (3 - 1) *
            // 20 = 40 and limit 20, which selects rows 41 to 60.
            queryCondition.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            queryCondition.setLimit(pageDto.getPageSize());
        }
        return queryCondition;
    }
}
