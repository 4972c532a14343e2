/*
 * Holds the filters and paging for a discount lookup, checks the paging input, and turns the
 * request into a DiscountQueryCondition for the data layer. Call validateParams before
 * convert2DiscountQueryCondition, because the conversion unboxes pageNum and pageSize and would
 * throw NullPointerException on a missing page object or value. Only some fields are copied by the
 * conversion; mobile, courseCode, positionId, admissionNumber, interviewScore and userId are not
 * read there.
 */
package cn.mirevo.trade.sal.discount.dto.resp;

import cn.mirevo.trade.common.enums.CommonStatusEnum;
import cn.mirevo.trade.common.enums.DiscountStatusEnum;
import cn.mirevo.trade.dal.discount.dto.DiscountQueryCondition;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Set;

@Data
public class DiscountListForAddOrderReqDto {

    private String bizUnitCode;

    /**
     * 优惠类别
     */
    private Integer type;
    /**
     * 优惠方式
     */
    private Integer way;
    /**
     * 优惠名称
     */
    private String discountName;

    /**
     * 手机号
     */
    private String mobile;
    /**
     * 课程编码
     */
    private String courseCode;

    /**
     * 岗位id
     */
    private String positionId;

    /**
     * 准考证号
     */
    private String admissionNumber;

    /**
     * 面试分数
     */
    private Float interviewScore;

    private PageDto pageDto;

    private Long userId;

    //优惠查询
    private String query;

    //考试类型code字段
    private String examTypeCode;

    public void validateParams() {
        // pageDto is checked first so the next two checks can dereference it; each failed check
        // throws IllegalArgumentException with its message.
        Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
        Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }

    /**
     * corpId and manageUserIds come from the caller rather than from this request and are passed
     * straight into the condition.
     */
    public DiscountQueryCondition convert2DiscountQueryCondition(String corpId, Set<Long> manageUserIds) {
        DiscountQueryCondition queryCondition = new DiscountQueryCondition();
        queryCondition.setCorpId(corpId);
        // These two filters are fixed, so only enabled discounts with the effective status are
        // matched, whatever the caller sends.
        queryCondition.setIsEnabled(CommonStatusEnum.ENABLED.getValue());
        queryCondition.setStatus(DiscountStatusEnum.ON_EFFECTIVE.getValue());
        queryCondition.setBizUnitCode(this.bizUnitCode);
        queryCondition.setType(this.type);
        queryCondition.setWay(this.way);
        queryCondition.setName(this.discountName);
        queryCondition.setExamTypeCode(this.examTypeCode);
        queryCondition.setManageUserIds(manageUserIds);
        // A one-based page number becomes a zero-based row offset: pageNum 3 with pageSize 20
        // gives (3 - 1) * 20 = 40.
        queryCondition.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
        queryCondition.setPageSize(pageDto.getPageSize());
        queryCondition.setQuery(query);
        return queryCondition;
    }
}
