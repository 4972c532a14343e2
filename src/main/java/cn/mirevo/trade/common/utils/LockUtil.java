/*
 * Gives static access to RedisDistributedLock, with keys built as "CRM_JOB_" plus a
 * caller-supplied name, and turns lock failures into a false return instead of an exception. The
 * Spring constructor stores the lock in a static field, so the static methods work only after this
 * bean exists. Before that, redisLock is null, and tryLock logs the resulting NullPointerException
 * and returns false.
 */
package cn.mirevo.trade.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LockUtil {

    private static final Logger log = LoggerFactory.getLogger(LockUtil.class);

    private static final String prefix = "CRM_JOB_";
    private static RedisDistributedLock redisLock;

    /**
     * With these values a contended key is tried 12 times, with eleven 10 ms sleeps in between
     * (about 110 ms), before lock throws and tryLock returns false.
     */
    private static final int retry = 10;

    /**
     * Seconds before Redis drops the key by itself if unLock is never called.
     */
    private static final long expireSecs = 60;

    private static final long sleepMills = 10;

    @Autowired
    public LockUtil(RedisDistributedLock redisLock) {
        LockUtil.redisLock = redisLock;
    }

    public static boolean tryLock(String classSimpleName) {

        boolean state = false;

        try {
            redisLock.lock(getLockKey(classSimpleName), "", retry, expireSecs, sleepMills);
            state = true;
        } catch (Exception e) {
            log.error("tryLock error", e);
        }

        return state;
    }

    /**
     * Same as tryLock but with a caller-chosen expiry. The parameter hides the 60-second field.
     */
    public static boolean tryLockWithExpireSecs(String classSimpleName, int expireSecs) {

        boolean state = false;

        try {
            redisLock.lock(getLockKey(classSimpleName), "", retry, expireSecs, sleepMills);
            state = true;
        } catch (Exception e) {
            log.error("tryLock error", e);
        }

        return state;
    }

    /**
     * Errors are only logged. If the delete fails, the key stays until its expiry runs out.
     */
    public static void unLock(String classSimpleName) {
        try {
            redisLock.unlock(getLockKey(classSimpleName));
        } catch (Exception e) {
            log.error("unLock error", e);
        }
    }

    /**
     * Example: "SyncJob" gives "CRM_JOB_SyncJob". RedisDistributedLock then adds its own
     * configured prefix in front.
     */
    private static String getLockKey(String classSimpleName){

        StringBuilder key = new StringBuilder();
        key.append(prefix);
        key.append(classSimpleName);
        return key.toString();
    }
}
