package cn.mirevo.trade.dal.dorm.mapper;

import cn.mirevo.trade.dal.annotations.MapF2F;
import cn.mirevo.trade.dal.dorm.entity.DormLock;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Lock IDs are Integer throughout, matching DormLock.lockId. Each single-valued query returns null
 * on no match and fails on several.
 */
public interface DormLockMapper extends Mapper<DormLock> {
    /**
     * 根据门锁别名来查询门锁编号
     *
     * @param bizId             机构ID
     * @param scienerUsernames  科技之眼用户名
     * @param lockAlias         门锁别名
     * @return 门锁编号
     */
    Integer queryLockIdByScienerUsernamesAndLockAlias(@Param("bizId") Long bizId,
            @Param("scienerUsernames") Collection<String> scienerUsernames,
            @Param("lockAlias") String lockAlias);

    /**
     * 根据科技之眼用户名来查询门锁编号
     *
     * @param bizId             机构ID
     * @param scienerUsername  科技之眼用户名
     * @return 门锁编号
     */
    Set<Integer> queryLockIdsByBizIdAndScienerUsername(@Param("bizId") Long bizId,
            @Param("scienerUsername")  String scienerUsername);

    /**
     * 根据科技之眼用户名和锁ID删除门锁
     *
     * @param bizId     机构ID
     * @param scienerUsername   科技之眼用户名
     * @param lockIds    门锁ID
     */
    void deleteByBizIdAndScienerUsernameAndLockIds(@Param("bizId") Long bizId,
            @Param("scienerUsername") String scienerUsername,
            @Param("lockIds") Collection<Integer> lockIds);

    /**
     * The bound name is "dockLocks". Keep it in step with the mapped statement when renaming.
     */
    void insertBatch(@Param("dockLocks") Collection<DormLock> dockLocks);

    /**
     * Returns null when the lock is unknown for this bizId.
     */
    String queryScienerUsernameByLockId(@Param("bizId") Long bizId, @Param("lockId") Integer lockId);

    DormLock queryByBizIdAndLockId(@Param("bizId") Long bizId, @Param("lockId") Integer lockId);

    /**
     * 根据科技之眼锁ID批量查询科技之眼用户名
     *
     * @param bizId 机构ID
     * @param lockIds 科技之眼锁ID
     * @return KV为科技之眼锁ID和科技之眼用户名
     */
    @MapF2F
    Map<Integer, String> queryScienerUsernameByLockIds(@Param("bizId") Long bizId,
            @Param("lockIds") Collection<Integer> lockIds);

    /**
     * Returns a single String, so two rows with the same bizId and lockId make MyBatis throw.
     */
    String queryLockDataByBizIdAndLockId(@Param("bizId") Long bizId, @Param("lockId") Integer lockId);
}
