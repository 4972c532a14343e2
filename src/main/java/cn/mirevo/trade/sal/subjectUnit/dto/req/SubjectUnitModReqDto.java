/*
 * Holds the edits for one subject unit with its stages and their subjects, checks them, and writes
 * them onto a SubjectUnit entity. validate both checks fields and fills in defaults, so calling it
 * before update means the defaulted values are the ones copied. The first failing check throws
 * IllegalArgumentException with its message, and later fields go unchecked.
 */
package cn.mirevo.trade.sal.subjectUnit.dto.req;

import cn.mirevo.trade.dal.product.entity.SubjectUnit;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Data
public class SubjectUnitModReqDto {
    /**
     * 科目单元id
     */
    private Long subjectUnitId;
    /**
     * 科目单元名称
     */
    private String subjectUnitName;
    /**
     * 所属项目编码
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
     * 产品类型编码
     */
    private String productTypeCode;
    /**
     * 课时数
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
     * 阶段列表
     */
    private List<SubjectUnitStageDto> subjectUnitStageDtoList;

    public void validate() {
        Preconditions.checkArgument(subjectUnitId != null, "科目阶段id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(subjectUnitName)
                && subjectUnitName.length() <= 64, "科目单元名称不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(bizUnitCode), "项目编码不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型编码不合法");
        // A null exam period becomes an empty string, so it passes the length check and is copied
        // as empty rather than null.
        examPeriod = Optional.ofNullable(examPeriod).orElse("");
        Preconditions.checkArgument(examPeriod.length() <= 32, "考试周期不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(productTypeCode), "产品类型编码不合法");
        Preconditions.checkArgument(classHour != null && classHour >= 0, "课时不合法");
        // A missing day or night count is treated as zero, and a negative value such as -1.5 is
        // rejected.
        days = Optional.ofNullable(days).orElse(0f);
        Preconditions.checkArgument(days >= 0, "天数不合法");
        nights = Optional.ofNullable(nights).orElse(0f);
        Preconditions.checkArgument(nights >= 0, "晚数不合法");
        // At least one of the two counts must be nonzero: days 0 with nights 2 passes, while 0 and
        // 0 fails.
        Preconditions.checkArgument(days != 0 || nights != 0, "天数晚数不合法");
        if (tuitionFee != null) {
            Preconditions.checkArgument(tuitionFee >= 0, "学费不合法");
        }
        if (extraFee != null) {
            Preconditions.checkArgument(extraFee >= 0, "杂费不合法");
        }
        // The null check here keeps the unboxing in the next comparison from throwing
        // NullPointerException.
        Preconditions.checkArgument(isStay != null && (isStay == 0 || isStay == 1), "是否包住宿参数不合法");
        if (isStay == 1) {
            Preconditions.checkArgument(stayFee != null && stayFee >= 0, "住宿费不合法");
            // When the stay is included and an extra fee is given, the stay fee may not exceed it:
            // stayFee 300 with extraFee 200 fails. With no extra fee, only stayFee >= 0 applies.
            if (extraFee != null) {
                Preconditions.checkArgument(stayFee <= extraFee, "住宿费不能大于杂费");
            }
        }
        if (StringUtils.isNotBlank(remark)) {
            Preconditions.checkArgument(remark.length() <= 256, "备注不合法");
        }
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitStageDtoList), "科目阶段不能为空");
        // Each stage is checked and must hold at least one subject, and each of those subjects is
        // checked in turn.
        for (SubjectUnitStageDto stageDto : subjectUnitStageDtoList) {
            stageDto.validate();
            List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList = stageDto.getSubjectUnitSubjectDtoList();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitSubjectDtoList), "科目单元阶段科目不能为空");
            for (SubjectUnitSubjectDto subjectDto : subjectUnitSubjectDtoList) {
                subjectDto.validate();
            }
        }
    }

    public void update(SubjectUnit subjectUnit, CurrentUserInfo userInfo) {
        // Overwrites each matching property of the entity, null values included, such as an absent
        // remark or fee.
        BeanUtils.copyProperties(this, subjectUnit);
        subjectUnit.setUpdateBy(userInfo.getId());
        subjectUnit.setUpdateTime(new Date());
    }
}
