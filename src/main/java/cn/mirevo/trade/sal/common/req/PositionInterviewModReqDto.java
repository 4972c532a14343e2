/*
 * Edit request for an existing interview-position record. validate() requires an id, turns null
 * text into "" and a null count into 0, then enforces length and range limits. updatePosition then
 * copies the request onto the loaded entity and records who changed it and when. Calling validate
 * first means the defaulted fields are copied as "" or 0 rather than null.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.dal.common.entity.PositionInterview;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;

@Data
public class PositionInterviewModReqDto {
    /**
     * 唯一标识
     */
    private String id;
    /**
     * 机构
     */
    private String agency;
    /**
     * 招录机关
     */
    private String recruitAgency;
    /**
     * 职位名称
     */
    private String positionName;
    /**
     * 招录人数
     */
    private Integer recruitCount;
    /**
     * 考生姓名
     */
    private String candidateName;
    /**
     * 笔试成绩
     */
    private Long writtenScore;
    /**
     * 进面最低成绩
     */
    private Long lowestScore;
    /**
     * 考试排名
     */
    private Integer examRank;
    /**
     * 备注
     */
    private String remark;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "唯一标识不能为空");
        // The defaults are applied before the length checks so that length() is never called on
        // null. Unlike PositionInterviewDto, whitespace-only text is kept as it is.
        this.agency = Optional.ofNullable(this.agency).orElse("");
        this.recruitAgency = Optional.ofNullable(this.recruitAgency).orElse("");
        this.positionName = Optional.ofNullable(this.positionName).orElse("");
        this.recruitCount = Optional.ofNullable(this.recruitCount).orElse(0);
        this.candidateName = Optional.ofNullable(this.candidateName).orElse("");
        this.remark = Optional.ofNullable(this.remark).orElse("");
        Preconditions.checkArgument(this.agency.length()<=256,"机构不合法");
        Preconditions.checkArgument(this.recruitAgency.length()<=256,"招录机关不合法");
        Preconditions.checkArgument(this.positionName.length()<=256,"职位名称不合法");
        // A missing count has already become 0 at this point, so it passes. Only an explicit
        // negative value fails.
        Preconditions.checkArgument(this.recruitCount>=0,"招录人数不合法");
        Preconditions.checkArgument(this.candidateName.length()<=256,"考生姓名不合法");
        Preconditions.checkArgument(this.remark.length()<=256,"备注不合法");
    }

    /**
     * 用当前请求的属性更新已存在的记录，并记录更新人和更新时间
     * @param existPosition 数据库中已存在的记录
     */
    public void updatePosition(PositionInterview existPosition,
            CurrentUserInfo currentUserInfo) {
        // Spring's copyProperties copies same-named readable and writable properties, null values
        // included. So a null writtenScore, lowestScore or examRank, which validate does not
        // default, overwrites the stored value.
        BeanUtils.copyProperties(this, existPosition);
        existPosition.setUpdateBy(currentUserInfo.getId());
        existPosition.setUpdateTime(new Date());
    }
}
