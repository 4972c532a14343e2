/*
 * Carries the filters and paging of a price-spread refund list request and turns them into a
 * PriceSpreadQuery for the data layer. Callers should run validateParams first, because
 * convert2OrderRefundQuery reads the page number and size without checking them.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.dal.refund.dto.PriceSpreadQuery;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class PriceSpreadListReqDto {

    /**
     * 退单编号
     */
    private String refundNo;

    /**
     * 退单状态
     */
    private Integer paymentStatus;

    /**
     * 审核状态
     */
    private Integer approveStatus;

    /**
     * 退单原因 {@link cn.mirevo.trade.common.enums.RefundPriceSpreadReasonEnum}
     */
    private Integer refundReasonId;

    /**
     * 订单编号
     */
    private String orderNo;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 学生姓名
     */
    private String studentName;

    /**
     * 协议编号
     */
    private String protocolCode;

    private PageDto pageDto;

    /**
     * Rejects a missing page object, page number or page size with IllegalArgumentException, so
     * the offset arithmetic in the conversion never unboxes a null.
     */
    public void validateParams() {
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
    }

    /**
     * Copies the given bizId and the request's filters into a new query, then derives offset and
     * limit from the page.
     */
    public PriceSpreadQuery convert2OrderRefundQuery(Long bizId) {
        PriceSpreadQuery priceSpreadQuery = new PriceSpreadQuery();
        priceSpreadQuery.setBizId(bizId);
        priceSpreadQuery.setRefundNo(refundNo);
        priceSpreadQuery.setApproveStatus(approveStatus);
        priceSpreadQuery.setPaymentStatus(paymentStatus);
        priceSpreadQuery.setRefundReasonId(refundReasonId);
        priceSpreadQuery.setProtocolCode(protocolCode);
        priceSpreadQuery.setOrderNo(orderNo);
        // Turns the 1-based page number into a row offset, for example page 3 with size 20 gives
        // (3-1)*20 = 40.
        priceSpreadQuery.setOffset((pageDto.getPageNum()-1)*pageDto.getPageSize());
        priceSpreadQuery.setLimit(pageDto.getPageSize());
        return priceSpreadQuery;
    }
}
