/*
 * Adds position statements to the generic Position CRUD. It supports bulk writes, single-row
 * lookups scoped by corpId, paged condition queries through PositionQueryParam, and a chain of
 * distinct-value lists. Each list in the chain narrows by one more filter: recruit area, then
 * agency, then recruit agency, then position name, then recruit code.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.dto.PositionQueryParam;
import cn.mirevo.trade.dal.common.entity.Position;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PositionMapper extends Mapper<Position> {

    /**
     * Takes the acting userId with the ids, scoped by corpId.
     */
    void batchDelete(@Param("corpId") String corpId, @Param("userId") Long userId, @Param("ids") Collection<Long> ids);

    void batchInsert(@Param("insertList") Collection<Position> insertList);

    void batchUpdate(@Param("updateList") Collection<Position> updateList);

    /**
     * queryByCorpAndNum and selectByCorpIdAndNum further down have the same parameters and return
     * type.
     */
    Position queryByCorpAndNum(@Param("corpId") String corpId, @Param("num") String num);

    /**
     * Identifies one position by corpId, examTypeCode, examPeriod and recruitCode. A single
     * Position is returned, so more than one match makes MyBatis throw.
     */
    Position queryByExamTypeAndCode(@Param("corpId") String corpId, @Param("examTypeCode") String examTypeCode, @Param("examPeriod") String examPeriod, @Param("recruitCode") String recruitCode);

    Position queryByRecruitCode(@Param("corpId") String corpId, @Param("recruitCode") String recruitCode);

    Position queryByRecruitCodeAndExamPeriod(@Param("corpId") String corpId, @Param("recruitCode") String recruitCode, @Param("examPeriod") String examPeriod);

    Integer queryCountByCondition(PositionQueryParam param);

    /**
     * Takes the same arguments as queryByRecruitCode but is a separate statement, so the two may
     * differ in which row they return.
     */
    Position queryLastestByRecruitCode(@Param("corpId") String corpId, @Param("recruitCode") String recruitCode);

    List<Position> queryListByCondition(PositionQueryParam param);

    /**
     * Second step of the chain. It adds recruitArea to the corpId, examPeriod and examTypeCode
     * filter of selectRecruitAreaByExamPeriodAndExamTypeCode.
     */
    List<String> selectAgencyByExamPeriodAndExamTypeCode(@Param("corpId") String corpId, @Param("examPeriod") String examPeriod, @Param("examTypeCode") String examTypeCode, @Param("recruitArea") String recruitArea);

    Position selectByCorpIdAndNum(@Param("corpId") String corpId, @Param("num") String num);

    /**
     * Takes corpId as well as id, unlike the inherited selectByPrimaryKey, which uses only the
     * key.
     */
    Position selectById(@Param("corpId") String corpId, @Param("id") Long id);

    /**
     * Takes only ids, with no corpId.
     */
    List<Position> selectByIds(@Param("positionIds") Collection<Long> positionIds);

    /**
     * Resolves nums to database ids within one corp.
     */
    List<Long> selectIdsByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);

    /**
     * Returns full Position objects for the recruit codes of one examPeriod and examTypeCode.
     */
    List<Position> selectIdsByRecruitCodeExamPeriodExamTypeCode(@Param("corpId") String corpId, @Param("recruitCodes") Collection<String> recruitCodes, @Param("examPeriod") String examPeriod, @Param("examTypeCode") String examTypeCode);

    /**
     * Fourth step of the chain. It filters by recruitArea, recruitAgency and agency.
     */
    List<String> selectNameByExamPeriodAndExamTypeCode(@Param("corpId") String corpId, @Param("examPeriod") String examPeriod, @Param("examTypeCode") String examTypeCode, @Param("recruitArea") String recruitArea, @Param("recruitAgency") String recruitAgency, @Param("agency") String agency);

    /**
     * Third step of the chain. It adds agency to the recruitArea filter.
     */
    List<String> selectRecruitAgencyByExamPeriodAndExamTypeCode(@Param("corpId") String corpId, @Param("examPeriod") String examPeriod, @Param("examTypeCode") String examTypeCode, @Param("recruitArea") String recruitArea, @Param("agency") String agency);

    /**
     * First step of the chain, filtered only by corpId, examPeriod and examTypeCode.
     */
    List<String> selectRecruitAreaByExamPeriodAndExamTypeCode(@Param("corpId") String corpId, @Param("examPeriod") String examPeriod, @Param("examTypeCode") String examTypeCode);

    /**
     * Last step of the chain. It adds positionName to every earlier filter.
     */
    List<String> selectRecruitCodeByExamPeriodAndExamTypeCode(@Param("corpId") String corpId, @Param("examPeriod") String examPeriod, @Param("examTypeCode") String examTypeCode, @Param("recruitArea") String recruitArea, @Param("recruitAgency") String recruitAgency, @Param("positionName") String positionName, @Param("agency") String agency);
}
