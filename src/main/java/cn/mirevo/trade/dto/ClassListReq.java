/*
 * Request holding the filters for a class list query: the merchant, corp and user identity, class
 * name and code, supervisors, teacher, a start-date pair, unit, branch and exam filters, plus
 * paging. Callers run validate() to reject requests missing identity.
 */
package cn.mirevo.trade.dto;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class ClassListReq implements Serializable {

    /**
     * 商户id
     */
    private Long bizId;
    /**
     * 集团id
     */
    private String corpId;
    /**
     * 用户id
     */
    private Long userId;
    /**
     * 班级名称
     */
    private String className;
    /**
     * 班级编码
     */
    private String classCode;
    /**
     * 班主任id/教务id
     */
    private List<Long> superVisorIds;

    /**
     * 分页参数
     */
    private PageDto pageDto;

    /**
     * 授课老师
     */
    private Long teacherId;

    /**
     * 上课开始日期2
     */
    private Date classStartDate2;

    /**
     * 上课开始日期1
     */
    private Date classStartDate1;

    /**
     * 中心编码
     */
    private String bizUnitCode;

    private Long branchSchoolId;

    /**
     * 考试类型编码
     */
    private String examTypeCode;

    /**
     * 考试期数
     */
    private String examPeriod;

    /**
     * Checks only the identity fields, so filters and pageDto may stay null; the first failing
     * check throws IllegalArgumentException with its message.
     */
    public void validate() {
        Preconditions.checkArgument(bizId != null, "商户ID不能为空");
        Preconditions.checkArgument(userId != null, "用户ID不能为空");
        // isNotEmpty rejects null and "" but accepts whitespace such as " ".
        Preconditions.checkArgument(StringUtils.isNotEmpty(corpId), "corpId不能为空");
    }

}
