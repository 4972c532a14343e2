/*
 * Request body for creating a class: it checks the submitted fields and turns them into a new
 * class record plus a request for generating a class number. Call validate first. It throws
 * IllegalArgumentException on the first bad field, and it also replaces null head counts with 0.
 * toClassInfo copies the fields as they stand after that, so calling it without validate would
 * carry null counts over.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import cn.mirevo.trade.common.enums.ClassFeedbackStatusEnum;
import cn.mirevo.trade.common.enums.ClassStatusEnum;
import cn.mirevo.trade.dal.course.dto.CourseNoQueryResult;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.sal.common.req.ClassNoReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitSubjectDto;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

@Data
public class ClassAddReqDto {

    /**
     * 班级名称
     */
    private String className;

    /**
     *班级考试类型编码
     */
    private String examTypeCode;

    /**
     * 班级产品类型编码
     */
    private String productTypeCode;

    /**
     * 开课负责人
     */
    private Long chargeManId;

    /**
     * 开课日期
     */
    private Date startDate;

    /**
     * 结课日期
     */
    private Date endDate;

    /**
     * 班级教室
     */
    private String classroomId;

    /**
     * 满班人数
     */
    private Integer fullCount;

    /**
     * 最低开班人数
     */
    private Integer leastCount;

    /**
     * 备注
     */
    private String remark;

    /**
     * 开班后是否自动下架(0-否 1-是)
     */
    private Integer isAutoOffline;

    /**
     * 课程
     */
    private List<String> courseCodeList;

    /**
     * 科目单元阶段列表
     */
    private List<SubjectUnitStageDto> subjectUnitStageDtoList;

    /**
     * 开课分校id
     */
    private Long openBranchSchoolId;

    /**
     * 教辅id
     */
    private Long supervisorId;

    /**
     * 老师id列表
     */
    private List<Long> teacherIds;

    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(className) && className.length() <= 256,
                "班级名称不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型编码不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(productTypeCode), "产品类型编码不合法");
        Preconditions.checkArgument(chargeManId != null, "开课负责人不能为空");
        Preconditions.checkArgument(startDate != null, "开课时间不能为空");
        Preconditions.checkArgument(endDate != null, "结课时间不能为空");
        // The null checks above must come first, because this line reads both dates. Equal dates
        // pass, so a class may start and end on the same day.
        Preconditions.checkArgument(endDate.getTime() >= startDate.getTime(), "结课时间不合法");
        Preconditions.checkArgument(isAutoOffline != null && (isAutoOffline == 0 || isAutoOffline == 1), "是否自动下架不合法");
        // isAutoOffline is known to be 0 or 1 here, so unboxing it cannot fail. Auto-offline needs
        // a positive full count: for example, isAutoOffline 1 with fullCount null is rejected.
        if (isAutoOffline == 1){
            Preconditions.checkArgument(fullCount != null && fullCount > 0, "自动下架时满班人数不合法");
        }
        // A missing full count means no limit and is stored as 0, while an explicit 0 or a
        // negative value is rejected. For example, null becomes 0 but 0 throws.
        if (fullCount != null){
            Preconditions.checkArgument(fullCount > 0, "满班人数不合法");
        } else {
            fullCount = 0;
        }
        // Same rule as the full count: null becomes 0 and any supplied value must be positive.
        // Nothing here compares it with the full count.
        if (leastCount != null){
            Preconditions.checkArgument(leastCount > 0, "最低开班人数不合法");
        } else {
            leastCount = 0;
        }
        // A blank remark skips the length check and is kept as it is.
        if (StringUtils.isNotBlank(remark)) {
            Preconditions.checkArgument(remark.length() <= 512, "备注不合法");
        }
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(courseCodeList), "课程列表不能为空");
        this.validateStageList();
        Preconditions.checkArgument(Objects.nonNull(this.openBranchSchoolId), "开课分校不能为空");

    }

    /**
     * Each stage must have an id, pass its own checks and hold at least one subject, and each
     * subject must have an id and pass its own checks. The first failure stops the whole
     * validation.
     */
    private void validateStageList(){
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitStageDtoList),
                "科目阶段列表不能为空");

        for (SubjectUnitStageDto s : subjectUnitStageDtoList){
            Preconditions.checkArgument(s.getSubjectUnitStageId() != null,"阶段id不能为空");
            s.validate();
            List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList = s.getSubjectUnitSubjectDtoList();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(subjectUnitSubjectDtoList), "科目阶段科目不能为空");
            for (SubjectUnitSubjectDto ss : subjectUnitSubjectDtoList) {
                Preconditions.checkArgument(ss.getSubjectUnitSubjectId() != null, "阶段科目id不能为空");
                ss.validate();
            }
        }

    }

    public ClassInfo toClassInfo(CurrentUserInfo userInfo){
        ClassInfo classInfo = new ClassInfo();
        // Spring copies only properties whose names and types match on both sides. The lines below
        // then overwrite status, feedback status, ownership, audit fields and the delete flag, so
        // a new class always starts unopened, without feedback and not deleted.
        BeanUtils.copyProperties(this, classInfo);
        classInfo.setStatus(ClassStatusEnum.UN_OPEN.getValue());
        classInfo.setFeedbackStatus(ClassFeedbackStatusEnum.UN_FEEDBACK.getValue());
        classInfo.setBizId(userInfo.getBizId());
        classInfo.setCorpId(userInfo.getCorpId());
        classInfo.setCreateBy(userInfo.getId());
        classInfo.setCreateTime(new Date());
        classInfo.setUpdateBy(userInfo.getId());
        classInfo.setUpdateTime(new Date());
        classInfo.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return classInfo;
    }

    /**
     * Exam type and product type come from the course query result, not from this request's own
     * codes. Only the branch school code comes from the caller.
     */
    public ClassNoReqDto toClassNoReqDto(CurrentUserInfo userInfo,
                                         String branchSchoolCode,
                                         CourseNoQueryResult courseNoQueryResult){
        ClassNoReqDto req = new ClassNoReqDto();
        req.setBizId(userInfo.getBizId());
        req.setCorpId(userInfo.getCorpId());
        req.setBizUnitCode(courseNoQueryResult.getBizUnitCode());
        req.setExamTypeCode(courseNoQueryResult.getExamTypeCode());
        req.setProductTypeCode(courseNoQueryResult.getProductTypeCode());
        req.setExamPeriod(courseNoQueryResult.getExamPeriod());
        req.setBranchSchoolCode(branchSchoolCode);
        return req;
    }

}
