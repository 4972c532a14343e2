/*
 * Adds corp-scoped exam-type queries to the generic ExamType CRUD. They return a String map, one
 * full entity, or lighter SimpleExamTypeDto rows for a set of codes.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.common.dto.SimpleExamTypeDto;
import cn.mirevo.trade.dal.common.entity.ExamType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ExamTypeMapper extends Mapper<ExamType> {

    @MapF2F
    Map<String, String> queryCodeAndName(@Param("corpId") String corpId, @Param("examTypeCodes") Collection<String> examTypeCodes);

    ExamType selectByCorpIdAndCode(@Param("corpId") String corpId, @Param("examTypeCode") String examTypeCode);

    /**
     * Returns SimpleExamTypeDto objects instead of ExamType entities, so callers get only the
     * fields that DTO holds.
     */
    List<SimpleExamTypeDto> selectSimpleListByCodes(@Param("corpId") String corpId, @Param("examTypeCodes") Collection<String> examTypeCodes);
}
