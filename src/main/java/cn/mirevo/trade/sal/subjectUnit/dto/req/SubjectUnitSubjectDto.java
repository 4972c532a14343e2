/*
 * Holds one subject entry within a stage as sent in a request, checks its values and fills
 * defaults, then turns it into a SubjectUnitSubject entity for insert or copies it onto an
 * existing entity for update. validate() is meant to run before either conversion: it throws
 * IllegalArgumentException with a message on bad input and sets null days, nights and sort to 0.
 * The insert path takes both the unit id and the stage id, so the stage id is needed before its
 * subjects are built. Equality, hashing and the text form cover all eight fields.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.req;

import cn.mirevo.trade.dal.product.entity.SubjectUnitSubject;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

/**
 * Mutable request object with value equality over all eight fields; SubjectUnitStageDto holds a
 * list of these.
 */
@SuppressWarnings("squid:S2160")
public class SubjectUnitSubjectDto {

    /**
     * 科目id
     */
    private Long subjectUnitSubjectId;
    /**
     * 功课id
     */
    private Long subjectId;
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
     * 排序
     */
    private Integer sort;
    /**
     * 备注
     */
    private String remark;
    /**
     * 科目名
     */
    private String subjectName;

    /**
     * Unlike the stage, there is no name check here; a subject id is required instead. The checks
     * stop at the first failure.
     */
    public void validate() {
        Preconditions.checkArgument(subjectId != null, "科目不能为空");
        // Null is tested before the comparison so unboxing cannot throw; NaN fails >= and is
        // rejected.
        Preconditions.checkArgument((classHour != null) && (classHour >= 0), "课时不合法");
        // Days and nights are defaulted before their checks so the comparisons never unbox null.
        days = Optional.ofNullable(days).orElse(0f);
        Preconditions.checkArgument(days >= 0, "天数不合法");
        nights = Optional.ofNullable(nights).orElse(0f);
        Preconditions.checkArgument(nights >= 0, "晚数不合法");
        // At least one must be non-zero. Days 1 with nights null passes as 1 and 0, while both
        // missing become 0 and 0 and fail.
        Preconditions.checkArgument(days != 0 || nights != 0, "天数晚数不合法");
        // A missing sort becomes 0; any other value, negative ones included, is kept.
        if (sort == null) {
            sort = 0;
        }
        // Length is only checked when the remark contains non-whitespace text, so null, empty or
        // whitespace-only values pass at any length, for example 300 spaces.
        if (StringUtils.isNotBlank(remark)) {
            Preconditions.checkArgument(remark.length() <= 256, "备注不合法");
        }
    }

    /**
     * Builds a new entity for insert. Matching properties are copied first. The parent unit and
     * stage ids, the owner ids from userInfo, the deletion flag 0 and the audit fields are then
     * set, overwriting anything copied into them. userInfo must not be null.
     */
    public SubjectUnitSubject toSubjectUnitSubject(CurrentUserInfo userInfo, Long subjectUnitId, Long subjectUnitStageId) {
        SubjectUnitSubject subjectUnitSubject = new SubjectUnitSubject();
        BeanUtils.copyProperties(this, subjectUnitSubject);
        subjectUnitSubject.setSubjectUnitId(subjectUnitId);
        subjectUnitSubject.setSubjectUnitStageId(subjectUnitStageId);
        subjectUnitSubject.setBizId(userInfo.getBizId());
        subjectUnitSubject.setCorpId(userInfo.getCorpId());
        subjectUnitSubject.setIsDeleted(NumberUtils.INTEGER_ZERO);
        subjectUnitSubject.setCreateBy(userInfo.getId());
        subjectUnitSubject.setCreateTime(new Date());
        subjectUnitSubject.setUpdateBy(userInfo.getId());
        subjectUnitSubject.setUpdateTime(new Date());
        return subjectUnitSubject;
    }

    /**
     * Copies every matching property, nulls included, onto the existing entity, then sets only the
     * update audit fields; the creator, owner and parent values are not reassigned here.
     */
    public void update(SubjectUnitSubject subject, CurrentUserInfo userInfo) {
        BeanUtils.copyProperties(this, subject);
        subject.setUpdateBy(userInfo.getId());
        subject.setUpdateTime(new Date());
    }


