/*
 * Declares MyBatis statements for class_course on top of the tk.mybatis Mapper CRUD methods,
 * mostly keyed by corpId and classId, including a batch insert and a batch delete over
 * collections.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.teaching.entity.ClassCourse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassCourseMapper extends Mapper<ClassCourse> {

    void batchDel(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("courseIds") Collection<Long> courseIds);

    void batchInsert(@Param("list") Collection<ClassCourse> list);

    List<ClassCourse> queryByCorpAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    @MapF2F
    Map<Long, Long> queryClass2CourseMapByClassIds(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds);

    /**
     * Returned as a Set, so duplicate course ids collapse and no order is promised.
     */
    Set<Long> queryCourseIdsByCorpAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId);
}
