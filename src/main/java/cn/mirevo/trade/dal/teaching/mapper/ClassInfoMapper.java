/*
 * MyBatis mapper for ClassInfo that adds many statements to the inherited tk.mybatis CRUD. Most
 * methods take a corpId plus class ids or class codes. Four take a ClassQueryParam object instead
 * of named parameters. Two carry the project's @MapF2F annotation and return maps between class
 * code and id.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassInfoMapper extends Mapper<ClassInfo> {

    /**
     * The list is bound as "list", the name the batch insert SQL iterates over.
     */
    void batchInsert(@Param("list") Collection<ClassInfo> list);

    void batchOpenClass(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds);

    /**
     * Declared as Map from class code to id, so each code can appear at most once as a key in the
     * result; no corpId argument is taken here.
     */
    @MapF2F
    Map<String, Long> getIdByNum(@Param("classCodes") Collection<String> classCodes);

    /**
     * Reverse of getIdByNum: id to class code, keyed by id, again without a corpId argument.
     */
    @MapF2F
    Map<Long, String> getNumById(@Param("ids") Collection<Long> ids);

    ClassInfo queryByCorpAndCode(@Param("corpId") String corpId, @Param("classCode") String classCode);

    List<ClassInfo> queryByCorpAndIds(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds);

    List<ClassInfo> queryClassListByCourseId(@Param("corpId") String corpId, @Param("courseId") Long courseId);

    List<ClassInfo> queryClassNameAndChargeManIdByIds(@Param("classIds") Collection<Long> classIds);

    /**
     * With a single unannotated ClassQueryParam argument, MyBatis exposes its properties by their
     * own names to the SQL. The same holds for queryIdsByParams, queryListByCondition and
     * selectIdsByQueryParam.
     */
    Integer queryCountByCondition(ClassQueryParam param);

    Set<Long> queryIdsByCorpIdAndClassCodes(@Param("corpId") String corpId, @Param("classCodes") Collection<String> classCodes);

    /**
     * Scoped by bizId rather than corpId, like the ClassShareMapper statements.
     */
    List<Long> queryIdsByCreateUserId(@Param("bizId") Long bizId, @Param("userId") Long userId);

    List<Long> queryIdsByNameOrCode(@Param("corpId") String corpId, @Param("className") String className, @Param("classCode") String classCode);

    Set<Long> queryIdsByParams(ClassQueryParam param);

    List<ClassInfo> queryListByCondition(ClassQueryParam param);

    List<ClassInfo> querySimpleInfoByIds(@Param("classIds") Collection<Long> classIds);

    List<ClassInfo> querySubClassListByClassCode(@Param("corpId") String corpId, @Param("classCode") String classCode);

    List<ClassInfo> queryUnOpenClass(@Param("corpId") String corpId);

    /**
     * Takes no arguments at all, so its rows are not limited to one corp.
     */
    List<Long> queryWaitFeedbackClassIds();

    Set<Long> selectIdsByQueryParam(ClassQueryParam queryParam);

    /**
     * Writes one feedbackStatus value to every class id in the collection.
     */
    void updateFeedbackStatus(@Param("classIds") Collection<Long> classIds, @Param("feedbackStatus") Integer feedbackStatus);
}
