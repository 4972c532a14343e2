/*
 * Manages dormitory rooms for the logged-in user's business: filtered and paged listing, adding a
 * room with its lock binding and beds, editing the remark, deleting, recording cleanings,
 * recommending a room, changing status, building a block/floor tree, and setting a one-day
 * temporary door password. Most methods read the current user from LoginUtils and scope their
 * mapper calls by its bizId. Each room stores a cleaning countdown, daysNextCleaning. add and
 * modCleanTime set it from the configured interval, and updateRoomDaysNextCleaning lowers it by
 * one per run across all rooms. calculateRoomStatisticInfo recounts a room's bed states and writes
 * the counts back to the room row, which list, del and the recommendation queries then read.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.common.dto.IdDto;
import cn.mirevo.trade.common.enums.DormBedStatusEnum;
import cn.mirevo.trade.common.enums.DormResidentTypeEnum;
import cn.mirevo.trade.common.enums.DormRoomTypeEnum;
import cn.mirevo.trade.common.enums.DormTaskStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.SexEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.dorm.dto.DormRoomQuery;
import cn.mirevo.trade.dal.dorm.dto.RoomTreeQuery;
import cn.mirevo.trade.dal.dorm.entity.DormBase;
import cn.mirevo.trade.dal.dorm.entity.DormBed;
import cn.mirevo.trade.dal.dorm.entity.DormCleanTask;
import cn.mirevo.trade.dal.dorm.entity.DormRoom;
import cn.mirevo.trade.dal.dorm.entity.DormRoomPassword;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.dorm.mapper.DormBaseMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormBedMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormCleanTaskMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormLockMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormRoomPasswordMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormScienerAccountMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomAddReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomModReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormRoomTreeReq;
import cn.mirevo.trade.sal.dorm.dto.req.GeneratePwdReq;
import cn.mirevo.trade.sal.dorm.dto.req.ModCleanTimeReq;
import cn.mirevo.trade.sal.dorm.dto.req.RecommendRoomReq;
import cn.mirevo.trade.sal.dorm.dto.req.RoomChangeStatusReq;
import cn.mirevo.trade.sal.dorm.dto.req.SimpleRoomReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormRoomDetailResp;
import cn.mirevo.trade.sal.dorm.dto.resp.DormRoomTreeResp;
import cn.mirevo.trade.sal.dorm.dto.resp.RecommendRoomResp;
import cn.mirevo.trade.sal.dorm.dto.resp.SimpleBedResp;
import cn.mirevo.trade.sal.dorm.dto.resp.SimpleRoomResp;
import cn.mirevo.trade.sal.dorm.enums.ReporterTypeEnum;
import cn.mirevo.trade.sal.dorm.service.DormRoomPasswordService;
import cn.mirevo.trade.sal.dorm.service.DormRoomService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description: 宿舍房间实现类
 **/
@Service
public class DormRoomServiceImpl implements DormRoomService {
    private static final Logger log = LoggerFactory.getLogger(DormRoomServiceImpl.class);
    @Autowired
    private DormRoomMapper dormRoomMapper;
    @Autowired
    private DormScienerAccountMapper scienerAccountMapper;
    @Autowired
    private DormBedMapper dormBedMapper;
    @Autowired
    private DormStudentMapper dormStudentMapper;
    @Autowired
    private DormBaseMapper dormBaseMapper;
    @Autowired
    private DormCleanTaskMapper dormCleanTaskMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private StudentMapper studentMapper;
    /**
     * Resolves the lock id that add stores on a new room, by looking up the lock alias among the
     * business's lock accounts.
     */
    @Autowired
    private DormLockMapper dormLockMapper;
    @Autowired
    private DormRoomPasswordMapper dormRoomPasswordMapper;

    @Autowired
    private IdGen idGen;
    @Autowired
    private DormRoomPasswordService dormRoomPasswordService;

    /**
     * Days between cleanings, injected from the dorm.cleaning.interval.days property. Spring fails
     * at startup if the placeholder cannot be resolved. add uses it as a new room's countdown,
     * modCleanTime subtracts elapsed days from it, and getCleanIntervalDays exposes it.
     */
    @Value("${dorm.cleaning.interval.days}")
    private Integer cleaningIntervalDays;

