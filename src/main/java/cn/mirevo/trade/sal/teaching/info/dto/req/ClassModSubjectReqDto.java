/*
 * Carries a request to change a class's subjects: a class code plus a list of subject-unit stages,
 * each with its own list of subjects. Callers run validate before use. It walks this two-level
 * tree and throws IllegalArgumentException with the message of the first check that fails. The
 * other methods compare and hash the class code and the stage list by content.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitSubjectDto;

import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 修改班级科目入参
 */
public class ClassModSubjectReqDto {


    /**
     * 班级编码
     */
    private String classCode;

    /**
     * 科目阶段列表
     */
    private List<SubjectUnitStageDto> subjectUnitStageDtoList;


    /**
     * 校验必要参数
     */
    public void validate() {
        // The class code is checked first, so a blank code is reported even when the stage list is
        // also bad. Blank means null, empty or only whitespace.
        Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
        validateStageList();

    }

    /**
     * Checks go stage by stage in list order. Each stage's id and its own validate run before its
     * subjects, and each subject's id is checked before that subject's validate, so the first bad
     * entry found decides the message.
     */
    private void validateStageList() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitStageDtoList), "科目阶段列表不能为空");
        for (SubjectUnitStageDto stageDto : subjectUnitStageDtoList) {
            Preconditions.checkArgument(stageDto.getSubjectUnitStageId() != null, "阶段id不能为空");
            stageDto.validate();
            List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList = stageDto.getSubjectUnitSubjectDtoList();
            // A null or empty subject list fails the whole request even when its stage passed.
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitSubjectDtoList), "科目阶段科目不能为空");
            for (SubjectUnitSubjectDto subjectDto : subjectUnitSubjectDtoList) {
                Preconditions.checkArgument(subjectDto.getSubjectUnitSubjectId() != null, "阶段科目id不能为空");
                subjectDto.validate();
            }
        }
    }

    public String getClassCode() {
        return classCode;
    }

    public List<SubjectUnitStageDto> getSubjectUnitStageDtoList() {
        return subjectUnitStageDtoList;
    }

    public void setClassCode(final String classCode) {
        this.classCode = classCode;
    }

    public void setSubjectUnitStageDtoList(
        final List<SubjectUnitStageDto> subjectUnitStageDtoList) {
        this.subjectUnitStageDtoList = subjectUnitStageDtoList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClassModSubjectReqDto)) {
            return false;
        }
        final ClassModSubjectReqDto other = (ClassModSubjectReqDto) o;
        // A subclass that overrides canEqual can refuse equality with a plain instance, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$classCode = this.getClassCode();
        final Object other$classCode = other.getClassCode();
        if (this$classCode == null ? other$classCode != null
            : !this$classCode.equals(other$classCode)) {
            return false;
        }
        final Object this$subjectUnitStageDtoList = this.getSubjectUnitStageDtoList();
        final Object other$subjectUnitStageDtoList = other.getSubjectUnitStageDtoList();
        if (this$subjectUnitStageDtoList == null ? other$subjectUnitStageDtoList != null
            : !this$subjectUnitStageDtoList.equals(other$subjectUnitStageDtoList)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ClassModSubjectReqDto;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and folds in each field as result*59 plus its hash, using 43 for null. With
        // both fields null the result is (1*59+43)*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $classCode = this.getClassCode();
        result = result * PRIME + ($classCode == null ? 43 : $classCode.hashCode());
        final Object $subjectUnitStageDtoList = this.getSubjectUnitStageDtoList();
        result =
            result * PRIME + ($subjectUnitStageDtoList == null ? 43
                : $subjectUnitStageDtoList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ClassModSubjectReqDto(classCode=" + this.getClassCode()
            + ", subjectUnitStageDtoList=" + this.getSubjectUnitStageDtoList() + ")";
    }
}
