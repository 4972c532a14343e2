/*
 * Carries the filters and paging for a subject unit list search and turns them into a query
 * parameter object. Call validate before toParam, since toParam does no checks of its own.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.req;

import cn.mirevo.trade.dal.product.dto.SubjectUnitQueryParam;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class SubjectUnitListReqDto {
    /**
     * 科目单元名称
     */
    private String subjectUnitName;
    /**
     * 所属项目编码
     */
    private String bizUnitCode;
    /**
     * 考试类型编码
     */
    private String examTypeCode;
    /**
     * 考试周期
     */
    private String examPeriod;
    /**
     * 产品类型编码
     */
    private String productTypeCode;
    /**
     * 天数开始范围
     */
    private Float daysBegin;
    /**
     * 天数结束范围
     */
    private Float daysEnd;
    /**
     * 晚数开始范围
     */
    private Float nightsBegin;
    /**
     * 晚数结束范围
     */
    private Float nightsEnd;
    /**
     * 分页信息
     */
    private PageDto pageDto;
    /**
     * 搜索关键字
     */
    private String query;

    public void validate() {
        // Checked first because the next two checks call getters on pageDto; a failing check
        // throws IllegalArgumentException with its message.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }

    public SubjectUnitQueryParam toParam() {
        SubjectUnitQueryParam param = new SubjectUnitQueryParam();
        // Copies only the properties whose names and types match in both classes, so a field
        // reaches the query only if the parameter class declares it.
        BeanUtils.copyProperties(this, param);
        return param;
    }
}
