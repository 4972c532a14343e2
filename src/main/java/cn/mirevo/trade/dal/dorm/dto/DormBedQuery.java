package cn.mirevo.trade.dal.dorm.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * <p>
 * 床位查询条件
 * </p>
 */
@Data
public class DormBedQuery {

    /** 商户ID */
    private Long bizId;

    /** 房间编号 */
    private String roomNo;

    /** 床位编号 */
    private String bedNo;

    /** 床位状态 */
    private Integer status;

    /** 分页对象 */
    private PageDto pageDto;
}
