/*
 * Holds one stage of a subject unit as sent in a request, checks its values and fills defaults,
 * then turns it into a SubjectUnitStage entity for insert or copies it onto an existing entity for
 * update. validate() is meant to run before either conversion: it throws IllegalArgumentException
 * with a message on bad input and replaces null days, nights and sort with 0, so the entity built
 * afterwards gets those zeros instead of nulls. Value equality, hashing and the text form cover
 * every field, including the nested list of subjects.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.req;

import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

/**
 * Mutable request object with value equality over all ten fields; the nested list holds the
 * subjects of this stage, and each of them has its own validate().
 */
@SuppressWarnings("squid:S2160")
public class SubjectUnitStageDto {

    /**
     * 阶段id
     */
    private Long subjectUnitStageId;
    /**
     * 阶段名
     */
    private String stageName;
    /**
     * 课时
     */
    private Float classHour;
    /**
     * 天数
     */
    private Float days;
    /**
     * 晚数
     */
    private Float nights;
    /**
     * 学费
     */
    private Long tuitionFee;
    /**
     * 杂费
     */
    private Long extraFee;
    /**
     * 排序
     */
    private Integer sort;

    /**
     * Not checked by validate(); copyProperties carries it to the entity as is, null included,
     * when the entity has a property with the same name and type.
     */
    private Integer isFeedback;

    /**
     * 科目列表
     */
    private List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList;

    /**
     * Checks run in field order and the first failure throws, so a request with both a blank name
     * and a negative fee reports only the name. The stage name must contain non-whitespace text
     * and be at most 32 characters long.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(stageName) && stageName.length() <= 32, "阶段名不合法");
        // The null test comes first so the >= comparison never unboxes null; NaN fails the
        // comparison and is rejected as well.
        Preconditions.checkArgument((classHour != null) && (classHour >= 0), "课时不合法");
        // Null is replaced before the check because the comparison unboxes the Float and would
        // throw NullPointerException on null.
        days = Optional.ofNullable(days).orElse(0f);
        Preconditions.checkArgument(days >= 0, "天数不合法");
        nights = Optional.ofNullable(nights).orElse(0f);
        Preconditions.checkArgument(nights >= 0, "晚数不合法");
        // At least one of days and nights must be non-zero. Days null with nights 2.5 becomes 0
        // and 2.5 and passes, while both null become 0 and 0 and fail here.
        Preconditions.checkArgument(days != 0 || nights != 0, "天数晚数不合法");
        // Fees are optional: null stays null, and only a value that is present must be zero or
        // more.
        if (tuitionFee != null) {
            Preconditions.checkArgument(tuitionFee >= 0, "学费不合法");
        }
        if (extraFee != null) {
            Preconditions.checkArgument(extraFee >= 0, "杂费不合法");
        }
        // A missing sort defaults to 0; any integer, negative ones included, is kept.
        if (sort == null) {
            sort = 0;
        }
    }

    /**
     * Builds a new entity for insert. copyProperties fills every entity property whose name and
     * type match a getter here. The ownership, deletion flag and audit fields are then set from
     * the arguments, so anything copied into those properties is overwritten. subjectUnitId is the
     * parent unit the stage is attached to, and userInfo must not be null.
     */
    public SubjectUnitStage toSubjectUnitStage(CurrentUserInfo userInfo, Long subjectUnitId) {
        SubjectUnitStage subjectUnitStage = new SubjectUnitStage();
        BeanUtils.copyProperties(this, subjectUnitStage);
        subjectUnitStage.setSubjectUnitId(subjectUnitId);
        subjectUnitStage.setBizId(userInfo.getBizId());
        subjectUnitStage.setCorpId(userInfo.getCorpId());
        // Marks the row as not deleted (0).
        subjectUnitStage.setIsDeleted(NumberUtils.INTEGER_ZERO);
        subjectUnitStage.setCreateBy(userInfo.getId());
        // Create and update times come from two separate Date objects, so they can differ by a
        // millisecond.
        subjectUnitStage.setCreateTime(new Date());
        subjectUnitStage.setUpdateBy(userInfo.getId());
        subjectUnitStage.setUpdateTime(new Date());
        return subjectUnitStage;
    }

