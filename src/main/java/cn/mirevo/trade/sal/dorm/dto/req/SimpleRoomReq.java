package cn.mirevo.trade.sal.dorm.dto.req;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 描述：
 * 获取简洁房间列表请求
 *
 */
@Data
public class SimpleRoomReq {

    /**
     * 宿舍号
     */
    private String roomNo;

    /**
     * 分页信息
     */
    private PageDto pageDto;
}
