/*
 * Holds the filters for listing projects and turns them, together with a corp id, into a query
 * condition for the data layer.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.dal.common.dto.BizUnitQueryCondition;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Objects;

@Data
public class BizUnitListReqDto {

    private String bizUnitName;

    private String bizUnitCode;

    private Integer status;

    private PageDto pageDto;

    private Long bizId;

    public BizUnitQueryCondition convert2QueryCondition(String corpId) {
        BizUnitQueryCondition bizUnitQueryCondition = new BizUnitQueryCondition();
        bizUnitQueryCondition.setCorpId(corpId);
        bizUnitQueryCondition.setBizUnitName(this.bizUnitName);
        bizUnitQueryCondition.setBizUnitCode(this.bizUnitCode);
        bizUnitQueryCondition.setStatus(this.status);
        // Without pageDto, offset and limit stay unset on the condition.
        if (Objects.nonNull(this.pageDto)) {
            // Page numbers start at 1: pageNum 3 with pageSize 20 gives offset (3 - 1) * 20 = 40
            // and limit 20.
            bizUnitQueryCondition.setOffset((this.pageDto.getPageNum() - 1) * this.pageDto.getPageSize());
            bizUnitQueryCondition.setLimit(this.pageDto.getPageSize());
        }
        return bizUnitQueryCondition;
    }
}
