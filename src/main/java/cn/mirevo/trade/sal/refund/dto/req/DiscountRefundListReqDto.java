/*
 * Validates and converts a paged request for listing discount refunds. validateParams requires
 * paging data and checks that any approval or payment status code matches a known enum value.
 * convert2QueryEntity then builds a DiscountRefundQuery from the corp id, the filters and a
 * computed offset and limit. Call validateParams first, because the conversion reads pageDto
 * without a null check.
 */
package cn.mirevo.trade.sal.refund.dto.req;

import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.PaymentStatusEnum;
import cn.mirevo.trade.dal.refund.dto.DiscountRefundQuery;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Objects;

import lombok.Data;

@Data
public class DiscountRefundListReqDto {
    private String bizUnitCode;
    private String discountName;
    private String refundNo;
    private String orderForDiscountNo;
    private Integer approveStatus;
    private Integer paymentStatus;
    private String mobile;
    private String studentName;
    private PageDto pageDto;

    public void validateParams() {
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");

        // A null status means no filter and skips the check. A non-null status code with no
        // matching enum fails with IllegalArgumentException.
        if (Objects.nonNull(approveStatus)) {
            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(approveStatus);
            Preconditions.checkArgument(Objects.nonNull(approveStatusEnum), "审批状态值不合法");
        }

        if (Objects.nonNull(paymentStatus)) {
            PaymentStatusEnum paymentStatusEnum = PaymentStatusEnum.get(paymentStatus);
            Preconditions.checkArgument(Objects.nonNull(paymentStatusEnum), "打款状态值不合法");
        }
    }

    public DiscountRefundQuery convert2QueryEntity(String corpId) {
        DiscountRefundQuery discountRefundQuery = new DiscountRefundQuery();
        discountRefundQuery.setCorpId(corpId);
        discountRefundQuery.setRefundNo(refundNo);
        discountRefundQuery.setOrderForDiscountNo(orderForDiscountNo);
        discountRefundQuery.setApproveStatus(approveStatus);
        discountRefundQuery.setPaymentStatus(paymentStatus);
        discountRefundQuery.setBizUnitCode(bizUnitCode);
        // The page number is one-based. For example, pageNum 3 with pageSize 20 gives offset
        // (3-1)*20 = 40.
        discountRefundQuery.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
        discountRefundQuery.setLimit(pageDto.getPageSize());
        return discountRefundQuery;
    }
}
