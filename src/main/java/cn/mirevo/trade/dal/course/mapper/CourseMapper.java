package cn.mirevo.trade.dal.course.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.course.dto.CourseNoQueryResult;
import cn.mirevo.trade.dal.course.dto.CourseQueryParam;
import cn.mirevo.trade.dal.course.dto.CourseQueryResult;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.entity.CourseCriteria;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Courses are keyed by corpId here, while the course-group mappers key by bizId.
 */
public interface CourseMapper extends Mapper<Course> {


    int deleteByFilter(CourseCriteria filter);

    /**
     * 条件查询
     * @param queryParam
     * @return
     */
    List<CourseQueryResult> queryListByCondition(CourseQueryParam queryParam);

    /**
     * 条件查询-总数
     * @param queryParam
     * @return
     */
    Integer queryCountByCondition(CourseQueryParam queryParam);

    /**
     * 简单条件查询
     *
     * @param queryParam
     * @return
     */
    List<CourseQueryResult> querySimpleListByCondition(CourseQueryParam queryParam);

    /**
     * 简单条件查询-总数
     * @param queryParam
     * @return
     */
    Integer querySimpleCountByCondition(CourseQueryParam queryParam);

    /**
     * 根据code，批量获取课程
     * @param corpId
     * @param courseCodes
     * @return
     */
    List<Course> queryListByCorpAndCodes(@Param("corpId") String corpId, @Param("courseCodes") Collection<String> courseCodes);

    /**
     * 根据id，批量获取课程
     * @param corpId
     * @param ids
     * @return
     */
    List<Course> queryListByCorpAndIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    /**
     * 根据courseCode, 批量获取课程id
     * @param corpId
     * @param courseCodes
     * @return
     */
    Set<Long> queryIdsByCorpAndCodes(@Param("corpId") String corpId, @Param("courseCodes") Collection<String> courseCodes);

    /**
     * 批量插入数据
     * @param courseList
     */
    void batchInsert(List<Course> courseList);

    void batchUpdate(List<Course> importCourseList);

    /**
     * Takes updateBy alongside the corpId and courseCode key, so the statement can record who
     * removed the course.
     */
    void del(@Param("corpId") String corpId, @Param("updateBy") Long updateBy, @Param("courseCode") String courseCode);

    /**
     * Single-row result: MyBatis returns null when nothing matches and throws when more than one
     * row matches.
     */
    Course queryByCorpAndCode(@Param("corpId") String corpId, @Param("courseCode") String courseCode);

    /**
     * 根据courseCods批量获取课程对应的id
     * @param corpId
     * @param courseCodes
     * @return
     */
    @MapF2F
    Map<String, Long> getCourseIdByCourseCodes(@Param("corpId") String corpId, @Param("courseCodes") Collection<String> courseCodes);

    /**
     * Same shape as queryListByCorpAndIds, but the ids bind as courseIds, not ids, so the SQL must
     * use that name.
     */
    List<Course> queryOnlineListByCorpAndIds(@Param("corpId")String corpId, @Param("courseIds")Collection<Long> courseIds);

    /**
     * 课程结束后，下线课程（状态+爬虫下线）
     *
     * @param corpId
     */
    void offlineOverCourseEndTimeCourse(@Param("corpId") String corpId);

    /**
     * 课程结束后，选中下线课程（拦截审批中+状态+爬虫下线）
     *
     * @param courseList
     */
    void offlineCourseByIds(@Param("updateBy") Long updateBy, @Param("list") Collection<Course> courseList);

    /**
     * 根据课程code批量修改状态
     * @param corpId
     * @param courseCodes
     * @param status
     * @param updateBy
     */
    void batchUpdateStatus(@Param("corpId") String corpId,
                           @Param("courseCodes") Collection<String> courseCodes,
                           @Param("status") Integer status, @Param("updateBy") Long updateBy);

    /**
     * 根据code查询课程no
     * @param corpId
     * @param courseCode
     * @return
     */
    CourseNoQueryResult queryCourseNoByCode(@Param("corpId") String corpId, @Param("courseCode") String courseCode);

    /**
     * The primitive boolean return means the query must yield a row; a null result cannot be
     * mapped to boolean and MyBatis throws.
     */
    boolean existsByProductId(@Param("corpId") String corpId, @Param("productId") Long productId);
    /**
     * 批量获取
     * @param corpId
     * @param ids
     * @return
     */
    List<Course> selectByIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);

    /**
     * 根据id获取课程（包括所属业务线名字）
     * @param corpId
     * @param id
     * @return
     */
    CourseQueryResult selectById(@Param("corpId") String corpId, @Param("id") Long id);

    /**
     * 批量更新课程日期
     * @param corpId 企业ID
     * @param courseIds 课程ID
     * @param updateBy 更新人
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    void batchUpdateCourseDate(@Param("corpId") String corpId,
                               @Param("ids") Collection<Long> courseIds,
            @Param("updateBy") Long updateBy,
            @Param("startDate")Date startDate,
            @Param("endDate")Date endDate);

    /**
     * Keyed by course id, with the business-unit code as the value.
     */
    @MapF2F
    Map<Long, String> selectBizUnitCodeByCourseIds(@Param("corpId") String corpId, @Param("courseIds") Collection<Long> courseIds);

    /**
     * Changes only the cover media id of one course, matched by corpId and courseCode.
     */
    void updateCoverUrlMediaIdByCode(@Param("corpId") String corpId, @Param("courseCode") String courseCode,
                                     @Param("mediaId") String mediaId);

    /**
     * 已上线&超过课程结束时间课程总数
     *
     * @param corpId
     * @return
     */
    Integer queryCountByOnLineAndOverCourseEndTime(@Param("corpId") String corpId);

    /**
     * 批量修改（目前仅开课时间、结课时间）
     * @param corpId
     * @param codes
     * @param updateBy
     * @param startDate
     * @param endDate
     */
    void batchMod(@Param("corpId") String corpId,@Param("courseCodes") Collection codes, @Param("updateBy") Long updateBy, @Param("startDate") Date startDate, @Param("endDate") Date endDate);
}
