package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.sal.common.req.PositionDelReqDto;
import cn.mirevo.trade.sal.common.req.PositionImportReqDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewAddDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewListReqDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewModReqDto;
import cn.mirevo.trade.sal.common.req.QueryPositionInterviewByStudentReqDto;
import cn.mirevo.trade.sal.common.resp.PositionImportRespDto;
import cn.mirevo.trade.sal.common.resp.PositionInterviewListRespDto;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 岗位人选安排面试通过信息表
 */
public interface PositionInterviewService {

    /**
     * 新增面试信息，关联推荐单，单个学生
     *
     * @param reqDto
     */
    void add(PositionInterviewAddDto reqDto);

    /**
     * 查看面试信息列表
     *
     * @param reqDto
     * @return
     */
    List<PositionInterviewListRespDto> list(PositionInterviewListReqDto reqDto);

    /**
     * 处理有面试分数的excel
     *
     * @param workbook
     * @param reqDto
     * @return
     */
    PositionImportRespDto handleHasScoreTemplate(Workbook workbook, PositionImportReqDto reqDto);

    /**
     * 处理无面试分数的excel
     *
     * @param workbook
     * @param reqDto
     * @return
     */
    PositionImportRespDto handleNoScoreTemplate(Workbook workbook, PositionImportReqDto reqDto);

    /**
     * 删除面试信息
     *
     * @param reqDto
     */
    void del(PositionDelReqDto reqDto);

    /**
     * 修改面试信息
     *
     * @param reqDto
     */
    void mod(PositionInterviewModReqDto reqDto);

    /**
     * 根据学生查询面试信息
     *
     * @param reqDto
     * @return
     */
    PositionInterviewListRespDto queryInterviewByStudent(QueryPositionInterviewByStudentReqDto reqDto);

    /**
     * 修正排名和分差
     *
     */
    void fixRankAndDiffScore();
}
