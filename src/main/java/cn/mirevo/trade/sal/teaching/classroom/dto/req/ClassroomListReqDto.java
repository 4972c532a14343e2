/*
 * Paging input for the full classroom list.
 */
package cn.mirevo.trade.sal.teaching.classroom.dto.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 教室列表请求参数
 */
@Data
public class ClassroomListReqDto {

    /**
     * 分页对象
     */
    private PageDto pageDto;

    /**
     * Paging is optional, so a null pageDto passes. A supplied one must carry both page size and
     * page number, and their values are not range-checked.
     */
    public void validate() {
        if (pageDto != null) {
            Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
            Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
        }
    }
}
