/*
 * Carries a request to split one class into a given number of parts. It has a validate method that
 * callers run first, and its equals, hashCode and toString are value-based over the split count
 * and the class code.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 班级拆分操作入参
 */
public class ClassSplitReqDto {


    /**
     * 拆班个数
     */
    private Integer size;

    /**
     * 班级code
     */
    private String classCode;


    /**
     * 参数校验
     */
    public void validate() {
        // Null is rejected first because the next check unboxes size, which would throw a
        // NullPointerException instead of giving the intended message.
        Preconditions.checkArgument(size != null, "班级拆分大小不能为空");
        // Any positive count passes, including 1; a count of 0 or -2 fails here with the count
        // message.
        Preconditions.checkArgument(size > 0, "拆班个数需要大于0");
        // The class code is checked last, so a request with both a bad count and a blank code
        // reports the count problem.
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编号不能为空");

    }

    public Integer getSize() {
        return size;
    }

    public String getClassCode() {
        return classCode;
    }

    public void setSize(final Integer size) {
        this.size = size;
    }

    public void setClassCode(final String classCode) {
        this.classCode = classCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClassSplitReqDto)) {
            return false;
        }
        final ClassSplitReqDto other = (ClassSplitReqDto) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$size = this.getSize();
        final Object other$size = other.getSize();
        if (this$size == null ? other$size != null : !this$size.equals(other$size)) {
            return false;
        }
        final Object this$classCode = this.getClassCode();
        final Object other$classCode = other.getClassCode();
        if (this$classCode == null ? other$classCode != null
            : !this$classCode.equals(other$classCode)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ClassSplitReqDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $size = this.getSize();
        // With size 3 and a null class code the result is (1*59+3)*59+43 = 3701.
        result = result * PRIME + ($size == null ? 43 : $size.hashCode());
        final Object $classCode = this.getClassCode();
        result = result * PRIME + ($classCode == null ? 43 : $classCode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ClassSplitReqDto(size=" + this.getSize() + ", classCode=" + this.getClassCode()
            + ")";
    }
}
