package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.dto.SimpleBizUnitDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.BizUnitAddReqDto;
import cn.mirevo.trade.sal.common.req.BizUnitListReqDto;
import cn.mirevo.trade.sal.common.req.BizUnitModReqDto;
import cn.mirevo.trade.sal.common.req.IdStatusReqDto;
import cn.mirevo.trade.sal.common.resp.BizUnitRespDto;

import java.util.List;

/**
 * 业务单元
 *
 */

public interface BizUnitService {

    /**
     * 初始化业务单元
     *
     * @param reqDto
     */
    void initBizUnits(BizIdAndCorpIdDto reqDto);

    /**
     * 业务单元列表
     *
     * @param reqDto
     * @return
     */
    List<BizUnitRespDto> list(BizUnitListReqDto reqDto);

    /**
     * 添加业务单元
     *
     * @param reqDto
     */
    void add(BizUnitAddReqDto reqDto);

    /**
     * 修改业务单元
     *
     * @param reqDto
     */
    void mod(BizUnitModReqDto reqDto);

    /**
     * 业务单元状态操作
     *
     * @param reqDto
     */
    void enableOrDisable(IdStatusReqDto reqDto);

    /**
     * 列表
     * @param reqDto
     * @return
     */
    List<SimpleBizUnitDto> simpleList(BizUnitListReqDto reqDto);
}
