/*
 * Holds the filters and paging settings for listing orders that carry a discount. It checks those
 * settings and turns them into two queries. convert2StudentQuery builds a student lookup from name
 * and mobile. Its caller resolves that lookup, and any discount filter, into id sets.
 * convert2OrderForDiscountQuery then combines those sets with this request's own order, status,
 * usage, paging and binding filters.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.dal.order.dto.OrderForDiscountQuery;
import cn.mirevo.trade.dal.order.dto.StudentQuery;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class OrderForDiscountListReqDto {

    /**
     * 订单编号
     */
    private String id;

    /**
     * 支付状态
     */
    private Integer payStatus;

    /**
     * 业务单元编号
     */
    private String bizUnitCode;

    /**
     * 学员名称
     */
    private String studentName;

    /**
     * 学员手机号
     */
    private String mobile;

    /**
     * 优惠名称
     */
    private String discountName;

    /**
     * 是否已使用
     */
    private Integer isUsed;

    /**
     * 分页信息
     */
    private PageDto pageDto;

    /**
     * true-分页 false-不分页
     * 默认true
     */
    private boolean isPage = true;

    /**
     * 是否全选
     * 0-否（勾选模式），1-是
     */
    private Integer isSelectAll;

    /**
     * 勾选的绑定id列表
     */
    private Collection<String> bindingIds;

    private boolean isCall = false;

    /**
     * Run this before convert2OrderForDiscountQuery whenever isPage is true, because that method
     * unboxes pageNum and pageSize. The checks run in order, so a null pageDto fails before its
     * getters are called.
     */
    public void validateParams() {
        if (isPage) {
            Preconditions.checkArgument(pageDto != null, "分页信息不能为空");
            Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
            Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
        }
    }

    /**
     * Copies only corpId, name and mobile; the other filters go into the order query.
     */
    public StudentQuery convert2StudentQuery(String corpId) {
        StudentQuery studentQuery = new StudentQuery();
        studentQuery.setCorpId(corpId);
        studentQuery.setStudentName(studentName);
        studentQuery.setMobile(mobile);
        return studentQuery;
    }

    public OrderForDiscountQuery convert2OrderForDiscountQuery(String corpId, Set<Long> studentIds,
                                                               Set<Long> discountIds) {
        OrderForDiscountQuery query = new OrderForDiscountQuery();
        query.setCorpId(corpId);
        query.setStudentIds(studentIds);
        query.setDiscountIds(discountIds);
        query.setOrderForDiscountNo(id);
        query.setPayStatus(payStatus);
        query.setIsUsed(isUsed);
        if (isPage) {
            // Page numbers start at 1: pageNum 3 with pageSize 20 gives (3-1)*20 = 40. When isPage
            // is false, offset and page size stay unset.
            query.setOffset((pageDto.getPageNum() - 1) * pageDto.getPageSize());
            query.setPageSize(pageDto.getPageSize());
        }
        query.setBindingIds(bindingIds);
        return query;
    }

    /**
     * Validates the selection mode and may change isSelectAll as a side effect.
     */
    public void validate() {
        // A null isSelectAll becomes 0, which is selection mode, and is written back to the field.
        isSelectAll = Optional.ofNullable(isSelectAll).orElse(0);
        Preconditions.checkArgument(isSelectAll == 0 || isSelectAll == 1, "是否全选参数不合法");
        // Selection mode needs at least one binding id; select-all (1) accepts a null or empty
        // list.
        if (isSelectAll == 0) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(bindingIds), "勾选模式下，选中的列表不能为空");
        }
    }
}
