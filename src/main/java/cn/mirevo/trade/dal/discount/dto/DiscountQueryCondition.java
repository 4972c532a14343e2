/*
 * Gathers discount query filters and paging values into one object. Statements read its properties
 * by name, and a null property can stand for "no filter".
 */
package cn.mirevo.trade.dal.discount.dto;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class DiscountQueryCondition {

    private String corpId;

    private String bizUnitCode;

    /**
     * Held alongside the single bizUnitCode. userIds and manageUserIds also sit next to userId the
     * same way.
     */
    private Set<String> bizUnitCodes;

    private String examTypeCode;

    private Integer type;

    private Integer way;

    private String name;

    private Integer isEnabled;

    private Integer status;

    private String approveNo;

    private String query;

    private Collection<Long> ids;

    private Long userId;

    private Set<Long> userIds;

    private Set<Long> manageUserIds;

    /**
     * 共享给当前用户的优惠id
     */
    private List<Long> shareIds;

    /**
     * offset and pageSize are wrappers, so null leaves paging unset.
     */
    private Integer offset;

    private Integer pageSize;

}
