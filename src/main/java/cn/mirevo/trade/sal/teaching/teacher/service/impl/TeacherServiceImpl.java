/*
 * Creates, updates, deletes and lists teachers, each scoped to the logged-in user's corpId. Every
 * method runs baseValidate before the request's own validate, so a missing login fails before
 * input checks. Update and delete first load the teacher by corpId and num and reject unknown ones
 * with a BusinessException. List copies the request into a query parameter, then fetches rows and
 * a total count.
 */
package cn.mirevo.trade.sal.teaching.teacher.service.impl;

import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.teaching.dto.TeacherListQueryParam;
import cn.mirevo.trade.dal.teaching.entity.Teacher;
import cn.mirevo.trade.dal.teaching.mapper.TeacherMapper;
import cn.mirevo.trade.sal.teaching.teacher.service.TeacherService;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherAddReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherDelReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherListReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.req.TeacherModReqDto;
import cn.mirevo.trade.sal.teaching.teacher.service.dto.resp.TeacherListRespDto;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TeacherServiceImpl implements TeacherService {

    private static final Logger log = LoggerFactory.getLogger(TeacherServiceImpl.class);

    @Autowired
    private IdGen idGen;
    @Autowired
    private TeacherMapper teacherMapper;

    @Override
    public void add(TeacherAddReqDto reqDto) {
        log.info("add teacher: reqDto:{}", reqDto);
        final CurrentUserInfo userInfo = baseValidate();
        reqDto.validate();
        // The number comes from idGen rather than the request, because toTeacher sets num after
        // copying the request's properties.
        final Teacher teacher = reqDto.toTeacher(userInfo, idGen.getNum());
        // Any insert failure is logged with the corp and request, then rethrown as a generic
        // BusinessException.
        try {
            teacherMapper.insert(teacher);
        } catch (Exception e) {
            log.error("新建 教师失败：e:{}, corpId:{}, reqDto:{}", e, userInfo.getCorpId(), reqDto);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新建教师失败");
        }

    }

    @Override
    public void mod(TeacherModReqDto reqDto) {
        log.info("mod teacher: reqDto:{}", reqDto);
        final CurrentUserInfo userInfo = baseValidate();
        reqDto.validate();
        // Keyed on the caller's corpId as well as num, so a num belonging to another corp is
        // treated as missing.
        final Teacher existTeacher = teacherMapper.queryByCorpAndNum(userInfo.getCorpId(), reqDto.getNum());
        if (existTeacher == null) {
            log.warn("add: 教师不存在，corpId:{}, num:{}", userInfo.getCorpId(), reqDto.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教师不存在");
        }
        // Overwrites each property of the loaded row whose name matches a request property, then
        // saves the whole row by primary key.
        BeanUtils.copyProperties(reqDto, existTeacher);
        teacherMapper.updateByPrimaryKey(existTeacher);
    }

    @Override
    public void del(TeacherDelReqDto reqDto) {
        log.info("del teacher: reqDto:{}", reqDto);
        final CurrentUserInfo userInfo = baseValidate();
        reqDto.validate();
        // Existence is checked first so an unknown num raises 教师不存在 before the mapper's del is
        // called.
        final Teacher existTeacher = teacherMapper.queryByCorpAndNum(userInfo.getCorpId(), reqDto.getNum());
        if (existTeacher == null) {
            log.warn("add: 教师不存在，corpId:{}, num:{}", userInfo.getCorpId(), reqDto.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教师不存在");
        }
        teacherMapper.del(userInfo.getCorpId(), reqDto.getNum());
    }

    @Override
    public List<TeacherListRespDto> list(TeacherListReqDto reqDto) {
        log.info("list teacher: reqDto:{}", reqDto);
        final CurrentUserInfo userInfo = baseValidate();
        reqDto.validate();
        final TeacherListQueryParam param = new TeacherListQueryParam();
        // Copies same-named fields such as query and pageDto; corpId is set afterwards so it
        // always comes from the login.
        BeanUtils.copyProperties(reqDto, param);
        param.setCorpId(userInfo.getCorpId());
        final List<Teacher> teacherList = teacherMapper.queryListByCondition(param);

        // The total count is written into the request's pageDto, so callers read it from the
        // object they passed in.
        if (reqDto.getPageDto() != null) {
            final int count = teacherMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
        }
        List<TeacherListRespDto> respDtoList = Lists.newArrayList();
        // Only name, id, num, createTime and mailPrefix reach the response; no rows gives an empty
        // list.
        for (Teacher teacher : teacherList) {
            TeacherListRespDto respDto = new TeacherListRespDto();
            respDto.setName(teacher.getName());
            respDto.setId(teacher.getId());
            respDto.setNum(teacher.getNum());
            respDto.setCreateTime(teacher.getCreateTime());
            respDto.setMailPrefix(teacher.getMailPrefix());
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    /**
     * Requires a non-null user and bizId and a non-blank corpId; each failure throws
     * IllegalArgumentException with its message.
     */
    private CurrentUserInfo baseValidate() {
        final CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }
}
