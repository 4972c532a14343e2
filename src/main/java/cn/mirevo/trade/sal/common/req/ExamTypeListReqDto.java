/*
 * List query for exam types that turns itself into a data-layer query condition. The corp id comes
 * from the caller, and page number and size become offset and limit.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.dal.common.dto.ExamTypeQueryCondition;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Objects;

@Data
public class ExamTypeListReqDto {

    /**
     * 项目编码
     */
    private String bizUnitCode;

    /**
     * 项目名称
     */
    private String bizUnitName;

    /**
     * 考试类型名称
     */
    private String examTypeName;


    /**
     * 考试类型编码
     */
    private String examTypeCode;

    /**
     * 分页
     */
    private PageDto pageDto;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 业务线Id
     */
    private Long bizId;


    /**
     * bizUnitCode, bizUnitName and bizId are not copied into the condition, so they do not filter
     * this query.
     */
    public ExamTypeQueryCondition convert2QueryCondition(String corpId) {
        ExamTypeQueryCondition queryCondition = new ExamTypeQueryCondition();
        queryCondition.setCorpId(corpId);
        queryCondition.setExamTypeName(this.examTypeName);
        queryCondition.setExamTypeCode(this.examTypeCode);
        queryCondition.setStatus(this.status);

        // Without a page DTO, no offset or limit is set on the condition.
        if (Objects.nonNull(pageDto)) {
            // Page numbers start at 1: page 3 with size 20 gives offset 40 and limit 20.
            int offset = (pageDto.getPageNum() - 1) * pageDto.getPageSize();
            queryCondition.setOffset(offset);
            queryCondition.setLimit(pageDto.getPageSize());
        }

        return queryCondition;
    }

}
