/*
 * Entry form request describing an exam position for one employee: type, period, agencies,
 * position name and code, and area. validate enforces only a required subset of these fields.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class EntryFormReqDto {

    /**
     * 考试类型
     */
    private String examTypeCode;

    /**
     * 考试周期
     */
    private String examPeriod;

    /**
     * 上级单位
     */
    private String agency;

    /**
     * 招聘单位
     */
    private String recruitAgency;

    /**
     * 职位名称
     */
    private String positionName;

    /**
     * 职位代码
     */
    private String recruitCode;

    /**
     * 招聘区域
     */
    private String recruitArea;
    /**
     * 员工工号
     */
    private String userNum;


    /**
     * Only exam type, period and employee number are required; the agency, position and area
     * fields may stay null. Checks run in this order, so the first blank field decides the message
     * thrown.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型唯一标识不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(examPeriod), "考试周期不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(userNum), "员工信息不能为空");
    }
}
