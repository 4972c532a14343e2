/*
 * Request body for submitting class feedback. validate() checks and normalizes the text fields,
 * requires at least one image and at least one stage, and delegates each stage to its own
 * validate(). toClassFeedback then copies matching properties onto a ClassFeedback entity and
 * fills in tenant, class, image and audit fields.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import cn.mirevo.trade.dal.teaching.entity.ClassFeedback;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * @Description 课程反馈请求参数对象
 **/
@Data
public class ClassFeedbackAddReqDto {

  /**
   * 班级编码
   */
  private String classCode;

  /**
   * 退班原因
   */
  private String quitReason;

  /**
   * 意见与建议
   */
  private String advice;

  /**
   * 备注
   */
  private String remark;

  /**
   * 课程反馈图片相关
   */
  private ClassFeedbackImageDto classFeedbackImageDto;

  /**
   * 课程反馈阶段列表
   */
  private List<ClassFeedbackStageDto> classFeedbackStageDtoList;


  /**
   * Call this before toClassFeedback. Blank quitReason and advice become empty strings, so the
   * copied values are never null, but a blank remark is left as given.
   */
  public void validate() {
    Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
    if (StringUtils.isNotBlank(quitReason)) {
      // The limit counts Java chars, so a 1025-character reason fails while 1024 passes.
      Preconditions.checkArgument(quitReason.length() <= 1024, "退班原因不合法");
    } else {
      this.quitReason = "";
    }
    if (StringUtils.isNotBlank(advice)) {
      Preconditions.checkArgument(advice.length() <= 1024, "意见与建议不合法");
    } else {
      this.advice = "";
    }
    if (StringUtils.isNotBlank(remark)) {
      Preconditions.checkArgument(remark.length() <= 1024, "备注不合法");
    }
    // An image DTO with an empty image list fails the same way as a missing one.
    Preconditions.checkArgument(classFeedbackImageDto != null &&
        CollectionUtils.isNotEmpty(classFeedbackImageDto.getImages()), "图片上传不能为空");
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(classFeedbackStageDtoList),
        "反馈阶段列表不能为空");
    // Stages are checked in list order, and the first invalid one throws before later stages are
    // checked.
    for (ClassFeedbackStageDto stageDto : classFeedbackStageDtoList) {
      stageDto.validate();
    }
  }

  public ClassFeedback toClassFeedback(CurrentUserInfo userInfo, Long classId, String images) {
    ClassFeedback feedback = new ClassFeedback();
    // This copies only properties whose names and types match on both classes. The images value
    // set below replaces any copied value with the string the caller prepared.
    BeanUtils.copyProperties(this, feedback);
    feedback.setBizId(userInfo.getBizId());
    feedback.setCorpId(userInfo.getCorpId());
    feedback.setClassId(classId);
    feedback.setImages(images);
    feedback.setCreateBy(userInfo.getId());
    feedback.setCreateTime(new Date());
    feedback.setUpdateBy(userInfo.getId());
    feedback.setUpdateTime(new Date());
    return feedback;
  }
}
