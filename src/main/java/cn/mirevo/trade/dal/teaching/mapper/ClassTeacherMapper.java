/*
 * Declares MyBatis operations for the teacher links of a class: batch insert of ClassTeacher rows,
 * the teacher ids of one class, and deletion of a class's links by corpId and classId.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.teaching.entity.ClassTeacher;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassTeacherMapper extends Mapper<ClassTeacher> {


    void batchInsert(@Param("list") Collection<ClassTeacher> list);

    List<Long> getTeacherIdsByClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    void deleteByClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

}
