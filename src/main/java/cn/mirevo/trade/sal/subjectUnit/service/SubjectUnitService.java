/*
 * Declares the service contract for subject units. Three write operations (add, mod, del) each
 * take a request DTO and return nothing. Five read operations return response DTOs in several
 * shapes: a list from list criteria, a detail list from a request, one detail by unit id, details
 * for a collection of unit ids, and stage records for a course limited to given unit ids.
 */
package cn.mirevo.trade.sal.subjectUnit.service;

import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitAddReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitDelReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitDetailReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitListReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitModReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitDetailRespDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitListRespDto;

import java.util.Collection;
import java.util.List;

/**
 * Only detailById returns a single DTO. detailByIds and detailForStages accept any Collection, so
 * callers can pass a List or a Set of ids. detailForStages also takes a course id alongside the
 * unit ids.
 */
public interface SubjectUnitService {
    /**
     * 单元添加
     * @param addReqDto
     */
    void add(SubjectUnitAddReqDto addReqDto);

    /**
     * 单元修改
     * @param modReqDto
     */
    void mod(SubjectUnitModReqDto modReqDto);

    /**
     * 单元删除
     * @param delReqDto
     */
    void del(SubjectUnitDelReqDto delReqDto);

    /**
     * 单元列表查询
     * @param listReqDto
     */
    List<SubjectUnitListRespDto> list(SubjectUnitListReqDto listReqDto);

    /**
     * 单元明细查询
     * @param detailReqDto
     * @return
     */
    List<SubjectUnitDetailRespDto> detail(SubjectUnitDetailReqDto detailReqDto);

    /**
     * 单元明细查询(根据unitId)
     * @param unitId
     * @return
     */
    SubjectUnitDetailRespDto detailById(Long unitId);

    /**
     * 单元批量查询(根据unitIds)
     * @param unitIds
     * @return
     */
    List<SubjectUnitDetailRespDto> detailByIds(Collection<Long> unitIds);

    /**
     * 单元批量查询(根据unitIds)
     * @param courseId
     * @param unitIds
     * @return
     */
    List<SubjectUnitStageDto> detailForStages(Long courseId, Collection<Long> unitIds);
}
