/*
 * Maps the courses placed under a subject unit's stages. Rows are written with batch insert and
 * batch update, each returning the affected row count. They are read by one or several stage ids,
 * or by one or several unit ids, so the same rows can be reached through either the stage or the
 * unit. Deletes go by row ids, by stage ids, or by unit id, and each takes updateBy with corpId.
 * queryIdNameMap returns ids paired with names for display lookups.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.product.entity.SubjectUnitSubject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Stage-level and unit-level methods address the same rows. Deleting a whole unit can therefore go
 * through delByCorpAndUnitId directly, or through batchDelByStageIds using the stage ids read from
 * SubjectUnitStageMapper.
 */
public interface SubjectUnitSubjectMapper extends Mapper<SubjectUnitSubject> {
    /**
     * 动态批量插入
     *
     * @param subjectUnitSubjects 需要保存的对象
     * @return 影响的数据行数
     */
    int batchInsert(List<SubjectUnitSubject> subjectUnitSubjects);

    /**
     * 动态批量更新
     *
     * @param subjectUnitSubjects 需要保存的对象
     * @return 影响的数据行数
     */
    int batchUpdate(List<SubjectUnitSubject> subjectUnitSubjects);

    /**
     * 批量删除
     */
    void batchDel(@Param("corpId") String corpId,
                  @Param("updateBy") Long updateBy,
                  @Param("ids") Collection<Long> ids);

    /**
     * 根据阶段id批量删除
     */
    void batchDelByStageIds(@Param("corpId") String corpId,
                            @Param("updateBy") Long updateBy,
                            @Param("stageIds") Collection<Long> stageIds);

    /**
     * 根据阶段id查询课程列表
     */
    List<SubjectUnitSubject> queryByCorpAndStageId(@Param("corpId") String corpId,
                                                   @Param("stageId") Long stageId);

    /**
     * 根据阶段ids查询课程列表
     */
    List<SubjectUnitSubject> queryByCorpAndStageIds(@Param("corpId") String corpId,
                                                    @Param("subjectUnitStageIds") Collection<Long> subjectUnitStageIds);

    /**
     * 根据课程单元id查询课程列表
     */
    List<SubjectUnitSubject> queryByCorpAndUnitId(@Param("corpId") String corpId,
                                                  @Param("subjectUnitId") Long subjectUnitId);

    /**
     * 根据课程单元ids查询课程列表
     */
    List<SubjectUnitSubject> queryByCorpAndUnitIds(@Param("corpId") String corpId,
                                                   @Param("subjectUnitIds") Collection<Long> subjectUnitIds);

    /**
     * 根据课程单元id删除课程数据
     */
    void delByCorpAndUnitId(@Param("corpId") String corpId,
                            @Param("updateBy") Long updateBy,
                            @Param("subjectUnitId") Long subjectUnitId);

    /**
     * 查询课程id和name
     */
    @MapF2F
    Map<Long, String> queryIdNameMap(@Param("corpId") String corpId,
                                     @Param("ids") Collection<Long> ids);
}
