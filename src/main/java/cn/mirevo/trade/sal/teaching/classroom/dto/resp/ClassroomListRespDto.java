/*
 * One classroom row for the list view, with location, pricing, contact, status and the linked
 * branch school.
 */
package cn.mirevo.trade.sal.teaching.classroom.dto.resp;

import java.math.BigDecimal;

import lombok.Data;

/**
 * 教室列表返回
 */
@Data
public class ClassroomListRespDto {

    /**
     * 教室编号
     */
    private String id;

    private String name;

    private String address;

    private Integer maxSeatCount;

    private String provider;

    private Long totalPrice;

    private Long dayPrice;

    private Long nightPrice;

    private String contactName;

    private String contactMobile;

    private String remark;

    /**
     * Longitude and latitude use BigDecimal, so decimal values stay exact instead of passing
     * through double rounding.
     */
    private BigDecimal longitude;

    private BigDecimal latitude;

    private Integer status;

    /**
     * Text form of the status, carried next to the numeric code.
     */
    private String statusDesc;

    /**
     * 关联的学部
     */
    private Long branchSchoolId;

    private String branchSchoolName;
}
