/*
 * Holds the filters and paging for an interview-position list query. validate() requires only the
 * page object with its size and number, and every filter may be null.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class PositionInterviewListReqDto {

    /**
     * 职位名称
     */
    private String positionName;
    /**
     * 考试类型名称
     */
    private String examTypeName;
    private String examPeriod;
    /**
     * 考试类型代码
     */
    private String examTypeCode;
    private PageDto pageDto;

    public void validate() {
        // The null check on pageDto runs first so that the getter calls below cannot throw a
        // NullPointerException.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }
}
