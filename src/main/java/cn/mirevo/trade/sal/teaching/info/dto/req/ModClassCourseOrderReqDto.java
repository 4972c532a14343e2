/*
 * Carries an update to one or more class course orders: a single order number, a set of order
 * numbers, entry and exit times, a count of stay days and a status code. validate requires only
 * the stay days; every other field may be null. equals and hashCode cover all six fields in an
 * order different from the declaration, while toString lists them in declaration order.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Set;

/**
 * @description: 修改班级课程入参
 */
public class ModClassCourseOrderReqDto {


    /**
     * 班课订单num
     */
    private String num;

    /**
     * 班课订单列表
     */
    private Set<String> nums;

    /**
     * 入班时间
     */
    private Date inClassTime;

    /**
     * 出班时间
     */
    private Date outClassTime;

    /**
     * 住宿天数
     */
    private Float stayDay;

    /**
     * 班课状态
     */
    private Integer onClassStatus;


    /**
     * 修改入参校验
     */
    public void validate() {
        // num, nums, both times and the status pass through unchecked, and no order between
        // inClassTime and outClassTime is enforced here. A zero or negative stayDay also passes.
        Preconditions.checkArgument(stayDay !=null, "住宿天数不能为空");
    }

    public String getNum() {
        return num;
    }

    public Set<String> getNums() {
        return nums;
    }

    public Date getInClassTime() {
        return inClassTime;
    }

    public Date getOutClassTime() {
        return outClassTime;
    }

    public Float getStayDay() {
        return stayDay;
    }

    public Integer getOnClassStatus() {
        return onClassStatus;
    }

    public void setNum(final String num) {
        this.num = num;
    }

    public void setNums(final Set<String> nums) {
        this.nums = nums;
    }

    /**
     * Stores the given Date reference itself, so changing that Date afterwards also changes what
     * equals and hashCode return for this object.
     */
    public void setInClassTime(final Date inClassTime) {
        this.inClassTime = inClassTime;
    }

    public void setOutClassTime(final Date outClassTime) {
        this.outClassTime = outClassTime;
    }

    public void setStayDay(final Float stayDay) {
        this.stayDay = stayDay;
    }

    public void setOnClassStatus(final Integer onClassStatus) {
        this.onClassStatus = onClassStatus;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ModClassCourseOrderReqDto)) {
            return false;
        }
        final ModClassCourseOrderReqDto other = (ModClassCourseOrderReqDto) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$stayDay = this.getStayDay();
        final Object other$stayDay = other.getStayDay();
        // Float.equals compares bit patterns, so 0.0f and -0.0f differ while two NaN values count
        // as equal. This is unlike a primitive == comparison.
        if (this$stayDay == null ? other$stayDay != null : !this$stayDay.equals(other$stayDay)) {
            return false;
        }
        final Object this$onClassStatus = this.getOnClassStatus();
        final Object other$onClassStatus = other.getOnClassStatus();
        if (this$onClassStatus == null ? other$onClassStatus != null
            : !this$onClassStatus.equals(other$onClassStatus)) {
            return false;
        }
        final Object this$num = this.getNum();
        final Object other$num = other.getNum();
        if (this$num == null ? other$num != null : !this$num.equals(other$num)) {
            return false;
        }
        final Object this$nums = this.getNums();
        final Object other$nums = other.getNums();
        // Set equality ignores element order, so a set of "a" and "b" equals one of "b" and "a",
        // provided both sets follow the Set contract.
        if (this$nums == null ? other$nums != null : !this$nums.equals(other$nums)) {
            return false;
        }
        final Object this$inClassTime = this.getInClassTime();
        final Object other$inClassTime = other.getInClassTime();
        // Date equality compares the millisecond values from getTime, so two distinct Date objects
        // for the same instant are equal.
        if (this$inClassTime == null ? other$inClassTime != null
            : !this$inClassTime.equals(other$inClassTime)) {
            return false;
        }
        final Object this$outClassTime = this.getOutClassTime();
        final Object other$outClassTime = other.getOutClassTime();
        if (this$outClassTime == null ? other$outClassTime != null
            : !this$outClassTime.equals(other$outClassTime)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ModClassCourseOrderReqDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $stayDay = this.getStayDay();
        // Fields are folded in the order that equals uses, with 43 for each null. Because validate
        // requires stayDay, a request that passed validation always has a non-null first term.
        result = result * PRIME + ($stayDay == null ? 43 : $stayDay.hashCode());
        final Object $onClassStatus = this.getOnClassStatus();
        result = result * PRIME + ($onClassStatus == null ? 43 : $onClassStatus.hashCode());
        final Object $num = this.getNum();
        result = result * PRIME + ($num == null ? 43 : $num.hashCode());
        final Object $nums = this.getNums();
        result = result * PRIME + ($nums == null ? 43 : $nums.hashCode());
        final Object $inClassTime = this.getInClassTime();
        result = result * PRIME + ($inClassTime == null ? 43 : $inClassTime.hashCode());
        final Object $outClassTime = this.getOutClassTime();
        result = result * PRIME + ($outClassTime == null ? 43 : $outClassTime.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ModClassCourseOrderReqDto(num=" + this.getNum() + ", nums=" + this.getNums()
            + ", inClassTime=" + this.getInClassTime() + ", outClassTime=" + this.getOutClassTime()
            + ", stayDay=" + this.getStayDay() + ", onClassStatus=" + this.getOnClassStatus() + ")";
    }
}
