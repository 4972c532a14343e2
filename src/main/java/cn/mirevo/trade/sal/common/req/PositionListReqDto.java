/*
 * Filter and paging criteria for listing positions; every filter field is optional, and validate
 * looks only at the paging object.
 */
package cn.mirevo.trade.sal.common.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

@Data
public class PositionListReqDto {

    private String examTypeCode;

    private String examPeriod;

    /**
     * 机构
     */
    private String agency;

    /**
     * 招录机构
     */
    private String recruitAgency;

    /**
     * 招录代码
     */
    private String recruitCode;

    /**
     * 职位名称
     */
    private String positionName;

    /**
     * 考试类型名称
     */
    private String examTypeName;

    /**
     * 准考证号
     */
    private String admissionNumber;

    /**
     * 职位id
     */
    private List<Long> ids;

    private PageDto pageDto;

    public void validate() {
        // Paging is optional: a null pageDto passes, but a supplied one must carry a page size or
        // IllegalArgumentException is thrown.
        if (pageDto != null) {
            Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        }
    }
}
