/*
 * Carries the filters and paging for a course list query. validate checks the paging fields, then
 * toParam copies same-named properties into a CourseQueryParam and stamps the caller's corp id on
 * it, so validate should be called before toParam.
 */
package cn.mirevo.trade.sal.course.dto.req;

import cn.mirevo.trade.dal.course.dto.CourseQueryParam;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Collection;
import java.util.Date;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class CourseListReqDto {
    private String bizUnitCode;
    private String examTypeCode;
    private String productTypeCode;

    /**
     * 开班协议
     */
    private String protocolCode;
    private Integer status;
    /**
     * 分校id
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
    /**
     * 分页
     */
    private PageDto pageDto;
    private Collection<Long> ids;
    /**
     * Defaults to paged, so a request that omits this flag must supply pageDto for validate to
     * pass.
     */
    private boolean isPage = true;
    boolean productNotIn = false;
    private Collection<Long> productIds;
    private String query;

    /**
     * 商品查询条件
     */
    private String queryProduct;

    /**
     * 开班开始时间
     */
    private Date classStartDate1;

    /**
     * 开班开始时间
     */
    private Date classStartDate2;

    /**
     * 开班结束时间
     */
    private Date classEndDate1;

    /**
     * 开班结束时间
     */
    private Date classEndDate2;

    /**
     * 时长(天)
     */
    private Float days;
    /**
     * 时长(晚)
     */
    private Float nights;

    /**
     * 是否住宿
     */
    private Integer isStay;

    /**
     * 考期
     */
    private String examPeriod;

    /**
     * 销售数量控制
     */
    private Integer controlSaleCount=0;

    /**
     * When isPage is false nothing is checked and pageDto may be null. Otherwise pageDto, its page
     * size and its page number must all be set, and Preconditions throws IllegalArgumentException
     * with the message of the first failing check.
     */
    public void validate() {
        if (isPage) {
            Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
            Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
            Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        }
    }

    /**
     * Properties are matched by name and compatible type, so fields with no counterpart in
     * CourseQueryParam are not carried over; userInfo must not be null.
     */
    public CourseQueryParam toParam(CurrentUserInfo userInfo) {
        String corpId = userInfo.getCorpId();
        CourseQueryParam param = new CourseQueryParam();
        BeanUtils.copyProperties(this, param);
        // Set after the copy so the corp id comes from the current user rather than from request
        // data.
        param.setCorpId(corpId);
        return param;
    }
}
