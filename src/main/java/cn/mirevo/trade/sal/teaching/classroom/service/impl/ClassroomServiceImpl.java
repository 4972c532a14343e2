/*
 * Implements classroom operations for the logged-in user's enterprise. Every public method first
 * checks the current user through baseValidate, then validates its request, then scopes its mapper
 * calls to that user's corpId. The two list methods copy request fields into a
 * ClassroomQueryParam, fetch rows, fill totals into the request's page object and map rows to
 * responses. Add rejects a duplicate name and address before inserting. Mod, modStatus and del
 * load a row by corp and public number, change it, then write the whole row back by primary key.
 */
package cn.mirevo.trade.sal.teaching.classroom.service.impl;

import cn.mirevo.trade.common.enums.CommonStatusEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.teaching.dto.ClassroomQueryParam;
import cn.mirevo.trade.dal.teaching.entity.Classroom;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomAddReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomDelReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomListReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomModReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomSimpleListReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.req.ClassroomStatusReqDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.resp.ClassroomListRespDto;
import cn.mirevo.trade.sal.teaching.classroom.dto.resp.ClassroomSimpleListRespDto;
import cn.mirevo.trade.sal.teaching.classroom.service.ClassroomService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 教室服务接口实现
 */
@Service
public class ClassroomServiceImpl implements ClassroomService {
    private static final Logger log = LoggerFactory.getLogger(ClassroomServiceImpl.class);

    @Autowired
    private ClassroomMapper classroomMapper;
    /**
     * Supplies the public number given to each new classroom in add.
     */
    @Autowired
    private IdGen idGen;
    /**
     * Gives the ids of users the current user manages; only list passes them into its query.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    /**
     * Resolves branch school ids to names within a bizId for list.
     */
    @Autowired
    private NodeService nodeService;


