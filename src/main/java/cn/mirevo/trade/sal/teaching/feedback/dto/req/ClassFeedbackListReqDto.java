/*
 * Query request for listing class feedback. validate() enforces paging fields only when isPage is
 * true. toQueryParam copies matching filters onto a ClassFeedbackQueryParam, adds the user's corp
 * id, and decides whether class data must be joined.
 */
package cn.mirevo.trade.sal.teaching.feedback.dto.req;

import cn.mirevo.trade.dal.teaching.dto.ClassFeedbackQueryParam;

import com.google.common.base.Preconditions;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

/**
 * @Description 课程反馈查询请求参数对象
 **/
@Data
public class ClassFeedbackListReqDto {

  /**
   * 班级编码
   */
  private String classCode;

  /**
   * 班级名称
   */
  private String className;

  /**
   * 班级老师
   */
  private Long teacherId;

  /**
   * 开课日期开始时间
   */
  private Date startDateBegin;

  /**
   * 开课日期结束时间
   */
  private Date startDateEnd;

  /**
   * 结课日期开始时间
   */
  private Date endDateBegin;

  /**
   * 结课日期结束时间
   */
  private Date endDateEnd;

  /**
   * 审批状态
   */
  private Integer approveStatus;

  /**
   * 分页对象
   */
  private PageDto pageDto;

  /**
   * 是否分页
   */
  private boolean isPage = true;

  public void validate() {
    // isPage defaults to true, so callers must send pageNum and pageSize unless they explicitly
    // turn paging off. When it is false, pageDto may be null.
    if (isPage) {
      Preconditions.checkArgument(pageDto != null, "分页对象不能为空");
      Preconditions.checkArgument(pageDto.getPageSize() != null, "分页大小不能为空");
      Preconditions.checkArgument(pageDto.getPageNum() != null, "分页页码不能为空");
    }
  }

  public ClassFeedbackQueryParam toQueryParam(CurrentUserInfo userInfo) {
    ClassFeedbackQueryParam param = new ClassFeedbackQueryParam();
    BeanUtils.copyProperties(this, param);
    // The tenant filter always comes from the logged-in user, not from the request.
    param.setCorpId(userInfo.getCorpId());
    // The join is needed only for class code or name filters. For example, className "A" with a
    // blank code gives true. With a single argument, isNoneBlank behaves like isNotBlank.
    param.setJoinClassInfo(StringUtils.isNoneBlank(classCode) || StringUtils.isNotBlank(className));
    return param;
  }
}
