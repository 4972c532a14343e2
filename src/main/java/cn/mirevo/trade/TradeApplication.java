package cn.mirevo.trade;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import tk.mybatis.spring.annotation.MapperScan;

/**
 * Starts the trade service layer: the services of all source folders, the stand-ins of the outside code,
 * and the tk.mybatis mappers.
 */
@SpringBootApplication(scanBasePackages = {"cn.mirevo", "com.kuaike", "com.sciener.open", "com.wechat.pay.standin"})
@MapperScan(basePackages = {"cn.mirevo.trade.dal.**.mapper", "com.kuaike.scrm.dal.**.mapper"})
public class TradeApplication {

    // Mapper interfaces must sit in a package matching one of the two MapperScan patterns, or they
    // are not registered as beans.
    public static void main(String[] args) {
        SpringApplication.run(TradeApplication.class, args);
    }
}
