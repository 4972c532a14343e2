/*
 * Declares MyBatis lookups for DormDepositRecord rows by student, by trade or refund number and by
 * id, alongside generic tk.mybatis CRUD.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormDepositRecordMapper extends Mapper<DormDepositRecord> {
    
    /**
     * A single-object return gives null when the student has no record and fails if the select
     * yields more than one row.
     */
    DormDepositRecord queryLastByBizIdAndStudentId(@Param("bizId")Long bizId,
            @Param("studentId")Long studentId);

    /**
     * The batch form returns a list for many students, which is empty when none have records.
     */
    List<DormDepositRecord> queryLastByBizIdAndStudentIds(@Param("bizId")Long bizId,
            @Param("studentIds")Collection<Long> studentIds);

    DormDepositRecord queryByOutTradeNo(@Param("outTradeNo") String outTradeNo);

    DormDepositRecord queryByOutRefundNo(@Param("outRefundNo") String outRefundNo);

    DormDepositRecord queryById(@Param("id") Long id);

    DormDepositRecord queryByStudentId(@Param("bizId") Long bizId,
            @Param("studentId") Long studentId);

}
