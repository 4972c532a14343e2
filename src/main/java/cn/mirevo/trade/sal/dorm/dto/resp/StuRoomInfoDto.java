/*
 * Plain Lombok data holder grouping room location, deposit state, stay dates, lock values and
 * counts, with no logic of its own.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class StuRoomInfoDto {
    private Long dormStudentId;
    private Integer block;
    private Integer floor;
    private Long roomId;
    private String roomNo;
    private Integer depositStatus;
    /**
     * Text form of depositStatus; nothing in this class keeps the two in step.
     */
    private String depositStatusDesc;
    private Date checkInDate;
    private Date checkOutDate;
    private String lockPwd;
    private String lockData;
    private Integer checkoutTaskStatus;
    /**
     * 居住类型  0/1/2：组团留宿群租/住宿生寄宿/体验（转正式申请中）
     */
    private Integer residentType;
    private Boolean hasOrder;
    private Integer bedCount;
}
