/*
 * Carries a name filter, a status filter and paging for a simple course list. validate should pass
 * before toParam turns it into a CourseQueryParam carrying the caller's corp id.
 */
package cn.mirevo.trade.sal.course.dto.req;

import cn.mirevo.trade.dal.course.dto.CourseQueryParam;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class CourseSimpleListReqDto {
    private String courseName;
    private Integer status;

    private PageDto pageDto;

    /**
     * Unlike the full list request, paging is always required here; a null pageDto fails the first
     * check before its getters are called.
     */
    public void validate() {
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");

    }

    public CourseQueryParam toParam(CurrentUserInfo userInfo) {
        String corpId = userInfo.getCorpId();
        CourseQueryParam param = new CourseQueryParam();
        BeanUtils.copyProperties(this, param);
        // Set after the copy so the value reflects the user, not the request.
        param.setCorpId(corpId);

        return param;
    }
}
