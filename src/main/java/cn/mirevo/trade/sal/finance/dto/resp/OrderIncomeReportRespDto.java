/*
 * Carries one row of the order income report; Lombok @Data generates accessors, equals, hashCode
 * and toString for every field.
 */
package cn.mirevo.trade.sal.finance.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * 订单收入统计——执行报表DTO
 */
@Data
public class OrderIncomeReportRespDto {

    private String orderNo;

    private String studentName;

    private String protocolCode;

    private String protocolName;

    /**
     * Tuition and extra fee are kept as separate boxed Longs, so either may be null.
     */
    private Long carriedTuitionFee;
    private Long carriedExtraFee;

    private String salesName;

    private String salesBranchSchoolName;

    private String entryBranchSchoolName;

    private String performanceSchoolName;

    private Date carryTime;

    private String remark;

}
