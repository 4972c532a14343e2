/*
 * Adds display fields such as names, descriptions and approval status to the subject feedback
 * fields. It also turns itself into a ClassStageSubject entity for saving, stamped with the
 * current user's business, corp and user ids.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import cn.mirevo.trade.dal.teaching.entity.ClassStageSubject;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.beans.BeanUtils;

/**
 * 科目阶段信息
 */
@EqualsAndHashCode(callSuper = false)
@Data
public class ClassFeedbackSubjectSubDto extends ClassFeedbackSubjectDto{
    /**
     * 班级阶段科目id
     */
    private Long classStageSubjectId;
    /**
     * 科目名称
     */
    private String subjectName;
    /**
     * 老师姓名
     */
    private String teacherName;
    /**
     * 教师类型描述
     */
    private String teacherTypeDesc;
    /**
     * 更新人姓名
     */
    private String updaterName;
    /**
     * 更新时间
     */
    private Date updateTime;
    /**
     * 教室名称
     */
    private String classroomName;
    /**
     * 审核状态
     */
    private Integer approveStatus;
    /**
     * 审核状态描述
     */
    private String approveStatusDesc;

    public ClassStageSubject toSubject(CurrentUserInfo userInfo) {
        ClassStageSubject subject = new ClassStageSubject();
        // Copies every property whose name and type match on both sides, including inherited ones;
        // fields with no counterpart are skipped.
        BeanUtils.copyProperties(this, subject);
        // The audit fields are set after the copy so they replace any copied values, such as this
        // object's updateTime.
        subject.setBizId(userInfo.getBizId());
        subject.setCorpId(userInfo.getCorpId());
        subject.setCreateBy(userInfo.getId());
        subject.setUpdateBy(userInfo.getId());
        // The create and update times come from two separate Date objects, so they can differ by a
        // millisecond.
        subject.setCreateTime(new Date());
        subject.setUpdateTime(new Date());
        return subject;
    }
}
