/*
 * Holds the filter values for a class query as a serializable bean whose accessors come from
 * Lombok's @Data. Every field is a boxed type or a Set, so an unset filter stays null.
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;
import java.util.Set;

import lombok.Data;

@Data
public class ClassQueryReqDto implements Serializable {

    /**
     * 业务ID
     */
    private Long bizId;


    /**
     * 考期
     */
    private String examPeriod;
    /**
     * 分校ID
     */
    private Long branchSchoolId;
    /**
     * 班级名称
     */
    private String className;
    /**
     * 班级编码
     */
    private String classCode;
    /**
     * 区域主管
     */
    private Set<Long> supervisorId;
    /**
     * 班主任
     */
    private Long teacherId;
    /**
     * 学生id
     */
    private Long studentId;

    /**
     * 板块
     */
    private String examTypeCode;

}
