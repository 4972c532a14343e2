/*
 * MyBatis mapper for ClassShare rows, adding to the inherited tk.mybatis CRUD. It has batch
 * insert, delete by class ids and share user, and lookups by share user or current user, all
 * scoped by bizId.
 */
package cn.mirevo.trade.dal.teaching.mapper;

import cn.mirevo.trade.dal.teaching.entity.ClassShare;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ClassShareMapper extends Mapper<ClassShare> {

    void batchInsert(@Param("list") Collection<ClassShare> list);

    /**
     * Removes shares for one shareUserId over several classes in a single call.
     */
    void deleteByClassIdsAndShareId(@Param("bizId") Long bizId, @Param("classIds") Collection<Long> classIds, @Param("shareUserId") Long shareUserId);

    List<Long> queryClassIdsByShareUserId(@Param("bizId") Long bizId, @Param("shareUserId") Long shareUserId);

    List<ClassShare> queryListByCurrentUserId(@Param("bizId") Long bizId, @Param("userId") Long userId);
}
