/*
 * Adds to the generic InterviewScore CRUD a query that returns rows by corpId and a collection of
 * ids.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.InterviewScore;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface InterviewScoreMapper extends Mapper<InterviewScore> {

    List<InterviewScore> queryUnProcessedList(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);
}
