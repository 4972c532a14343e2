/*
 * Registers the application's RedisTemplate bean, which sets string serialization for keys and
 * hash keys and JSON serialization for values and hash values.
 */
package cn.mirevo.trade.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
public class RedisConfig {

    /**
     * String keys, JSON values: the locks, SMS codes and the openId hash are read back through this template.
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Plain string serializers store keys as readable UTF-8 text, not as the JDK-serialized
        // bytes RedisTemplate uses by default. Other clients can then look keys up by their
        // literal name.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        // Values go through JSON. Data written by a client with a different serializer may not
        // deserialize when read through this template.
        redisTemplate.setValueSerializer(RedisSerializer.json());
        redisTemplate.setHashValueSerializer(RedisSerializer.json());
        return redisTemplate;
    }
}
