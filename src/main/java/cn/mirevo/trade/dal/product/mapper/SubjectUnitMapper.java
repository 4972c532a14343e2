/*
 * Maps subject unit rows. A condition object drives a list query and a matching count query. Other
 * lookups fetch units by a set of ids or by corp and number.
 */
package cn.mirevo.trade.dal.product.mapper;

import cn.mirevo.trade.dal.product.dto.SubjectUnitQueryParam;
import cn.mirevo.trade.dal.product.entity.SubjectUnit;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 学习单元mapper接口类
 */
public interface SubjectUnitMapper extends Mapper<SubjectUnit> {

    /**
     * The list and count queries take the same parameter type, so one filled-in condition can
     * yield both a page of units and its total.
     */
    List<SubjectUnit> queryListByCondition(SubjectUnitQueryParam param);
    Integer queryCountByCondition(SubjectUnitQueryParam param);
    List<SubjectUnit> queryListByIds(@Param("corpId") String corpId, @Param("ids") Collection<Long> ids);
    /**
     * The Java argument is identifier, but the SQL sees it as "num".
     */
    SubjectUnit queryByCorpAndNum(@Param("corpId") String corpId, @Param("num") String identifier);
}
