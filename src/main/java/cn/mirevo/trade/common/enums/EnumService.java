/*
 * Contract each enum here implements: an int code and a display label.
 */
package cn.mirevo.trade.common.enums;

public interface EnumService {
    public int getValue();

    public String getDesc();
}
