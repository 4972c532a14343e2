/*
 * Carries a request to move orders from one class into another: the source class code, the target
 * class code and the list of order ids to move. validate runs three independent checks in field
 * order and throws IllegalArgumentException at the first that fails. equals, hashCode and toString
 * treat the object as a value over all three fields.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 班级转换入参
 */
public class ClassTransferReqDto {


    /**
     * 原班级编码
     */
    private String classCode;

    /**
     * 转入班级编码
     */
    private String targetClassCode;

    /**
     * 班级订单list
     */
    private List<String> classCourseOrderIdList;


    /**
     * 校验必要参数
     */
    public void validate() {
        // Blank means null, empty or whitespace only, so " " fails just as null does.
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(targetClassCode), "转入班级编码不能为空");
        // Only the list itself is checked here: it must be non-null and hold at least one id. The
        // ids inside it are not examined.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(classCourseOrderIdList), "班级订单列表不能为空");
    }

    public String getClassCode() {
        return classCode;
    }

    public String getTargetClassCode() {
        return targetClassCode;
    }

    public List<String> getClassCourseOrderIdList() {
        return classCourseOrderIdList;
    }

    public void setClassCode(final String classCode) {
        this.classCode = classCode;
    }

    public void setTargetClassCode(final String targetClassCode) {
        this.targetClassCode = targetClassCode;
    }

    public void setClassCourseOrderIdList(final List<String> classCourseOrderIdList) {
        this.classCourseOrderIdList = classCourseOrderIdList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClassTransferReqDto)) {
            return false;
        }
        final ClassTransferReqDto other = (ClassTransferReqDto) o;
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$classCode = this.getClassCode();
        final Object other$classCode = other.getClassCode();
        if (this$classCode == null ? other$classCode != null
            : !this$classCode.equals(other$classCode)) {
            return false;
        }
        final Object this$targetClassCode = this.getTargetClassCode();
        final Object other$targetClassCode = other.getTargetClassCode();
        if (this$targetClassCode == null ? other$targetClassCode != null
            : !this$targetClassCode.equals(other$targetClassCode)) {
            return false;
        }
        final Object this$classCourseOrderIdList = this.getClassCourseOrderIdList();
        final Object other$classCourseOrderIdList = other.getClassCourseOrderIdList();
        // List equality follows the List contract, so the same ids in a different order make two
        // requests unequal.
        if (this$classCourseOrderIdList == null ? other$classCourseOrderIdList != null
            : !this$classCourseOrderIdList.equals(other$classCourseOrderIdList)) {
            return false;
        }
        return true;
    }

    /**
     * A subclass that adds fields can override canEqual so that equals stays symmetric across the
     * hierarchy.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ClassTransferReqDto;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $classCode = this.getClassCode();
        // Fields are folded in the same order that equals compares them. With all three fields
        // null the result is 6061*59+43 = 357642.
        result = result * PRIME + ($classCode == null ? 43 : $classCode.hashCode());
        final Object $targetClassCode = this.getTargetClassCode();
        result = result * PRIME + ($targetClassCode == null ? 43 : $targetClassCode.hashCode());
        final Object $classCourseOrderIdList = this.getClassCourseOrderIdList();
        result =
            result * PRIME + ($classCourseOrderIdList == null ? 43 : $classCourseOrderIdList
                .hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ClassTransferReqDto(classCode=" + this.getClassCode() + ", targetClassCode="
            + this.getTargetClassCode() + ", classCourseOrderIdList="
            + this.getClassCourseOrderIdList() + ")";
    }
}
