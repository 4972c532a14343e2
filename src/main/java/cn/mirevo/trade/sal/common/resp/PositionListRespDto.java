/*
 * One row of the position list returned to callers. It combines exam type and period, recruiting
 * details, entry requirements, sale limits, score line, sign-up count and audit fields, with the
 * position id carried as a string.
 */
package cn.mirevo.trade.sal.common.resp;

import java.util.Date;

import lombok.Data;

@Data
public class PositionListRespDto {

    /**
     * 职位编号（num）
     */
    private String id;

    /**
     * examTypeCode has the same name and type as the filter field in PositionListReqDto, so a
     * value from a row can be passed straight back as a filter.
     */
    private String examTypeCode;

    private String examTypeName;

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
     * 最大报名数
     */
    private Integer maxSaleCount;

    /**
     * 最低分数线
     */
    private Long lowestScore;

    /**
     * 备注
     */
    private String remark;

    /**
     * 报名数
     */
    private Integer signUpCount;

    /**
     * Audit fields: the names of the creator and the last updater, and the creation and last
     * update times.
     */
    private String creatorName;

    private String updaterName;

    private Date createTime;

    private Date updateTime;
}
