package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.sal.common.req.EntryFormRecruitCodeQueryReqDto;
import cn.mirevo.trade.sal.common.req.EntryFormReqDto;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.common.req.PositionAddReqDto;
import cn.mirevo.trade.sal.common.req.PositionBatchAddReqDto;
import cn.mirevo.trade.sal.common.req.PositionDelReqDto;
import cn.mirevo.trade.sal.common.req.PositionImportReqDto;
import cn.mirevo.trade.sal.common.req.PositionListReqDto;
import cn.mirevo.trade.sal.common.req.PositionModReqDto;
import cn.mirevo.trade.sal.common.req.StudentHistoryPositionReqDto;
import cn.mirevo.trade.sal.common.resp.PositionImportRespDto;
import cn.mirevo.trade.sal.common.resp.PositionListRespDto;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * 岗位信息表
 *
 */
public interface PositionService {

    /**
     * 导入excel表格
     * @param data
     * @param reqDto
     * @return
     */
    PositionImportRespDto importExcel(InputStream data, PositionImportReqDto reqDto);

    /**
     * 修改岗位
     * @param reqDto reqDto
     */
    void mod(PositionModReqDto reqDto);

    /**
     * 添加岗位
     * @param reqDto reqDto
     */
    void add(PositionAddReqDto reqDto);

    /**
     * 分页查询
     * @param reqDto reqDto
     * @return 分页查询
     */
    List<PositionListRespDto> list(PositionListReqDto reqDto);

    /**
     * 根据手机号来查看学生岗位
     * @param reqDto reqDto
     * @return 学生岗位
     */
    PositionListRespDto getPositionByMobile(MobileReqDto reqDto);

    /**
     * 查看学生历史岗位
     * @param reqDto reqDto
     * @return 学生历史岗位
     */
    PositionListRespDto getStudentHistoryPosition(StudentHistoryPositionReqDto reqDto);

    /**
     * 批量添加
     * @param reqDto 批量添加
     */
    void batchAdd(PositionBatchAddReqDto reqDto);

    /**
     * 删除
     * @param reqDto reqDto
     */
    void del(PositionDelReqDto reqDto);

    /**
     * 校验导入的信息的有效性
     * @param reqDto reqDto
     */
    void checkImportReqDto(PositionImportReqDto reqDto);

    /**
     * 获取岗位信息
     * @param id 岗位ID
     * @return 岗位信息
     */
    PositionListRespDto getPositionInfo(Long id);

    /**
     * 获取岗位信息的招聘区域信息
     * @param reqDto 参数
     * @return
     */
    Set<String> getPositionRecruitAreaList(EntryFormReqDto reqDto);

    /**
     * 获取岗位信息的招聘单位信息
     * @param reqDto 参数
     * @return
     */
    Set<String> getPositionRecruitAgencyList(EntryFormReqDto reqDto);

    /**
     * 获取岗位信息的录用单位信息
     * @param reqDto 参数
     * @return
     */
    Set<String> getPositionAgencyList(EntryFormReqDto reqDto);

    /**
     * 获取岗位信息的岗位名称信息
     * @param reqDto 参数
     * @return
     */
    Set<String> getPositionNameList(EntryFormReqDto reqDto);

    /**
     * 获取岗位信息的职位编码信息
     * @param reqDto 参数
     * @return
     */
    Set<String> getRecruitCodeList(EntryFormReqDto reqDto);

    /**
     * 根据职位编码检索岗位信息
     * @param reqDto 参数
     * @return
     */
    PositionListRespDto queryByRecruitCode(EntryFormRecruitCodeQueryReqDto reqDto);

}
