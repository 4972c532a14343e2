/*
 * Response row for one product type. It carries the numeric status together with its text
 * description and whether the type is built into the system.
 */
package cn.mirevo.trade.sal.common.resp;

import java.util.Date;

import lombok.Data;

@Data
public class ProductTypeRespDto {

    private Long id;

    /**
     * 产品类型名称
     */
    private String productTypeName;

    /**
     * 产品类型编码
     */
    private String productTypeCode;

    /**
     * 状态
     */
    private Integer status;

    /**
     * Text form of status, set separately from the numeric code.
     */
    private String statusDesc;

    /**
     * 是否系统内置
     */
    private Integer isSystem;

    private String remark;

    private Date createTime;

    private Date updateTime;

    private String creatorName;

    private String updaterName;
}
