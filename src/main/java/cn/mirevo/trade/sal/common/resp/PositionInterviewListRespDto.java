/*
 * Holds one row of a position interview list response: exam type and period, hiring agency and
 * position, a candidate's admission number, written score and rank, and a defense type with its
 * text, all as plain fields.
 */
package cn.mirevo.trade.sal.common.resp;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so a new
 * field also joins equality and the printed form.
 */
@Data
public class PositionInterviewListRespDto {

    private String id;

    /**
     * Exam type is carried twice, as a code and its display name, and nothing here keeps the two
     * in step.
     */
    private String examTypeCode;

    private String examTypeName;

    /**
     * 学期
     */
    private String examPeriod;

    /**
     * 应聘机构
     */
    private String agency;

    /**
     * 应聘机构名称
     */
    private String recruitAgency;

    /**
     * 应聘岗位
     */
    private String positionName;

    /**
     * 应聘岗位编号
     */
    private String recruitCode;

    /**
     * 招聘人数
     */
    private Integer recruitCount;

    /**
     * 准考证号
     */
    private String admissionNumber;

    private String candidateName;

    /**
     * 笔试分数
     */
    private Long writtenScore;

    /**
     * 该岗位笔试最低分数
     */
    private Long lowestScore;

    /**
     * 考试总排名
     */
    private Integer examRank;

    /**
     * 备注
     */
    private String remark;

    /**
     * 差分
     */
    private Long diffScore;

    /**
     * 答辩类型
     */
    private Integer defendType;

    /**
     * 答辩类型描述值
     */
    private String defendTypeStr;

}
