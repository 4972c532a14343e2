/*
 * Checks and normalizes one position's input fields in validate(), then maps them onto a Position
 * entity: toPosition builds a new one and updatePosition fills an existing one. Both derive the
 * maximum sale count as recruit count times recruit rate, so validate() must run first to reject a
 * missing count and default a missing rate.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.dal.common.entity.Position;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

/**
 * @Description : 职位信息入参
 */
@Data
public class PositionInfoDto {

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
     * 职位代码
     */
    private String recruitCode;
    /**
     * 招录地区
     */
    private String recruitArea;
    /**
     * 招录人数
     */
    private Integer recruitCount;
    /**
     * 学历要求
     */
    private String education;
    /**
     * 学位要求
     */
    private String degree;
    /**
     * 专业要求
     */
    private String major;
    /**
     * 政治面貌
     */
    private String politicalStatus;
    /**
     * 报名招录比
     */
    private Integer recruitRate;
    /**
     * 最低分数
     */
    private Long lowestScore;
    /**
     * 备注
     */
    private String remark;

    /**
     * Each failed check throws IllegalArgumentException with its message; blank optional agency,
     * recruiting agency and area become empty strings.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(positionName) && positionName.length() <= 256, "职位名称不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(recruitCode) && recruitCode.length() <= 256, "招录代码不合法");
        Preconditions.checkArgument(recruitCount != null && recruitCount >= 0, "招录人数不合法");
        if (StringUtils.isNotBlank(agency)) {
            Preconditions.checkArgument(agency.length() <= 256, "机构不合法");
        } else {
            agency = "";
        }
        if (StringUtils.isNotBlank(recruitAgency)) {
            Preconditions.checkArgument(recruitAgency.length() <= 256, "招录机关不合法");
        } else {
            recruitAgency = "";
        }
        if (StringUtils.isNotBlank(recruitArea)) {
            Preconditions.checkArgument(recruitArea.length() <= 128, "招录地区不合法");
        } else {
            recruitArea = "";
        }
        // A given rate must be positive; a null rate becomes 1, so the maximum sale count then
        // equals the recruit count.
        if (recruitRate != null) {
            Preconditions.checkArgument(recruitRate > NumberUtils.INTEGER_ZERO, "报名招录比不合法");
        } else {
            recruitRate = NumberUtils.INTEGER_ONE;
        }
        // Unlike the other optional texts, a blank remark is left unchanged rather than set to an
        // empty string.
        if (StringUtils.isNotBlank(remark)) {
            Preconditions.checkArgument(remark.length() <= 256, "备注不合法");
        }
    }

    public Position toPosition(String examTypeCode, String examPeriod, String num, CurrentUserInfo userInfo) {
        Position position = new Position();
        position.setExamTypeCode(examTypeCode);
        position.setExamPeriod(examPeriod);
        // Spring copies each property that both beans share by name and type onto the entity.
        BeanUtils.copyProperties(this, position);
        // For example, 3 recruits at a rate of 5 give a maximum sale count of 15.
        Integer maxSaleCount = recruitCount * recruitRate;
        position.setMaxSaleCount(maxSaleCount);
        position.setNum(num);
        position.setBizId(userInfo.getBizId());
        position.setCorpId(userInfo.getCorpId());
        position.setCreateBy(userInfo.getId());
        position.setCreateTime(new Date());
        position.setUpdateBy(userInfo.getId());
        position.setUpdateTime(new Date());
        position.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return position;
    }

    public void updatePosition(Position exposition, CurrentUserInfo userInfo) {
        // Creation audit fields are not touched here; only the updater and update time are
        // refreshed.
        BeanUtils.copyProperties(this, exposition);
        Integer maxSaleCount = recruitCount * recruitRate;
        exposition.setMaxSaleCount(maxSaleCount);
        exposition.setUpdateBy(userInfo.getId());
        exposition.setUpdateTime(new Date());
    }

}
