/*
 * Declares MyBatis statements for class_charge_man_feedback on top of the generic CRUD methods
 * inherited from tk.mybatis Mapper<ClassChargeManFeedback>. The single-row lookups return null
 * when nothing matches and throw TooManyResultsException when several rows match.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassChargeManFeedback;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassChargeManFeedbackMapper extends Mapper<ClassChargeManFeedback> {

    ClassChargeManFeedback queryByApproveNo(@Param("corpId") String corpId, @Param("approveNo") String approveNo);

    ClassChargeManFeedback queryByClassCode(@Param("bizId") Long bizId, @Param("classCode") String classCode);

    /**
     * With a single un-annotated parameter, MyBatis lets the statement refer to the properties of
     * ClassQueryParam directly by name.
     */
    List<ClassChargeManFeedback> queryListByCondition(ClassQueryParam param);

    /**
     * Returns void, so the caller gets no sign of whether any row matched corpId and approveNo.
     */
    void updateApproveStatus(@Param("corpId") String corpId, @Param("approveNo") String approveNo, @Param("approveStatus") Integer approveStatus);
}
