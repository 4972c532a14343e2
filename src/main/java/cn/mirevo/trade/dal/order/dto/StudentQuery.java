/*
 * Student lookup filters: corpId, student name and mobile.
 */
package cn.mirevo.trade.dal.order.dto;

import lombok.Data;

@Data
public class StudentQuery {
    private String corpId;
    private String studentName;
    private String mobile;
}
