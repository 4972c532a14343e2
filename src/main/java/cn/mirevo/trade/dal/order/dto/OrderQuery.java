/*
 * Order list filters with offset and limit paging. Both join flags default to false, so a new
 * query joins neither table until a flag is set.
 */
package cn.mirevo.trade.dal.order.dto;

import java.util.Collection;
import java.util.List;

import lombok.Data;

@Data
public class OrderQuery {

    private String corpId;

    private String orderNo;

    private String mobile;

    private String studentName;

    private Long entryNodeId;

    private Integer payStatus;

    private Integer refundStatus;

    private String bizUnitCode;

    private String examTypeCode;

    private String productTypeCode;

    private String protocolCode;

    /**
     * Declared as any Collection, so either a Set or a List of order ids can be passed.
     */
    private Collection<Long> ids;

    private List<String> courseCodeList;

    private String queryCourse;

    /**
     * true 关联产品查询
     */
    private boolean joinProduct = false;

    /**
     * true 关联课程查询
     */
    private boolean joinCourse = false;

    /**
     * offset and limit are Integer wrappers and may be null, unlike the primitive join flags.
     */
    private Integer offset;

    private Integer limit;

}
