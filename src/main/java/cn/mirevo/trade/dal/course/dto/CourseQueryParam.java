/*
 * Bundles the filters for course lookups: code and name fields, numeric course attributes, start
 * and end date ranges each given as two Date bounds, and collections of ids, manage user ids,
 * product ids and unit codes, plus paging and corp id.
 */
package cn.mirevo.trade.dal.course.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for all fields, including the
 * package-private productNotIn.
 */
@Data
public class CourseQueryParam {

    /**
     * 划归单位
     */
    private String bizUnitCode;
    /**
     * 考试类别
     */
    private String examTypeCode;
    /**
     * 产品类别编码
     */
    private String productTypeCode;
    /**
     * 出课计划编码
     */
    private String protocolCode;
    /**
     * 课程状态
     */
    private Integer status;
    /**
     * 校区
     */
    private Long branchSchoolId;

    /**
     * 课程编码
     */
    private String courseCode;

    /**
     * 课程名称
     */
    private String courseName;

    private PageDto pageDto;
    private String corpId;
    private Set<Long> manageUserIds;
    private Collection<Long> ids;


    private Float classHour;

    private Float days;

    private Float nights;

    private Integer isStay;

    /**
     * It is a primitive boolean, so its Lombok getter is isProductNotIn and it reads false unless
     * set.
     */
    boolean productNotIn = false;

    private Collection<Long> productIds;
    /**
     * 按照产品名称，考试类别，产品类别，课程名称模糊查询
     *
     */
    private String query;
    /**
     * 按照考试类别，产品类别，课程名称模糊查询
     *
     */
    private String queryProduct;
    /**
     * 上课开始时间
     */
    private Date classStartDate1;

    /**
     * 上课开始时间
     */
    private Date classStartDate2;

    /**
     * 上课结束时间
     */
    private Date classEndDate1;

    /**
     * 上课结束时间
     */
    private Date classEndDate2;

    /**
     * 划归单位列表
     */
    private Set<String> bizUnitCodes;

    /**
     * 考试时间 ，逗号隔开,预发布课程:到下期
     */
    private String examPeriod;

}
