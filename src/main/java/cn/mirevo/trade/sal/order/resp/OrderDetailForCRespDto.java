/*
 * Response DTO holding one order's details: the course name, schedule and hours, the order number
 * and amounts, the student's personal data, a signing flag and a list of contracts. Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString.
 */
package cn.mirevo.trade.sal.order.resp;

import lombok.Data;

import java.util.Date;
import java.util.List;

@Data
public class OrderDetailForCRespDto {
    private String courseName;
    private Date courseStartTime;
    private Date courseEndTime;
    private Float classHour;
    private String orderNo;
    private Long price;
    private Long discountAmount;
    private Long paidAmount;

    private String studentName;
    private String mobile;
    private String idNo;
    private String address;

    /**
     * An Integer rather than a boolean, so it stays null until it is set.
     */
    private Integer isCanSign;

    private List<ContractRespDto> contracts;
    private Integer usedType;
}
