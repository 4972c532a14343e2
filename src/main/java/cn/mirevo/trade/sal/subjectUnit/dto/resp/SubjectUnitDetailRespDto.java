/*
 * Carries a subject unit's details for a response as a mutable bean, with Lombok generating
 * getters, setters, toString, and equals and hashCode over every field, so two instances are equal
 * only when all values, including the stage list, match. Fields stay null until set, except
 * isUsedByproduct, which starts as false.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.resp;

import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

/**
 * @Description : 科目单元详情
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class SubjectUnitDetailRespDto {

    /**
     * 科目单元Id
     */
    private Long subjectUnitId;
    /**
     * 科目单元号
     */
    private String subjectUnitNum;
    /**
     * 科目单元名称
     */
    private String subjectUnitName;
    /**
     * 业务单元名称
     */
    private String bizUnitName;
    /**
     * 所属考试类型名称
     */
    private String examTypeName;
    /**
     * 考期名称
     */
    private String examPeriod;
    /**
     * 商品类型名称
     */
    private String productTypeName;
    /**
     * 课时
     */
    private Float classHour;
    /**
     * 面授天数
     */
    private Float days;
    /**
     * 面授晚数
     */
    private Float nights;
    /**
     * 教学费（s）
     */
    private Long tuitionFee;
    /**
     * 加试费（s）
     */
    private Long extraFee;

    /**
     * 是否住宿 0:否 1:是
     */
    private Integer isStay;

    /**
     * 住宿费
     */
    private Long stayFee;

    /**
     * 备注
     */
    private String remark;
    /**
     * 创建人
     */
    private String creatorName;
    /**
     * 创建时间
     */
    private Date createTime;
    /**
     * 更新人
     */
    private String updaterName;
    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * The stage entries reuse the request-side DTO type. The field stays null rather than empty
     * until a caller sets it, so readers must check for null.
     */
    private List<SubjectUnitStageDto> subjectUnitStageDtoList;

    /**
     * 是否被商品使用
     */
    private Boolean isUsedByproduct = false;

}
