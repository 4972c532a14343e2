/*
 * Serializable response carrying a page of class list entries together with the paging info that
 * describes it.
 */
package cn.mirevo.trade.dto;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class TradeListResp implements Serializable {
    /**
     * 班级列表
     */
    private List<ClassListResp> list;

    /**
     * 分页信息
     */
    private PageDto pageDto;
}
