package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.dto.SimpleExamTypeDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.req.ExamTypeAddReqDto;
import cn.mirevo.trade.sal.common.req.ExamTypeListReqDto;
import cn.mirevo.trade.sal.common.req.ExamTypeModReqDto;
import cn.mirevo.trade.sal.common.req.IdStatusReqDto;
import cn.mirevo.trade.sal.common.resp.ExamTypeRespDto;

import java.util.List;

/**
 * 自定义考试类型
 */
public interface ExamTypeService {
    /**
     * 初始化考试类型
     * @param reqDto
     */
    void initExamType(BizIdAndCorpIdDto reqDto);

    /**
     * 考试类型列表
     * @param reqDto
     * @return
     */
    List<ExamTypeRespDto> list(ExamTypeListReqDto reqDto);

    /**
     * 考试类型列表(不分页)
     * @param reqDto
     * @return
     */
    List<SimpleExamTypeDto> simpleList(ExamTypeListReqDto reqDto);

    /**
     * 添加考试类型
     * @param reqDto
     */
    void add(ExamTypeAddReqDto reqDto);

    /**
     * 编辑考试类型
     * @param reqDto
     */
    void mod(ExamTypeModReqDto reqDto);

    /**
     * 状态变更
     * @param reqDto
     */
    void enableOrDisable(IdStatusReqDto reqDto);
}