    public Long getSubjectUnitSubjectId() {
        return this.subjectUnitSubjectId;
    }

    public Long getSubjectId() {
        return this.subjectId;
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

    public Integer getSort() {
        return this.sort;
    }

    public String getRemark() {
        return this.remark;
    }

    public String getSubjectName() {
        return this.subjectName;
    }

    public void setSubjectUnitSubjectId(final Long subjectUnitSubjectId) {
        this.subjectUnitSubjectId = subjectUnitSubjectId;
    }

    public void setSubjectId(final Long subjectId) {
        this.subjectId = subjectId;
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

    public void setSort(final Integer sort) {
        this.sort = sort;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public void setSubjectName(final String subjectName) {
        this.subjectName = subjectName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SubjectUnitSubjectDto)) {
            return false;
        }
        final SubjectUnitSubjectDto other = (SubjectUnitSubjectDto) o;
        // canEqual is called on the other object, so a subclass that narrows it makes the
        // comparison fail in both directions.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        // Fields are compared null-safely in declaration order. Float.equals works on bit
        // patterns, so 0.0 and -0.0 count as different.
        final Object this$subjectUnitSubjectId = this.getSubjectUnitSubjectId();
        final Object other$subjectUnitSubjectId = other.getSubjectUnitSubjectId();
        if (this$subjectUnitSubjectId == null ? other$subjectUnitSubjectId != null : !this$subjectUnitSubjectId.equals(other$subjectUnitSubjectId)) {
            return false;
        }
        final Object this$subjectId = this.getSubjectId();
        final Object other$subjectId = other.getSubjectId();
        if (this$subjectId == null ? other$subjectId != null : !this$subjectId.equals(other$subjectId)) {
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
        final Object this$sort = this.getSort();
        final Object other$sort = other.getSort();
        if (this$sort == null ? other$sort != null : !this$sort.equals(other$sort)) {
            return false;
        }
        final Object this$remark = this.getRemark();
        final Object other$remark = other.getRemark();
        if (this$remark == null ? other$remark != null : !this$remark.equals(other$remark)) {
            return false;
        }
        final Object this$subjectName = this.getSubjectName();
        final Object other$subjectName = other.getSubjectName();
        if (this$subjectName == null ? other$subjectName != null : !this$subjectName.equals(other$subjectName)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SubjectUnitSubjectDto;
    }

    @Override
    public int hashCode() {
        // Mirrors equals over the same fields. Each step is result*59 plus the field hash, or 43
        // for null; with every field null the first step gives 1*59+43 = 102.
        final int PRIME = 59;
        int result = 1;
        final Object $subjectUnitSubjectId = this.getSubjectUnitSubjectId();
        result = result * PRIME + ($subjectUnitSubjectId == null ? 43 : (int) $subjectUnitSubjectId.hashCode());
        final Object $subjectId = this.getSubjectId();
        result = result * PRIME + ($subjectId == null ? 43 : (int) $subjectId.hashCode());
        final Object $classHour = this.getClassHour();
        result = result * PRIME + ($classHour == null ? 43 : (int) $classHour.hashCode());
        final Object $days = this.getDays();
        result = result * PRIME + ($days == null ? 43 : (int) $days.hashCode());
        final Object $nights = this.getNights();
        result = result * PRIME + ($nights == null ? 43 : (int) $nights.hashCode());
        final Object $sort = this.getSort();
        result = result * PRIME + ($sort == null ? 43 : (int) $sort.hashCode());
        final Object $remark = this.getRemark();
        result = result * PRIME + ($remark == null ? 43 : (int) $remark.hashCode());
        final Object $subjectName = this.getSubjectName();
        result = result * PRIME + ($subjectName == null ? 43 : (int) $subjectName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Called for each element when a stage's subject list is printed.
        return "SubjectUnitSubjectDto(subjectUnitSubjectId=" + this.getSubjectUnitSubjectId() + ", subjectId=" + this.getSubjectId() + ", classHour=" + this.getClassHour() + ", days=" + this.getDays() + ", nights=" + this.getNights() + ", sort=" + this.getSort() + ", remark=" + this.getRemark() + ", subjectName=" + this.getSubjectName() + ")";
    }
}
