// Stand-in for the customer center client (cn.mirevo.customer.center): gives each mobile of a biz a customer number (its own counter) and keeps it.
package cn.mirevo.customer.center.service;

import org.springframework.stereotype.Service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Service
public class CcCustomerNumServiceStandIn implements CcCustomerNumService {

    /**
     * Started from the clock, so that runs against the same database do not reuse numbers.
     */
    private final AtomicLong lastCustomerNum = new AtomicLong(System.currentTimeMillis());

    private final Map<String, String> customerNums = new ConcurrentHashMap<>();

    @Override
    public boolean mobileIsExist(Long bizId, String mobile) {
        return customerNums.containsKey(key(bizId, mobile));
    }

    /**
     * The mobile's customer number; a mobile not seen before is registered with a new one.
     */
    @Override
    public String getCustomerNumByMobile(Long bizId, String mobile) {
        return customerNums.computeIfAbsent(key(bizId, mobile), k -> String.valueOf(lastCustomerNum.incrementAndGet()));
    }

    private static String key(Long bizId, String mobile) {
        return bizId + ":" + mobile;
    }
}
