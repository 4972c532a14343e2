/*
 * MyBatis mapper for the rows that link courses to course groups, adding custom statements to the
 * generic single-table CRUD that tk.mybatis Mapper gives for CgroupCourse. Apart from
 * deleteByFilter and batchInsert, every declared method takes a bizId plus one course, one group
 * or a collection of course or group IDs. The @Param names are the names each statement uses.
 * Results come back as entity lists, course-ID sets, a course-to-count map, a single group ID or
 * the lighter CourseCgroupListRespDto rows.
 */
package cn.mirevo.trade.dal.course.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.course.entity.CgroupCourse;
import cn.mirevo.trade.dal.course.entity.CgroupCourseCriteria;
import cn.mirevo.trade.dal.course.entity.CourseCgroupListRespDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CgroupCourseMapper extends Mapper<CgroupCourse> {

    int deleteByFilter(CgroupCourseCriteria filter);

    /**
     * Binds the collection under the name list for the statement to iterate. Nothing is returned,
     * so the caller gets no count of inserted rows.
     */
    void batchInsert(@Param("list") Collection<CgroupCourse> cgroupCourses);

    /**
     * 查询课程维度的最大销量
     * @param bizId
     * @param courseIds
     * @return
     */
    @MapF2F
    Map<Long, Integer> queryCourseMaxSaleCountByCourseId(@Param("bizId") Long bizId,
                                                         @Param("courseIds") Collection<Long> courseIds);

    /**
     * 分组信息查询课程信息
     *
     * @param bizId
     * @param courseIds
     * @return
     */
    List<CourseCgroupListRespDto> queryCgroupByCourseIds(@Param("bizId") Long bizId,
                                                         @Param("courseIds") Collection<Long> courseIds);

    /**
     * 查询课程所在分组
     *
     * @param courseId
     * @return
     */
    Long queryCgroupIdByCourseId(@Param("bizId") Long bizId, @Param("courseId") Long courseId);
    /**
     * 查询课程信息
     *
     * @param courseIds
     * @return
     */
    List<CgroupCourse> queryListByCourseIds(@Param("bizId") Long bizId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * 查询课程信息
     *
     * @param cgroupIds
     * @return
     */
    List<CgroupCourse> queryListByCgroupIds(@Param("bizId") Long bizId,  @Param("cgroupIds") Collection<Long> cgroupIds);
    
    /**
     * 根据courseId删除
     *
     * @param courseId
     */
    void delByCourseId(@Param("bizId") Long bizId, @Param("courseId") Long courseId);

    /**
     * 批量删除数据
     *
     * @param courseIds
     */
    void delByCourseIds(@Param("bizId") Long bizId, @Param("courseIds") Collection courseIds);

    /**
     * 过滤出必须全款的课程
     * @param bizId
     * @param courseIds
     * @return
     */
    Set<Long> filterCourseIdsIsFullPayRequiredByCourseIds(@Param("bizId")Long bizId, @Param("courseIds")Collection<Long> courseIds);

    /**
     * 过滤出是专享价的课程
     * @param bizId
     * @param courseIds
     * @return
     */
    Set<Long> filterCourseIdsFrontMoneyRequiredByCourseIds(@Param("bizId")Long bizId, @Param("courseIds")Collection<Long> courseIds);

    /**
     * 查询分组维度的课程id
     * @param bizId
     * @param cgroupId
     * @return
     */
    Set<Long> queryCourseIdsByCgroupId(@Param("bizId")Long bizId, @Param("cgroupId")Long cgroupId);
}
