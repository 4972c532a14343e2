/*
 * Generates unique 64-bit longs in the Snowflake layout. The high bits hold milliseconds since a
 * fixed epoch, followed by a 5-bit service id, a 5-bit machine id and a 12-bit per-millisecond
 * counter. nextId is synchronized and shares the last timestamp and counter across calls, so
 * concurrent callers of one instance get distinct ids. getNum and base62 turn an id into a short
 * string using a shuffled 62-character table.
 */
package cn.mirevo.trade.common.utils;

import java.util.Random;

public class IdGen {

    /**
     * 起始的时间戳 (2020-09-13 12:26:40 UTC)
     */
    private final static long START_STMP = 1600000000000L;

    /**
     * 每一部分占用的位数
     */
    private final static long SEQUENCE_BIT = 12; //序列号占用的位数
    private final static long MACHINE_BIT = 5;   //机器标识占用的位数
    private final static long SERVICE_BIT = 5;   //数据中心占用的位数


    //每一部分的最大值
    //31
    public final static long MAX_DATACENTER_NUM = ~(-1L << SERVICE_BIT);
    //31
    public final static long MAX_MACHINE_NUM = ~(-1L << MACHINE_BIT);
    //4095
    public final static long MAX_SEQUENCE = ~(-1L << SEQUENCE_BIT);

    //每一部分向左的位移
    private final static long MACHINE_LEFT = SEQUENCE_BIT; //12
    private final static long SERVICE_LEFT = SEQUENCE_BIT + MACHINE_BIT; //17
    private final static long TIMESTMP_LEFT = SEQUENCE_BIT + MACHINE_BIT + SERVICE_BIT; //22



    /**
     * 服务id
     */
    private long serviceId;

    /**
     * 机器id
     */
    private long machineId;

    /**
     * 序列号
     */
    private long sequence = 0L;

    /**
     * 上一次时间戳
     */
    private long lastStmp = -1L;

    /**
     * @param serviceId 服务标识
     * @param machineId 机器标识
     */
    public IdGen(long serviceId, long machineId) {
        // Each id must fit its 5-bit mask; ~(-1L << 5) keeps the low five bits set, so the range
        // is 0 to 31. Larger values would spill into the neighbouring fields.
        if (serviceId > MAX_DATACENTER_NUM || serviceId < 0) {
            throw new IllegalArgumentException("serviceId can't be greater than MAX_DATACENTER_NUM or less than 0");
        }
        if (machineId > MAX_MACHINE_NUM || machineId < 0) {
            throw new IllegalArgumentException("machineId can't be greater than MAX_MACHINE_NUM or less than 0");
        }
        this.serviceId = serviceId;
        this.machineId = machineId;
    }

    /**
     * 产生下一个ID
     */
    public synchronized long nextId() {
        long currStmp = getNewstmp();
        // A clock that moved back could repeat ids, so the call throws instead of waiting.
        if (currStmp < lastStmp) {
            throw new RuntimeException("Clock moved backwards.  Refusing to generate id");
        }

        // When the counter is at 4095, the next id in the same millisecond gives (4095 + 1) & 4095
        // = 0. The call then spins in getNextMill until the next millisecond and uses counter 0
        // there.
        if (currStmp == lastStmp) {
            //相同毫秒内，序列号自增
            sequence = (sequence + 1) & MAX_SEQUENCE;
            //同一毫秒的序列数已经达到最大
            if (sequence == 0L) {
                currStmp = getNextMill();
            }
        } else {
            //不同毫秒内，序列号置为0
            sequence = 0L;
        }

        // lastStmp starts at -1, so the first call always takes the reset branch.
        lastStmp = currStmp;

        // Example: 1000 ms after the epoch, serviceId 3, machineId 7 and sequence 5 give 1000<<22
        // | 3<<17 | 7<<12 | 5 = 4194725893.
        return (currStmp - START_STMP) << TIMESTMP_LEFT //时间戳部分
                | serviceId << SERVICE_LEFT       //数据中心部分
                | machineId << MACHINE_LEFT             //机器标识部分
                | sequence;                             //序列号部分
    }

    private long getNextMill() {
        long mill = getNewstmp();
        // Busy-waits on the clock; this runs only after 4096 ids have been issued within one
        // millisecond.
        while (mill <= lastStmp) {
            mill = getNewstmp();
        }
        return mill;
    }

    private long getNewstmp() {
        return System.currentTimeMillis();
    }

    /**
     * 打乱Base62顺序，避免顺序化，可以适当增强反爬虫特性
     */
    protected final static char[] Base62 = "rC1g6XU3kBDjoNfQnW0x4dO29EhqbaZHLG5vz7FJKAYSRuy8stMmcIVwpPlieT".toCharArray();

    /**
     * 62进制
     * 62个可选字符，主要是0-9和A-Z和a-z
     * 打乱Base62顺序，避免顺序化
     */
    public static String base62(long num) {
        final StringBuilder sb = new StringBuilder();
        final long scale = 62L;
        int remainder = 0;
        // Digits come out least significant first and are reversed at the end. 125 becomes the
        // characters at indices 2 then 1, and 0 becomes the single character at index 0.
        while (num > scale - 1) {
            remainder = (int) (num % scale);
            sb.append(Base62[remainder]);
            num = num / scale;
        }
        sb.append(Base62[(int) num]);

        String value = sb.reverse().toString();
        return value;
    }

    /**
     * The lock is reentrant, so the nested synchronized nextId call does not block.
     */
    public synchronized String getNum() {
        long id = this.nextId();
        return base62(id);
    }


    public static void main(String[] args) {
        Random rand = new Random();
        long serviceId = rand.nextInt((int) MAX_DATACENTER_NUM);
        long machineId = rand.nextInt((int) MAX_MACHINE_NUM);
        IdGen snowFlake = new IdGen(serviceId, machineId);
        long start = System.currentTimeMillis();
        // Times the generation of 100000 ids plus their base62 strings and prints the elapsed
        // milliseconds.
        for (int i = 0; i < 100000; i++) {
            long id = snowFlake.nextId();
            base62(id);
        }
        System.out.println(System.currentTimeMillis() - start);
    }

}
