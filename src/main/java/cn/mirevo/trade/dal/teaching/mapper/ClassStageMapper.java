/*
 * MyBatis mapper for ClassStage rows, adding to the inherited tk.mybatis CRUD. Nearly every
 * statement is keyed by corpId and one classId, often narrowed by a collection of stage ids. There
 * are reads, feedback and approval-status writes, and batch insert and delete.
 * queryByCorpIdAndClassIds spans several classes and returns ClassStageDto. queryClassStageIds is
 * scoped by bizId.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.teaching.dto.ClassStageDto;
import cn.mirevo.trade.dal.teaching.entity.ClassStage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassStageMapper extends Mapper<ClassStage> {

    void batchDel(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("stageIds") Collection<Long> stageIds);

    void batchInsert(@Param("list") Collection<ClassStage> list);

    /**
     * Boxed Boolean return; callers comparing it should allow for a null result.
     */
    Boolean isExistUnFeedbackByStatus(@Param("corpId") String corpId, @Param("classId") Long classId);

    ClassStage queryByClassIdAndStageId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("stageId") Long stageId);

    List<ClassStage> queryByCorpAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    /**
     * Unlike the other reads this one covers several classes at once and maps rows into
     * ClassStageDto.
     */
    List<ClassStageDto> queryByCorpIdAndClassIds(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds);

    List<ClassStage> queryClassStageIds(@Param("bizId") Long bizId, @Param("classIds") Collection<Long> classIds);

    Set<Long> queryFeedbackStageIds(@Param("corpId") String corpId, @Param("classId") Long classId);

    List<ClassStage> queryListByStageIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("stageIds") Collection<Long> stageIds);

    @MapF2F
    Map<Long, Integer> queryStageFeedback(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("subjectUnitStageIds") Collection<Long> subjectUnitStageIds);

    Set<Long> queryStageIdByCorpAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    /**
     * Updates by approval number alone within the corp, touching every stage carrying that
     * approveNo regardless of class.
     */
    void updateApproveStatusByNo(@Param("corpId") String corpId, @Param("approveNo") String approveNo, @Param("approveStatus") Integer approveStatus);

    /**
     * Sets both approveNo and approveStatus, limited to the listed stages of one class, which
     * links those stages to the approval.
     */
    void updateApproveStatusByStageIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("approveNo") String approveNo, @Param("approveStatus") Integer approveStatus, @Param("stageIds") Collection<Long> stageIds);

    /**
     * Records which feedback row and which user last changed the listed stages.
     */
    void updateClassFeedbackId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("classFeedbackId") Long classFeedbackId, @Param("userId") Long userId, @Param("stageIds") Collection<Long> stageIds);

    void updateFeedbackStatus(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("isFeedback") Integer isFeedback, @Param("userId") Long userId, @Param("stageIds") Collection<Long> stageIds);
}
