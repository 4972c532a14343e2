/*
 * MyBatis mapper for ClassFeedbackDraft rows, inheriting tk.mybatis single-table CRUD and adding
 * corp-scoped delete and lookups by one class id or a collection of class ids.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.teaching.entity.ClassFeedbackDraft;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassFeedbackDraftMapper extends Mapper<ClassFeedbackDraft> {

    void deleteByClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    /**
     * Returns a single entity, so the mapped statement must yield at most one row per corpId and
     * classId.
     */
    ClassFeedbackDraft queryByClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    List<ClassFeedbackDraft> queryByClassIds(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds);
}
