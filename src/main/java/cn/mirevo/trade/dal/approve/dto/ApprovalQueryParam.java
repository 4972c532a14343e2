/*
 * Holds the filters and paging for an approval list query; validate() checks only that paging is
 * present and leaves every other filter unchecked, so any of them may be null.
 */
package cn.mirevo.trade.dal.approve.dto;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

import java.util.Date;
import java.util.Set;

@Data
public class ApprovalQueryParam {

    /**
     * 审批id
     */
    private Long bizId;
    /**
     * 审批单号
     */
    private String spNo;
    /**
     * 审批状态; 1-审批中; 2-已通过; 3-已驳回; 4-已撤销; 6-通过后撤销; 7-已删除; 10-已支付
     */
    private Integer spStatus;
    /**
     * 支付状态: 0 待支付、1 已支付、2 支付失败
     */
    private Integer payStatus;

    private PageDto pageDto;

    private Date applyStartTime;
    private Date applyEndTime;
    /**
     * 根据id筛选
     */
    private Long applyerId;
    /**
     * 申请模板id
     */
    private String templateId;

    /**
     * mirevo.approve_template类型
     * 1-费用类，2-授权类
     */
    private Integer templateType;

    /**
     * A Set, so adding the same user id twice keeps a single entry.
     */
    private Set<Long> manageUserIds;

    /**
     * 1-申请列表 2-审批列表
     */
    private Integer type;

    private Long userId;

    private String payCompany;
    private Date payStartTime;
    private Date payEndTime;

    private Integer isSyncReport;

    /**
     * Throws BusinessException with PARAM_ERROR when pageDto is null; otherwise it returns without
     * changing anything.
     */
    public void validate() {
        if (pageDto == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "分页信息不能为空");
        }
    }
}
