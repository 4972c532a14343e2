package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.dto.SimpleSubjectDto;
import cn.mirevo.trade.dal.common.dto.SubjectQueryCondition;
import cn.mirevo.trade.dal.common.entity.Subject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * @description : 科目管理 mapper
 */
public interface SubjectMapper extends Mapper<Subject> {

    /**
     * 根据查询条件查询科目列表
     * @param queryCondition 查询条件
     * @return 科目列表
     */

    List<Subject> selectSubjectsByQueryCondition(SubjectQueryCondition queryCondition);

    /**
     * 根据查询条件查询科目的数量
     * @param queryCondition 查询条件
     * @return 科目数量
     */

    Integer getCountByQueryCondition(SubjectQueryCondition queryCondition);

    /**
     * 验证科目名称是否已经存在
     * @param corpId 公司id
     * @param subjectName 科目名称
     * @return true存在，false不存在
     */

    Boolean isSubjectNameExist(@Param("corpId") String corpId, @Param("subjectName") String subjectName);

    /**
     * 验证科目编码是否已经存在
     * @param corpId 公司id
     * @param subjectCode 科目编码
     * @return true存在，false不存在
     */
    Boolean isSubjectCodeExist(@Param("corpId") String corpId, @Param("subjectCode") String subjectCode);

    /**
     * 根据科目名称及公司id获取科目列表
     * @param corpId 公司id
     * @param subjectName 科目名称
     * @return 科目列表
     */

    List<Subject> selectByCorpIdAndSubjectName(@Param("corpId") String corpId,@Param("subjectName") String subjectName);


    /**
     * Takes the same SubjectQueryCondition as selectSubjectsByQueryCondition and
     * getCountByQueryCondition, so one condition object serves all three. Rows come back as
     * SimpleSubjectDto rather than full Subject entities.
     */
    List<SimpleSubjectDto> selectSimpleListByQueryCondition(SubjectQueryCondition queryCondition);

    /**
     * 批量获取数据的id和name映射
     * @param corpId
     * @param ids
     * @return
     */
    @MapF2F
    Map<Long, String> getIdNameMap(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);
}
