/*
 * Service contract for outside callers to read class data, such as students by class, classes by
 * student, and class lists and id sets. Most lookups take a bizId with the ids, and
 * getStuIdsByBizId returns students for a bizId alone. getNumById and getIdByNum translate between
 * numeric ids and number strings. list returns a TradeListResp, while getClassIdSet and
 * getClassIds return only sets of ids.
 */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.ClassListReq;
import cn.mirevo.trade.dto.ClassQueryReqDto;
import cn.mirevo.trade.dto.ClassSimpleInfoDto;
import cn.mirevo.trade.dto.StuIdsByClassIdsRespDto;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StuInfoResp;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.dto.TradeListResp;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 班级信息（对外服务）
 */
public interface TradeClassService {

    /**
     * 根据班级id获取学员基础信息
     */
    List<StuInfoDto> getStuInfoByClassId(Long bizId, Long classId, String query);

    /**
     * 根据班级id获取学员基础信息【带分页的】
     */
    StuInfoResp getStuInfoByClassId(StudentQueryReq req);

    /**
     * 根据班级id列表获取学员id集合（分页）
     */
    StuIdsByClassIdsRespDto getStuIdsByClassIdsPageDto(Long bizId, List<Long> classIds, List<Long> stuIdList,
            PageDto pageDto);

    /**
     * 根据班级id列表获取学员id集合
     */
    Set<Long> getStuIdsByClassIds(Long bizId, List<Long> classIds);

    /**
     * 根据班级编码列表获取学员id集合
     */
    Set<Long> getStuIdsByClassCodes(Long bizId, List<String> classCodes);

    /**
     * 根据业务线获取学员id集合
     */
    Set<Long> getStuIdsByBizId(Long bizId);

    /**
     * 根据学员id查询所属班级列表
     */
    List<Long> queryClassIdByStudentId(Long bizId, Long stuId);

    /**
     * Result is keyed by numeric id with the number string as value; what happens to ids with no
     * match is left to the implementation.
     */
    Map<Long, String> getNumById(List<Long> ids);

    /**
     * Reverse of getNumById, keyed by number string with the numeric id as value.
     */
    Map<String, Long> getIdByNum(List<String> nums);

    /**
     * 获取班级列表信息
     */
    TradeListResp list(ClassListReq reqDto);

    /**
     * 获取班级id集合
     */
    Set<Long> getClassIdSet(ClassListReq reqDto);

    /**
     * 根据条件查询班级ID
     */
    Set<Long> getClassIds(ClassQueryReqDto reqDto);

    /**
     * 根据班级id查询班级简单信息
     */
    List<ClassSimpleInfoDto> getClassSimpleInfoByIds(Long bizId, Collection<Long> classIds);

    /**
     * 根据学员id查询所属班级（学员id -> 班级id列表）
     */
    Map<Long, List<Long>> getClassByStuIds(Long bizId, List<Long> stuIds);
}
