/*
 * Maps one row of the order_contract table as a plain data holder. The row links a contract to an
 * order through bizId and orderNo, and keeps the contract's file URLs, each party's signing
 * status, approval state, generation parameters and audit columns. The id comes from the
 * database's identity column on insert, so it is null on a new object until persisted. Flag-like
 * columns are Integer wrappers, so null is possible alongside the 0/1 values their comments list.
 * signTime is kept as a String while the other timestamps are Date.
 */
package cn.mirevo.trade.dal.order.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including id.
 * An object placed in a hash-based collection before insert will therefore hash differently once
 * the id is filled in.
 */
@Data
@Table(name = "order_contract")
public class OrderContract {
    /**
     * 主键
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 订单关联id
     */
    @Column(name = "biz_id")
    private Long bizId;

    /**
     * 租户ID
     */
    @Column(name = "corp_id")
    private String corpId;

    /**
     * 订单号
     */
    @Column(name = "order_no")
    private String orderNo;

    /**
     * 合同上传后的合同id
     */
    @Column(name = "contract_id")
    private String contractId;

    /**
     * 原合同id
     */
    @Column(name = "origin_contract_id")
    private String originContractId;

    /**
     * 合同文件下载地址
     */
    @Column(name = "download_url")
    private String downloadUrl;

    /**
     * 合同文件预览地址
     */
    @Column(name = "view_url")
    private String viewUrl;

    /**
     * 乙方(公司)签署状态
     */
    @Column(name = "corp_sign_status")
    private Integer corpSignStatus;

    /**
     * 甲方(用户)签署状态
     */
    @Column(name = "personal_sign_status")
    private Integer personalSignStatus;

    /**
     * 合同类型
     */
    @Column(name = "contract_type")
    private Integer contractType;

    /**
     * 合同是否归档 0:否;1:是
     */
    @Column(name = "is_archived")
    private Integer isArchived;

    /**
     * 是否为当前生效 0:否;1:是
     */
    @Column(name = "is_current")
    private Integer isCurrent;

    /**
     * 创建人id
     */
    @Column(name = "create_by")
    private Long createBy;

    /**
     * 创建时间
     */
    @Column(name = "create_time")
    private Date createTime;

    /**
     * 更新人id
     */
    @Column(name = "update_by")
    private Long updateBy;

    /**
     * 更新时间
     */
    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 法大大签署地址
     */
    @Column(name = "fdd_sign_url")
    private String fddSignUrl;

    /**
     * 法大大签署地址生成时间
     */
    @Column(name = "sign_url_create_time")
    private Date signUrlCreateTime;

    /**
     * 废弃原因
     */
    @Column(name = "abandon_reason")
    private String abandonReason;

    /**
     * BPM审批单号
     */
    @Column(name = "approve_no")
    private String approveNo;

    /**
     * BPM审批状态
     */
    @Column(name = "approve_status")
    private Integer approveStatus;

    /**
     * 生成合同时的参数
     */
    @Column(name = "param_map")
    private String paramMap;

    /**
     * 合同签署时间
     */
    @Column(name = "sign_time")
    private String signTime;

    /**
     * This is a nullable Integer with no value set fixed in this class, unlike isArchived or
     * isCurrent whose comments give 0 and 1.
     */
    @Column(name = "status")
    private Integer status;

    /**
     * 重签标志
     */
    @Column(name = "resign_flag")
    private Integer resignFlag;

    /**
     * 该合同单据使用来源标志
     */
    @Column(name = "used_type")
    private Integer usedType;
}
