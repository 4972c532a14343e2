/*
 * Declares the student-information calls offered to other services. Callers can find a student in
 * a biz by openId, official openId or unionId, unbind by corp and mobile, insert or update a
 * student, and map between student ids and their numbers.
 */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StudentInfoReqDto;
import cn.mirevo.trade.dto.StudentInfoRespDto;
import cn.mirevo.trade.dto.StudentQueryReq;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 学员信息（对外服务）
 */
public interface TradeStudentService {

    StudentInfoRespDto getStudentInfoByOpenId(Long bizId, String openId);

    StudentInfoRespDto getStudentInfoByOfficialOpenId(Long bizId, String officialOpenId);

    StudentInfoRespDto getStudentInfoByUnionId(Long bizId, String unionId);

    void unbindByMobile(String corpId, String mobile);

    StudentInfoRespDto insertOrUpdateStudentInfo(StudentInfoReqDto req);

    List<StuInfoDto> getStuInfoByIds(List<Long> ids);

    Map<Long, String> getNumById(List<Long> ids);

    Map<String, Long> getIdByNum(List<String> nums);

    List<Long> queryStudentInfo(StudentQueryReq req);

    Set<Long> getStudentIds(Long bizId, String query);
}
