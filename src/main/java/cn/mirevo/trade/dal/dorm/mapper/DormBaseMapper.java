/*
 * Gives MyBatis access to DormBase rows through generic tk.mybatis CRUD, a list by bizId and a
 * batched id-to-name lookup marked @MapF2F.
 */
package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.entity.DormBase;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface DormBaseMapper extends Mapper<DormBase> {


    /**
     * A List return means zero matches give an empty list rather than null.
     */
    List<DormBase> selectByBizId(@Param("bizId") Long bizId);
    
    /**
     * 根据楼栋/校区ID，批量查询楼栋/校区名称
     *
     * @param ids 楼栋/校区id
     * @return KV为楼栋/校区id和楼栋/校区名称
     */
    @MapF2F
    Map<Long, String> queryNamesByIds(@Param("ids") Collection<Long> ids);
}
