/*
 * Filters for listing the students and orders of one class: a required class code, optional search
 * text, status filters and paging. isFromPc starts as true on a new instance and stays true unless
 * something sets it.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 班级订单（学员）查询 ReqDto
 */
@Data
public class ClassOrderReqDto {

    /**
     * 班级编码，required
     */
    private String classCode;

    /**
     * 学员姓名/手机号
     */
    private String studentQuery;

    /**
     * 在班状态 OnClassStatusEnum
     */
    private Integer onClassStatus;

    /**
     * 支付状态 PayStatusEnum
     */
    private Integer payStatus;

    /**
     * 退费状态 RefundStatusEnum
     */
    private Integer refundStatus;

    /**
     * 面试状态
     */
    private Integer interviewStatus;

    /**
     * 是否从PC发起，默认true
     */
    private Boolean isFromPc = true;

    /**
     * 分页对象
     */
    private PageDto pageDto;

    /**
     * Only the class code is required; every filter and the paging object may be null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
    }

    /**
     * Delegates to validate, so both method names enforce the same single rule.
     */
    public void validateParam() {
        validate();
    }

}
