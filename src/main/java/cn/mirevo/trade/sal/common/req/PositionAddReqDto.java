/*
 * Request body for creating or editing a single position. validate() checks the required fields
 * and length limits, and fills in defaults for the optional agency, area, rate and remark. After
 * that, toPosition builds a new Position entity, while updatePosition overwrites an existing one.
 * Both methods copy same-named properties with Spring BeanUtils and set maxSaleCount to
 * recruitCount times recruitRate. validate() must run first, because a null recruitCount or
 * recruitRate would throw on unboxing in that multiplication.
 */
package cn.mirevo.trade.sal.common.req;

import cn.mirevo.trade.dal.common.entity.Position;

import com.google.common.base.Preconditions;
import com.kuaike.scrm.common.dto.CurrentUserInfo;

import java.util.Date;
import java.util.Optional;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.BeanUtils;

@Data
public class PositionAddReqDto {

    private String examTypeCode;

    private String examPeriod;

    /**
     * 机构
     */
    private String agency;

    /**
     * 招录机构
     */
    private String recruitAgency;

    /**
     * 职位名称
     */
    private String positionName;

    /**
     * 招录代码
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
     * 最低分数线
     */
    private Long lowestScore;

    /**
     * 备注
     */
    private String remark;

    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(examTypeCode), "考试类型唯一标识不能为空");
        // Each failed check throws IllegalArgumentException carrying the given message, so the
        // first invalid field stops validation.
        Preconditions.checkArgument(StringUtils.isNotBlank(examPeriod) && examPeriod.length() <= 32, "考试周期不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(positionName) && positionName.length() <= 256, "职位名称不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(recruitCode) && recruitCode.length() <= 256, "招录代码不合法");
        // Zero recruits is accepted; null is rejected here so the multiplications below can unbox
        // it.
        Preconditions.checkArgument(recruitCount != null && recruitCount >= 0, "招录人数不合法");

        // Null optional values become an empty string, or 1 for recruitRate, so the length checks
        // below never see null and the entity receives non-null values; blank strings are kept as
        // given.
        agency = Optional.ofNullable(agency).orElse(StringUtils.EMPTY);
        recruitAgency = Optional.ofNullable(recruitAgency).orElse(StringUtils.EMPTY);
        recruitArea = Optional.ofNullable(recruitArea).orElse(StringUtils.EMPTY);
        recruitRate = Optional.ofNullable(recruitRate).orElse(NumberUtils.INTEGER_ONE);
        remark = Optional.ofNullable(remark).orElse(StringUtils.EMPTY);

        Preconditions.checkArgument(agency.length() <= 256, "机构不合法");
        Preconditions.checkArgument(recruitAgency.length() <= 256, "招录机关不合法");
        Preconditions.checkArgument(recruitArea.length() <= 128, "招录地区不合法");
        // Only matters for a value the client actually sent, since the default of 1 always passes.
        Preconditions.checkArgument(recruitRate >= 1, "报名招录比不合法");
        Preconditions.checkArgument(remark.length() <= 256, "备注不合法");
    }

    public Position toPosition(CurrentUserInfo userInfo, String num) {
        Position position = new Position();
        // Copies each DTO property whose name matches a writable Position property, including null
        // ones such as an absent education or lowestScore.
        BeanUtils.copyProperties(this, position);
        // For example, recruitCount 3 and recruitRate 5 give maxSaleCount 15; recruitCount 0 gives
        // 0.
        final Integer maxSaleCount = recruitCount * recruitRate;
        position.setMaxSaleCount(maxSaleCount);
        // num comes from the caller; this DTO does not generate it.
        position.setNum(num);
        position.setBizId(userInfo.getBizId());
        position.setCorpId(userInfo.getCorpId());
        position.setCreateBy(userInfo.getId());
        // Creation and update timestamps come from separate Date instances taken moments apart.
        position.setCreateTime(new Date());
        position.setUpdateBy(userInfo.getId());
        position.setUpdateTime(new Date());
        position.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return position;
    }

    public void updatePosition(Position position, CurrentUserInfo userInfo) {
        // The DTO has no num, bizId, corpId or create fields, so those keep the entity's stored
        // values while every matching field is overwritten.
        BeanUtils.copyProperties(this, position);
        // Recomputed because recruitCount or recruitRate may have changed in this request.
        final Integer maxSaleCount = recruitCount * recruitRate;
        position.setMaxSaleCount(maxSaleCount);
        position.setUpdateBy(userInfo.getId());
        position.setUpdateTime(new Date());
    }
}
