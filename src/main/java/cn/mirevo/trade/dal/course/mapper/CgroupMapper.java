/*
 * MyBatis mapper for course-group rows: generic tk.mybatis CRUD, plus a criteria-based delete and
 * a single-row lookup keyed by bizId and cgroupId.
 */
package cn.mirevo.trade.dal.course.mapper;

import cn.mirevo.trade.dal.course.entity.Cgroup;
import cn.mirevo.trade.dal.course.entity.CgroupCriteria;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CgroupMapper extends Mapper<Cgroup> {

    int deleteByFilter(CgroupCriteria filter);

    /**
     * 通过 cgroupId 查数据
     *
     * @param bizId
     * @param cgroupId
     * @return
     */
    Cgroup selectById(@Param("bizId") Long bizId, @Param("cgroupId") Long cgroupId);

}
