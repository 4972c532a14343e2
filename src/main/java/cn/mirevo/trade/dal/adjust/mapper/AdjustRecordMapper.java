/*
 * Extends the tk.mybatis generic Mapper, so basic CRUD on AdjustRecord comes from the base
 * interface, and adds lookups by refund, approve, adjust and order numbers. Each @Param name is
 * the placeholder the bound SQL statement uses.
 */
package cn.mirevo.trade.dal.adjust.mapper;

import cn.mirevo.trade.dal.adjust.dto.AdjustListQueryCondition;
import cn.mirevo.trade.dal.adjust.entity.AdjustRecord;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AdjustRecordMapper extends Mapper<AdjustRecord> {

    boolean isExistOngoingRecord(@Param("refundNo") String refundNo);

    List<AdjustRecord> selectCompletedRecordByRefundNo(@Param("refundNo") String refundNo);

    AdjustRecord selectByApproveNo(@Param("approveNo") String approveNo);

    AdjustRecord selectByAdjustNo(@Param("adjustNo") String adjustNo);

    List<AdjustRecord> selectListByCondition(AdjustListQueryCondition condition);

    Integer selectCountByCondition(AdjustListQueryCondition condition);

    void logicDelById(@Param("updateBy")Long updateBy, @Param("id")Long id);

    List<AdjustRecord> selectListByOrderNo(@Param("orderNo") String orderNo);

    List<AdjustRecord> selectListByOrderRefundNo(@Param("orderRefundNo") String orderRefundNo);

    List<AdjustRecord> selectByAdjustNos(@Param("adjustNos") Collection<String> adjustNos);

    List<String> selectRefundNosByOrderRefundNos(@Param("orderRefundNos") Collection<String> orderRefundNos);
}
