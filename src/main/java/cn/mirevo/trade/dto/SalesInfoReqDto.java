/*
 * Serializable request holding a class id and a student id, with Lombok-generated accessors and
 * equality.
 */
package cn.mirevo.trade.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class SalesInfoReqDto implements Serializable {

    /**
     * class id
     */
    private Long classId;
    /**
     * student id
     */
    private Long stuId;

}
