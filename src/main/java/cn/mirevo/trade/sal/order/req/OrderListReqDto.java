/*
 * Holds the filters of an order-list request and turns them into an OrderQuery for one corp.
 * toQuery copies same-named properties, routes the free-text student search to mobile or name,
 * sets join flags from which filters are present, and fills paging from pageDto.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.order.dto.OrderQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@ApiModel("订单列表请求")
@Data
public class OrderListReqDto {

    @ApiModelProperty("订单编号")
    private String orderNo;

    @ApiModelProperty("手机号")
    private String mobile;

    @ApiModelProperty("手机号/名字")
    private String studentQuery;

    @ApiModelProperty("报名分校ID")
    private Long entryNodeId;

    @ApiModelProperty("支付状态 PayStatusEnum")
    private Integer payStatus;

    @ApiModelProperty("订单对应课程退费状态 RefundStatusEnum")
    private Integer refundStatus;

    @ApiModelProperty("项目编码")
    private String bizUnitCode;

    @ApiModelProperty("考试类型编码")
    private String examTypeCode;

    @ApiModelProperty("产品类型编码")
    private String productTypeCode;

    @ApiModelProperty("协议类型编码")
    private String protocolCode;

    private PageDto pageDto;

    private Collection<Long> ids;

    private List<String> courseCodeList;

    private String queryCourse;

    /**
     * Properties are copied first, so the later setters override copied values; a numeric
     * studentQuery replaces any copied mobile.
     */
    public OrderQuery toQuery(String corpId) {
        OrderQuery query = new OrderQuery();
        BeanUtils.copyProperties(this, query);
        query.setCorpId(corpId);

        if (StringUtils.isNotBlank(this.studentQuery)) {
            // Input that StrUtils.isInteger accepts goes to the mobile filter, and anything else,
            // such as "abc", goes to the student name filter.
            boolean tagIsMobile = StrUtils.isInteger(studentQuery);
            if (tagIsMobile) {
                query.setMobile(studentQuery);
            } else {
                query.setStudentName(studentQuery);
            }

        }

        // The product join is only requested when at least one of the four product-related codes
        // is non-blank.
        query.setJoinProduct(StringUtils.isNotBlank(bizUnitCode) || StringUtils.isNotBlank(examTypeCode) ||
                StringUtils.isNotBlank(productTypeCode) || StringUtils.isNotBlank(protocolCode));

        query.setJoinCourse(CollectionUtils.isNotEmpty(courseCodeList) || StringUtils.isNotBlank(queryCourse));


        // A null pageDto is replaced on this object itself, not just in the query, so later calls
        // reuse the same default PageDto.
        pageDto = Optional.ofNullable(pageDto).orElse(new PageDto());
        query.setOffset(this.pageDto.getOffset());
        query.setLimit(this.pageDto.getPageSize());
        return query;

    }

}
