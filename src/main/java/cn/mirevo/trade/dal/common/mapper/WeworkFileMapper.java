/*
 * Declares MyBatis access to WeworkFile records: the generic CRUD inherited from tk.mybatis
 * Mapper, a criteria-based delete, and lookups of one or many files by media id.
 */
package cn.mirevo.trade.dal.common.mapper;

import cn.mirevo.trade.dal.common.entity.WeworkFile;
import cn.mirevo.trade.dal.common.entity.WeworkFileCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 企业文件Mapper接口
 */
public interface WeworkFileMapper extends Mapper<WeworkFile> {

    /**
     * The int result is the row count MyBatis reports for the delete.
     */
    int deleteByFilter(WeworkFileCriteria criteria);

    /**
     * 根据素材id，查询一个文件
     * @param mediaId
     * @return
     */
    WeworkFile queryByMediaId(@Param("mediaId")String mediaId);

    /**
     * 查询一批文件
     * @param mediaIds
     * @return
     */
    List<WeworkFile> queryListByMediaIds(@Param("mediaIds") Collection mediaIds);
}
