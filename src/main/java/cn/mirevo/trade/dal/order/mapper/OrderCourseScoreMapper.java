package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.order.dto.ScoreResult;
import cn.mirevo.trade.dal.order.entity.OrderCourseScore;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * selectByOrderId and selectByCorpAndOrderId both return a single row, so each order must have at
 * most one score row.
 */
public interface OrderCourseScoreMapper extends Mapper<OrderCourseScore> {

    /**
     * exists score row for order
     */
    boolean checkHasScore(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * system-generated scores still not approved (name keeps the "selec" typo)
     */
    List<OrderCourseScore> selecByGenerateAndUnApproved(@Param("corpId") String corpId);

    /**
     * score of order (same as selectByOrderId)
     */
    OrderCourseScore selectByCorpAndOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * by approve_no (WeCom sp_no)
     */
    OrderCourseScore selectByCorpIdAndSpNo(@Param("corpId") String corpId, @Param("spNo") String spNo);

    /**
     * ScoreResult rows (score joined with order/product) of a main order and its protocol sub-orders
     */
    List<ScoreResult> selectByMainOrderNo(@Param("corpId") String corpId, @Param("orderNo") String orderNo);

    /**
     * same for many orders
     */
    List<ScoreResult> selectByMainOrderNos(@Param("corpId") String corpId, @Param("orderNos") Collection<String> orderNos);

    /**
     * score of an order
     */
    OrderCourseScore selectByOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * score of order with approve_status (PASSED)
     */
    OrderCourseScore selectByOrderIdAndApproveStatus(@Param("corpId") String corpId, @Param("orderId") Long orderId, @Param("approveStatus") Integer approveStatus);

    /**
     * ScoreResult rows of orders
     */
    List<ScoreResult> selectByOrderIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    /**
     * ScoreResult list of a main order (list page)
     */
    List<ScoreResult> selectScoresByMainOrderNo(@Param("corpId") String corpId, @Param("orderNo") String orderNo);
}