    @Override
    public List<DormRoomResp> list(DormRoomListReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormRoomList,req:{},operatorId:{}", req, userInfo.getId());
        // Null means "no id restriction". This is different from an empty set, which never reaches
        // the main query because each branch returns early on empty.
        Set<Long> queryRoomIds = null;
        // Both bounds are required; a request with only one of them skips this filter entirely.
        if (Objects.nonNull(req.getCheckoutTimeBegin()) && Objects.nonNull(req.getCheckoutTimeEnd())) {
            queryRoomIds = dormStudentMapper.queryNotCheckoutRoomIdsByCheckoutTime(userInfo.getBizId(),
                    req.getCheckoutTimeBegin(), req.getCheckoutTimeEnd());
            if (CollectionUtils.isEmpty(queryRoomIds)) {
                log.info("根据预计退房时间未查询到记录");
                return Collections.emptyList();
            }
        }

        // A null Boolean is treated the same as false.
        if (Objects.nonNull(req.getContainDirtyBed()) && req.getContainDirtyBed()) {
            Set<Long> containDirtyBedRoomIds = dormBedMapper.queryRoomIdsByStatus(userInfo.getBizId(),
                    DormBedStatusEnum.DIRTY_BED.getValue());
            if (CollectionUtils.isEmpty(containDirtyBedRoomIds)) {
                log.info("未查询到包含脏铺的房间");
                return Collections.emptyList();
            }

            if (queryRoomIds == null) {
                queryRoomIds = containDirtyBedRoomIds;
            } else {
                // When both filters apply, only rooms in both sets remain. For example, checkout
                // ids {1, 2, 3} and dirty-bed ids {2, 5} leave {2}. retainAll changes the set
                // returned by the checkout query in place.
                queryRoomIds.retainAll(containDirtyBedRoomIds);
            }

            // The two filters can each be non-empty yet share no room, so the intersection is
            // checked again.
            if (CollectionUtils.isEmpty(queryRoomIds)) {
                return Collections.emptyList();
            }

        }

        DormRoomQuery queryCondition = convert2DormRoomQuery(userInfo.getBizId(), queryRoomIds, req);
        List<DormRoom> dormRooms = dormRoomMapper.selectListByCondition(queryCondition);

        if (CollectionUtils.isEmpty(dormRooms)) {
            log.info("根据查询条件dormRoomQuery:{}未查询到记录", queryCondition);
            return Collections.emptyList();
        }

        // The total is a separate query with the same condition, so the page can hold fewer rows
        // than count. The count is written onto the request's page object, which
        // convert2DormRoomQuery also placed in the query.
        int count = dormRoomMapper.selectCountByCondition(queryCondition);
        req.getPageDto().setCount(count);
        Set<Long> baseIds = dormRooms.stream().map(DormRoom::getBaseId).collect(Collectors.toSet());
        // Rooms without a temporary password have a null id here. Filtering them out keeps the
        // batch lookup to real ids, and the lookup is skipped when none remain.
        List<Long> roomPasswordIds = dormRooms.stream().map(DormRoom::getRoomPasswordId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        Map<Long, DormRoomPassword> id2DormRoomPasswordMap = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(roomPasswordIds)) {
            List<DormRoomPassword> dormRoomPasswords = dormRoomPasswordMapper.queryByIds(roomPasswordIds);
            // Keyed by password id so each room can find its password in one map lookup.
            // Collectors.toMap throws IllegalStateException if two rows share an id.
            id2DormRoomPasswordMap = dormRoomPasswords.stream()
                    .collect(Collectors.toMap(DormRoomPassword::getId, Function.identity()));
        }

        // A room whose base id has no entry in this map gets a null baseName.
        Map<Long, String> baseId2NameMap = dormBaseMapper.queryNamesByIds(baseIds);

        List<DormRoomResp> dormRoomResps = Lists.newArrayList();
        // This variable is declared outside the loop and assigned only for rooms that have a
        // matching password. Rooms without one leave tempPwd and its expiry unset.
        DormRoomPassword dormRoomPassword = null;
        for (DormRoom dormRoom : dormRooms) {
            DormRoomResp dormRoomResp = new DormRoomResp();
            dormRoomResps.add(dormRoomResp);
            dormRoomResp.setId(dormRoom.getId());
            dormRoomResp.setBaseName(baseId2NameMap.get(dormRoom.getBaseId()));
            dormRoomResp.setBlock(dormRoom.getBlock());
            dormRoomResp.setFloor(dormRoom.getFloor());
            dormRoomResp.setRoomNo(dormRoom.getRoomNo());
            dormRoomResp.setType(dormRoom.getType());
            dormRoomResp.setTypeDesc(DormRoomTypeEnum.get(dormRoom.getType()).getDesc());
            dormRoomResp.setBedCount(dormRoom.getBedCount());
            dormRoomResp.setOccupiedCount(dormRoom.getOccupiedBedCount());
            dormRoomResp.setCanAllocateBedCount(dormRoom.getCanAllocateBedCount());
            dormRoomResp.setLastCleanTime(dormRoom.getLastCleanTime());
            dormRoomResp.setNextCleanDays(dormRoom.getDaysNextCleaning());
            dormRoomResp.setStatus(dormRoom.getStatus());
            // A status of 0 shows as unavailable; every other value shows as available.
            dormRoomResp.setStatusDesc(dormRoom.getStatus() == 0 ? "不可用" : "可用");
            dormRoomResp.setGender(dormRoom.getGender());
            dormRoomResp.setGenderDesc(SexEnum.get(dormRoom.getGender()).getDesc());
            dormRoomResp.setRemark(dormRoom.getRemark());
            dormRoomResp.setResidentType(dormRoom.getResidentType());
            dormRoomResp.setResidentTypeDesc(DormResidentTypeEnum.get(dormRoom.getResidentType()).getDesc());

            // Both checks are needed. A room can hold a password id whose record was not returned,
            // and that room then shows no temporary password.
            if(Objects.nonNull(dormRoom.getRoomPasswordId()) && id2DormRoomPasswordMap.containsKey(dormRoom.getRoomPasswordId())){
                dormRoomPassword = id2DormRoomPasswordMap.get(dormRoom.getRoomPasswordId());
                dormRoomResp.setTempPwd(dormRoomPassword.getKeyboardPwd());
                dormRoomResp.setTempPwdExpireTime(dormRoomPassword.getEndDate());
            }
        }

        return dormRoomResps;
    }

