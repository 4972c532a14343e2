/*
 * Declares the MyBatis data access for ClassStageSubject rows: the tk.mybatis Mapper base supplies
 * generic single-row operations, and the methods here add batch insert, update and delete,
 * approval-status writes, and lookups filtered by corpId with a class id, stage ids, class ids or
 * an approval number. Each argument reaches its mapped statement under its @Param name, so
 * renaming one breaks the statement that reads it.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.teaching.dto.ClassFeedbackQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassStageSubject;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassStageSubjectMapper extends Mapper<ClassStageSubject> {


    /**
     * The list is bound under the name list; like the other writes here it returns void, so
     * callers get no affected row count.
     */
    void batchInsert(@Param("list") List<ClassStageSubject> subject);

    /**
     * Selects rows by stage ids plus an approval status within a class, where batchDelByIds takes
     * row ids instead.
     */
    void batchDel(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("approveStatus") Integer approveStatus,
                  @Param("stageIds") Collection<Long> stageIds);

    void batchDelByIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("ids") Collection<Long> ids);

    void batchUpdate(@Param("list") List<ClassStageSubject> list);

    /**
     * 按条件查询学习班阶段科目列表
     */
    List<ClassStageSubject> queryListByCondition(ClassFeedbackQueryParam queryParam);

    /**
     * 按条件统计学习班阶段科目数量
     */
    Integer queryCountByCondition(ClassFeedbackQueryParam queryParam);

    /**
     * This form takes a class, its stage ids and the new approveNo; updateApproveStatusByNo is
     * bound under spNo and spStatus rather than approveNo and approveStatus.
     */
    void updateApproveStatusByStageIds(@Param("corpId")String corpId, @Param("classId")Long classId, @Param("approveNo")String approveNo, @Param("approveStatus")Integer approveStatus, @Param("stageIds") Collection<Long> stageIds);

    void updateApproveStatusByNo(@Param("corpId")String corpId, @Param("spNo")String spNo, @Param("spStatus")Integer spStatus);


    List<ClassStageSubject> queryListByClassIdAndStageId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("stageId") Long stageId);

    List<ClassStageSubject> queryListByClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    List<ClassStageSubject> queryListByClassIdAndStageIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("stageIds") Collection<Long> stageIds);
    /**
     * Returns a Set, so repeated stage ids collapse to one; queryStageListByClassId does the same.
     */
    Set<Long> queryApproveStageIds(@Param("corpId") String corpId, @Param("classId") Long classId,@Param("stageIds") Collection<Long> stageIds);
    List<ClassStageSubject> queryListByApproveNo(@Param("corpId") String corpId, @Param("approveNo") String approveNo);

    Set<Long> queryStageListByClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    /**
     * The approveStatus and the endDateBegin to endDateEnd pair travel with the class ids for the
     * statement to filter on.
     */
    List<ClassStageSubject> queryListByCorpIdAndClassIds(@Param("corpId")String corpId, @Param("classIds")Collection<Long> classIds, @Param("approveStatus") Integer approveStatus, @Param("endDateBegin") Date endDateBegin, @Param("endDateEnd") Date endDateEnd);

    List<ClassStageSubject> selectByCorpIdClassIdAndStageId(@Param("corpId")String corpId, @Param("classId")Long classId, @Param("stageId")Long stageId);
}
