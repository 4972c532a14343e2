/*
 * MyBatis mapper for ClassFeedback that adds one lookup to the inherited tk.mybatis CRUD. It takes
 * a corp id, a class id and a collection of record ids.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.teaching.entity.ClassFeedback;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassFeedbackMapper extends Mapper<ClassFeedback> {

    List<ClassFeedback> queryByClassAndIds(@Param("corpId") String corpId, @Param("classId") Long classId, @Param("ids") Collection<Long> ids);
}
