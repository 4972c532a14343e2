/*
 * Maps the two ways a keyboard password is added to enum constants: code 1 is over Bluetooth from
 * an app or mini program, and code 2 is remotely through a gateway or WiFi lock. A static block
 * builds a map from each code to its constant.
 */
package cn.mirevo.trade.sal.dorm.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * 键盘密码添加方式
 */
public enum KeyboardPwdAddTypeEnum {

    /**
     * 通过APP或小程序蓝牙连接锁添加
     */
    BY_APP_OR_MINI_PROGRAM(1, "通过APP或小程序蓝牙连接锁添加"),

    /**
     * 通过网关或WiFi锁远程添加
     */
    BY_GATEWAY_OR_WIFI_LOCK(2, "通过网关或WiFi锁远程添加");

    private final int value;

    private final String desc;

    private static final Map<Integer, KeyboardPwdAddTypeEnum> cache;

    static {
        cache = new HashMap<>();
        for (KeyboardPwdAddTypeEnum item : KeyboardPwdAddTypeEnum.values()) {
            cache.put(item.getValue(), item);
        }
    }

    KeyboardPwdAddTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Any code except 1 or 2 gives null.
     */
    public static KeyboardPwdAddTypeEnum get(int value) {
        return cache.get(value);
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
