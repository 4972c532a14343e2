package cn.mirevo.trade.sal.teaching.classroom.service;

import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomAddReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomDelReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomListReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomModReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomSimpleListReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomStatusReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.resp.ClassroomListRespDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.resp.ClassroomSimpleListRespDto;

import java.util.List;

/**
 * 教室服务
 */
public interface ClassroomService {

    /**
     * 分页查询教室列表
     * @param reqDto 请求参数
     * @return 结果
     */
    List<ClassroomListRespDto> list(ClassroomListReqDto reqDto);

    /**
     * 新增教室
     * @param reqDto 请求参数
     */
    void add(ClassroomAddReqDto reqDto);

    /**
     * 修改教室
     * @param reqDto 请求参数
     */
    void mod(ClassroomModReqDto reqDto);

    /**
     * 启用/停用教室
     * @param reqDto 请求参数
     */
    void modStatus(ClassroomStatusReqDto reqDto);

    /**
     * 删除教室
     * @param reqDto 请求参数
     */
    void del(ClassroomDelReqDto reqDto);

    /**
     * 查询简明教室列表
     * @param reqDto 请求参数
     * @return 结果
     */
    List<ClassroomSimpleListRespDto> simpleList(ClassroomSimpleListReqDto reqDto);

}
