/*
 * Pairs a product id with the position ids to link to it, and the all-args constructor sets both
 * in one call.
 */
package cn.mirevo.trade.sal.product.req;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 产品关联职位
 */
@Data
@AllArgsConstructor
public class ProductPositionReqDto {

    private Long productId;

    private List<Long> positionIds;
}
