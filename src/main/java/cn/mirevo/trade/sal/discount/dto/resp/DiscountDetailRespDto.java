/*
 * Carries the full detail of one discount as a response object. It holds the discount's identity
 * and business unit, validity window, stock and amount, and approval, enable and effect states. It
 * also holds linked branch schools, products and product specs, combined conditions, attachment,
 * exam type, audit fields and a map from shared user ids to names. Several states appear twice,
 * once as a numeric code and once as display text, so a reader can show a label without mapping
 * codes itself.
 */
package cn.mirevo.trade.sal.discount.dto.resp;

import cn.mirevo.trade.dal.discount.dto.ComponentConditionDto;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.resp.ProductSpecRespDto;

import com.kuaike.common.dto.resp.IdAndNameDto;

import lombok.Data;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field. No field has
 * a default, so each reference field, lists and map included, stays null until something sets it.
 */
@Data
public class DiscountDetailRespDto {

    /**
     * 折扣编号
     */
    private String discountNo;

    /**
     * 业务单元编号
     */
    private String bizUnitCode;

    /**
     * 业务单元名称
     */
    private String bizUnitName;

    /**
     * 折扣名称
     */
    private String discountName;


    /**
     * 折扣类型
     */
    private Integer type;
    /**
     * Display text for type; nothing in this class keeps it in step with type, so whoever fills
     * the object must set both together.
     */
    private String typeDesc;

    /**
     * 有效期开始时间
     */
    private Date validateDateStart;

    /**
     * 有效期结束时间
     */
    private Date validateDateEnd;

    /**
     * 库存
     */
    private Integer stock;

    /**
     * 备注
     */
    private String remark;

    /**
     * 优惠券限制条件
     */
    private String condition;

    /**
     * 优惠券限制条件文案
     */
    private String conditionStr;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 学员姓名
     */
    private String studentName;

    /**
     * 优惠方式
     */
    private Integer way;

    /**
     * 优惠方式描述
     */
    private String wayDesc;

    /**
     * 金额
     */
    private Long amount;

    /**
     * 审核编号
     */
    private String approveNo;

    /**
     * 审核状态
     */
    private Integer approveStatus;

    /**
     * 审批状态
     */
    private String approveStatusDesc;

    /**
     * 启用状态
     */
    private Integer isEnabled;

    /**
     * 启用状态
     */
    private String isEnabledDesc;

    /**
     * 生效状态
     */
    private Integer status;

    /**
     * 生效状态
     */
    private String statusDesc;

    /**
     * 分校
     */
    private List<IdAndNameDto> branchSchools;

    /**
     * 商品
     */
    private List<ProductListRespDto> productListRespDtos;

    /**
     * 商品规格
     */
    private List<ProductSpecRespDto> productSpecRespDtos;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 创建人
     */
    private String creatorName;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 更新人
     */
    private String updaterName;

    /**
     * 组合条件
     */
    private List<ComponentConditionDto> componentConditions;

    /**
     * 附件url
     */
    private String attachmentUrl;

    /**
     * 考试类型编号
     */
    private String examTypeCode;

    /**
     * 考试类型
     */
    private String examTypeName;

    /**
     * 用户id - 姓名
     */
    private Map<Long, String> shareUserId2Name;
}
