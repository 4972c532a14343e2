/*
 * Income report filters: corp, order number, student name, protocol code, a startTime to endTime
 * range, offset and limit paging, and a set of business unit codes.
 */
package cn.mirevo.trade.dal.order.dto;

import java.util.Date;
import java.util.Set;

import lombok.Data;

@Data
public class IncomeReportQuery {
    private String corpId;
    private String orderNo;
    private String studentName;
    private String protocolCode;
    private Date startTime;
    private Date endTime;
    private Integer offset;
    private Integer limit;
    private Set<String> bizUnitCodes;
}
