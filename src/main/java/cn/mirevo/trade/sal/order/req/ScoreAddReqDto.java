/*
 * Extends the score-judgement request with a score, one attachment and an exam-type text, and
 * builds an OrderCourseScore from them. Calling validateParam before toEntity makes the copied
 * attachment-1 values empty strings instead of null.
 */
package cn.mirevo.trade.sal.order.req;

import cn.mirevo.trade.dal.order.entity.OrderCourseScore;

import com.kuaike.scrm.common.dto.CurrentUserInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
@ApiModel("成绩录入请求")
public class ScoreAddReqDto extends ScoreJudgeRuleReqDto {

    private Long scoreId;
    /**
     * 分数
     */
    @ApiModelProperty(value = "分数")
    private BigDecimal examScore;
    /**
     * 附件1地址
     */
    @ApiModelProperty(value = "附件1地址")
    private String attachment1Url;
    /**
     * 附件1名称
     */
    @ApiModelProperty(value = "附件1名称")
    private String attachment1Name;

    /**
     * The parent checks run first, so a missing order number or pass flag fails before anything is
     * changed.
     */
    @Override
    public void validateParam() {
        super.validateParam();
        attachment1Url = Optional.ofNullable(attachment1Url).orElse("");
        attachment1Name = Optional.ofNullable(attachment1Name).orElse("");
    }

    private String examTypeText;

    public OrderCourseScore toEntity(CurrentUserInfo userInfo) {
        OrderCourseScore entity = new OrderCourseScore();
        // A single timestamp makes createTime and updateTime equal.
        Date now = new Date();
        // Copying comes before the explicit setters, so the tenant ids, cleared attachment slots
        // and audit fields below replace any copied value of the same name.
        BeanUtils.copyProperties(this, entity);
        entity.setBizId(userInfo.getBizId());
        entity.setCorpId(userInfo.getCorpId());
        entity.setAttachment2Url("");
        entity.setAttachment2Name("");
        entity.setAttachment3Url("");
        entity.setExamTypeText("");
        entity.setAttachment3Name("");
        entity.setApproveNo("");
        // A new score starts with approval status 0 and an empty approval number.
        entity.setApproveStatus(0);
        entity.setCreateBy(userInfo.getId());
        entity.setCreateTime(now);
        entity.setUpdateBy(userInfo.getId());
        entity.setUpdateTime(now);
        return entity;
    }

}
