/*
 * Request body for saving a class feedback draft. validate() requires a non-blank class code and
 * draft text. toDraft then builds a ClassFeedbackDraft from the draft JSON, a class id supplied by
 * the caller, and the current user's biz and corp ids.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import cn.mirevo.trade.dal.teaching.entity.ClassFeedbackDraft;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 课程反馈草稿修改请求参数对象
 **/
@Data
public class ClassDraftModReqDto {

  /**
   * 班级编码
   */
  private String classCode;

  /**
   * 草稿内容，json格式
   */
  private String draft;


  public void validate() {
    // Guava Preconditions throws IllegalArgumentException carrying the given message, so the first
    // blank field stops validation.
    Preconditions.checkArgument(StringUtils.isNotBlank(classCode), "班级编码不能为空");
    Preconditions.checkArgument(StringUtils.isNotBlank(draft), "草稿不能为空");
  }

  /**
   * classId is not looked up from classCode here. Each audit timestamp gets its own new Date, so
   * create and update times may differ by a millisecond.
   */
  public ClassFeedbackDraft toDraft(CurrentUserInfo userInfo, Long classId) {
    ClassFeedbackDraft feedbackDraft = new ClassFeedbackDraft();
    feedbackDraft.setDraftJson(draft);
    feedbackDraft.setClassId(classId);
    feedbackDraft.setBizId(userInfo.getBizId());
    feedbackDraft.setCorpId(userInfo.getCorpId());
    feedbackDraft.setCreateBy(userInfo.getId());
    feedbackDraft.setCreateTime(new Date());
    feedbackDraft.setUpdateBy(userInfo.getId());
    feedbackDraft.setUpdateTime(new Date());
    return feedbackDraft;
  }
}
