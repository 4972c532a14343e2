/*
 * Validates a request to add a subject unit and turns it into a SubjectUnit entity. validate
 * checks each field and every nested stage and subject, throwing IllegalArgumentException at the
 * first failure, and fills null examPeriod, days and nights with defaults. If validate runs first,
 * toSubjectUnit copies those defaulted values and adds tenant and audit data from the current
 * user.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.req;

import cn.mirevo.trade.dal.product.entity.SubjectUnit;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

@Data
public class SubjectUnitAddReqDto {

    /**
     * 科目单元名称
     */
    private String subjectUnitName;

    /**
     * 项目编码
     */
    private String bizUnitCode;

    /**
     * 考试类型编码
     */
    private String examTypeCode;

    /**
     * 考试周期
     */
    private String examPeriod;

    /**
     * 产品类型
     */
    private String productTypeCode;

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
     * 是否包住宿
     */
    private Integer isStay;

    /**
     * 住宿费
     */
    private Long stayFee;

    /**
     * 备注
     */
    private String remark;

    /**
     * 科目阶段列表
     */
    private List<SubjectUnitStageDto> subjectUnitStageDtoList;

    /**
     * Checks run in field order and stop at the first failing Preconditions check; because three
     * fields are overwritten with defaults on the way, this method changes the object.
     */
    public void validate() {

        Preconditions.checkArgument(StringUtils.isNotBlank(subjectUnitName) && subjectUnitName.length() <= 64, "科目单元名称不合法");

        Preconditions.checkArgument(StringUtils.isNotBlank(bizUnitCode), "项目编码不合法");

        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型编码不合法");

        // A null period becomes the empty string, which passes the 32-character limit.
        examPeriod = Optional.ofNullable(examPeriod).orElse("");
        Preconditions.checkArgument(examPeriod.length() <= 32, "考试周期不合法");

        Preconditions.checkArgument(StringUtils.isNotBlank(productTypeCode), "产品类型编码不合法");

        // Unlike days and nights, classHour has no default: null is rejected, zero is allowed.
        Preconditions.checkArgument(Objects.nonNull(classHour) && classHour >= 0, "课时不合法");

        days = Optional.ofNullable(days).orElse(0.0f);
        Preconditions.checkArgument(days >= 0, "天数不合法");

        nights = Optional.ofNullable(nights).orElse(0.0f);
        Preconditions.checkArgument(nights >= 0, "晚数不合法");

        // Days and nights may each be zero but not both; e.g. days 0 and nights null become 0 and
        // 0 and fail here.
        Preconditions.checkArgument(days != 0 || nights != 0, "天数晚数不合法");

        if (Objects.nonNull(tuitionFee)) {
            Preconditions.checkArgument(tuitionFee >= 0, "学费不合法");
        }

        if (Objects.nonNull(extraFee)) {
            Preconditions.checkArgument(extraFee >= 0, "杂费不合法");
        }

        Preconditions.checkArgument(Objects.nonNull(isStay) && (isStay == 0 || isStay == 1), "是否包住宿参数不合法");

        if (isStay == 1) {
            Preconditions.checkArgument(Objects.nonNull(stayFee) && stayFee >= 0, "住宿费不合法");

            // Stay fee is capped only when an extra fee is given: stayFee 500 with extraFee 300
            // fails, while a null extraFee sets no cap.
            if (Objects.nonNull(extraFee)) {
                Preconditions.checkArgument(stayFee <= extraFee, "住宿费不能大于杂费");
            }
        }

        if (StringUtils.isNotBlank(remark)) {
            Preconditions.checkArgument(remark.length() <= 256, "备注不合法");
        }

        Preconditions.checkArgument(CollectionUtils.isNotEmpty(this.subjectUnitStageDtoList), "科目阶段不能为空");

        // Each stage validates itself before its subject list must be non-empty, then each subject
        // is validated in turn.
        for (SubjectUnitStageDto subjectUnitStageDto : this.subjectUnitStageDtoList) {

            subjectUnitStageDto.validate();

            List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList = subjectUnitStageDto.getSubjectUnitSubjectDtoList();

            Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitSubjectDtoList), "科目单元阶段科目不能为空");

            for (SubjectUnitSubjectDto subjectUnitSubjectDto : subjectUnitSubjectDtoList) {

                subjectUnitSubjectDto.validate();
            }
        }

    }

    public SubjectUnit toSubjectUnit(CurrentUserInfo userInfo) {

        SubjectUnit subjectUnit = new SubjectUnit();

        // Copies same-named properties onto the entity, so the defaults set by validate carry
        // over.
        BeanUtils.copyProperties(this, subjectUnit);

        // The record starts undeleted, and create and update times come from two separate new Date
        // calls, so they may differ slightly.
        subjectUnit.setBizId(userInfo.getBizId());
        subjectUnit.setCorpId(userInfo.getCorpId());
        subjectUnit.setIsDeleted(NumberUtils.INTEGER_ZERO);
        subjectUnit.setCreateBy(userInfo.getId());
        subjectUnit.setCreateTime(new Date());
        subjectUnit.setUpdateBy(userInfo.getId());
        subjectUnit.setUpdateTime(new Date());

        return subjectUnit;
    }

}
