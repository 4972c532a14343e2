/*
 * Carries one row of a subject-unit listing: ids and names of the subject unit, business unit,
 * exam type and product category, exam period, hours, days and nights, fees, stay flag, remark and
 * last updater. It holds no logic, and every field is a nullable wrapper or reference.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, so adding a
 * field also changes equality.
 */
@Data
public class SubjectUnitListRespDto {


    /**
     * 科目单元id
     */
    private Long subjectUnitId;

    /**
     * 科目单元编号
     */
    private String subjectUnitNum;

    /**
     * 科目单元名称
     */
    private String subjectUnitName;

    /**
     * 单元code
     */
    private String bizUnitCode;

    /**
     * 单元名称
     */
    private String bizUnitName;

    /**
     * 所属考试
     */
    private String examTypeCode;

    /**
     * 考试名称
     */
    private String examTypeName;

    /**
     * 所属考期
     */
    private String examPeriod;

    /**
     * 产品分类code
     */
    private String productTypeCode;

    /**
     * 产品分类名称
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
     * 学费
     */
    private Long tuitionFee;

    /**
     * 资料费
     */
    private Long extraFee;

    /**
     * 是否有食宿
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
     * 更新人id
     */
    private Long updaterId;

    /**
     * 更新人姓名
     */
    private String updaterName;

    /**
     * 更新时间
     */
    private Date updateTime;


}
