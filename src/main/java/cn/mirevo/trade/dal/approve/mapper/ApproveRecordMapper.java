/*
 * Declares MyBatis database access for approval records, with generic single-table operations
 * inherited from the tk.mybatis Mapper. List, count and amount-sum queries take the same parameter
 * object, so one filter can drive a page and its totals. Bulk lookups and updates key on a
 * business id plus a collection of spNo values.
 */
package cn.mirevo.trade.dal.approve.mapper;

import cn.mirevo.trade.dal.approve.dto.ApprovalQueryParam;
import cn.mirevo.trade.dal.approve.entity.ApproveRecord;
import cn.mirevo.trade.dal.approve.entity.ApproveRecordCriteria;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ApproveRecordMapper extends Mapper<ApproveRecord> {
    /**
     * The int result is the affected-row count MyBatis reports for the delete.
     */
    int deleteByFilter(ApproveRecordCriteria example);

    void batchInsert(List<ApproveRecord> entities);

    /**
     *  支出申请列表
     */
    List<ApproveRecord> queryList(ApprovalQueryParam param);

    Integer queryListCount(ApprovalQueryParam queryParam);

    /**
     *  支出分析列表count
     */
    Integer queryReportCount(ApprovalQueryParam queryParam);

    BigDecimal queryTotalPayAmount(ApprovalQueryParam queryParam);

    /**
     *  支出分析列表总额
     */
    BigDecimal queryReportTotalPayAmount(ApprovalQueryParam queryParam);

    BigDecimal queryPaidPayAmount(ApprovalQueryParam queryParam);

    /**
     *  支出分析列表
     */
    List<ApproveRecord> queryReportList(ApprovalQueryParam queryParam);

    ApproveRecord queryByBizIdAndSpNo(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("spNo") String spNo);

    /**
     * Only rows whose spNo is in the given collection are returned.
     */
    List<ApproveRecord> queryListByBizIdAndSpNos(@Param("bizId") Long bizId, @Param("spNos") Collection<String> spNos);

    /**
     * 查询已经存在的spNo
     */
    List<String> querySpNosByBizIdAndSpNos(@Param("bizId") Long bizId, @Param("spNos") Collection<String>  spNos);

    /**
     * 变更为已同步
     */
    void updateIsSyncReportSpNos(@Param("bizId") Long bizId, @Param("spNos") Collection<String> spNos);
}
