/*
 * Holds the current student in an inheritable thread-local and fills it from a Redis cache keyed
 * by a prefix plus the login token. initCurrentStudent reads the cached object, optionally
 * overwrites its id and mobile with the caller's values, attaches the token and makes it the
 * current student. A blank token, a missing entry or an entry of another type leaves the
 * thread-local unchanged. The changed object is not written back to Redis.
 */
package cn.mirevo.trade.common.utils;

import cn.mirevo.teach.common.dto.CurrentStudentInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

/**
 * StudentLoginUtils
 *
 * @desc Student login information utils
 */
@Component
public class StudentLoginUtils {

    private static final Logger log = LoggerFactory.getLogger(StudentLoginUtils.class);

    /**
     * 当前线程学生Id,手机号
     */
    public static final ThreadLocal<CurrentStudentInfo> currentStudent = new InheritableThreadLocal<>();

    /**
     * 设置当前学生信息
     */
    public static void setCurrentStudent(CurrentStudentInfo student){
        currentStudent.set(student);
    }

    /**
     * 获取当前学生信息
     */
    public static CurrentStudentInfo getCurrentStudent(){
        return currentStudent.get();
    }

    /**
     * Returns what the template's value serializer produced for the key, or null when the key is
     * absent.
     */
    private static Object getRedisValue(RedisTemplate<String, Object> redisTemplate, String key) {
        ValueOperations<String, Object> valueOperations = redisTemplate.opsForValue();
        return valueOperations.get(key);
    }

    public static void initCurrentStudent(RedisTemplate<String, Object> redisTemplate, String redisKeyPrefix, String token, CurrentStudentInfo studentInfo) {
        // isBlank is true for null, empty and whitespace-only tokens.
        if (StringUtils.isBlank(token)) {
            log.info("initCurrentStudent, token is blank");
            return;
        }

        // Example: prefix "stu:" and token "abc" read the key "stu:abc".
        String key = redisKeyPrefix + token;
        Object student = getRedisValue(redisTemplate, key);
        // A missing key, or a value that is not a CurrentStudentInfo, is skipped without logging.
        if (student != null && student instanceof CurrentStudentInfo) {
            CurrentStudentInfo cacheStudent = (CurrentStudentInfo) student;
            //用传入的学生信息覆盖缓存中的Id和mobile
            if (studentInfo != null) {
                // Both fields are copied as they are, so a null id or mobile in studentInfo also
                // overwrites the cached value.
                cacheStudent.setId(studentInfo.getId());
                cacheStudent.setMobile(studentInfo.getMobile());
            }
            //绑定token并设置为当前线程学生
            cacheStudent.setToken(token);
            // Set only on a cache hit. On every early return, the thread keeps whatever student it
            // held before.
            setCurrentStudent(cacheStudent);
        }
    }



}