    /**
     * Overwrites each matching property of the existing entity, null values included, so a field
     * left null in the request clears the stored value. Only the update audit fields are set
     * afterwards; the creator, owner and parent values assigned at insert are not reassigned here.
     */
    public void update(SubjectUnitStage stage, CurrentUserInfo userInfo) {
        BeanUtils.copyProperties(this, stage);
        stage.setUpdateBy(userInfo.getId());
        stage.setUpdateTime(new Date());
    }


    public Long getSubjectUnitStageId() {
        return this.subjectUnitStageId;
    }

    public String getStageName() {
        return this.stageName;
    }

    public Float getClassHour() {
        return this.classHour;
    }

    public Float getDays() {
        return this.days;
    }

    public Float getNights() {
        return this.nights;
    }

    public Long getTuitionFee() {
        return this.tuitionFee;
    }

    public Long getExtraFee() {
        return this.extraFee;
    }

    public Integer getSort() {
        return this.sort;
    }

    public Integer getIsFeedback() {
        return this.isFeedback;
    }

    public List<SubjectUnitSubjectDto> getSubjectUnitSubjectDtoList() {
        return this.subjectUnitSubjectDtoList;
    }

    public void setSubjectUnitStageId(final Long subjectUnitStageId) {
        this.subjectUnitStageId = subjectUnitStageId;
    }

    public void setStageName(final String stageName) {
        this.stageName = stageName;
    }

    public void setClassHour(final Float classHour) {
        this.classHour = classHour;
    }

    public void setDays(final Float days) {
        this.days = days;
    }

    public void setNights(final Float nights) {
        this.nights = nights;
    }

    public void setTuitionFee(final Long tuitionFee) {
        this.tuitionFee = tuitionFee;
    }

    public void setExtraFee(final Long extraFee) {
        this.extraFee = extraFee;
    }

    public void setSort(final Integer sort) {
        this.sort = sort;
    }

    public void setIsFeedback(final Integer isFeedback) {
        this.isFeedback = isFeedback;
    }

