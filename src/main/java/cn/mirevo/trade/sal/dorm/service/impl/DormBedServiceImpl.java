/*
 * Serves bed listing, bed status changes and bed totals, each scoped to the logged-in user's
 * business id. list builds a query from the request and loads one page of beds. It writes the
 * total count into the request's page object, then batch-loads rooms, dorm-student rows and
 * student names to build one response row per bed. modStatus checks ownership, updates the status,
 * then has DormRoomService recompute that room's statistics. summary resolves the rooms matching a
 * tree filter and aggregates beds over their ids.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.common.enums.DormBedStatusEnum;
import cn.mirevo.trade.common.enums.DormResidentTypeEnum;
import cn.mirevo.trade.dal.dorm.dto.DormBedQuery;
import cn.mirevo.trade.dal.dorm.dto.RoomTreeQuery;
import cn.mirevo.trade.dal.dorm.entity.DormBed;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dto.DormBedListReq;
import cn.mirevo.trade.dto.DormBedResp;
import cn.mirevo.trade.dto.DormBedSummaryResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormBedModStatusReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomTreeReq;
import cn.mirevo.trade.sal.dorm.service.DormBedService;
import cn.mirevo.trade.sal.dorm.service.DormRoomService;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DormBedServiceImpl implements DormBedService {

    private static final Logger log = LoggerFactory.getLogger(DormBedServiceImpl.class);

    @Autowired
    private DormRoomMapper dormRoomMapper;

    @Autowired
    private DormBedMapper dormBedMapper;

    @Autowired
    private StudentMapper studentMapper;

    @Autowired
    private DormStudentMapper dormStudentMapper;

    @Autowired
    private DormRoomService dormRoomService;

    @Override
    public List<DormBedResp> list(DormBedListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("bed list,req:{}, operatorId:{}", req, userInfo.getId());

        DormBedQuery dormBedQuery = convert2DormBedQuery(req, userInfo.getBizId());
        List<DormBed> dormBeds = dormBedMapper.selectListByCondition(dormBedQuery);
        // On an empty page the method returns early, so the count is never written into the page
        // object in that case.
        if(CollectionUtils.isEmpty(dormBeds)) {
            log.info("根据dormBedQuery:{}未查询到记录", dormBedQuery);
            return Collections.emptyList();
        }
        // The total is a separate query over the same conditions; it reaches the caller through
        // the request's page object, not the returned list.
        Integer count = dormBedMapper.selectCountByCondition(dormBedQuery);
        req.getPageDto().setCount(count);

        Set<Long> dormStudentIds = Sets.newHashSet();
        Set<Long> roomIds = Sets.newHashSet();
        dormBeds.forEach(bed-> {
            // Only a positive dorm student id marks an occupied bed; null or 0 means empty and
            // needs no lookup.
            if(Objects.nonNull(bed.getDormStudentId()) && bed.getDormStudentId() > 0) {
                dormStudentIds.add(bed.getDormStudentId());
            }
            // Every bed contributes its room id, and the set collapses beds that share a room into
            // one lookup.
            roomIds.add(bed.getRoomId());
        });
        Map<Long, String> dormStudentId2NameMap = Maps.newHashMap();
        Map<Long, DormStudent> dormStudentId2DormStudentMap = Maps.newHashMap();
        // When no bed on the page is occupied, both maps stay empty and no student queries run.
        if(CollectionUtils.isNotEmpty(dormStudentIds)) {
            List<DormStudent> dormStudents = dormStudentMapper.queryByIds(dormStudentIds);
            dormStudentId2DormStudentMap = dormStudents.stream()
                    .collect(Collectors.toMap(DormStudent::getId, Functions.identity()));
            Map<Long, Long> dormStudentId2StudentIdMap = dormStudents.stream().collect(Collectors.toMap(DormStudent::getId, DormStudent::getStudentId));
            Map<Long, String> studentId2NameMap = studentMapper.queryStudentNamesByIds(dormStudentId2StudentIdMap.values());
            // Names resolve in two hops, dormStudentId to studentId to name; toMap rejects null
            // values, so every studentId must have a name in studentId2NameMap.
            dormStudentId2NameMap = dormStudentId2StudentIdMap.entrySet().stream().collect(Collectors.toMap(entry-> entry.getKey(), entry-> studentId2NameMap.get(entry.getValue())));
        }
        // Every bed's room must come back from this query, because the loop dereferences the
        // looked-up room without a null check.
        List<DormRoom> dormRooms = dormRoomMapper.queryByIds(roomIds);
        Map<Long, DormRoom> roomId2RoomNoMap = dormRooms.stream().collect(Collectors.toMap(DormRoom::getId, Functions.identity()));

        List<DormBedResp> dormBedResps = Lists.newArrayList();
        for (DormBed dormBed : dormBeds) {
            DormBedResp dormBedResp = new DormBedResp();
            // The row is added before it is filled, which is harmless since the list holds the
            // same object; output order follows the bed query.
            dormBedResps.add(dormBedResp);
            dormBedResp.setId(dormBed.getId());
            DormRoom dormRoom = roomId2RoomNoMap.get(dormBed.getRoomId());
            dormBedResp.setBlock(dormRoom.getBlock());
            dormBedResp.setFloor(dormRoom.getFloor());
            dormBedResp.setRoomStatus(dormRoom.getStatus());
            dormBedResp.setRoomId(dormRoom.getId());
            dormBedResp.setGender(dormRoom.getGender());
            dormBedResp.setRoomNo(roomId2RoomNoMap.get(dormBed.getRoomId()).getRoomNo());
            dormBedResp.setBedNo(dormBed.getBedNo());
            dormBedResp.setStatus(dormBed.getStatus());
            // DormBedStatusEnum.get must recognise every stored status, because getDesc is called
            // on its result directly.
            dormBedResp.setStatusDesc(DormBedStatusEnum.get(dormBed.getStatus()).getDesc());
            dormBedResp.setDormStudentId(dormBed.getDormStudentId());
            // Same positive-id test as above; unoccupied beds leave the resident fields unset.
            if(dormBed.getDormStudentId() != null && dormBed.getDormStudentId() > 0) {
                DormStudent dormStudent = dormStudentId2DormStudentMap.get(dormBed.getDormStudentId());
                dormBedResp.setResidentType(dormStudent.getResidentType());
                dormBedResp.setResidentTypeDesc(DormResidentTypeEnum.get(dormStudent.getResidentType()).getDesc());
                dormBedResp.setResidentName(dormStudentId2NameMap.get(dormBed.getDormStudentId()));
            }
        }
        return dormBedResps;
    }

    @Override
    public void modStatus(DormBedModStatusReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormBed modStatus,req:{}, operatorId:{}", req, userInfo.getId());

        // Request validation runs before any database read.
        req.validateParams();

        DormBed dormBed = dormBedMapper.queryById(req.getId());
        // A bed from another business gets the same PARAM_ERROR as a missing id, so ids outside
        // the caller's business cannot be changed.
        if(dormBed == null || !Objects.equals(dormBed.getBizId(), userInfo.getBizId())) {
            log.info("根据id:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        dormBedMapper.updateStatus(req.getId(), req.getStatus(), userInfo.getId());
        // The room figures are recomputed after the status update so they include the new bed
        // status.
        dormRoomService.calculateRoomStatisticInfo(dormBed.getRoomId());

    }

    @Override
    public DormBedSummaryResp summary(DormRoomTreeReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormBed summary,req:{}", req);
        RoomTreeQuery roomTreeQuery = req.convert2RoomTreeQuery(userInfo.getBizId());
        List<DormRoom> dormRooms = dormRoomMapper.queryByParams(roomTreeQuery);
        // Every matched room id is passed in one set; if no room matches the filter, the set is
        // empty.
        DormBedSummaryResp summaryResp = dormBedMapper.summary(dormRooms.stream().map(DormRoom::getId).collect(Collectors.toSet()));
        return summaryResp;
    }

    public DormBedQuery convert2DormBedQuery(DormBedListReq req, Long bizId) {
        DormBedQuery dormBedQuery = new DormBedQuery();
        // The business id comes from the login rather than the request, which scopes both the page
        // query and the count query.
        dormBedQuery.setBizId(bizId);
        dormBedQuery.setRoomNo(req.getRoomNo());
        dormBedQuery.setBedNo(req.getBedNo());
        dormBedQuery.setStatus(req.getStatus());
        dormBedQuery.setPageDto(req.getPageDto());
        return dormBedQuery;
    }
}
