/*
 * Refund, transfer and adjustment types, each with an integer code and a description; a static map
 * filled at class initialisation turns a code back into its constant.
 */
package cn.mirevo.trade.enums;

import java.util.HashMap;
import java.util.Map;

public enum RefundTypeEnum {

	/**
	 * Negative codes mark account adjustments and price-spread refunds, and 0 is a valid code, so
	 * zero is not an "unset" value here.
	 */
	ADJUST_PAY(-1, "调账收款"),
	ADJUST_REFUND(-2, "调账退款"),
	PRICE_SPREAD(-3, " 退差价"),
	MULTI_PROJECT_PASSED(0,"多项目通过协议退费"),
	/**
	 * 课前退款
	 */
	QUIT_BEFORE_START(1, "课前退款"),
	/**
	 * 课中退款
	 */
	QUIT_BEFORE_END(2, "课中退款"),
	/**
	 * 协议退款
	 */
	PROTOCOL_REFUND(3, "协议退款"),
	/**
	 * 申诉退款
	 */
	APPEAL_REFUND(4, "申诉退款"),
	/**
	 * 其他退款
	 */
	OTHER_REFUND(5, "其他退款"),
	/**
	 * 课前转课
	 */
	TRANSFER_BEFORE_START(6, "课前转课"),
	/**
	 * 课中转课
	 */
	TRANSFER_BEFORE_END(7, "课中转课"),
	/**
	 * 协议退款转课
	 */
	PROTOCOL_REFUND_TRANSFER(8, "协议退费转课"),

	/**
	 * 提前协议退款转课
	 */
	ADVANCE_PROTOCOL_REFUND_TRANSFER(9, "提前协议退费转课"),
	/**
	 * 提前协议退款
	 */
	ADVANCE_PROTOCOL_REFUND(10, "提前协议退费");

	private int value;

	private String name;


	RefundTypeEnum(int value, String name) {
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
	private static final Map<Integer, RefundTypeEnum> cache;

	static {
		// Enum constants are constructed before this static block runs, so values() already holds
		// every constant; each code is distinct, so no entry overwrites another.
		cache = new HashMap<>();
		for (RefundTypeEnum item : RefundTypeEnum.values()) {
			cache.put(item.getValue(), item);
		}
	}

	/**
	 * Returns null for an unknown code such as 11 or -4.
	 */
	public static RefundTypeEnum get(int value) {
		return cache.get(value);
	}
}
