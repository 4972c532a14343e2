package cn.mirevo.trade.dal.order.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.teaching.dto.ClassStuRespDto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Scoping varies: some methods take bizId, some corpId, and the id-based lookups and maps take
 * neither. countStuByClassId and queryStuByClassId take the same bizId, classId and query, so keep
 * their filters in step or the count and the page disagree. Set returns drop duplicate ids, while
 * List returns keep them. Single-student lookups by open id, union id, official open id, customer
 * id or exact mobile return null on no match. They throw when several students match.
 */
public interface StudentMapper extends Mapper<Student> {

    /**
     * count of students in a class matching name/mobile query
     */
    int countStuByClassId(@Param("bizId") Long bizId, @Param("classId") Long classId, @Param("query") String query);

    /**
     * student num → id
     */
    @MapF2F
    Map<String, Long> getIdByNum(@Param("nums") Collection<String> nums);

    /**
     * id → student num
     */
    @MapF2F
    Map<Long, String> getNumById(@Param("ids") Collection<Long> ids);

    /**
     * ids of students matching name/mobile
     */
    Set<Long> getStudentIdsByBizIdAndQuery(@Param("bizId") Long bizId, @Param("query") String query);

    /**
     * student ids in class matching query
     */
    List<Long> queryByClassIdAndQuery(@Param("bizId") Long bizId, @Param("classId") Long classId, @Param("query") String query);

    /**
     * students by mobile (like)
     */
    List<Student> queryByCorpIdAndMobile(@Param("corpId") String corpId, @Param("studentQuery") String studentQuery);

    /**
     * students by name (like)
     */
    List<Student> queryByCorpIdAndName(@Param("corpId") String corpId, @Param("studentQuery") String studentQuery);

    /**
     * by ids (same as selectByIds)
     */
    List<Student> queryByIds(@Param("studentIds") Collection<Long> studentIds);

    /**
     * by official_open_id
     */
    Student queryByOfficialOpenId(@Param("bizId") Long bizId, @Param("officialOpenId") String officialOpenId);

    /**
     * by open_id
     */
    Student queryByOpenId(@Param("bizId") Long bizId, @Param("openId") String openId);

    /**
     * by union_id
     */
    Student queryByUnionId(@Param("bizId") Long bizId, @Param("unionId") String unionId);

    /**
     * ids by mobile
     */
    List<Long> queryIdsByMobile(@Param("corpId") String corpId, @Param("studentQuery") String studentQuery);

    /**
     * ids by name
     */
    List<Long> queryIdsByName(@Param("corpId") String corpId, @Param("studentQuery") String studentQuery);

    /**
     * students of a class matching query (pageDto null = no paging)
     */
    List<ClassStuRespDto> queryStuByClassId(@Param("bizId") Long bizId, @Param("classId") Long classId, @Param("query") String query, @Param("pageDto") PageDto pageDto);

    /**
     * id → student_name
     */
    @MapF2F
    Map<Long, String> queryStudentNamesByIds(@Param("studentIds") Collection<Long> studentIds);

    /**
     * by customer-center customer_id (Student.customerId is String; ContractStatusDto is missing)
     */
    Student selectByBizIdAndCustomerId(@Param("bizId") Long bizId, @Param("customerId") String customerId);

    /**
     * by exact mobile; ~18 call sites
     */
    Student selectByCorpIdAndMobile(@Param("corpId") String corpId, @Param("mobile") String mobile);

    /**
     * ids by exact mobile/name
     */
    Set<Long> selectByExactQueryCondition(StudentQuery studentQuery);

    /**
     * by ids (callers pass List and Set)
     */
    List<Student> selectByIds(@Param("studentIds") Collection<Long> studentIds);

    /**
     * ids by mobile/name (like)
     */
    Set<Long> selectByQueryCondition(StudentQuery studentQuery);

    /**
     * page of students to sync to customer center (ids null = all)
     */
    List<Student> selectPageForSyncToCustomer(@Param("offset") Integer offset, @Param("pageSize") Integer per, @Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);
}
