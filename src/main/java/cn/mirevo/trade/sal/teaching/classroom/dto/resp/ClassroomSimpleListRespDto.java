/*
 * Id-and-name pair for the brief classroom list, built from a Classroom entity.
 */
package cn.mirevo.trade.sal.teaching.classroom.dto.resp;

import cn.mirevo.trade.dal.teaching.entity.Classroom;

import lombok.Data;

/**
 * 教室简明列表返回
 */
@Data
public class ClassroomSimpleListRespDto {

    /**
     * 教室编号
     */
    private String id;

    /**
     * 教室名称
     */
    private String name;

    /**
     * The id comes from the entity's num, not from a numeric key, and a null classroom throws
     * NullPointerException.
     */
    public static ClassroomSimpleListRespDto build(Classroom classroom) {
        ClassroomSimpleListRespDto respDto = new ClassroomSimpleListRespDto();
        respDto.setId(classroom.getNum());
        respDto.setName(classroom.getName());
        return respDto;
    }
}
