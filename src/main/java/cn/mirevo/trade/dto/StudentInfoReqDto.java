/*
 * Serializable request to create or update a student, identified by bizId, corpId and mobile. It
 * carries two separate openIds, for the official account and the mini program, plus unionId, appId
 * and a usage count.
 */
package cn.mirevo.trade.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 新增或更新学员信息
 */
@Data
public class StudentInfoReqDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String corpId;

    private String mobile;

    /**
     * 公众号 openId
     */
    private String officialOpenId;

    /**
     * 小程序 openId
     */
    private String openId;

    private String unionId;

    private String appId;

    private Integer usageNum;
}
