/*
 * Holds the keyword and paging input for the teacher list; validate demands a page object with
 * both size and number set.
 */
package cn.mirevo.trade.sal.teaching.teacher.service.dto.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class TeacherListReqDto {

    /**
     * 关键字查询
     */
    private String query;
    /**
     * 分页对象
     */
    private PageDto pageDto;

    public void validate() {
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }
}
