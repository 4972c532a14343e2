/*
 * Wraps a list of locks and carries no paging fields of its own.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import java.util.List;

import lombok.Data;

/**
 * 锁列表(分页)
 */
@Data
public class LockListResp {

    private List<LockDto> list;
}
