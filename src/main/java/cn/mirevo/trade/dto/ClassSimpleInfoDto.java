/*
 * Serializable data holder for a class's id, code, name, branch school, exam type and province
 * office node, with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package cn.mirevo.trade.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class ClassSimpleInfoDto implements Serializable {
    private Long classId;

    private String classCode;

    private String className;

    /**
     * 所属校区
     */
    private String branchSchoolName;

    /**
     * 考试类型
     */
    private String examTypeName;

    /**
     * 考试类型编码
     */
    private String examTypeCode;

    /**
     * 省办归属校区
     */
    private String provinceOfficeNodeName;
}
