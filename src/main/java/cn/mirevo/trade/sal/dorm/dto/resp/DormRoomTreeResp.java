/*
 * Response node for a room tree: each instance describes one room by block, floor and room number,
 * and nests that room's beds as a list of RoomBedDto entries.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;

import java.util.List;

@Data
public class DormRoomTreeResp {

    /**
     * 楼栋号
     */
    private Integer block;

    /**
     * 楼层
     */
    private Integer floor;

    /**
     * 房间ID
     */
    private Long roomId;

    /**
     * 房间号
     */
    private String roomNo;

    /**
     * 房间状态
     */
    private Integer status;

    /**
     * 房间性别
     */
    private Integer gender;

    /**
     * 居住人员类型
     */
    private Integer residentType;
    /**
     * 房间下的床位
     */
    private List<RoomBedDto> roomBeds;

    /**
     * One bed inside the enclosing room. dormStudentId and studentName name the student placed on
     * it, and nothing here ties them to the bed's status value.
     */
    @Data
    public static class RoomBedDto {
        /**
         * 床位ID
         */
        private Long bedId;

        /**
         * 床位号
         */
        private String bedNo;

        /**
         * 状态
         */

        private Integer status;

        /**
         * 住宿学生ID
         */
        private Long dormStudentId;

        /**
         * 住宿学生姓名
         */
        private String studentName;
    }
}
