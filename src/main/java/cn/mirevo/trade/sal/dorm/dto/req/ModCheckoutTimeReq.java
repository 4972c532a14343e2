/*
 * Batch request that sets one checkout time on many dorm records.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 描述：
 * 批量修改退房时间请求
 *
 */
@Data
public class ModCheckoutTimeReq {

    /**
     * 学员宿舍信息ids
     */
    private List<Long> ids;

    /**
     * 退房时间
     */
    private Date checkoutTime;

    public void validateParams() {
        // Rejects a null or empty id list; a null checkoutTime still passes.
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("参数错误");
        }
    }
}
