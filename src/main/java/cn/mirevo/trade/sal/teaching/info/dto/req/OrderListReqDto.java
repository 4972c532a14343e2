/*
 * Carries the filters, paging and selection fields of an order list request and turns them into an
 * OrderQuery for a given corp. Spring's BeanUtils copies same-named compatible properties across,
 * and toQuery then adds the corp id, a product-join flag and paging.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import cn.mirevo.trade.dto.OrderQuery;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@ApiModel("订单列表请求")
@Data
public class OrderListReqDto {

    @ApiModelProperty("订单编号")
    private String orderNo;

    @ApiModelProperty("学员姓名/手机号")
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

    /**
     * 班级id
     */
    private Long classId;
    /**
     * 面试状态
     */
    private Integer interviewStatus;

    /**
     * 班级id集合
     */
    private Set<Long> classIds;
    /**
     * 选择的订单id集合
     */
    private Collection<Long> ids;
    /**
     * 是否选中全部
     */
    private Integer isSelectAll;

    /**
     * 是否从PC发起，默认true
     */
    private Boolean isFromPc = true;

    /**
     * 绑定id集合
     */
    private Collection<String> bindingIds;

    /**
     * Fills pageDto on this request when it is null, so the request is changed as well as read,
     * and later calls see the new PageDto.
     */
    public OrderQuery toQuery(String corpId) {
        OrderQuery query = new OrderQuery();
        BeanUtils.copyProperties(this, query);
        query.setCorpId(corpId);
        // Joins products only if at least one product code has text. For example, only
        // examTypeCode set gives true; all four null or whitespace gives false.
        query.setJoinProduct(StringUtils.isNotBlank(this.bizUnitCode) || StringUtils.isNotBlank(this.examTypeCode)
                || StringUtils.isNotBlank(this.productTypeCode)
                || StringUtils.isNotBlank(this.protocolCode));
        // Offset and limit come from the PageDto, never from copied fields.
        this.pageDto = Optional.ofNullable(this.pageDto).orElse(new PageDto());
        query.setOffset(this.pageDto.getOffset());
        query.setLimit(this.pageDto.getPageSize());
        return query;
    }
}