    @Override
    public List<ClassroomListRespDto> list(ClassroomListReqDto reqDto) {
        log.info("list: reqDto:{}", reqDto);
        // The login checks run before the request's own validate, so a missing user or tenant
        // fails first.
        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("list: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);
        reqDto.validate();
        ClassroomQueryParam param = new ClassroomQueryParam();
        BeanUtils.copyProperties(reqDto, param);
        // The corpId is set after the copy, so it replaces any copied value and keeps the query on
        // the caller's enterprise.
        param.setCorpId(corpId);
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        param.setManageUserIds(manageUserIds);
        List<Classroom> classroomList = classroomMapper.queryListByCondition(param);
        // Returning early here leaves the page object without count fields when nothing matches.
        if (CollectionUtils.isEmpty(classroomList)) {
            log.info("list: 根据条件查询不到教室信息，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }
        // 构造分页
        if (reqDto.getPageDto() != null) {
            // The total uses the same param as the row query, and curPageCount is the number of
            // rows just fetched: for example, count 23 with 10 rows on a full page. Both are
            // written into the request's page object rather than returned.
            int count = classroomMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(classroomList.size());
        }
        // Collects distinct positive branch school ids so all names come from one NodeService call
        // instead of one per row. Null or zero ids are skipped.
        Set<Long> branchSchoolIds = classroomList.stream().filter(classroom -> classroom.getBranchSchoolId() != null && classroom.getBranchSchoolId() > 0).map(Classroom::getBranchSchoolId).collect(Collectors.toSet());
        // Starts as an empty map, so when no row has a branch school no call is made and the
        // lookups below still work.
        Map<Long, String> branchSchoolIdNameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(branchSchoolIds)) {
            branchSchoolIdNameMap = nodeService.getNameByIds(bizId, branchSchoolIds);
        }
        // 返回列表
        List<ClassroomListRespDto> respDtoList = Lists.newArrayList();
        for (Classroom classroom : classroomList) {
            ClassroomListRespDto respDto = new ClassroomListRespDto();
            BeanUtils.copyProperties(classroom, respDto);
            // The response id is the classroom's public num, not the database key. Mod, modStatus
            // and del take this value back as their id and look it up with queryByCorpAndNum.
            respDto.setId(classroom.getNum());
            respDto.setStatusDesc(CommonStatusEnum.get(classroom.getStatus()).getDesc());
            if (classroom.getBranchSchoolId() != null && classroom.getBranchSchoolId() > 0) {
                respDto.setBranchSchoolId(classroom.getBranchSchoolId());
                // A branch school id missing from the name map leaves the name null while the id
                // is still set.
                respDto.setBranchSchoolName(branchSchoolIdNameMap.get(classroom.getBranchSchoolId()));
            }
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    @Override
    public void add(ClassroomAddReqDto reqDto) {
        log.info("add: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("add: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);
        reqDto.validate();
        // 校验同名称及地址是否已存在
        String name = reqDto.getName();
        String address = reqDto.getAddress();
        // Duplicates are matched by name and address within the corp. By this point validate has
        // turned a null address into an empty string.
        Classroom existClassroom = classroomMapper.queryByNameAndAddress(corpId, name, address);
        if (existClassroom != null) {
            log.warn("add: 教室已存在，corpId:{}, name:{}, address:{}", corpId, name, address);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "教室已存在");
        }
        // 保存信息
        Classroom classroom = reqDto.toClassroom(userInfo, idGen.getNum());
        // Any insert failure is logged and rethrown as a BusinessException with a generic message.
        try {
            classroomMapper.insertSelective(classroom);
        } catch (Exception e) {
            log.error("新建教室失败：e:{}, corpId:{}, reqDto:{}", e, corpId, reqDto);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新建教室失败");
        }
    }

    @Override
    public void mod(ClassroomModReqDto reqDto) {
        log.info("mod: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("mod: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);
        reqDto.validate();
        // 判断是否存在
        Classroom existClassroom = classroomMapper.queryByCorpAndNum(corpId, reqDto.getId());
        if (existClassroom == null) {
            log.warn("add: 教室不存在，corpId:{}, num:{}", corpId, reqDto.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教室不存在");
        }
        // Spring's copyProperties overwrites each matching property of the loaded row with the
        // request's value, nulls included. updateByPrimaryKey then writes the full row back.
        BeanUtils.copyProperties(reqDto, existClassroom);
        classroomMapper.updateByPrimaryKey(existClassroom);
    }

    @Override
    public void modStatus(ClassroomStatusReqDto reqDto) {
        log.info("modStatus: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("modStatus: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);
        reqDto.validate();
        // 判断是否存在
        Classroom existClassroom = classroomMapper.queryByCorpAndNum(corpId, reqDto.getId());
        if (existClassroom == null) {
            log.warn("modStatus: 教室不存在，corpId:{}, num:{}", corpId, reqDto.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教室不存在");
        }
        // Only status and the update audit fields change; the rest of the loaded row is written
        // back as it was read.
        existClassroom.setStatus(reqDto.getStatus());
        existClassroom.setUpdateBy(userId);
        existClassroom.setUpdateTime(new Date());
        classroomMapper.updateByPrimaryKey(existClassroom);
    }

    @Override
    public void del(ClassroomDelReqDto reqDto) {
        log.info("del: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("del: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);
        reqDto.validate();
        // 判断是否存在
        Classroom existClassroom = classroomMapper.queryByCorpAndNum(corpId, reqDto.getId());
        if (existClassroom == null) {
            log.warn("del: 教室不存在，corpId:{}, num:{}", corpId, reqDto.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教室不存在");
        }
        // A soft delete: the row stays, with is-deleted set to 1 and the update audit fields
        // stamped.
        existClassroom.setIsDeleted(NumberUtils.INTEGER_ONE);
        existClassroom.setUpdateBy(userId);
        existClassroom.setUpdateTime(new Date());
        classroomMapper.updateByPrimaryKey(existClassroom);
    }

    @Override
    public List<ClassroomSimpleListRespDto> simpleList(ClassroomSimpleListReqDto reqDto) {
        log.info("simpleList: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        log.info("simpleList: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);
        reqDto.validate();
        ClassroomQueryParam param = new ClassroomQueryParam();
        BeanUtils.copyProperties(reqDto, param);
        param.setCorpId(corpId);
        // Uses its own query and count pair and, unlike list, sets no managed user ids. Each row
        // is mapped by ClassroomSimpleListRespDto.build.
        List<Classroom> classroomList = classroomMapper.querySimpleListByCondition(param);
        if (CollectionUtils.isEmpty(classroomList)) {
            log.info("simpleList: 根据条件查询不到简明教室信息，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }
        // 构造分页
        if (reqDto.getPageDto() != null) {
            // Same paging rule as list: the total comes from the matching count query and
            // curPageCount from the fetched rows.
            int count = classroomMapper.querySimpleCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(classroomList.size());
        }
        // 返回列表
        List<ClassroomSimpleListRespDto> respDtoList = Lists.newArrayList();
        for (Classroom classroom : classroomList) {
            ClassroomSimpleListRespDto respDto = ClassroomSimpleListRespDto.build(classroom);
            respDtoList.add(respDto);
        }
        return respDtoList;
    }


    /**
     * Requires a non-null user, a non-null bizId and a non-blank corpId, otherwise Preconditions
     * throws IllegalArgumentException with the given message. The callers use all three values
     * without further null checks.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

}
