package cn.mirevo.trade.sal.teaching.teacher.service;

import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherAddReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherDelReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherListReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherModReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.resp.TeacherListRespDto;

import java.util.List;

/**
 * 教师
 */
public interface TeacherService {

    /**
     * 新建
     * @param reqDto
     */
    void add(TeacherAddReqDto reqDto);

    /**
     * 修改
     * @param reqDto
     */
    void mod(TeacherModReqDto reqDto);

    /**
     * 删除
     * @param reqDto
     */
    void del(TeacherDelReqDto reqDto);

    /**
     * 列表
     * @param reqDto
     * @return
     */
    List<TeacherListRespDto> list(TeacherListReqDto reqDto);
}
