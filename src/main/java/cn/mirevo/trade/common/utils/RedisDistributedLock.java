/*
 * Guards work across processes with a Redis key that is set only if absent, carrying a random
 * per-call token as its value and an expiry. lock retries the conditional set with sleeps and
 * records the token in a per-thread map. unlock takes the token back out of that map and runs a
 * Lua script that deletes the key only while it still holds that token. unlockAfterTransaction
 * defers unlock until the current Spring transaction completes. Each Redis call selects the
 * configured database on its own connection and releases it afterwards.
 */
package cn.mirevo.trade.common.utils;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
public class RedisDistributedLock {

    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);

    /**
     * 只删除本线程加的锁：锁过期后被他人取得时，不能再删
     */
    private static final byte[] UNLOCK_SCRIPT = ("if redis.call('get', KEYS[1]) == ARGV[1] then "
            + "return redis.call('del', KEYS[1]) else return 0 end").getBytes();

    /**
     * Maps each prefixed lock key to the token this thread set. unlock on a thread with no entry
     * does nothing, so only the thread that took a lock can release it.
     */
    private static final ThreadLocal<Map<String, String>> OWNERS = ThreadLocal.withInitial(HashMap::new);

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Value("${spring.redis.key.prefix}")
    private String redisPrefix;

    @Value("${spring.redis.database}")
    private int redisDBIndex;

    public void lock(String key, String value, final int retry, long expireSecs, long sleepMills) {
        String lock = redisPrefix + key;
        log.info("RedisDistributedLock.lock.key:{}, retry:{}, expireSecs:{}, sleepMills:{}", lock, retry, expireSecs, sleepMills);
        RedisConnection connection = redisTemplate.getConnectionFactory().getConnection();
        try {
            // The index is selected here and again in unlock, so both commands act on the same
            // database.
            connection.select(redisDBIndex);
            int retryCount = 0;
            // A fresh random token for each call becomes the key's value, and unlock compares
            // against it.
            String owner = UUID.randomUUID().toString();
            // Set-if-absent and expiry go in one command, so the key is never left without a
            // timeout. A repeat call from the same thread on a key it already holds waits like any
            // other caller.
            while (!connection.set(lock.getBytes(), owner.getBytes(),
                    Expiration.seconds(expireSecs), RedisStringCommands.SetOption.SET_IF_ABSENT)) {
                // With retry at zero or below, the first failed set throws with no sleep.
                if (retry <= NumberUtils.INTEGER_ZERO) {
                    log.error("RedisDistributedLock. get lock failed, lock.key:{}, retry:{}, retryCount:{}", lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"请稍后重试");
                }
                // With retry 2, the set is tried four times with three sleeps before this throws.
                if (retryCount > retry) {

                    log.error("RedisDistributedLock.lock.key:{}, retry:{}, retryCount:{}", lock, retry, retryCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"请稍后重试");
                }
                retryCount++;
                Thread.sleep(sleepMills);
                log.info("RedisDistributedLock.lock.key:{}, retry:{}, sleepCount:{}", lock, retry, retryCount);
            }
            // Only a successful set records the token, so a failed lock leaves unlock nothing to
            // release.
            OWNERS.get().put(lock, owner);
            log.debug("RedisDistributedLock. get lock succss.key:{}, retry:{}, sleepCount:{}", lock, retry, retryCount);
        } catch (InterruptedException e) {
            log.error("RedisDistributedLock.lock:{}, e:{}", lock, ExceptionUtils.getStackTrace(e));
            // Restores the interrupt flag that sleep cleared before turning the interrupt into a
            // business error.
            Thread.currentThread().interrupt();
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"请稍后重试");
        } finally {
            RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
            log.debug("RedisDistributedLock.lock release connection success");
        }
    }

    public void unlock(String key) {
        RedisConnection connection = null;
        String lock = redisPrefix + key;
        // Removing the entry before the Redis call clears it even if the script then fails.
        String owner = OWNERS.get().remove(lock);
        if (owner == null) {
            return;
        }
        try {

            connection = redisTemplate.getConnectionFactory().getConnection();
            connection.select(redisDBIndex);
            // The script compares and deletes in one atomic step, so a key that expired and was
            // retaken under another token is left alone.
            connection.eval(UNLOCK_SCRIPT, ReturnType.INTEGER, 1, lock.getBytes(), owner.getBytes());
            log.debug("unlock.key:{} success", key);
        } catch (Exception e) {
            log.error("RedisDistributedLock.unlock:{}, e:{}", key, ExceptionUtils.getStackTrace(e));
            if (connection != null) {
                // Runs the script once more on the same connection. An exception thrown here
                // propagates after the finally block releases the connection.
                connection.eval(UNLOCK_SCRIPT, ReturnType.INTEGER, 1, lock.getBytes(), owner.getBytes());
                log.debug("RedisDistributedLock.unlock:success:key:{}", key);
            }
        } finally {
            if (connection != null) {
                RedisConnectionUtils.releaseConnection(connection, redisTemplate.getConnectionFactory());
                log.debug("RedisDistributedLock.unlock release connection success");
            }

        }
    }

    /**
     * 在事务中加的锁，事务结束后再解锁
     */
    public void unlockAfterTransaction(String key) {
        // With no active transaction synchronization, the lock is released at once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            unlock(key);
            return;
        }
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCompletion(int status) {
                // afterCompletion runs on commit and on rollback alike, so the lock is held until
                // the transaction has finished either way.
                unlock(key);
            }
        });
    }

}