    @Override
    public void add(DormRoomAddReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dorm room add,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParam();

        Boolean isExist = dormRoomMapper.checkIsExist(userInfo.getBizId(), req.getBaseId(),
                req.getBlock(), req.getFloor(), req.getRoomNo());

        if (isExist) {
            log.info("该房间已添加过,baseId:{},block:{},floor:{},roomNo:{}", req.getBaseId(),
                    req.getBlock(), req.getFloor(), req.getRoomNo());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "该房间已添加过,请勿重复添加");
        }

        // The alias is block followed by room number, for example block "A" and room "101" give
        // "A101". The same string prefixes every bed number below.
        String lockAlias = String.format("%s%s", req.getBlock(), req.getRoomNo());

        Set<String> scienerUsernames = scienerAccountMapper.selectScienerUsernamesByBizId(userInfo.getBizId());
        // The lock is searched only among the usernames of the business's lock accounts, together
        // with the alias. If no lock id comes back, the room is not created.
        Integer lockId = dormLockMapper
                .queryLockIdByScienerUsernamesAndLockAlias(userInfo.getBizId(), scienerUsernames,
                        lockAlias);
        if (lockId == null) {
            log.info("根据基地和锁别名获取锁id失败,baseId:{},lockAlias:{}", userInfo.getBizId(), lockAlias);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "基地房间对应的锁不存在");
        }

        DormRoom dormRoom = req.convert2DormRoom(userInfo.getBizId(), userInfo.getId());
        // A new room counts as cleaned at creation, so its countdown starts at the full interval.
        dormRoom.setLastCleanTime(new Date());
        dormRoom.setDaysNextCleaning(cleaningIntervalDays);
        dormRoom.setLockId(lockId);

        // The bed loop below reads dormRoom.getId(), so this insert must write the generated id
        // back onto the entity.
        dormRoomMapper.insertSelective(dormRoom);

        List<DormBed> dormBeds = Lists.newArrayList();
        Date now = new Date();
        // Beds are numbered from 1 to bedCount. Alias "A101" with 3 beds gives bed numbers A1011,
        // A1012 and A1013. A bed count of 0 produces an empty list for batchInsert.
        for (int i = 1; i <= dormRoom.getBedCount(); i++) {
            DormBed dormBed = new DormBed();
            dormBeds.add(dormBed);
            dormBed.setBizId(userInfo.getBizId());
            dormBed.setRoomId(dormRoom.getId());
            // 铺位号
            dormBed.setBedNo(lockAlias + i);
            // 空床状态
            dormBed.setStatus(DormBedStatusEnum.EMPTY_BED.getValue());
            dormBed.setIsDeleted(NumberUtils.INTEGER_ZERO);
            dormBed.setCreateBy(userInfo.getId());
            dormBed.setUpdateBy(userInfo.getId());
            dormBed.setCreateTime(now);
            dormBed.setUpdateTime(now);
        }
        // All beds are written in one batch after the room row exists.
        dormBedMapper.batchInsert(dormBeds);
    }

    @Override
    public void mod(DormRoomModReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormRoomMod,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParam();
        DormRoom dormRoom = dormRoomMapper.selectByPrimaryKey(req.getId());
        if (dormRoom == null || !Objects.equals(dormRoom.getBizId(), userInfo.getBizId())) {
            log.info("根据房间id:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        dormRoomMapper.updateRemarkById(req.getRemark(), userInfo.getId(), req.getId());
    }

    @Override
    public void del(IdDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormRoomDel,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();

        DormRoom dormRoom = dormRoomMapper.selectByPrimaryKey(req.getId());
        if (dormRoom == null || !Objects.equals(dormRoom.getBizId(), userInfo.getBizId())) {
            log.info("根据房间id:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        // This reads the stored occupied count kept by calculateRoomStatisticInfo, not the live
        // bed rows. Reserved beds do not block deletion.
        if (dormRoom.getOccupiedBedCount() > 0) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "该房间有在住的床铺，暂不能删除");
        }

        // The room is removed first and its beds second, both stamped with the operator id.
        dormRoomMapper.delById(userInfo.getId(), req.getId());
        dormBedMapper.delByRoomId(userInfo.getId(), dormRoom.getId());
    }

    @Override
    public void modCleanTime(ModCleanTimeReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormRoomModCleanTime,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();

        // The method fails only when none of the ids are found. Clean tasks are built from
        // req.getIds(), not from the rooms returned here.
        List<DormRoom> dormRooms = dormRoomMapper.queryByIds(req.getIds());
        if (CollectionUtils.isEmpty(dormRooms)) {
            log.info("根据房间ids:{}未查询到记录", req.getIds());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        List<DormCleanTask> dormCleanTasks = buildDormCleanTasks(req, userInfo);
        dormCleanTaskMapper.batchInsert(dormCleanTasks);
        // Both dates are cut to the start of their day, so the difference counts whole days
        // whatever the time of day.
        Date beginOfCleanTime = DateUtil.theBeginOfDate(req.getCleanTime());
        Date beginOfToday = DateUtil.theBeginOfDate(new Date());

        int diff = DateUtil.getDateDiff(beginOfCleanTime, beginOfToday);

        for (DormRoom dormRoom : dormRooms) {
            dormRoom.setLastCleanTime(req.getCleanTime());
            // The countdown is the interval minus diff, clamped at zero. With an interval of 7, a
            // diff of 2 gives 5, and a diff of 9 gives 0 rather than -2. diff is the same for
            // every room in the batch.
            int daysNextCleaning = Math.max(cleaningIntervalDays - diff, 0);
            dormRoom.setDaysNextCleaning(daysNextCleaning);
        }

        // Writes the changed clean fields of every room in one call.
        dormRoomMapper.updateCleanInfo(dormRooms);
    }

    @Override
    public DormRoomDetailResp detail(IdDto req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormRoomDetail,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        DormRoom dormRoom = dormRoomMapper.selectByPrimaryKey(req.getId());
        if (dormRoom == null) {
            log.info("根据房间id:{}未查询到记录", req.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }

        DormBase dormBase = dormBaseMapper.selectByPrimaryKey(dormRoom.getBaseId());
        DormRoomDetailResp dormRoomDetailResp = new DormRoomDetailResp();
        dormRoomDetailResp.setId(dormRoom.getId());
        dormRoomDetailResp.setBaseId(dormRoom.getBaseId());
        dormRoomDetailResp.setBaseName(dormBase.getName());
        dormRoomDetailResp.setBlock(dormRoom.getBlock());
        dormRoomDetailResp.setFloor(dormRoom.getFloor());
        dormRoomDetailResp.setRoomNo(dormRoom.getRoomNo());
        dormRoomDetailResp.setType(dormRoom.getType());
        dormRoomDetailResp.setTypeDesc(DormRoomTypeEnum.get(dormRoom.getType()).getDesc());
        dormRoomDetailResp.setBedCount(dormRoom.getBedCount());
        dormRoomDetailResp.setRemark(dormRoom.getRemark());
        dormRoomDetailResp.setStatus(dormRoom.getStatus());
        return dormRoomDetailResp;
    }

    @Override
    public void updateRoomDaysNextCleaning() {
        log.info("start updateRoomDaysNextCleaning");
        int pageSize = 200;
        long maxId = 0;
        // Paging is driven by maxId. Starting from 0, each page's last id becomes the cursor for
        // the next query, so the mapper must return rooms after maxId in ascending id order. An
        // empty page ends the loop.
        List<DormRoom> dormRooms = dormRoomMapper.queryByMaxIdAndPageSize(maxId, pageSize);
        while (CollectionUtils.isNotEmpty(dormRooms)) {
            for (DormRoom dormRoom : dormRooms) {
                // Clamped at zero: 3 becomes 2, 1 becomes 0, and 0 stays 0.
                int daysNextCleaning = Math.max(dormRoom.getDaysNextCleaning() - 1, 0);
                dormRoom.setDaysNextCleaning(daysNextCleaning);
            }

            dormRoomMapper.updateCleanInfo(dormRooms);
            maxId = dormRooms.get(dormRooms.size() - 1).getId();

            dormRooms = dormRoomMapper.queryByMaxIdAndPageSize(maxId, pageSize);
        }

        log.info("end updateRoomDaysNextCleaning");
    }

    @Override
    public RecommendRoomResp getRecommendRoom(RecommendRoomReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("getRecommendRoom, studentQuery:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();

        Set<Long> studentIds = classCourseOrderMapper
                .selectStudentIdsByClassIds(userInfo.getCorpId(),
                        Collections.singletonList(req.getClassId()), OnClassStatusEnum.IN_CLASS.getValue());

        DormRoom dormRoom = null;
        if (CollectionUtils.isEmpty(studentIds)) {
            log.info("根据班级id:{}未查询到在班学员", req.getClassId());
        } else {
            Set<Long> roomIds = dormStudentMapper
                    .queryNotCheckoutRoomIdsByStudentIds(userInfo.getBizId(), studentIds);
            if (CollectionUtils.isEmpty(roomIds)) {
                log.info("根据在班学员ids:{}未查询到满足条件的宿舍信息", studentIds);
            } else {
                dormRoom = dormRoomMapper.queryByGenderAndIds(userInfo.getBizId(), req.getGender(), roomIds);
            }
        }
        if (dormRoom == null) {
            // calculateRoomStatisticInfo resets an empty room's gender to UNKNOWN, so this
            // fallback includes empty rooms as well as rooms already assigned the requested
            // gender.
            List<Integer> genders = Lists.newArrayList(SexEnum.UNKNOWN.getValue(), req.getGender());
            dormRoom = dormRoomMapper.queryByGenders(userInfo.getBizId(), genders);
        }

        RecommendRoomResp recommendRoomResp = new RecommendRoomResp();
        if (dormRoom != null) {
            recommendRoomResp.setBlock(dormRoom.getBlock());
            recommendRoomResp.setRoomId(dormRoom.getId());
            recommendRoomResp.setRoomNo(dormRoom.getRoomNo());
            return recommendRoomResp;
        }

        return null;
    }

    @Override
    public void changeStatus(RoomChangeStatusReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("changeStatus,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        List<DormRoom> dormRooms = dormRoomMapper.queryByIds(req.getIds());
        // Ids that match no room are absent from this list, so they do not fail the check.
        if (dormRooms.stream().anyMatch(dormRoom -> !Objects.equals(dormRoom.getBizId(), userInfo.getBizId()))) {
            log.info("房间ids:{}包含其他商户的房间", req.getIds());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        dormRoomMapper.updateStatusByIds(req.getStatus(), userInfo.getId(), req.getIds());
    }

    @Override
    public void calculateRoomStatisticInfo(Long roomId) {
        log.info("calculateRoomStatisticInfo,roomId:{}", roomId);
        DormRoom dormRoom = dormRoomMapper.queryById(roomId);
        if (dormRoom == null) {
            log.info("根据房间id:{}未查询到记录", roomId);
            return;
        }
        List<DormBed> dormBeds = dormBedMapper.queryByBizIdAndRoomId(dormRoom.getBizId(), roomId);
        int occupiedCount = 0;
        int canAllocateBedCount = 0;
        int bookCount = 0;
        Integer gender = dormRoom.getGender();
        Integer residentType = dormRoom.getResidentType();
        for (DormBed dormBed : dormBeds) {
            DormBedStatusEnum dormBedStatusEnum = DormBedStatusEnum.get(dormBed.getStatus());
            if (dormBedStatusEnum == DormBedStatusEnum.OCCUPIED) {
                occupiedCount++;
            } else if (dormBedStatusEnum == DormBedStatusEnum.RESERVED) {
                bookCount++;
            }

            // The allocatable count is separate from the other two. A bed counts here whenever its
            // status enum allows allocation, whether or not it was counted as occupied or
            // reserved.
            if (dormBedStatusEnum.getIsCanAllocate()) {
                canAllocateBedCount++;
            }
        }

        // With no occupied bed, gender and resident type go back to UNKNOWN, which frees the room
        // for either gender. While any bed is occupied, the stored values are kept.
        if (occupiedCount == 0) {
            gender = SexEnum.UNKNOWN.getValue();
            residentType = DormResidentTypeEnum.UNKNOWN.getValue();
        }

        dormRoomMapper
                .updateStatisticInfoById(occupiedCount, canAllocateBedCount, bookCount, gender, residentType, roomId);
    }

    @Override
    public List<DormRoomTreeResp> roomTree(DormRoomTreeReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("roomTree,req:{},operatorId:{}", req, userInfo.getId());
        req.validateParams();
        RoomTreeQuery roomTreeQuery = req.convert2RoomTreeQuery(userInfo.getBizId());
        List<DormRoom> dormRooms = dormRoomMapper.queryByParams(roomTreeQuery);
        if (CollectionUtils.isEmpty(dormRooms)) {
            log.info("根据楼栋:{}楼层:{}未查询到记录", req.getBlock(), req.getFloor());
            return Collections.emptyList();
        }

        List<Long> roomIds = dormRooms.stream().map(DormRoom::getId).collect(Collectors.toList());

        List<DormBed> dormBeds = dormBedMapper.queryByRoomIds(roomIds);

        Map<Long, List<DormBed>> dormBedsMap = dormBeds.stream()
                .collect(Collectors.groupingBy(DormBed::getRoomId));

        // Only occupied beds add to this list, so only those beds can get a student name below.
        List<Long> dormStudentIds = dormBeds.stream()
                .filter(dormBed -> dormBed.getStatus() == DormBedStatusEnum.OCCUPIED.getValue())
                .map(DormBed::getDormStudentId).collect(Collectors.toList());

        Map<Long, String> dormStudentId2NameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(dormStudentIds)) {
            List<DormStudent> dormStudents = dormStudentMapper.queryByIds(dormStudentIds);
            List<Long> studentIds = dormStudents.stream().map(DormStudent::getStudentId).collect(Collectors.toList());

            // Names are keyed by student id here and then copied into a map keyed by dorm student
            // id, which is the id each bed stores.
            Map<Long, String> studentId2NameMap = studentMapper.queryStudentNamesByIds(studentIds);
            for (DormStudent dormStudent : dormStudents) {
                dormStudentId2NameMap.put(dormStudent.getId(), studentId2NameMap.get(dormStudent.getStudentId()));
            }
        }

        List<DormRoomTreeResp> dormRoomTreeResps = Lists.newArrayList();
        for (DormRoom dormRoom : dormRooms) {
            DormRoomTreeResp dormRoomTreeResp = new DormRoomTreeResp();
            dormRoomTreeResps.add(dormRoomTreeResp);
            dormRoomTreeResp.setBlock(dormRoom.getBlock());
            dormRoomTreeResp.setFloor(dormRoom.getFloor());
            dormRoomTreeResp.setRoomId(dormRoom.getId());
            dormRoomTreeResp.setRoomNo(dormRoom.getRoomNo());
            dormRoomTreeResp.setStatus(dormRoom.getStatus());
            dormRoomTreeResp.setGender(dormRoom.getGender());
            dormRoomTreeResp.setResidentType(dormRoom.getResidentType());
            List<DormRoomTreeResp.RoomBedDto> roomBeds = Lists.newArrayList();
            dormRoomTreeResp.setRoomBeds(roomBeds);

            // Beds are taken from the grouping by room id built above.
            List<DormBed> dormRoomBeds = dormBedsMap.get(dormRoom.getId());
            for (DormBed dormBed : dormRoomBeds) {
                DormRoomTreeResp.RoomBedDto roomBedDto = new DormRoomTreeResp.RoomBedDto();
                roomBeds.add(roomBedDto);
                roomBedDto.setBedId(dormBed.getId());
                roomBedDto.setBedNo(dormBed.getBedNo());
                roomBedDto.setStatus(dormBed.getStatus());
                roomBedDto.setDormStudentId(dormBed.getDormStudentId());
                // Beds that are not occupied, or whose dorm student has no name entry, get a null
                // studentName.
                roomBedDto.setStudentName(dormStudentId2NameMap.get(dormBed.getDormStudentId()));
            }
        }

        return dormRoomTreeResps;
    }

    @Override
    public Integer getCleanIntervalDays() {
        return cleaningIntervalDays;
    }

    @Override
    public List<SimpleRoomResp> queryRoomAndBeds(SimpleRoomReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("queryRoomAndBeds,params:{},operatorId:{}", req, userInfo.getId());
        List<DormRoom> dormRooms = dormRoomMapper.queryIdAndRoomNoByRoomNoAndPageDto(userInfo.getBizId(),
                req.getRoomNo(), req.getPageDto());
        if (CollectionUtils.isEmpty(dormRooms)) {
            return Collections.emptyList();
        }

        // The count is queried only when the page has rows, so an empty page leaves the page count
        // unset.
        int count = dormRoomMapper.queryCountByRoomNo(userInfo.getBizId(), req.getRoomNo());
        req.getPageDto().setCount(count);

        List<Long> roomIds = dormRooms.stream().map(DormRoom::getId).collect(Collectors.toList());
        List<DormBed> dormBeds = dormBedMapper.queryByRoomIds(roomIds);

        Map<Long, List<DormBed>> roomId2BedsMap = dormBeds.stream()
                .collect(Collectors.groupingBy(DormBed::getRoomId));

        List<SimpleRoomResp> simpleRoomResps = Lists.newArrayList();
        for (DormRoom dormRoom : dormRooms) {
            SimpleRoomResp simpleRoomResp = new SimpleRoomResp();
            simpleRoomResps.add(simpleRoomResp);
            simpleRoomResp.setId(dormRoom.getId());
            simpleRoomResp.setBlock(dormRoom.getBlock());
            simpleRoomResp.setRoomNo(dormRoom.getRoomNo());
            List<SimpleBedResp> beds = Lists.newArrayList();
            simpleRoomResp.setBeds(beds);
            List<DormBed> roomBeds = roomId2BedsMap.get(dormRoom.getId());
            for (DormBed dormBed : roomBeds) {
                SimpleBedResp simpleBedResp = new SimpleBedResp();
                beds.add(simpleBedResp);
                simpleBedResp.setId(dormBed.getId());
                simpleBedResp.setBedNo(dormBed.getBedNo());
            }
        }

        return simpleRoomResps;
    }

    @Override
    public void generateTempPwd(GeneratePwdReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("generateTmpPwd,params:{},operatorId:{}", req, userInfo.getId());
        req.validateRoomAndPassword();

        DormRoom dormRoom = dormRoomMapper.queryById(req.getRoomId());
        if(dormRoom == null){
            log.info("根据roomId:{}未查询到宿舍房间信息", req.getRoomId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "房间不存在");
        }

        // 如果设置过临时密码，则查询数据库密码记录，并删除密码
        dormRoomPasswordService.delPassword(dormRoom.getRoomPasswordId());

        // The duplicate check is per lock within the business, and it runs after the old password
        // has been removed.
        boolean isPwdExist = dormRoomPasswordMapper.checkLockPwdExist(userInfo.getBizId(),
                dormRoom.getLockId(), req.getPassword());
        if(isPwdExist){
            log.info("该锁lockId:{}密码已存在", dormRoom.getLockId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "该密码不可用，请更换密码");
        }
        Date startDate = new Date();
        // The password expires one day after it is created; for example, one created at 10:00 ends
        // at 10:00 the next day.
        Date endDate = DateUtil.getDateAddDay(startDate, 1);
        Long roomPasswordId = dormRoomPasswordService.addSaveCustomerPassword(userInfo.getBizId(), dormRoom.getLockId(),
                req.getPassword(), startDate,endDate, userInfo.getId());
        // Links the new password to the room, which is how list finds tempPwd and its expiry.
        dormRoomMapper.updateRoomPasswordIdById(roomPasswordId, dormRoom.getId());
    }

    /**
     * Copies the list filters into the mapper query. The page object is passed by reference, so
     * the count that list sets afterwards lands on the same object.
     */
    public DormRoomQuery convert2DormRoomQuery(Long bizId, Set<Long> roomIds, DormRoomListReq req) {
        DormRoomQuery dormRoomQuery = new DormRoomQuery();
        dormRoomQuery.setBizId(bizId);
        dormRoomQuery.setRoomNo(req.getRoomNo());
        dormRoomQuery.setDaysNextCleaning(req.getDaysNextCleaning());
        dormRoomQuery.setCanAllocateBedCount(req.getCanAllocateBedCount());
        dormRoomQuery.setBlock(req.getBlock());
        dormRoomQuery.setFloor(req.getFloor());
        dormRoomQuery.setType(req.getType());
        dormRoomQuery.setLastCleanTimeBegin(req.getLastCleanTimeBegin());
        dormRoomQuery.setLastCleanTimeEnd(req.getLastCleanTimeEnd());
        dormRoomQuery.setGender(req.getGender());
        dormRoomQuery.setRoomIds(roomIds);
        dormRoomQuery.setStatus(req.getStatus());
        dormRoomQuery.setResidentType(req.getResidentType());
        dormRoomQuery.setPageDto(req.getPageDto());
        return dormRoomQuery;
    }

    /**
     * Builds one clean task per requested room id, each already in handled status and stamped with
     * the same timestamp and operator.
     */
    private List<DormCleanTask> buildDormCleanTasks(ModCleanTimeReq req, CurrentUserInfo userInfo) {
        Date now = new Date();
        List<DormCleanTask> dormCleanTasks = Lists.newArrayList();

        for (Long roomId : req.getIds()) {
            DormCleanTask dormCleanTask = new DormCleanTask();
            dormCleanTasks.add(dormCleanTask);
            // Each task takes its own number from idGen.
            dormCleanTask.setNum(idGen.getNum());
            dormCleanTask.setBizId(userInfo.getBizId());
            dormCleanTask.setRoomId(roomId);
            // bedId is fixed at 0 and urls at an empty string.
            dormCleanTask.setBedId(NumberUtils.LONG_ZERO);

            // The report mobile falls back to the user's name when the mobile is blank.
            if (StringUtils.isNotBlank(userInfo.getMobile())) {
                dormCleanTask.setReportMobile(userInfo.getMobile());
            } else {
                dormCleanTask.setReportMobile(userInfo.getName());
            }

            dormCleanTask.setReporterName(userInfo.getName());
            dormCleanTask.setReporterType(ReporterTypeEnum.STAFF.getValue());
            dormCleanTask.setCleanTime(req.getCleanTime());
            dormCleanTask.setStatus(DormTaskStatusEnum.HANDLED.getValue());
            dormCleanTask.setUrls("");
            dormCleanTask.setFollowUserId(userInfo.getId());
            dormCleanTask.setIsDeleted(NumberUtils.INTEGER_ZERO);
            dormCleanTask.setCreateBy(userInfo.getId());
            dormCleanTask.setUpdateBy(userInfo.getId());
            dormCleanTask.setCreateTime(now);
            dormCleanTask.setUpdateTime(now);
        }

        return dormCleanTasks;
    }

}