    public void setSubjectUnitSubjectDtoList(final List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList) {
        this.subjectUnitSubjectDtoList = subjectUnitSubjectDtoList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // instanceof rejects null and other types. canEqual then lets a subclass that overrides it
        // refuse equality, which keeps the relation symmetric.
        if (!(o instanceof SubjectUnitStageDto)) {
            return false;
        }
        final SubjectUnitStageDto other = (SubjectUnitStageDto) o;
        if (!other.canEqual((Object) this)) {
            return false;
        }
        // Each field is compared null-safely. Float.equals compares bit patterns, so 0.0 and -0.0
        // differ while NaN equals NaN.
        final Object this$subjectUnitStageId = this.getSubjectUnitStageId();
        final Object other$subjectUnitStageId = other.getSubjectUnitStageId();
        if (this$subjectUnitStageId == null ? other$subjectUnitStageId != null : !this$subjectUnitStageId.equals(other$subjectUnitStageId)) {
            return false;
        }
        final Object this$classHour = this.getClassHour();
        final Object other$classHour = other.getClassHour();
        if (this$classHour == null ? other$classHour != null : !this$classHour.equals(other$classHour)) {
            return false;
        }
        final Object this$days = this.getDays();
        final Object other$days = other.getDays();
        if (this$days == null ? other$days != null : !this$days.equals(other$days)) {
            return false;
        }
        final Object this$nights = this.getNights();
        final Object other$nights = other.getNights();
        if (this$nights == null ? other$nights != null : !this$nights.equals(other$nights)) {
            return false;
        }
        final Object this$tuitionFee = this.getTuitionFee();
        final Object other$tuitionFee = other.getTuitionFee();
        if (this$tuitionFee == null ? other$tuitionFee != null : !this$tuitionFee.equals(other$tuitionFee)) {
            return false;
        }
        final Object this$extraFee = this.getExtraFee();
        final Object other$extraFee = other.getExtraFee();
        if (this$extraFee == null ? other$extraFee != null : !this$extraFee.equals(other$extraFee)) {
            return false;
        }
        final Object this$sort = this.getSort();
        final Object other$sort = other.getSort();
        if (this$sort == null ? other$sort != null : !this$sort.equals(other$sort)) {
            return false;
        }
        final Object this$isFeedback = this.getIsFeedback();
        final Object other$isFeedback = other.getIsFeedback();
        if (this$isFeedback == null ? other$isFeedback != null : !this$isFeedback.equals(other$isFeedback)) {
            return false;
        }
        final Object this$stageName = this.getStageName();
        final Object other$stageName = other.getStageName();
        if (this$stageName == null ? other$stageName != null : !this$stageName.equals(other$stageName)) {
            return false;
        }
        // Lists are equal only if they hold the same elements in the same order, compared with
        // SubjectUnitSubjectDto's field-based equals.
        final Object this$subjectUnitSubjectDtoList = this.getSubjectUnitSubjectDtoList();
        final Object other$subjectUnitSubjectDtoList = other.getSubjectUnitSubjectDtoList();
        if (this$subjectUnitSubjectDtoList == null ? other$subjectUnitSubjectDtoList != null : !this$subjectUnitSubjectDtoList.equals(other$subjectUnitSubjectDtoList)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SubjectUnitStageDto;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, so equal objects hash alike. Each step is result*59
        // plus the field hash, or 43 for null; a null id as the first field gives 1*59+43 = 102.
        final int PRIME = 59;
        int result = 1;
        final Object $subjectUnitStageId = this.getSubjectUnitStageId();
        result = result * PRIME + ($subjectUnitStageId == null ? 43 : (int) $subjectUnitStageId.hashCode());
        final Object $classHour = this.getClassHour();
        result = result * PRIME + ($classHour == null ? 43 : (int) $classHour.hashCode());
        final Object $days = this.getDays();
        result = result * PRIME + ($days == null ? 43 : (int) $days.hashCode());
        final Object $nights = this.getNights();
        result = result * PRIME + ($nights == null ? 43 : (int) $nights.hashCode());
        final Object $tuitionFee = this.getTuitionFee();
        result = result * PRIME + ($tuitionFee == null ? 43 : (int) $tuitionFee.hashCode());
        final Object $extraFee = this.getExtraFee();
        result = result * PRIME + ($extraFee == null ? 43 : (int) $extraFee.hashCode());
        final Object $sort = this.getSort();
        result = result * PRIME + ($sort == null ? 43 : (int) $sort.hashCode());
        final Object $isFeedback = this.getIsFeedback();
        result = result * PRIME + ($isFeedback == null ? 43 : (int) $isFeedback.hashCode());
        final Object $stageName = this.getStageName();
        result = result * PRIME + ($stageName == null ? 43 : (int) $stageName.hashCode());
        final Object $subjectUnitSubjectDtoList = this.getSubjectUnitSubjectDtoList();
        result = result * PRIME + ($subjectUnitSubjectDtoList == null ? 43 : (int) $subjectUnitSubjectDtoList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The nested list prints through each subject's own toString.
        return "SubjectUnitStageDto(subjectUnitStageId=" + this.getSubjectUnitStageId() + ", stageName=" + this.getStageName() + ", classHour=" + this.getClassHour() + ", days=" + this.getDays() + ", nights=" + this.getNights() + ", tuitionFee=" + this.getTuitionFee() + ", extraFee=" + this.getExtraFee() + ", sort=" + this.getSort() + ", isFeedback=" + this.getIsFeedback() + ", subjectUnitSubjectDtoList=" + this.getSubjectUnitSubjectDtoList() + ")";
    }
}
