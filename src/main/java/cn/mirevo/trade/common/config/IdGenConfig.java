/*
 * Exposes an IdGen as the primary bean, with its service and machine numbers read from the
 * IdGen.serviceId and IdGen.machineId properties.
 */
package cn.mirevo.trade.common.config;

import cn.mirevo.trade.common.utils.IdGen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class IdGenConfig {

    private static final Logger log = LoggerFactory.getLogger(IdGenConfig.class);

    /**
     * serviceId:每个应用有一个自己的编号
     * machineId:应用中每台机器有一个编号
     */
    @Bean
    @Primary
    public IdGen getIdGen(@Value("${IdGen.serviceId}") Long serviceId, @Value("${IdGen.machineId}") Long machineId) {
        log.info("getIdGen serviceId:{}, machineId:{}", serviceId, machineId);
        // IdGen rejects values outside 0 to 31, so a bad property value makes bean creation fail
        // at startup.
        return new IdGen(serviceId, machineId);
    }
}
