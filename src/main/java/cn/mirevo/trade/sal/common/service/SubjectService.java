package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.dto.SimpleSubjectDto;
import cn.mirevo.trade.sal.common.req.IdStatusReqDto;
import cn.mirevo.trade.sal.common.req.SubjectAddReqDto;
import cn.mirevo.trade.sal.common.req.SubjectListReqDto;
import cn.mirevo.trade.sal.common.req.SubjectModReqDto;
import cn.mirevo.trade.sal.common.resp.SubjectRespDto;

import java.util.List;

/**
 * 科目
 *
 */

public interface SubjectService {

    /**
     * 科目分页查询
     * @param reqDto
     * @return
     */
    List<SubjectRespDto> list(SubjectListReqDto reqDto);

    /**
     * 添加科目
     * @param reqDto
     */
    void add(SubjectAddReqDto reqDto);

    /**
     * 修改科目
     * @param reqDto
     */
    void mod(SubjectModReqDto reqDto);

    /**
     * 科目状态操作
     * @param reqDto
     */
    void enableOrDisable(IdStatusReqDto reqDto);

    /**
     * 科目列表
     * @param reqDto
     * @return
     */
    List<SimpleSubjectDto> simpleList(SubjectListReqDto reqDto);
}
