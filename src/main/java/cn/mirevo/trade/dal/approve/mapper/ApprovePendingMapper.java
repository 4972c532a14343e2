/*
 * MyBatis mapper for ApprovePending rows; it adds criteria deletes, list inserts and deletes keyed
 * by bizId plus a set of spNos to the inherited generic CRUD.
 */
package cn.mirevo.trade.dal.approve.mapper;

import cn.mirevo.trade.dal.approve.entity.ApprovePending;
import cn.mirevo.trade.dal.approve.entity.ApprovePendingCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ApprovePendingMapper extends Mapper<ApprovePending> {
    int deleteByFilter(ApprovePendingCriteria example);

    void batchInsert(List<ApprovePending> pendingList);

    void deleteByBizAndSpNos(@Param("bizId") Long bizId, @Param("spNos") Collection<String> spNos);
}
