/*
 * Carries a request to import orders from a source class (fromNum) into a target class (toNum). It
 * has a validate check that callers run first, and its equals, hashCode and toString are
 * value-based over the two numbers.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import org.apache.commons.lang3.StringUtils;
import com.google.common.base.Preconditions;

/**
 * @description: 导入班级入参
 */
public class ImportClassOrderReqDto {

    /**
     * 来源班级(被导入班级)
     */
    private String fromNum;

    /**
     * 导入班级
     */
    private String toNum;

    /**
     * 入参校验
     */
    public void validate() {
        // The target is checked before the source, so when both are blank the message names the
        // import target. Either check throws IllegalArgumentException for null, empty or
        // whitespace-only input.
        Preconditions.checkArgument(StringUtils.isNotBlank(toNum), "导入班级编号不为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(fromNum), "来源班级编号不为空");
    }

    public String getFromNum() {
        return fromNum;
    }

    public String getToNum() {
        return toNum;
    }

    public void setFromNum(final String fromNum) {
        this.fromNum = fromNum;
    }

    public void setToNum(final String toNum) {
        this.toNum = toNum;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ImportClassOrderReqDto)) {
            return false;
        }
        final ImportClassOrderReqDto other = (ImportClassOrderReqDto) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$fromNum = this.getFromNum();
        final Object other$fromNum = other.getFromNum();
        // The two numbers are not interchangeable. Each is compared only with its own counterpart,
        // so swapping fromNum and toNum gives an unequal request.
        if (this$fromNum == null ? other$fromNum != null : !this$fromNum.equals(other$fromNum)) {
            return false;
        }
        final Object this$toNum = this.getToNum();
        final Object other$toNum = other.getToNum();
        if (this$toNum == null ? other$toNum != null : !this$toNum.equals(other$toNum)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ImportClassOrderReqDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $fromNum = this.getFromNum();
        // With both fromNum and toNum null the hash is (1*59+43)*59+43 = 6061, the same as for any
        // other instance with both fields null.
        result = result * PRIME + ($fromNum == null ? 43 : $fromNum.hashCode());
        final Object $toNum = this.getToNum();
        result = result * PRIME + ($toNum == null ? 43 : $toNum.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ImportClassOrderReqDto(fromNum=" + this.getFromNum() + ", toNum=" + this.getToNum()
            + ")";
    }
}
