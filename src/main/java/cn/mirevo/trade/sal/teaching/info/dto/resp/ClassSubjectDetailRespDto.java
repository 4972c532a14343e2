/*
 * Pairs one class code with its subject unit stage list; Lombok @Data generates the accessors.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;

import lombok.Data;

import java.util.List;

@Data
public class ClassSubjectDetailRespDto {
    private String classCode;
    // 科目信息
    private List<SubjectUnitStageDto> subjectUnitStageList;
}
