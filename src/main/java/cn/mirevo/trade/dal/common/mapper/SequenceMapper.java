package cn.mirevo.trade.dal.common.mapper;

import org.apache.ibatis.annotations.Param;

/**
 * A sequence is looked up by corpId, defineName and sequenceKey. bizId is passed only when
 * inserting or updating, and the current value is read back as an Integer.
 */
public interface SequenceMapper {
    /**
     * 插入或更新
     * @param bizId
     * @param corpId
     * @param defineName
     * @param sequenceKey
     */
    void insertOrUpdate(@Param("bizId")Long bizId, @Param("corpId")String corpId, @Param("defineName")String defineName, @Param("sequenceKey")String sequenceKey);

    /**
     * 查询当前数值
     * @param corpId
     * @param defineName
     * @param sequenceKey
     * @return
     */
    Integer selectCurrentValue(@Param("corpId")String corpId, @Param("defineName")String defineName, @Param("sequenceKey")String sequenceKey);
}
