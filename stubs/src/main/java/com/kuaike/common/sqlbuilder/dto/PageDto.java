// Stand-in for the maker's shared library (com.kuaike.common): paging request and result counts.
package com.kuaike.common.sqlbuilder.dto;

import lombok.Data;

@Data
public class PageDto {

    /**
     * First page unless set: callers that only size the page (OrderDiscountServiceImpl) read the first page.
     */
    private Integer pageNum = 1;

    private Integer pageSize;

    private Integer count;

    private Integer curPageCount;

    /**
     * Rows to skip before the requested page.
     */
    public Integer getOffset() {
        if (pageNum == null || pageSize == null) {
            return 0;
        }
        return Math.max(pageNum - 1, 0) * pageSize;
    }
}
