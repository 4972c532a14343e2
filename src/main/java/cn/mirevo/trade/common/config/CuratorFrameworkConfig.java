/*
 * Builds one started ZooKeeper client as a Spring bean, taking the connect string from
 * configuration and using fixed session and connection timeouts. Spring calls close on it at
 * shutdown.
 */
package cn.mirevo.trade.common.config;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryForever;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CuratorFrameworkConfig {

    /**
     * Requested session timeout of 120 s; the connection attempt gives up after 30 s.
     */
    private int sessionTimeoutMs = 120000;

    private int connectionTimeoutMs = 30000;

    @Value("${spring.cloud.zookeeper.connect-string}")
    String zkHostConnectString;

    @Bean(destroyMethod = "close")
    public CuratorFramework curatorFramework() {
        // RetryForever retries failed operations every 3000 ms with no limit on the number of
        // attempts.
        RetryPolicy retryPolicy = new RetryForever(3000);
        CuratorFramework curatorFramework = CuratorFrameworkFactory.builder()
                .connectString(zkHostConnectString)
                .sessionTimeoutMs(sessionTimeoutMs)
                .connectionTimeoutMs(connectionTimeoutMs)
                .retryPolicy(retryPolicy)
                .build();
        // The client is started here, so every consumer gets one that is already usable.
        curatorFramework.start();
        return curatorFramework;
    }
}
