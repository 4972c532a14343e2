/*
 * Holds one product row from the product table: its tenant, codes, fees, approval state and audit
 * fields. Lombok's @Data generates the getters, setters, equals, hashCode and toString, so any
 * field added here gets all of them. Money amounts are whole numbers in Long, and flags and
 * statuses are Integer codes, so any of them can be null. Serializable lets instances be written
 * out whole.
 */
package cn.mirevo.trade.dal.product.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 产品实体对象
 <br>
 */
@Data
@Table(name = "product")
public class Product implements Serializable {
    /**
     * The database assigns this key on insert through an identity column, so a newly built object
     * holds null here until it is saved; equals and hashCode include it, so they give different
     * results before and after saving.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * 业务ID
     */
    private Long bizId;

    /**
     * 租户ID
     */
    private String corpId;

    /**
     * 产品编号
     */
    private String productCode;

    /**
     * 产品名称
     */
    private String name;

    /**
     * 应试周期
     */
    private String examPeriod;

    /**
     * 业务范围(service_unit)
     */
    private String bizUnitCode;

    /**
     * 应试类型(exam_type)
     */
    private String examTypeCode;

    /**
     * 产品类型(product_type)
     */
    private String productTypeCode;

    /**
     * 协议码
     */
    private String protocolCode;

    /**
     * 课时
     */
    private Float classHour;

    /**
     * 白天小时
     */
    private Float days;

    /**
     * 夜晚小时
     */
    private Float nights;

    /**
     * 学费
     */
    private Long tuitionFee;

    /**
     * 业务费
     */
    private Long extraFee;

    /**
     * 是否住宿
     */
    private Integer isStay;

    /**
     * 住宿费
     */
    private Long stayFee;

    /**
     * 价格
     */
    private Long price;

    /**
     * 开班起报金额
     */
    private Long frontMoney;

    /**
     * 科目单位
     */
    private Long subjectUnitId;

    /**
     * 状态，1=有效，0=无效
     */
    private Integer status;

    /**
     * 优惠政策
     */
    private String discountPolicy;

    /**
     * 协议规则
     */
    private String protocolRuleRemark;

    /**
     * 备注
     */
    private String remark;

    /**
     * 审批协议号
     */
    private String approveNo;
    /**
     * 协议审批状态(待审批-1；审批中-2；已批准-3；已退回-4；已终止-5；已拒绝-6)
     */
    private Integer approveStatus;

    /**
     * 审批时间
     */
    private Date approveTime;

    /**
     * 创建人
     */
    private Long createBy;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新人
     */
    private Long updateBy;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 是否删除
     */
    private Integer isDeleted;

    /**
     * 省部关联组织架构分公司ID
     */
    private Long provinceOfficeNodeId;
    /**
     * 辅导区
     */
    private String areaList;

    /**
     * A fixed version number keeps streams written by earlier builds readable after fields change.
     */
    private static final long serialVersionUID = 1L;


}
