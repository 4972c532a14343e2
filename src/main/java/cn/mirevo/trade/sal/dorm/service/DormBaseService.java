/*
 * Declares a single operation that lists dorm base records as response DTOs.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.sal.dorm.dto.resp.DormBaseRespDto;

import java.util.List;

public interface DormBaseService {

    List<DormBaseRespDto> list();

}
