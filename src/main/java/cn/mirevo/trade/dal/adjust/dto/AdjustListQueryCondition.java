package cn.mirevo.trade.dal.adjust.dto;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import lombok.Data;

/**
 * 调帐管理列表查询
 */
@Data
public class AdjustListQueryCondition {

    /**
     * 业务方id
     */
    private Long bizId;

    /**
     * 调帐类型
     */
    private Integer adjustType;

    /**
     * 归属人id
     */
    private Collection<Long> manageUserIds;


    /**
     * 事业部编码
     */
    private Set<String> bizUnitCodes;

    /**
     * 调帐单号
     */
    private String adjustNo;

    /**
     * 订单退费号
     */
    private String orderRefundNo;

    /**
     * 订单号
     */
    private String orderNo;

    /**
     * 学生信息  姓名/手机号查询
     */
    private String studentQuery;

    /**
     * 创建时间起始时间
     */
    private Date createTimeBegin;

    /**
     * 创建时间结束时间
     */
    private Date createTimeEnd;


    /**
     * 实际调帐状态
     */
    private Integer payStatus;

    /**
     * 订单支付/退费状态
     */
    private Integer paymentStatus;

    /**
     * 审批状态
     */
    private Integer approveStatus;

    /**
     * 数据权限筛选 sql
     */
    private String limitSql;
}
