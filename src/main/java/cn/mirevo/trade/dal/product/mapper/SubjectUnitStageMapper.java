/*
 * Maps the stages that belong to a subject unit. Stages are written with batch insert and batch
 * update, each returning the affected row count. They are read by one unit id, several unit ids,
 * or stage ids, and they are removed by id list or by unit id. Each delete takes an updateBy value
 * alongside corpId. Stage ids read here are the keys SubjectUnitSubjectMapper uses to find and
 * delete the courses within a stage.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 学习单元阶段表
 */
public interface SubjectUnitStageMapper extends Mapper<SubjectUnitStage> {

    /**
     * 动态批量插入
     *
     * @param subjectUnitStages 需要保存的对象
     * @return 影响的数据行数
     */
    int batchInsert(List<SubjectUnitStage> subjectUnitStages);

    /**
     * 动态批量更新
     *
     * @param subjectUnitStages 需要保存的对象
     * @return 影响的数据行数
     */
    int batchUpdate(List<SubjectUnitStage> subjectUnitStages);

    /**
     * 批量删除
     */
    void batchDel(@Param("corpId") String corpId,
                  @Param("updateBy") Long updateBy,
                  @Param("ids") Collection<Long> ids);

    /**
     * 根据课程单元id查询阶段列表
     */
    List<SubjectUnitStage> queryByCorpAndUnitId(@Param("corpId") String corpId,
                                                @Param("subjectUnitId") Long subjectUnitId);

    /**
     * 根据课程单元ids查询阶段列表
     */
    List<SubjectUnitStage> queryByCorpAndUnitIds(@Param("corpId") String corpId,
                                                 @Param("subjectUnitIds") Collection<Long> subjectUnitIds);

    /**
     * 根据课程单元id删除阶段数据
     */
    void delByCorpAndUnitId(@Param("corpId") String corpId,
                            @Param("updateBy") Long updateBy,
                            @Param("subjectUnitId") Long subjectUnitId);

    /**
     * This lookup goes by stage ids rather than unit ids. queryIdAndNameMap takes the same
     * "subjectUnitStageIds" argument when only id-to-name pairs are needed.
     */
    List<SubjectUnitStage> queryByCorpAndStageIds(@Param("corpId") String corpId,
                                                  @Param("subjectUnitStageIds") Collection<Long> subjectUnitStageIds);

    /**
     * 根据阶段id查询阶段名称
     */
    @MapF2F
    Map<Long, String> queryIdAndNameMap(@Param("corpId") String corpId,
                                        @Param("subjectUnitStageIds") Collection<Long> subjectUnitStageIds);
}
