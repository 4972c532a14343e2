/*
 * Holds the fields of a request to create a discount and checks them in place. validateParams
 * first checks the project code, name and type. It then dispatches on the type to a private
 * checker for that type's condition text or contact details. After that it checks the validity
 * dates, way, amount, product specs and exam type. Failures throw Guava's
 * IllegalArgumentException, except that a numeric condition that cannot be parsed throws
 * BusinessException with PARAM_ERROR. Validation also writes fields back: the dates are widened to
 * whole days, and a component discount overwrites condition, mobile and studentName with its
 * parts' values.
 */
package cn.mirevo.trade.sal.discount.dto.req;

import cn.mirevo.trade.common.enums.DiscountTypeEnum;
import cn.mirevo.trade.common.enums.DiscountWayEnum;
import cn.mirevo.trade.common.enums.OldStudentTypeEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.MobileUtils;
import cn.mirevo.trade.sal.product.req.ProductSpecReqDto;

import com.google.common.base.Preconditions;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Lombok generates accessors, toString and equals/hashCode over all fields, plus the logger used
 * when a condition fails to parse.
 */
@Slf4j
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class DiscountAddReqDto {
    /**
     * 项目编码
     */
    private String bizUnitCode;
    /**
     * 优惠名
     */
    private String discountName;
    /**
     * 优惠类型
     * @see DiscountTypeEnum
     */
    private Integer type;
    /**
     * 有效期-生效时间
     */
    private Date validateDateStart;
    /**
     * 有效期-失效时间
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
     * 优惠条件
     */
    private String condition;
    /**
     * 组合优惠的优惠条件
     */
    private List<ComponentDiscountCondition> componentConditions;
    /**
     * 优惠方式
     * @see DiscountWayEnum
     */
    private Integer way;
    /**
     * 优惠值
     */
    private Long amount;
    /**
     * 手机号码
     */
    private String mobile;
    /**
     * 学员姓名
     */
    private String studentName;
    /**
     * 适用校区ID集合
     */
    private Set<Long> branchSchoolIds;
    /**
     * 适用课包编码
     */
    private Set<String> productCodes;
    /**
     * 适用插班课程编码
     */
    private Set<String> courseCodes;
    /**
     * 适用课包规格
     */
    private Set<ProductSpecReqDto> productSpecs;
    /**
     * 附件url
     */
    private String attachmentUrl;
    /**
     * 考试类型编码
     */
    private String examTypeCode;
    /**
     * 共享用户id列表
     */
    private List<Long> shareUserIds;

    /**
     * Checks stop at the first failure, so a type-specific condition error is reported before any
     * date, way or amount error. Only a call that passes those type checks gets its dates
     * normalised.
     */
    public void validateParams() {
        Preconditions.checkArgument(StringUtils.isNotBlank(bizUnitCode), "项目编码不能为空");
        Preconditions.checkArgument(Objects.nonNull(discountName), "优惠名称不能为空");
        Preconditions.checkArgument(Objects.nonNull(type), "优惠类型不能为空");
        // Checked for null before the switch, because switching on a null enum throws
        // NullPointerException.
        DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(type);
        Preconditions.checkArgument(discountTypeEnum != null, "优惠类型值不合法");
        switch (discountTypeEnum) {
            case OLD_STUDENT:
                checkOldStudentDiscountCondition();
                break;
            case FRONT_MONEY:
                checkFrontMoneyDiscountCondition();
                break;
            case NUMBER_ONE_SCHOLAR:
            case FULL_PAYMENT:
                checkCondition();
                break;
            case GROUP_DISCOUNT:
                checkGroupDiscountCondition();
                break;
            case FULL_AMOUNT:
            case SPECIAL_DISCOUNT:
                checkMobileAndStudentName();
                break;
            case COMPONENT_DISCOUNT:
                checkComponentDiscountCondition();
                break;
            // Types without a case here get no type-specific check.
            default:
                break;
        }
        Preconditions.checkArgument(validateDateStart != null, "有效期开始时间不能为空");
        Preconditions.checkArgument(validateDateEnd != null, "有效期结束时间不能为空");
        // Equal times pass, so a discount may start and end on the same date.
        Preconditions.checkArgument(validateDateEnd.getTime() >= validateDateStart.getTime(), "有效期结束时间需不能早于开始时间");
        // This comparison uses the end time as sent, before it is widened below.
        Preconditions.checkArgument(validateDateEnd.getTime() >= DateUtil.getStartTime(), "有效期结束时间不能早于今日");
        //  缩小为该天的最小时间
        validateDateStart = new Date(DateUtil.getTheDateBegin(validateDateStart));
        //  放大为该天的最大时间
        validateDateEnd = new Date(DateUtil.getTheDateEnd(validateDateEnd));
        Preconditions.checkArgument(Objects.nonNull(way), "优惠方式不能为空");
        DiscountWayEnum discountWayEnum = DiscountWayEnum.get(way);
        Preconditions.checkArgument(discountWayEnum != null, "优惠方式值不合法");
        Preconditions.checkArgument(Objects.nonNull(amount), "优惠值不能为空");
        Preconditions.checkArgument(amount >= 0, "优惠值需大于等于0");
        // For a rebate, amount is scaled by 10000: the limit 100000 stands for 10, and amount %
        // 100 == 0 allows at most two decimals. For example, 88000 (8.8) passes while 88050
        // (8.805) fails.
        if (DiscountWayEnum.REBATE.getValue() == discountWayEnum.getValue()) {
            Preconditions.checkArgument(amount <= 100000, "折扣时优惠值需小于等于10");
            Preconditions.checkArgument(amount % 100 == 0, "折扣时优惠最多允许两位小数");
        }
        // A null or empty set skips this step; otherwise each spec runs its own validateParams.
        if (CollectionUtils.isNotEmpty(productSpecs)) {
            productSpecs.forEach(ProductSpecReqDto::validateParams);
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型不能为空");
    }

    private void checkCondition() {
        Preconditions.checkArgument(StringUtils.isNotBlank(condition), "优惠条件不能为空");
    }

    /**
     * Accepts only text that parses as an int and maps to an OldStudentTypeEnum value. Non-numeric
     * or out-of-range text throws BusinessException, and an unmapped number throws
     * IllegalArgumentException.
     */
    private void checkOldStudentDiscountCondition() {
        checkCondition();
        //condition的值确定是一个在指定范围内的整型
        int conditionInt;
        try {
            conditionInt = Integer.parseInt(condition);
        } catch (Exception e) {
            log.error("将condition:{}转成整型数失败", condition);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "优惠条件参数值不合法");
        }
        Preconditions.checkArgument(Objects.nonNull(OldStudentTypeEnum.get(conditionInt)), "优惠条件参数值不合法");
    }

    /**
     * For example, "500" passes, "0" or "-5" fails the positivity check with
     * IllegalArgumentException, and "5.0" fails parsing with BusinessException.
     */
    private void checkFrontMoneyDiscountCondition() {
        checkCondition();
        //condition需要是一个大于0的正整数
        boolean validCondition;
        try {
            long discountCondition = Long.parseLong(condition);
            validCondition = discountCondition > 0;
        } catch (Exception e) {
            log.error("将condition:{}转成长整型失败", condition);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "定金金额参数不合法");
        }
        Preconditions.checkArgument(validCondition, "定金金额需大于0");
    }

    /**
     * Same shape as the deposit check but parsed as an int, so a group size such as "3000000000"
     * throws BusinessException rather than passing the size check.
     */
    private void checkGroupDiscountCondition() {
        checkCondition();
        //condition需要是一个大于0的正整数
        boolean validCondition;
        try {
            int discountCondition = Integer.parseInt(condition);
            validCondition = discountCondition > 0;
        } catch (Exception e) {
            log.error("将condition:{}转成整型失败", condition);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "成团人数不合法");
        }
        Preconditions.checkArgument(validCondition, "成团人数需大于0");
    }

    /**
     * Blankness is tested first, so an empty mobile gets the empty-value message rather than the
     * format message from MobileUtils.isPhone.
     */
    private void checkMobileAndStudentName() {
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "电话号码不能为空");
        Preconditions.checkArgument(MobileUtils.isPhone(mobile), "电话号码不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(studentName), "学员姓名不能为空");
    }

    /**
     * Each part must have a known type whose isCanUseComponent equals 1. Its condition, student
     * name and mobile are copied into this object's fields so the single-discount checkers can be
     * reused on them, and the first failing part stops the loop.
     */
    private void checkComponentDiscountCondition() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(componentConditions), "组合优惠的优惠条件不能为空");
        for (ComponentDiscountCondition componentCondition : componentConditions) {
            int discountType = componentCondition.getType();
            DiscountTypeEnum discountTypeEnum = DiscountTypeEnum.get(discountType);
            Preconditions.checkArgument(discountTypeEnum != null, "组成组合优惠的优惠类型不合法");
            Preconditions.checkArgument(NumberUtils.INTEGER_ONE.equals(
                    discountTypeEnum.getIsCanUseComponent()), "该优惠类型不能用于组成组合优惠");
            //将组件优惠类型条件填入公共校验字段
            this.condition = componentCondition.getCondition();
            this.studentName = componentCondition.getStudentName();
            this.mobile = componentCondition.getMobile();
            // Types without a case here, FULL_AMOUNT among them, pass with only the type and
            // isCanUseComponent checks above.
            switch (discountTypeEnum) {
                case OLD_STUDENT:
                    this.condition = componentCondition.getCondition();
                    checkOldStudentDiscountCondition();
                    break;
                case FRONT_MONEY:
                    checkFrontMoneyDiscountCondition();
                    break;
                case NUMBER_ONE_SCHOLAR:
                case FULL_PAYMENT:
                    checkCondition();
                    break;
                case GROUP_DISCOUNT:
                    checkGroupDiscountCondition();
                    break;
                case SPECIAL_DISCOUNT:
                    checkMobileAndStudentName();
                    break;
                default:
                    break;
            }
        }
        // Only condition is cleared after the loop. mobile and studentName keep the last part's
        // values, and any top-level condition sent with the request has already been overwritten.
        this.condition = StringUtils.EMPTY;
    }
}
