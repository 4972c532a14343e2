/*
 * Declares MyBatis statements for class_course_order on top of the generic CRUD methods of
 * tk.mybatis Mapper<ClassCourseOrder>. Most calls are scoped by corpId, four by bizId, and they
 * read or change rows by class, order, student, num or id. Methods declared void give callers no
 * count of rows touched. Lookups return lists, sets, single rows or @MapF2F maps, and the @Param
 * names are how each statement refers to its arguments.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.teaching.dto.ClassOrderQueryDto;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import tk.mybatis.mapper.common.Mapper;

public interface ClassCourseOrderMapper extends Mapper<ClassCourseOrder> {

    /**
     * batchDelByCourseIds narrows by classId plus a collection of course ids, while batchDelByIds
     * takes row ids directly. Both also carry the acting userId.
     */
    void batchDelByCourseIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("userId") Long userId, @Param("courseIds") Collection<Long> courseIds);

    void batchDelByIds(@Param("corpId") String corpId, @Param("userId") Long userId, @Param("ids") Collection<Long> ids);

    void batchInsert(@Param("list") Collection<ClassCourseOrder> list);

    void clearIsOccupyStockById(@Param("id") Long id);

    /**
     * classId, orderId and userId are all plain Long parameters, so arguments passed in the wrong
     * order still compile.
     */
    void deleteByClassIdOrderId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("orderId") Long orderId, @Param("userId") Long userId);

    /**
     * Unlike the void batch methods, this returns a boxed Integer whose value comes from the
     * mapped statement; unboxing a null would throw NullPointerException.
     */
    Integer fixStayDay(@Param("list") Collection<ClassCourseOrder> list);

    /**
     * Returns a boxed Boolean. MyBatis yields null when the statement returns no row, so unboxing
     * it directly can throw NullPointerException.
     */
    Boolean isOrderInClass(@Param("corpId") String corpId, @Param("orderId") Long orderId, @Param("classId") Long classId);

    /**
     * Accepts both a single classId and a classIds collection alongside orderIds and
     * onClassStatus.
     */
    List<ClassCourseOrder> queryByClassIdAndOrderId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("orderIds") Collection<Long> orderIds, @Param("onClassStatus") Integer onClassStatus, @Param("classIds") Collection<Long> classIds);

    /**
     * Paged by pageDto. queryCountByCorpAndClassId takes extra filters (student name and mobile,
     * pay and refund status, joinOrder), so its count cannot be assumed to be this list's total.
     */
    List<ClassCourseOrder> queryByCorpAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("bizUnitCodes") Collection<String> bizUnitCodes, @Param("onClassStatus") Integer onClassStatus, @Param("pageDto") PageDto pageDto);

    List<ClassCourseOrder> queryByStuIds(@Param("bizId") Long bizId, @Param("stuIds") Collection<Long> stuIds);

    List<ClassCourseOrder> queryByStudentIdsAndOnClassStatus(@Param("corpId") String corpId, @Param("studentIds") Collection<Long> studentIds, @Param("onClassStatus") Integer onClassStatus);

    List<ClassCourseOrder> queryClassCourseOrderListByOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId);

    /**
     * Returns a List<Long>, so duplicates and the statement's order are kept, unlike the
     * Set-returning lookups.
     */
    List<Long> queryClassIdByStuId(@Param("bizId") Long bizId, @Param("stuId") Long stuId);

    Integer queryCountByCorpAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("bizUnitCodes") Collection<String> bizUnitCodes, @Param("onClassStatus") Integer onClassStatus, @Param("studentName") String studentName, @Param("studentMobile") String studentMobile, @Param("payStatus") Integer payStatus, @Param("refundStatus") Integer refundStatus, @Param("joinOrder") Boolean joinOrder);

    @MapF2F
    Map<Long, Integer> queryInClassCount(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds, @Param("onClassStatus") Integer onClassStatus, @Param("isOccupyStock") Integer isOccupyStock);

    Integer queryInClassCountByClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    List<ClassCourseOrder> queryInClassListByCorpAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId);

    List<ClassCourseOrder> queryList(@Param("corpId") String corpId);

    List<ClassCourseOrder> queryListByCorpAndNum(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("nums") Collection<String> nums);

    List<ClassCourseOrder> queryListByNums(@Param("nums") Collection<String> nums);

    List<ClassOrderQueryDto> queryListByOrderIds(@Param("corpId") String corpId, @Param("orderIds") Collection<Long> orderIds);

    /**
     * queryStuIdsByClassIds pages with pageDto and returns a Set with no promised order.
     * queryStuIdsByClassIdsCount takes the same filters without pageDto, so a filter added to one
     * must be added to the other for totals to match the pages.
     */
    Set<Long> queryStuIdsByClassIds(@Param("bizId") Long bizId, @Param("classIds") Collection<Long> classIds, @Param("stuIdList") Collection<Long> stuIdList, @Param("pageDto") PageDto pageDto);

    Integer queryStuIdsByClassIdsCount(@Param("bizId") Long bizId, @Param("classIds") Collection<Long> classIds, @Param("stuIdList") Collection<Long> stuIdList);

    void quitClassByCorpIdAndClassId(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("userId") Long userId);

    /**
     * Returns a single row, so MyBatis throws TooManyResultsException if the filters match more
     * than one row and returns null if none match. selectByCorpIdAndOrderIds is the list form with
     * the same filters.
     */
    ClassCourseOrder selectByCorpIdAndOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId, @Param("onClassStatus") Integer onClassStatus, @Param("isOccupyStock") Integer isOccupyStock);

    List<ClassCourseOrder> selectByCorpIdAndOrderIds(@Param("corpId") String corpId, @Param("orderIds") Collection<Long> orderIds, @Param("onClassStatus") Integer onClassStatus, @Param("isOccupyStock") Integer isOccupyStock);

    /**
     * Despite the select prefix, it returns only a Set<Long>, not entity rows.
     */
    Set<Long> selectByCorpIdAndStudentIds(@Param("corpId") String corpId, @Param("studentIds") Collection<Long> studentIds);

    List<ClassCourseOrder> selectClassByOrderId(@Param("corpId") String corpId, @Param("orderId") Long orderId, @Param("onClassStatus") Integer onClassStatus, @Param("isOccupyStock") Integer isOccupyStock);

    List<ClassCourseOrder> selectInClassListByOrderIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("orderIds") Collection<Long> orderIds);

    Set<Long> selectStudentIdsByClassIds(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds, @Param("onClassStatus") Integer onClassStatus);

    /**
     * Accepts both a single num and a nums collection as keys, together with the new status, stay
     * and time values.
     */
    void updateClassCourseOrder(@Param("corpId") String corpId, @Param("num") String num, @Param("nums") Collection<String> nums, @Param("userId") Long userId, @Param("onClassStatus") Integer onClassStatus, @Param("stayDay") Float stayDay, @Param("inClassTime") Date inClassTime, @Param("outClassTime") Date outClassTime);

    /**
     * updateClassOrderStatus and updateStatusByOrderIds declare the same parameters in the same
     * order, so a call compiles against either one. Which one is invoked decides which statement
     * runs.
     */
    void updateClassOrderStatus(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("userId") Long userId, @Param("onClassStatus") Integer onClassStatus, @Param("orderIds") Collection<Long> orderIds, @Param("isOccupyStock") Integer isOccupyStock);

    /**
     * A narrower status update that takes no classId, userId or isOccupyStock.
     */
    void updateClassOrderStatusByOrderIds(@Param("corpId") String corpId, @Param("onClassStatus") Integer onClassStatus, @Param("orderIds") Collection<Long> orderIds);

    void updateStatusByOrderIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("userId") Long userId, @Param("onClassStatus") Integer onClassStatus, @Param("orderIds") Collection<Long> orderIds, @Param("isOccupyStock") Integer isOccupyStock);

    /**
     * fromStudentId and toStudentId are both plain Longs, so swapping the two arguments still
     * compiles.
     */
    void updateStudentIdByClassIds(@Param("corpId") String corpId, @Param("classIds") Collection<Long> classIds, @Param("fromStudentId") Long fromStudentId, @Param("toStudentId") Long toStudentId);
}
