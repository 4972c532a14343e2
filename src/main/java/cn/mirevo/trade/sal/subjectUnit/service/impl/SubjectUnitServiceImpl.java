/*
 * Maintains subject units, each made of ordered stages that in turn hold subject rows. It creates,
 * edits and deletes units and reads them back as nested detail or list DTOs. The write and list
 * paths and detail() begin with baseValidate and scope their queries by the caller's corpId. mod()
 * takes one of two paths depending on whether the product link table reports the unit as
 * referenced: referenced units get a restricted edit of fees and remarks only, and others get a
 * full reconcile of their stages and subjects. The read paths gather codes and user ids, turn them
 * into display names through the lookup mappers, and then assemble stage DTOs with their subject
 * DTOs.
 */
package cn.mirevo.trade.sal.subjectUnit.service.impl;

import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.common.mapper.SubjectMapper;
import cn.mirevo.trade.dal.product.dto.SubjectUnitQueryParam;
import cn.mirevo.trade.dal.product.entity.SubjectUnit;
import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;
import cn.mirevo.trade.dal.product.entity.SubjectUnitSubject;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductSubjectUnitMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitStageMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitSubjectMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageMapper;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitAddReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitDelReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitDetailReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitListReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitModReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitSubjectDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitDetailRespDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitListRespDto;
import cn.mirevo.trade.sal.subjectUnit.service.SubjectUnitService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SubjectUnitServiceImpl implements SubjectUnitService {
    private static final Logger log = LoggerFactory.getLogger(SubjectUnitServiceImpl.class);
    @Autowired
    private SubjectUnitMapper subjectUnitMapper;
    @Autowired
    private SubjectUnitStageMapper subjectUnitStageMapper;
    @Autowired
    private SubjectUnitSubjectMapper subjectUnitSubjectMapper;
    @Autowired
    private ProductMapper productMapper;
    @Autowired
    private BizUnitMapper bizUnitMapper;
    @Autowired
    private ExamTypeMapper examTypeMapper;
    @Autowired
    private ProductTypeMapper productTypeMapper;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private SubjectMapper subjectMapper;
    @Autowired
    private ClassStageMapper classStageMapper;
    /**
     * Answers whether any product references a subject unit. mod() uses the answer to choose its
     * path, del() refuses when it is true, and buildDetail exposes it on the response.
     */
    @Autowired
    private ProductSubjectUnitMapper productSubjectUnitMapper;
    /**
     * Supplies the number stored on each unit created by add(); list and detail responses expose
     * it as subjectUnitNum.
     */
    @Autowired
    private IdGen idGen;
    /**
     * Gives the business-unit codes the current user may manage, which list() adds as a filter on
     * the query.
     */
    @Resource
    private UserBizUnitService userBizUnitService;

    /**
     * Creates a unit, then its stages, then the subjects of each stage, all inside one transaction
     * so that a failure at any step rolls back the rows already written. Subjects are linked to
     * stages by their position in the request, not by any id sent from the client, because new
     * stages have no id until they are inserted.
     */
    @Override
    @Transactional
    public void add(SubjectUnitAddReqDto reqDto) {
        log.info("add: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        reqDto.validate();
        SubjectUnit subjectUnit = reqDto.toSubjectUnit(currentUserInfo);
        // The number is set before the insert so that insertSelective writes it with the row.
        subjectUnit.setNum(idGen.getNum());
        this.subjectUnitMapper.insertSelective(subjectUnit);
        // The generated primary key is read back after the insert and becomes the parent id for
        // every stage and subject row created below.
        Long subjectUnitId = subjectUnit.getId();

        List<SubjectUnitStage> insertStageList = Lists.newArrayList();
        List<SubjectUnitStageDto> subjectUnitStageDtoList = reqDto.getSubjectUnitStageDtoList();
        // Builds one stage entity per request DTO in request order, so index i of insertStageList
        // corresponds to index i of subjectUnitStageDtoList.
        for (SubjectUnitStageDto stageDto : subjectUnitStageDtoList) {
            //构建阶段数据
            SubjectUnitStage newStage = stageDto.toSubjectUnitStage(currentUserInfo, subjectUnitId);
            insertStageList.add(newStage);
        }
        // The batch insert is skipped when there are no stages. The subject loop below still reads
        // stage ids from these objects, so this method needs batchInsert to fill each stage's
        // generated id.
        if (CollectionUtils.isNotEmpty(insertStageList)) {
            this.subjectUnitStageMapper.batchInsert(insertStageList);
        }
        //拿它数组的下标和 阶段的id做匹配
        Map<Integer, SubjectUnitStage> stageMap = Maps.newHashMap();
        // Maps each position to its inserted stage. For example, a request with stages [A, B]
        // gives {0: A', 1: B'}, so subjects listed under the second DTO are attached to
        // B'.getId().
        IntStream.range(0, insertStageList.size()).forEach((index -> stageMap.put(index, insertStageList.get(index))));

        //阶段数据处理完成 开始处理科目
        List<SubjectUnitSubject> insertSubjectList = Lists.newArrayList();
        int size = subjectUnitStageDtoList.size();
        // Walks the same indices as the stage list, which lets stageMap.get(i) find the stage
        // created from DTO i.
        for (int i = 0; i < size; i++) {
            List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList = subjectUnitStageDtoList.get(i).getSubjectUnitSubjectDtoList();
            for (SubjectUnitSubjectDto subjectDto : subjectUnitSubjectDtoList) {
                // Each subject row carries both the unit id and the id of its stage, so later
                // queries can select subjects either by unit or by stage.
                SubjectUnitSubject subjectUnitSubject = subjectDto.toSubjectUnitSubject(currentUserInfo, subjectUnitId,
                        stageMap.get(i).getId());
                insertSubjectList.add(subjectUnitSubject);
            }
        }
        // All subjects across all stages are written in one batch, and only when at least one
        // exists.
        if (CollectionUtils.isNotEmpty(insertSubjectList)) {
            subjectUnitSubjectMapper.batchInsert(insertSubjectList);
        }
    }

    /**
     * Edits a unit in one transaction. After validation and a corp-scoped lookup, a unit
     * referenced by a product gets only the restricted edit in updateUsedSubjectUnit. Otherwise
     * the base fields are updated, and the request's stages and subjects are reconciled against
     * what is stored: matching ids are updated, unknown or missing ids are inserted, and stored
     * ids absent from the request are deleted.
     */
    @Override
    @Transactional
    public void mod(SubjectUnitModReqDto reqDto) {
        log.info("mod: reqDto:{}", reqDto);
        // 当前用户信息
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("mod: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        // 数据校验
        reqDto.validate();

        Long subjectUnitId = reqDto.getSubjectUnitId();
        SubjectUnit subjectUnit = subjectUnitMapper.selectByPrimaryKey(subjectUnitId);
        // A missing unit and a unit belonging to another corp are rejected the same way, so a
        // caller cannot edit another corp's data by guessing ids.
        if (subjectUnit == null || !corpId.equals(subjectUnit.getCorpId())) {
            log.info("mod: 科目单元不存在, corpId:{}, reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "科目阶段不存在");
        }

        //查询科目单元是否被引用
        boolean isSubjectUnitUsed = productSubjectUnitMapper.isSubjectUnitUsedByProduct(corpId, subjectUnitId);
        // The referenced path returns early, so none of the insert or delete logic below runs for
        // a unit that products use.
        if (isSubjectUnitUsed) {
            log.info("mod: 科目单元已被引用，只能编辑部分字段, corpId:{}, subjectUnitId:{}", corpId, subjectUnitId);
            updateUsedSubjectUnit(currentUserInfo, subjectUnit, reqDto);
            return;
        }
        //没有被引用 开始修改基本信息
        reqDto.update(subjectUnit, currentUserInfo);
        // Selective update, writing only the fields that reqDto.update set on the loaded entity.
        subjectUnitMapper.updateByPrimaryKeySelective(subjectUnit);
        //获取原来的阶段信息
        List<SubjectUnitStage> existStageList = subjectUnitStageMapper.queryByCorpAndUnitId(corpId, subjectUnitId);
        // The stored stage ids form one side of the set difference that finds the stages the
        // request dropped.
        Set<Long> existStageIdSet = existStageList.stream().map(SubjectUnitStage::getId).collect(Collectors.toSet());
        // Lookup by id for the update branch. The merge function keeps the later entry if an id
        // were ever returned twice, instead of throwing.
        Map<Long, SubjectUnitStage> existStageMap = existStageList.stream().collect(Collectors.toMap(SubjectUnitStage::getId,
                a -> a, (k, v) -> v));

        //前端传过来的阶段信息
        List<SubjectUnitStageDto> subjectUnitStageDtoList = reqDto.getSubjectUnitStageDtoList();
        //用来对比阶段信息
        Set<Long> stageIdSet = new HashSet<>();
        //更新阶段的集合
        List<SubjectUnitStage> updateStageList = Lists.newArrayList();
        //插入科目单元科目的集合
        List<SubjectUnitSubject> insertSubjectList = Lists.newArrayList();
        // Classifies each requested stage. A DTO whose id is a stored stage of this unit is an
        // update, and one with a null or foreign id becomes a new stage. Example: stored {10, 11}
        // and a request of [10, null] update 10, insert one new stage, and delete 11.
        for (SubjectUnitStageDto stageDto : subjectUnitStageDtoList) {
            Long subjectUnitStageId = stageDto.getSubjectUnitStageId();
            // A null id is also added here. That has no effect, because the difference is taken
            // from the stored ids and a stored id is never null.
            stageIdSet.add(subjectUnitStageId);
            List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList = stageDto.getSubjectUnitSubjectDtoList();
            //更新科目阶段数据; 这种是修改的 不是插入
            if (subjectUnitStageId != null && existStageMap.containsKey(subjectUnitStageId)) {
                SubjectUnitStage updateStage = existStageMap.get(subjectUnitStageId);
                stageDto.update(updateStage, currentUserInfo);
                updateStageList.add(updateStage);
                // Subjects of an existing stage are reconciled right away, one stage at a time.
                // Their inserts, updates and deletes therefore run before the stage batchUpdate at
                // the end.
                addOrModSubject(currentUserInfo, subjectUnitSubjectDtoList, subjectUnitId, subjectUnitStageId);
                continue;
            }
            //插入科目阶段数据
            SubjectUnitStage newStage = stageDto.toSubjectUnitStage(currentUserInfo, subjectUnitId);
            // New stages are inserted one by one, not batched, so that newStage.getId() can be
            // read at once for the subject rows that follow.
            subjectUnitStageMapper.insertSelective(newStage);
            for (SubjectUnitSubjectDto subjectDto : subjectUnitSubjectDtoList) {
                SubjectUnitSubject subjectUnitSubject = subjectDto.toSubjectUnitSubject(currentUserInfo,
                        subjectUnitId, newStage.getId());
                insertSubjectList.add(subjectUnitSubject);
            }
        }
        //判断有无删除科目阶段
        Sets.SetView<Long> view = Sets.difference(existStageIdSet, stageIdSet);

        // New-stage subjects are written in one batch after the loop, since all of their stage ids
        // are known by then.
        if (CollectionUtils.isNotEmpty(insertSubjectList)) {
            subjectUnitSubjectMapper.batchInsert(insertSubjectList);
        }
        if (CollectionUtils.isNotEmpty(updateStageList)) {
            subjectUnitStageMapper.batchUpdate(updateStageList);
        }
        // The view holds stored stage ids that the request omitted. It is a live view of both
        // sets, which are not changed after this point.
        if (CollectionUtils.isNotEmpty(view)) {
            // Stages are removed first, and their subject rows are then removed by the same stage
            // ids so that no subjects remain under a deleted stage.
            subjectUnitStageMapper.batchDel(corpId, userId, view);
            //连带删除阶段下的科目
            subjectUnitSubjectMapper.batchDelByStageIds(corpId, userId, view);
        }
    }

    /**
     * Deletes a unit in one transaction. The unit is marked through reqDto.del and saved, and its
     * stages and subjects are then removed by unit id. A unit referenced by a product is refused
     * before anything is written.
     */
    @Override
    @Transactional
    public void del(SubjectUnitDelReqDto reqDto) {
        log.info("del: reqDto:{}", reqDto);
        //当前用户信息
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("del: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        //数据验证
        reqDto.validate();
        Long subjectUnitId = reqDto.getSubjectUnitId();
        SubjectUnit subjectUnit = subjectUnitMapper.selectByPrimaryKey(subjectUnitId);
        // Same rule as in mod(): a unit that is absent or belongs to another corp is reported as
        // not existing.
        if (subjectUnit == null || !corpId.equals(subjectUnit.getCorpId())) {
            log.info("del: 科目单元不存在, corpId:{}, reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "科目阶段不存在");
        }
        boolean isSubjectUnitUsed = productSubjectUnitMapper.isSubjectUnitUsedByProduct(corpId, subjectUnitId);
        // Preconditions throws IllegalArgumentException here, unlike the BusinessException used
        // for the not-found case just above.
        Preconditions.checkArgument(!isSubjectUnitUsed, "科目阶段已被引用，无法删除");

        reqDto.del(subjectUnit, currentUserInfo);
        // Uses updateByPrimaryKey rather than the selective variant used in mod(), so the entity
        // as changed by reqDto.del is written back as a whole.
        subjectUnitMapper.updateByPrimaryKey(subjectUnit);
        // Child rows are removed with the current user's id passed in, next to the corp and the
        // unit id.
        this.subjectUnitStageMapper.delByCorpAndUnitId(corpId, currentUserInfo.getId(), subjectUnitId);
        subjectUnitSubjectMapper.delByCorpAndUnitId(corpId, currentUserInfo.getId(), subjectUnitId);
    }

    /**
     * Runs a filtered, optionally paged query. Visibility is narrowed by three scopes: the corp,
     * the business-unit codes this user may manage, and the user ids the caller may manage. Each
     * row is then decorated with display names by buildList.
     */
    @Override
    public List<SubjectUnitListRespDto> list(SubjectUnitListReqDto reqDto) {
        log.info("list: reqDto:{}", reqDto);
        //当前用户信息
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        //可管理的业务线
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(bizId, userId);
        // The request is turned into a query param first, and the scope filters are then set on
        // top of it, so whatever toParam put in those fields is replaced.
        SubjectUnitQueryParam param = reqDto.toParam();
        param.setBizUnitCodes(bizUnitCodes);
        param.setCorpId(corpId);
        //可管理的用户范围
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        param.setManageUserIds(manageUserIds);
        List<SubjectUnit> subjectUnitList = subjectUnitMapper.queryListByCondition(param);
        // An empty result returns at once, before the page count is computed, so the page DTO
        // keeps whatever count it had on entry.
        if (CollectionUtils.isEmpty(subjectUnitList)) {
            log.info("list: 根据条件无法查询到列表，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }
        // The total is counted only when paging was asked for. curPageCount is the number of rows
        // actually returned on this page.
        if (reqDto.getPageDto() != null) {
            int count = subjectUnitMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(subjectUnitList.size());
        }
        return buildList(subjectUnitList, currentUserInfo);
    }


    /**
     * Returns details for the requested ids within the caller's corp. Each unit goes through
     * buildDetail, which runs its own lookups, so the number of queries grows with the number of
     * units. detailByIds does the same lookups once for the whole batch.
     */
    @Override
    public List<SubjectUnitDetailRespDto> detail(SubjectUnitDetailReqDto reqDto) {
        log.info("detail: reqDto:{}", reqDto);
        //当前用户信息
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("detail: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        //数据校验
        reqDto.validate();
        Set<Long> subjectUnitIds = reqDto.getSubjectUnitIds();
        List<SubjectUnit> subjectUnits = subjectUnitMapper.queryListByIds(corpId, subjectUnitIds);
        // Ids that match no unit in this corp leave the result empty rather than raising an error.
        if (CollectionUtils.isEmpty(subjectUnits)) {
            log.info("detail: 科目单元不存在, corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }
        List<SubjectUnitDetailRespDto> respDtos = Lists.newArrayList();
        for (SubjectUnit subjectUnit : subjectUnits) {
            respDtos.add(buildDetail(subjectUnit));
        }
        return respDtos;
    }

    /**
     * Looks up by primary key without any corp or login check and uses the unit's own corpId for
     * the lookups that follow. A null id or an unknown unit yields an empty DTO, never null.
     */
    @Override
    public SubjectUnitDetailRespDto detailById(Long subjectUnitId) {
        if (subjectUnitId == null) {
            return new SubjectUnitDetailRespDto();
        }
        SubjectUnit subjectUnit = subjectUnitMapper.selectByPrimaryKey(subjectUnitId);
        if (subjectUnit == null) {
            log.info("detail: 查询不到科目单元: subjectUnitId:{} ", subjectUnitId);
            return new SubjectUnitDetailRespDto();
        }
        return buildDetail(subjectUnit);
    }

    /**
     * 根据科目单元的id，查询科目单元详情
     *
     * @param subjectUnitIds
     * @return
     */
    @Override
    public List<SubjectUnitDetailRespDto> detailByIds(Collection<Long> subjectUnitIds) {
        // An empty input returns before the current user is read.
        if (CollectionUtils.isEmpty(subjectUnitIds)) {
            return Collections.emptyList();
        }
        // The corp comes straight from LoginUtils without baseValidate, so a missing login is not
        // turned into the validation message used elsewhere.
        String corpId = LoginUtils.getCurrentUser().getCorpId();
        List<SubjectUnit> subjectUnitList = subjectUnitMapper.queryListByIds(corpId, subjectUnitIds);
        if (CollectionUtils.isEmpty(subjectUnitList)) {
            log.info("detailByIds: 查询不到科目单元列表: corpId:{}, subjectUnitIds:{} ", corpId, subjectUnitIds);
            return Collections.emptyList();
        }

        // The requested ids, not the ids found, are passed on. Stage and subject queries therefore
        // use the caller's collection, which the corp filter keeps within this corp.
        return buildDetailList(corpId, subjectUnitIds, subjectUnitList);
    }




    /**
     * Builds stage DTOs, with their subjects and subject names, for the given stage ids, and adds
     * a feedback flag that classStageMapper reports for the given class. Subjects are fetched in
     * one query for all the stages and grouped by stage id.
     */
    @Override
    public List<SubjectUnitStageDto> detailForStages(Long classId, Collection<Long> subjectUnitStageIds) {
        if (CollectionUtils.isEmpty(subjectUnitStageIds)) {
            return Collections.emptyList();
        }
        // Corp is read from the login context; classId is only used for the feedback lookup.
        String corpId = LoginUtils.getCurrentUser().getCorpId();

        List<SubjectUnitStageDto> stageDtoList = Lists.newArrayList();
        //查询班级阶段的反馈表 key：科目单元阶段的id value：是否反馈
        Map<Long, Integer> classStageFeedbackMap = classStageMapper.queryStageFeedback(corpId, classId, subjectUnitStageIds);
        List<SubjectUnitSubject> subjectList = subjectUnitSubjectMapper.queryByCorpAndStageIds(corpId, subjectUnitStageIds);
        //阶段关联的科目列表 key:科目阶段的id
        Map<Long, List<SubjectUnitSubject>> subjectMap = subjectList.stream().collect(Collectors.groupingBy(SubjectUnitSubject::getSubjectUnitStageId));

        Set<Long> subjectIdList = subjectList.stream().map(SubjectUnitSubject::getSubjectId).collect(Collectors.toSet());
        // Subject names are resolved in one call for every distinct subject id across all the
        // requested stages.
        Map<Long, String> subjectIdNameMap = subjectMapper.getIdNameMap(corpId, subjectIdList);

        List<SubjectUnitStage> subjectUnitStageList = subjectUnitStageMapper.queryByCorpAndStageIds(corpId, subjectUnitStageIds);
        // Output order follows the rows returned by queryByCorpAndStageIds, not the order of the
        // ids passed in.
        for (SubjectUnitStage stage : subjectUnitStageList) {
            Long stageId = stage.getId();
            List<SubjectUnitSubjectDto> subjectDtoList = Lists.newArrayList();
            List<SubjectUnitSubject> subjectUnitSubjectList = subjectMap.get(stageId);
            for (SubjectUnitSubject subject : subjectUnitSubjectList) {
                SubjectUnitSubjectDto subjectDto = new SubjectUnitSubjectDto();
                BeanUtils.copyProperties(subject, subjectDto);
                // The id of the link row is exposed as subjectUnitSubjectId. The copied subjectId
                // stays the id of the subject itself.
                subjectDto.setSubjectUnitSubjectId(subject.getId());
                //科目的名称
                subjectDto.setSubjectName(subjectIdNameMap.get(subject.getSubjectId()));
                subjectDtoList.add(subjectDto);
            }
            //改变阶段的数据
            SubjectUnitStageDto stageDto = new SubjectUnitStageDto();
            BeanUtils.copyProperties(stage, stageDto);
            stageDto.setSubjectUnitStageId(stage.getId());
            stageDto.setSubjectUnitSubjectDtoList(subjectDtoList);
            //是否反馈
            int isFeedback  = classStageFeedbackMap.get(stageId) == null ? 0 : classStageFeedbackMap.get(stageId);
            stageDto.setIsFeedback(isFeedback);
            stageDtoList.add(stageDto);
        }
        return stageDtoList;
    }

    //校验当前操作用户
    private CurrentUserInfo baseValidate() {
        // The user comes from the login context, and each check raises IllegalArgumentException
        // with its own message. The bizId and corpId checks matter because callers use corpId with
        // equals() and in every scoped query.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(currentUserInfo.getCorpId() != null, "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    //新增、修改、删除一个阶段下的科目
    private void addOrModSubject(CurrentUserInfo userInfo, List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList, Long subjectUnitId, Long subjectUnitStageId) {
        String corpId = userInfo.getCorpId();
        Long userId = userInfo.getId();
        List<SubjectUnitSubject> insertSubjectList = Lists.newArrayList();
        List<SubjectUnitSubject> updateSubjectList = Lists.newArrayList();

        // Only rows of this stage are loaded, so an id that belongs to another stage is treated as
        // unknown and the DTO is inserted as a new row.
        List<SubjectUnitSubject> existSubjectList = subjectUnitSubjectMapper.queryByCorpAndStageId(corpId, subjectUnitStageId);
        Set<Long> existSubjectIdSet = existSubjectList.stream().map(SubjectUnitSubject::getId).collect(Collectors.toSet());
        Map<Long, SubjectUnitSubject> existSubjectMap = existSubjectList.stream().collect(Collectors.toMap(SubjectUnitSubject::getId,
                a -> a, (k, v) -> v));
        Set<Long> subjectIdSet = new HashSet<>();

        for (SubjectUnitSubjectDto subjectDto : subjectUnitSubjectDtoList) {
            // This is the id of the link row, not the subject's own id, which is why it is matched
            // against the ids of the stored rows.
            Long subjectId = subjectDto.getSubjectUnitSubjectId();
            subjectIdSet.add(subjectId);
            if (subjectId != null && existSubjectMap.containsKey(subjectId)) {
                //如果是id 说明是更新
                SubjectUnitSubject updateSubject = existSubjectMap.get(subjectId);
                subjectDto.update(updateSubject, userInfo);
                updateSubjectList.add(updateSubject);
                continue;
            }
            //如果是插入
            SubjectUnitSubject newSubject = subjectDto.toSubjectUnitSubject(userInfo, subjectUnitId, subjectUnitStageId);
            insertSubjectList.add(newSubject);
        }
        // Stored row ids absent from the request. A null collected from new rows never matches a
        // stored id.
        Sets.SetView<Long> view = Sets.difference(existSubjectIdSet, subjectIdSet);

        //最后一步提交更新或插入或删除
        if (CollectionUtils.isNotEmpty(insertSubjectList)) {
            subjectUnitSubjectMapper.batchInsert(insertSubjectList);
        }
        if (CollectionUtils.isNotEmpty(updateSubjectList)) {
            subjectUnitSubjectMapper.batchUpdate(updateSubjectList);
        }
        if (CollectionUtils.isNotEmpty(view)) {
            // Deletion is by link-row id with the corp and user ids passed along, and it runs
            // after the inserts and updates for this stage.
            subjectUnitSubjectMapper.batchDel(corpId, userId, view);
        }

    }

    /**
     * 构建 科目单元 列表
     *
     * @param subjectUnitList
     * @param userInfo
     * @return
     */
    private List<SubjectUnitListRespDto> buildList(List<SubjectUnit> subjectUnitList,
                                                   CurrentUserInfo userInfo) {
        // The codes and user ids of the whole page are collected first, so each lookup runs once
        // per page rather than once per row. Codes with no match leave the corresponding name
        // null.
        String corpId = userInfo.getCorpId();

        // 业务线
        Set<String> bitUnitCodes = subjectUnitList.stream().map(SubjectUnit::getBizUnitCode).collect(Collectors.toSet());
        Map<String, String> bizUnitCodeNameMap = bizUnitMapper.queryCodeAndName(corpId, bitUnitCodes);

        // 考试类型
        Set<String> examTypeCodes = subjectUnitList.stream().map(SubjectUnit::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);

        // 产品类型
        Set<String> productTypeCodes = subjectUnitList.stream().map(SubjectUnit::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);

        //创建人、修改人的id集
        Set<Long> userIds = Sets.newHashSet();
        // Creator ids are looked up as well, but list rows receive only the updater's id and name.
        userIds.addAll(subjectUnitList.stream().map(SubjectUnit::getCreateBy).collect(Collectors.toSet()));
        userIds.addAll(subjectUnitList.stream().map(SubjectUnit::getUpdateBy).collect(Collectors.toSet()));
        //查询创建人、修改人的名字
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);

        List<SubjectUnitListRespDto> respDtoList = Lists.newArrayList();
        for (SubjectUnit subjectUnit : subjectUnitList) {
            SubjectUnitListRespDto respDto = new SubjectUnitListRespDto();
            BeanUtils.copyProperties(subjectUnit, respDto);
            // BeanUtils copies fields with matching names. The id and num are set explicitly
            // because the response names them subjectUnitId and subjectUnitNum.
            respDto.setSubjectUnitId(subjectUnit.getId());
            respDto.setSubjectUnitNum(subjectUnit.getNum());
            // 各个Code对应的名称
            respDto.setBizUnitName(bizUnitCodeNameMap.get(subjectUnit.getBizUnitCode()));
            respDto.setExamTypeName(examTypeCodeNameMap.get(subjectUnit.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCodeNameMap.get(subjectUnit.getProductTypeCode()));
            //修改人员姓名: 查询修改人员的姓名
            respDto.setUpdaterId(subjectUnit.getUpdateBy());
            respDto.setUpdaterName(userIdNameMap.get(subjectUnit.getUpdateBy()));
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    /**
     * Builds the full detail for one unit. The corp comes from the unit itself, so detailById
     * works without a login. The code and user-name lookups each cover a single value, and stages
     * are then filled with their subjects grouped by stage id.
     */
    private SubjectUnitDetailRespDto buildDetail(SubjectUnit subjectUnit) {
        String corpId = subjectUnit.getCorpId();
        Long subjectUnitId = subjectUnit.getId();
        // 业务线
        Map<String, String> bizUnitCodeNameMap = bizUnitMapper.queryCodeAndName(corpId, Collections.singleton(subjectUnit.getBizUnitCode()));

        // 考试类型、产品类型
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId, Collections.singleton(subjectUnit.getExamTypeCode()));
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId, Collections.singleton(subjectUnit.getProductTypeCode()));

        //查询创建人、修改人的名字
        Set<Long> userIds = Sets.newHashSet();
        // Creator and updater go into one set, so when they are the same user only one id is
        // looked up.
        userIds.add(subjectUnit.getCreateBy());
        userIds.add(subjectUnit.getUpdateBy());
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);

        SubjectUnitDetailRespDto respDto = new SubjectUnitDetailRespDto();
        BeanUtils.copyProperties(subjectUnit, respDto);
        respDto.setSubjectUnitId(subjectUnit.getId());
        respDto.setSubjectUnitNum(subjectUnit.getNum());
        // 各个Code对应的名称
        respDto.setBizUnitName(bizUnitCodeNameMap.get(subjectUnit.getBizUnitCode()));
        respDto.setExamTypeName(examTypeCodeNameMap.get(subjectUnit.getExamTypeCode()));
        respDto.setProductTypeName(productTypeCodeNameMap.get(subjectUnit.getProductTypeCode()));
        //修改人员名字、创建人的名字
        respDto.setUpdaterName(userIdNameMap.get(subjectUnit.getUpdateBy()));
        respDto.setCreatorName(userIdNameMap.get(subjectUnit.getCreateBy()));
        //查询科目单元是否有被商品引用
        Boolean isUsedByproduct = productSubjectUnitMapper.isSubjectUnitUsedByProduct(corpId, subjectUnitId);
        respDto.setIsUsedByproduct(isUsedByproduct);

        List<SubjectUnitStageDto> stageDtoList = Lists.newArrayList();
        //查询科目单元所有的阶段
        List<SubjectUnitStage> stageList = subjectUnitStageMapper.queryByCorpAndUnitId(corpId, subjectUnitId);
        //查询科目单元所有的科目
        List<SubjectUnitSubject> subjectList = subjectUnitSubjectMapper.queryByCorpAndUnitId(corpId, subjectUnitId);
        //对科目进行分组 key:科目阶段的id
        Map<Long, List<SubjectUnitSubject>> subjectMap = subjectList.stream().collect(Collectors.groupingBy(SubjectUnitSubject::getSubjectUnitStageId));

        //该科目单元下 所有的科目id
        Set<Long> subjectIdList = subjectList.stream().map(SubjectUnitSubject::getSubjectId).collect(Collectors.toSet());
        // Every distinct subject under the unit is named in one call before the stages are walked.
        Map<Long, String> subjectIdNameMap = subjectMapper.getIdNameMap(corpId, subjectIdList);
        // Stages appear in the order the stage query returns them, each with the subjects whose
        // stage id matches it.
        for (SubjectUnitStage stage : stageList) {
            Long stageId = stage.getId();
            List<SubjectUnitSubjectDto> subjectDtoList = Lists.newArrayList();
            List<SubjectUnitSubject> subjectUnitSubjectList = subjectMap.get(stageId);

            // The subjects of a stage are those grouped under its id in subjectMap; the loop
            // copies each one into a DTO.
            for (SubjectUnitSubject subject : subjectUnitSubjectList) {
                SubjectUnitSubjectDto subjectDto = new SubjectUnitSubjectDto();
                BeanUtils.copyProperties(subject, subjectDto);
                subjectDto.setSubjectUnitSubjectId(subject.getId());
                //科目的名称
                subjectDto.setSubjectName(subjectIdNameMap.get(subject.getSubjectId()));
                subjectDtoList.add(subjectDto);
            }
            //改变阶段的数据
            SubjectUnitStageDto stageDto = new SubjectUnitStageDto();
            BeanUtils.copyProperties(stage, stageDto);
            stageDto.setSubjectUnitStageId(stage.getId());
            stageDto.setSubjectUnitSubjectDtoList(subjectDtoList);
            stageDtoList.add(stageDto);
        }
        respDto.setSubjectUnitStageDtoList(stageDtoList);
        return respDto;
    }


    /**
     * The batch form of buildDetail. The code names, user names, stages, subjects and subject
     * names for all the given units are loaded once, then grouped by unit id and, within a unit,
     * by stage id, so the number of queries does not grow with the number of units.
     */
    private List<SubjectUnitDetailRespDto> buildDetailList(String corpId,
                                                           Collection<Long> subjectUnitIds,
                                                           List<SubjectUnit> subjectUnitList) {
        // 查询三个code的 字段
        Set<String> bizUnitCodes = subjectUnitList.stream().map(SubjectUnit::getBizUnitCode).collect(Collectors.toSet());
        // One query per code type serves every unit in the batch.
        Map<String, String> bizUnitCodeNameMap = bizUnitMapper.queryCodeAndName(corpId, bizUnitCodes);

        Set<String> examTypeCodes = subjectUnitList.stream().map(SubjectUnit::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes = subjectUnitList.stream().map(SubjectUnit::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);

        //查询创建人、修改人的名字
        Set<Long> userIds = Sets.newHashSet();
        userIds.addAll(subjectUnitList.stream().map(SubjectUnit::getCreateBy).collect(Collectors.toSet()));
        userIds.addAll(subjectUnitList.stream().map(SubjectUnit::getUpdateBy).collect(Collectors.toSet()));
        // Creator and updater ids of all units are named in a single call.
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);

        //==================================================================以上是公共的字段开始同时查询阶段和科目===========================================================
        List<SubjectUnitStage> subjectUnitStageList = subjectUnitStageMapper.queryByCorpAndUnitIds(corpId, subjectUnitIds);
        //一个科目单元下的所有阶段
        Map<Long, List<SubjectUnitStage>> unitIdStagesMap = subjectUnitStageList.stream().collect(Collectors.groupingBy(SubjectUnitStage::getSubjectUnitId));

        //查询科目单元下的所有科目
        List<SubjectUnitSubject> subjectUnitSubjectList = subjectUnitSubjectMapper.queryByCorpAndUnitIds(corpId, subjectUnitIds);
        //一个科目单元下的所有科目 科目单元的id:所有科目的list
        Map<Long, List<SubjectUnitSubject>> unitIdSubjectsMap = subjectUnitSubjectList.stream().collect(Collectors.groupingBy(SubjectUnitSubject::getSubjectUnitId));
        //存放科目的id
        Set<Long> subjectIdList = subjectUnitSubjectList.stream().map(SubjectUnitSubject::getSubjectId).collect(Collectors.toSet());

        // Subject names are resolved once for all subjects in the batch and reused across units.
        Map<Long, String> subjectIdNameMap = subjectMapper.getIdNameMap(corpId, subjectIdList);
        //构造返回的数据结构
        List<SubjectUnitDetailRespDto> respDtoList = Lists.newArrayList();
        // Response order follows subjectUnitList as returned by queryListByIds.
        for (SubjectUnit subjectUnit : subjectUnitList) {
            Long subjectUnitId = subjectUnit.getId();
            SubjectUnitDetailRespDto respDto = new SubjectUnitDetailRespDto();
            BeanUtils.copyProperties(subjectUnit, respDto);
            respDto.setSubjectUnitId(subjectUnit.getId());
            respDto.setSubjectUnitNum(subjectUnit.getNum());
            // 各个Code对应的名称
            respDto.setBizUnitName(bizUnitCodeNameMap.get(subjectUnit.getBizUnitCode()));
            respDto.setExamTypeName(examTypeCodeNameMap.get(subjectUnit.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCodeNameMap.get(subjectUnit.getProductTypeCode()));
            //修改人员的名字
            respDto.setUpdaterName(userIdNameMap.get(subjectUnit.getUpdateBy()));
            //创建人员的名字
            respDto.setCreatorName(userIdNameMap.get(subjectUnit.getCreateBy()));
            //查询阶段
            List<SubjectUnitStageDto> stageDtoList = Lists.newArrayList();
            // Each unit takes only its own stages from the grouped map, keyed by subjectUnitId.
            List<SubjectUnitStage> stageList = unitIdStagesMap.get(subjectUnitId);
            //查询科目
            List<SubjectUnitSubject> subjectList = unitIdSubjectsMap.get(subjectUnitId);
            // The unit's subjects are grouped again by stage id so that each stage below picks out
            // its own rows.
            Map<Long, List<SubjectUnitSubject>> subjectMap = subjectList.stream().collect(Collectors.groupingBy(SubjectUnitSubject::getSubjectUnitStageId));

            for (SubjectUnitStage stage : stageList) {
                Long stageId = stage.getId();
                List<SubjectUnitSubjectDto> subjectDtoList = Lists.newArrayList();

                List<SubjectUnitSubject> subjectUnitSubjects = subjectMap.get(stageId);
                // The subjects grouped under this stage's id become its DTOs, each named through
                // subjectIdNameMap.
                for (SubjectUnitSubject subject : subjectUnitSubjects) {
                    SubjectUnitSubjectDto subjectDto = new SubjectUnitSubjectDto();
                    BeanUtils.copyProperties(subject, subjectDto);
                    subjectDto.setSubjectUnitSubjectId(subject.getId());
                    //封装科目名称
                    subjectDto.setSubjectName(subjectIdNameMap.get(subject.getSubjectId()));
                    subjectDtoList.add(subjectDto);
                }

                //改变阶段的数据
                SubjectUnitStageDto stageDto = new SubjectUnitStageDto();
                // The stage id is copied under the DTO's subjectUnitStageId name, which mod()
                // reads back to match stages for update.
                BeanUtils.copyProperties(stage, stageDto);
                stageDto.setSubjectUnitStageId(stage.getId());
                stageDto.setSubjectUnitSubjectDtoList(subjectDtoList);
                stageDtoList.add(stageDto);
            }
            respDto.setSubjectUnitStageDtoList(stageDtoList);

            //==================================================================以上是完整的单个科目单元==========================================================
            respDtoList.add(respDto);
        }

        return respDtoList;
    }


    /**
     * 已经被引用的科目单元，只能编辑部分字段
     */
    private void updateUsedSubjectUnit(CurrentUserInfo currentUserInfo, SubjectUnit subjectUnit, SubjectUnitModReqDto reqDto) {
        // Restricted edit for a unit that products reference. On the unit it changes only the
        // fees, the stay flag and fee, the remark and the exam period. On stored stages it changes
        // only the tuition and extra fees, and on stored subject rows only the remark. Stages or
        // subjects in the request without a stored id are ignored, and nothing is inserted or
        // deleted.
        String corpId = currentUserInfo.getCorpId();
        Long subjectUnitId = subjectUnit.getId();
        subjectUnit.setTuitionFee(reqDto.getTuitionFee());
        subjectUnit.setExtraFee(reqDto.getExtraFee());
        subjectUnit.setIsStay(reqDto.getIsStay());
        subjectUnit.setStayFee(reqDto.getStayFee());
        subjectUnit.setRemark(reqDto.getRemark());
        subjectUnit.setExamPeriod(reqDto.getExamPeriod());
        subjectUnit.setUpdateBy(currentUserInfo.getId());
        // The update time and updater are set by hand because reqDto.update is not used on this
        // path.
        subjectUnit.setUpdateTime(new Date());
        // Selective update, so unit fields left untouched here are not written.
        subjectUnitMapper.updateByPrimaryKeySelective(subjectUnit);
        //阶段
        List<SubjectUnitStage> existStageList = subjectUnitStageMapper.queryByCorpAndUnitId(corpId, subjectUnitId);
        Set<Long> existStageIdSet = existStageList.stream().map(SubjectUnitStage::getId).collect(Collectors.toSet());
        Map<Long, SubjectUnitStage> existStageMap = existStageList.stream().collect(Collectors.toMap(SubjectUnitStage::getId, a -> a, (k, v) -> v));
        //科目
        List<SubjectUnitSubject> subjectList = subjectUnitSubjectMapper.queryByCorpAndStageIds(corpId, existStageIdSet);
        Map<Long, List<SubjectUnitSubject>> subjectMap = subjectList.stream().collect(Collectors.groupingBy(SubjectUnitSubject::getSubjectUnitStageId));

        //========================================================================查询所有阶段和科目==================================================================
        //前端传过来的阶段信息
        List<SubjectUnitStageDto> subjectUnitStageDtoList = reqDto.getSubjectUnitStageDtoList();
        //更新阶段的集合
        List<SubjectUnitStage> updateStageList = Lists.newArrayList();
        // Only requested stages whose id is a stored stage of this unit are acted on; the rest are
        // skipped.
        for (SubjectUnitStageDto stageDto : subjectUnitStageDtoList) {
            Long subjectUnitStageId = stageDto.getSubjectUnitStageId();
            List<SubjectUnitSubjectDto> subjectUnitSubjectDtoList = stageDto.getSubjectUnitSubjectDtoList();
            //更新科目阶段数据; 这种是修改的 不是插入
            if (subjectUnitStageId != null && existStageMap.containsKey(subjectUnitStageId)) {

                // The stored entity is changed in place and queued, so columns not set here keep
                // their stored values in the batch update.
                SubjectUnitStage updateStage = existStageMap.get(subjectUnitStageId);
                updateStage.setTuitionFee(stageDto.getTuitionFee());
                updateStage.setExtraFee(stageDto.getExtraFee());
                updateStage.setUpdateBy(currentUserInfo.getId());
                updateStage.setUpdateTime(new Date());
                 updateStageList.add(updateStage);


                List<SubjectUnitSubject> updateSubjectList = Lists.newArrayList();
                //改变科目
                List<SubjectUnitSubject> existSubjectList = subjectMap.get(subjectUnitStageId);
                Map<Long, SubjectUnitSubject> existSubjectMap = existSubjectList.stream().collect(Collectors.toMap(SubjectUnitSubject::getId,
                        a -> a, (k, v) -> v));
                for (SubjectUnitSubjectDto subjectDto : subjectUnitSubjectDtoList) {
                    Long subjectId = subjectDto.getSubjectUnitSubjectId();
                    // Requested subjects with a null or unknown id are skipped instead of being
                    // inserted.
                    if (subjectId != null && existSubjectMap.containsKey(subjectId)) {
                        SubjectUnitSubject updateSubject = existSubjectMap.get(subjectId);
                        updateSubject.setRemark(subjectDto.getRemark());
                        updateSubject.setUpdateBy(currentUserInfo.getId());
                        updateSubject.setUpdateTime(new Date());
                        updateSubjectList.add(updateSubject);
                    }
                }
                //提交科目的更新
                if (CollectionUtils.isNotEmpty(updateSubjectList)) {
                    // Subject updates are written once per stage, inside the loop, while stage
                    // updates wait for the single batch after it.
                    subjectUnitSubjectMapper.batchUpdate(updateSubjectList);
                }

            }
        }
        //修改数据并更新
        if (CollectionUtils.isNotEmpty(updateStageList)) {
            // All stage fee changes are written in one batch, and only when at least one stored
            // stage was matched.
            subjectUnitStageMapper.batchUpdate(updateStageList);
        }
    }

}
