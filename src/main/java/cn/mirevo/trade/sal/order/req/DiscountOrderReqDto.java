/*
 * Request for listing orders under one discount, with paging and optional order-number and student
 * filters.
 */
package cn.mirevo.trade.sal.order.req;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class DiscountOrderReqDto {

    private Long discountId;

    private PageDto pageDto;

    private String orderNo;

    private String studentQuery;

    /**
     * Only discountId is required; pageDto, orderNo and studentQuery may stay null and still pass.
     */
    public void validateParams() {
        if(discountId == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "discountId cannot be null");
        }
    }

}
