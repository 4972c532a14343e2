/*
 * Serializable student record carrying identity (id, num), contact (mobile, unionId), appId, usage
 * count and gender; Lombok @Data generates accessors, equals and hashCode.
 */
package cn.mirevo.trade.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * 学员信息
 */
@Data
public class StuInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String mobile;

    private String unionId;

    private String num;

    private String appId;

    private Integer usageNum;

    private Integer gender;
}
