/*
 * Serializable filter for listing dorm beds by room number, bed number and status, with paging
 * passed in a PageDto.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;

@Data
public class DormBedListReq implements Serializable {
    /**
     * 房间号
     */
    private String roomNo;

    /**
     * 床号
     */
    private String bedNo;

    /**
     * 状态
     */
    private Integer status;

    /**
     * 分页参数
     */
    private PageDto pageDto;
}
