/*
 * Declares the course service contract: list and detail queries, create, modify and delete, taking
 * courses off sale singly, in batches or once past their end time, and lookups of open-class
 * counts, subject units, stages, order counts and related courses. Requests mostly arrive as
 * request DTOs and most answers go back as response DTOs, though two methods return Course
 * entities directly. The interface holds no state and fixes no order of calls; all behaviour comes
 * from the implementing class.
 */
package cn.mirevo.trade.sal.course.service;

import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.sal.course.dto.req.BatchCopyReqDto;
import cn.mirevo.trade.sal.course.dto.req.BatchCourseCodeReqDto;
import cn.mirevo.trade.sal.course.dto.req.BatchUpdateStatusReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseAddReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseBatchModReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseDelReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseDetailReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseListReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseModReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseOpenClassReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseSimpleListReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseStatusReqDto;
import cn.mirevo.trade.sal.course.dto.req.OfflineCourseByOverCourseEndTimeReqDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseDetailRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseOpenClassRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseSimpleListRespDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitDetailRespDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method is abstract, so validation, persistence and what happens on a missing course are
 * decided by the implementation callers are given.
 */
public interface CourseService {

    /**
     * Returns full list rows; simpleList below returns a lighter row type built from its own
     * request type.
     */
    List<CourseListRespDto> list(CourseListReqDto reqDto);

    List<CourseSimpleListRespDto> simpleList(CourseSimpleListReqDto reqDto);

    /**
     * add, mod and del return nothing, so a failure can only reach the caller as an exception.
     */
    void add(CourseAddReqDto reqDto);

    void mod(CourseModReqDto reqDto);

    void del(CourseDelReqDto reqDto);

    /**
     * Sets the status of the course named in the request; batchUpdateStatus changes many courses
     * from one request.
     */
    void modStatus(CourseStatusReqDto reqDto);

    /**
     * Returns a single course's detail DTO for the given request.
     */
    CourseDetailRespDto detail(CourseDetailReqDto reqDto);

    /**
     * Takes a bare course id, while offlineCourseList does the same for a collection of ids.
     */
    void offlineCourse(Long courseId);

    /**
     * @Description 批量下架课程
     */
    void offlineCourseList(Collection<Long> courseIds);

    /**
     * @Description 获取开班信息
     */
    CourseOpenClassRespDto queryOpenClass(CourseOpenClassReqDto courseOpenClassReqDto);

    /**
     * @Description 获取课程关联的科目课时
     */
    List<SubjectUnitDetailRespDto> querySubjectUnitList(CourseOpenClassReqDto reqDto);

    /**
     * @Description 获取课程关联的阶段信息
     */
    Set<Long> queryStageIdsByCourseId(Long id);

    /**
     * @Description 获取课程信息
     */
    CourseListRespDto getCourseInfo(Long buyCourseId);

    /**
     * @Description 修改课程结束时间
     */
    void modCourseDate(Collection<Long> courseIds, Date courseEndTime, Date registEndTime);

    /**
     * @Description 根据超过课程结束时间修改上下架状态
     */
    void offlineCourseByOverCourseEndTime(OfflineCourseByOverCourseEndTimeReqDto reqDto);

    /**
     * @Description 根据课程id查询课程下单数
     */
    Map<Long, Integer> queryOrderCountByCourseIds(Long bizId, Set<Long> cids);

    /**
     * @Description 获取关联课程
     */
    Map<Long, Set<Long>> queryRelatedCourseByCourseIds(Long bizId, Set<Long> buyCourseIds);


    /**
     * @Description 修改上下架
     */
    void batchUpdateStatus(BatchUpdateStatusReqDto reqDto);

    /**
    　* @Description 课程批量设置
    　*/
    void batchMod(CourseBatchModReqDto reqVo);

    /**
    　* @Description 获取课程关联课程
    　*/
    List<Course> queryRelateListByCourseCode(CourseDetailReqDto reqVo);

    /**
    　* @Description 根据课程编码批量获取课程
    　*/
    List<Course> getCourseListByCourseCodes(BatchCourseCodeReqDto reqVo);

    /**
    　* @Description 批量复制课程
    　*/
    void batchCopy(BatchCopyReqDto reqDto);
}
