/*
 * Lombok @Data filter holder for exam type queries; its boxed fields stay null when unset, and
 * offset/limit carry paging.
 */
package cn.mirevo.trade.dal.common.dto;

import java.util.Set;

import lombok.Data;

@Data
public class ExamTypeQueryCondition {
    private Set<String> bizUnitCodes;
    private String examTypeName;
    private String examTypeCode;
    private String corpId;
    private Integer offset;
    private Integer limit;
    private Integer status;
}
