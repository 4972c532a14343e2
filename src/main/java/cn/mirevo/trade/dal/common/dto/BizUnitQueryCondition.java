/*
 * Lombok @Data filter holder for bizUnit queries, with offset/limit paging and a bizUnitCodes
 * collection for matching several codes.
 */
package cn.mirevo.trade.dal.common.dto;

import java.util.Collection;

import lombok.Data;

@Data
public class BizUnitQueryCondition {
    private String corpId;
    private String bizUnitName;
    private String bizUnitCode;
    private Integer status;
    private Integer offset;
    private Integer limit;
    private Collection<String> bizUnitCodes;
}
