/*
 * Defines the import template kinds for positions and interview lists, coded 1 to 3. Unlike the
 * other enums here, it has no static lookup and no get(int) method.
 */
package cn.mirevo.trade.common.enums;

/**
 * 职位及进面名单导入模板
 */
public enum PositionTemplateType implements EnumService {
    POSITION(1, "职位导入模板"),
    INTERVIEW_HAS_SCORE(2, "进面名单（成绩）模板"),
    INTERVIEW_NO_SCORE(3, "进面名单（无成绩）模板"),
    ;

    private int value;
    private String desc;

    PositionTemplateType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}
