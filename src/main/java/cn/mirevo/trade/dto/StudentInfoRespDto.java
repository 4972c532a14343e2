/*
 * Serializable result of a student create-or-update, echoing id, bizId, corpId, mobile, appId and
 * usage count. It also says through insertOrUpdate which of the two operations happened.
 */
package cn.mirevo.trade.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 学员信息
 */
@Data
public class StudentInfoRespDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private Long bizId;

    private String corpId;

    private String mobile;

    private String appId;

    private Integer usageNum;

    /**
     * 1: 新增，0: 更新
     */
    private Integer insertOrUpdate;
}
