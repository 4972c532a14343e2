/*
 * Declares MyBatis data access for position interview rows, on top of the generic single-table
 * CRUD inherited from the tk.mybatis Mapper. Most queries are scoped by corpId, and the batch and
 * collection methods are bound through their @Param names, which are the keys the mapped SQL uses,
 * so renaming one breaks the binding.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.dto.PositionQueryParam;
import cn.mirevo.trade.dal.common.entity.PositionInterview;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PositionInterviewMapper extends Mapper<PositionInterview> {

    void batchDelete(@Param("corpId") String corpId, @Param("userId") Long userId, @Param("ids") Collection<Long> ids);

    void batchInsert(@Param("insertList") Collection<PositionInterview> insertList);

    void batchUpdate(@Param("updateList") Collection<PositionInterview> updateList);

    void deleteByExamPeriodAndRecruitCode(@Param("corpId") String corpId, @Param("examTypeCode") String examTypeCode, @Param("examPeriod") String examPeriod, @Param("recruitCode") String recruitCode);

    /**
     * Returns one entity, so the query must match at most one row for a corp and num; MyBatis
     * throws if more come back.
     */
    PositionInterview queryByCorpAndNum(@Param("corpId") String corpId, @Param("num") String num);

    PositionInterview queryByCorpAndRecruitCodeAndStudentNameAndPeriod(@Param("corpId") String corpId, @Param("recruitCode") String recruitCode, @Param("studentName") String studentName, @Param("examPeriod") String examPeriod);

    List<PositionInterview> queryByExamPeriodAndExamType(@Param("corpId") String corpId, @Param("examPeriod") String examPeriod, @Param("examTypeCode") String examTypeCode);

    /**
     * Takes the same PositionQueryParam as queryListByCondition, so a pager can count first and
     * load the list only when the count is non-zero.
     */
    Integer queryCountByCondition(PositionQueryParam param);

    List<PositionInterview> queryListByCondition(PositionQueryParam param);

    /**
     * Filters on names, recruit codes and exam periods together; how the three collections combine
     * is decided in the mapped SQL.
     */
    List<PositionInterview> queryListByStudentNamesAndRecruitCodes(@Param("corpId") String corpId, @Param("studentNames") Collection<String> studentNames, @Param("recruitCodes") Collection<String> recruitCodes, @Param("examPeriods") Collection<String> examPeriods);

    List<PositionInterview> queryListByStudentNamesExamTypePeriod(@Param("corpId") String corpId, @Param("studentNames") Collection<String> studentNames, @Param("examTypeCode") String examTypeCode, @Param("examPeriod") String examPeriod);

    /**
     * Returns a Set, so a recruit code found on several rows appears only once.
     */
    Set<String> queryRecruitCodesByRecruitCodes(@Param("corpId") String corpId, @Param("recruitCodes") Collection<String> recruitCodes, @Param("examPeriods") Collection<String> examPeriods);
}
