/*
 * Order types, each with an integer code and a display description; a static map built once at
 * class initialisation resolves a code back to its constant.
 */
package cn.mirevo.trade.enums;

import java.util.HashMap;
import java.util.Map;

public enum OrderTypeEnum {
	/**
	 * 优惠券订单
	 */
	DISCOUNT_ORDER(1, "优惠券订单"),

	/**
	 * 课程订单
	 */
	COURSE_ORDER(2, "课程订单")
	;

	private final int value;

	private final String name;

	OrderTypeEnum(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return this.value;
	}

	public String getDesc() {
		return this.name;
	}

	// 将每个枚举的值放入Map
	private static final Map<Integer, OrderTypeEnum> cache;

	static {
		cache = new HashMap<>();
		for (OrderTypeEnum item : OrderTypeEnum.values()) {
			cache.put(item.getValue(), item);
		}
	}

	/**
	 * Returns null for a code with no constant, such as 3.
	 */
	public static OrderTypeEnum get(int value) {
		return cache.get(value);
	}
}
