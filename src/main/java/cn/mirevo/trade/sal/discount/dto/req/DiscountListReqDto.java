/*
 * Carries filters and paging for a discount list query and turns them into a
 * DiscountQueryCondition. validateParams should run before buildQueryCondition, which reads
 * pageDto's page number and size without null checks. buildQueryCondition copies each filter
 * unchanged, adds the caller's corp ID and managed user IDs, and converts the 1-based page into a
 * row offset.
 */
package cn.mirevo.trade.sal.discount.dto.req;

import cn.mirevo.trade.dal.discount.dto.DiscountQueryCondition;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Set;

import lombok.Data;

/**
 * 优惠信息列表查询入参
 */
@Data
public class DiscountListReqDto {

    private String bizUnitCode;
    private Integer type;
    private Integer way;
    private String discountName;
    /**
     * 审批状态
     */
    private Integer status;
    /**
     * 是否启用
     */
    private Integer isEnabled;
    /**
     * Optional set of discount IDs, copied unchanged into the condition.
     */
    private Collection<Long> ids;

    private PageDto pageDto;
    /**
     * 审批编号
     */
    private String approveNo;
    /**
     * 考试类型编码
     */
    private String examTypeCode;
    private String query;

    public void validateParams() {
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }

    public DiscountQueryCondition buildQueryCondition(String corpId, Set<Long> manageUserIds) {
        DiscountQueryCondition queryCondition = new DiscountQueryCondition();
        queryCondition.setBizUnitCode(this.bizUnitCode);
        queryCondition.setType(this.type);
        queryCondition.setWay(this.way);
        queryCondition.setName(this.discountName);
        queryCondition.setIsEnabled(this.isEnabled);
        queryCondition.setStatus(this.status);
        // The same manageUserIds set is stored as both userIds and manageUserIds.
        queryCondition.setUserIds(manageUserIds);
        queryCondition.setCorpId(corpId);
        queryCondition.setIds(this.ids);
        queryCondition.setQuery(this.query);
        queryCondition.setApproveNo(this.approveNo);
        // Page numbers start at 1: page 3 with size 20 gives offset (3 - 1) * 20 = 40, skipping
        // the first two pages.
        queryCondition.setOffset((this.pageDto.getPageNum() - 1) * this.pageDto.getPageSize());
        queryCondition.setPageSize(this.pageDto.getPageSize());
        queryCondition.setManageUserIds(manageUserIds);
        queryCondition.setExamTypeCode(this.examTypeCode);

        return queryCondition;
    }

}
