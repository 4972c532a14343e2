/*
 * Manages student records: it finds a student within a business by one of three WeChat-style
 * identifiers, creates or updates a student keyed by corpId and mobile, clears identifiers, and
 * does batch lookups between ids and student numbers. When a student is created,
 * asyncToCustomerMobile is called first to get a customer number from the customer center. That
 * call also posts an "add mobile" event and pushes the mobile either to CRM leads or to
 * customer-center details. The service holds no mutable state of its own; it shares only the
 * injected services and the configured permission prefix.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.crm.common.enums.RawLeadsAllocRule;
import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StudentInfoReqDto;
import cn.mirevo.trade.dto.StudentInfoRespDto;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.service.TradeStudentService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 学员信息表 服务实现类
 * </p>
 *
 */
@Service
public class TradeStudentServiceImpl implements TradeStudentService {

    private static final Logger log = LoggerFactory.getLogger(TradeStudentServiceImpl.class);

    /**
     * Sent as the source on both the customer event and the customer-detail request built in
     * asyncToCustomerMobile.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;

    @Resource
    private StudentMapper studentMapper;
    @Resource
    private CcCustomerEventService ccCustomerEventService;
    @Resource
    private ScrmBizService scrmBizService;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerDetailService ccCustomerDetailService;
    @Resource
    private CrmLeadsService crmLeadsService;
    @Resource
    private IdGen idGen;

    /**
     * Returns null both for a blank openId and for no match, so callers cannot tell the two apart.
     * This lookup fills only bizId, id, appId and mobile; unlike the other two lookups it leaves
     * usageNum and corpId unset.
     */
    public StudentInfoRespDto getStudentInfoByOpenId(Long bizId, String openId) {
        log.info("getStudentInfoByOpenId,bizId:{},openId:{}", bizId, openId);
        if (StringUtils.isBlank(openId)) {
            log.info("openId is blank");
            return null;
        }
        Student student = studentMapper.queryByOpenId(bizId, openId);
        if (student == null) {
            log.info("根据openId:{}未查询到学员", openId);
            return null;
        }

        StudentInfoRespDto studentInfo = new StudentInfoRespDto();
        studentInfo.setBizId(student.getBizId());
        studentInfo.setId(student.getId());
        studentInfo.setAppId(student.getAppId());
        studentInfo.setMobile(student.getMobile());
        return studentInfo;
    }

    @Override
    public StudentInfoRespDto getStudentInfoByOfficialOpenId(Long bizId, String officialOpenId) {
        log.info("getStudentInfoByOfficialOpenId,bizId:{},openId:{}", bizId, officialOpenId);
        if (StringUtils.isBlank(officialOpenId)) {
            log.info("officialOpenId is blank");
            return null;
        }
        Student student = studentMapper.queryByOfficialOpenId(bizId, officialOpenId);
        if (student == null) {
            log.info("根据officialOpenId:{}未查询到学员", officialOpenId);
            return null;
        }

        StudentInfoRespDto studentInfo = new StudentInfoRespDto();
        studentInfo.setBizId(student.getBizId());
        studentInfo.setId(student.getId());
        studentInfo.setUsageNum(student.getUsageNum());
        studentInfo.setMobile(student.getMobile());
        studentInfo.setCorpId(student.getCorpId());
        studentInfo.setAppId(student.getAppId());
        return studentInfo;
    }

    @Override
    public StudentInfoRespDto getStudentInfoByUnionId(Long bizId, String unionId) {
        log.info("getStudentInfoByUnionId,bizId:{},unionId:{}", bizId, unionId);
        if (StringUtils.isBlank(unionId)) {
            log.info("unionId is blank");
            return null;
        }
        Student student = studentMapper.queryByUnionId(bizId, unionId);
        if (student == null) {
            log.info("根据unionId:{}未查询到学员", unionId);
            return null;
        }

        StudentInfoRespDto studentInfo = new StudentInfoRespDto();
        studentInfo.setBizId(student.getBizId());
        studentInfo.setId(student.getId());
        studentInfo.setMobile(student.getMobile());
        studentInfo.setCorpId(student.getCorpId());
        studentInfo.setUsageNum(student.getUsageNum());
        studentInfo.setAppId(student.getAppId());
        return studentInfo;
    }

    /**
     * Sets unionId and openId to empty strings rather than null, and leaves officialOpenId as it
     * is. An unknown corpId and mobile pair is only logged, with no error.
     */
    public void unbindByMobile(String corpId, String mobile) {
        if (Objects.isNull(corpId)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, " 企业id不能为空");
        }
        if (StringUtils.isBlank(mobile)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号不能为空");
        }
        Student student = studentMapper.selectByCorpIdAndMobile(corpId, mobile);
        if (student == null) {
            log.info("根据corpId:{},mobile:{}未查询到学员", corpId, mobile);
            return;
        }
        student.setUnionId("");
        student.setOpenId("");
        studentMapper.updateByPrimaryKey(student);
    }

    @Override
    public StudentInfoRespDto insertOrUpdateStudentInfo(StudentInfoReqDto req) {
        log.info("insertOrUpdateStudentInfo,req:{}", req);
        if (Objects.isNull(req.getBizId())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "商户id不能为空");
        }
        if (StringUtils.isBlank(req.getMobile())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号不能为空");
        }

        StudentInfoRespDto studentInfo = new StudentInfoRespDto();
        // 先根据业务唯一键查询，查不到代表新用户
        Student student = studentMapper.selectByCorpIdAndMobile(req.getCorpId(), req.getMobile());
        if (student==null) {
            log.info("根据corpId:{},mobile:{}未查询到学员", req.getCorpId(), req.getMobile());
            // 插入新的学习号
            studentInfo.setInsertOrUpdate(NumberUtils.INTEGER_ONE);
            student = buildStudent(req);

            String customerNum;
            // The customer sync runs before the insert. If it throws, the error is rethrown as a
            // BusinessException and no student row is written. Any event already posted inside the
            // sync is not undone.
            try {
                customerNum = asyncToCustomerMobile(req.getBizId(), req.getMobile(), "", NumberUtils.INTEGER_ZERO);
            } catch (Exception e) {
                log.error("asyncToCustomerMobile,mobile:{}同步发生异常:", req.getMobile(), e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "同步手机号到crm或客户中心失败");
            }
            student.setCustomerNum(customerNum);

            studentMapper.insertSelective(student);
        } else {
            studentInfo.setInsertOrUpdate(NumberUtils.INTEGER_ZERO);
            // 已经存在，判断是否需要更新
            if (StringUtils.isNotBlank(req.getOfficialOpenId())) {
                student.setOfficialOpenId(req.getOfficialOpenId());
            }
            if (StringUtils.isNotBlank(req.getOpenId())) {
                student.setOpenId(req.getOpenId());
            }
            if (StringUtils.isNotBlank(req.getUnionId())) {
                student.setUnionId(req.getUnionId());
            }
            studentMapper.updateByPrimaryKey(student);
        }

        // Both branches return the same three fields. bizId comes from the stored row, so in the
        // update branch it is the existing student's bizId, not the request's.
        studentInfo.setId(student.getId());
        studentInfo.setBizId(student.getBizId());
        studentInfo.setMobile(student.getMobile());
        return studentInfo;
    }

    /**
     * Maps studentName to name and copies the other fields one to one; result order follows what
     * the mapper returns. Empty input and empty results both yield an immutable empty list, so
     * callers must not add to it.
     */
    public List<StuInfoDto> getStuInfoByIds(List<Long> ids) {
        log.info("getStuInfoByIds, ids:{}", ids);
        if (CollectionUtils.isEmpty(ids)) {
            log.warn("getStuInfoByIds: 输入为空, ids:{}", ids);
            return Collections.emptyList();
        }

        List<Student> studentList = studentMapper.selectByIds(ids);
        if (CollectionUtils.isEmpty(studentList)) {
            log.info("getStuInfoByIds: 查询结果为空，ids:{}", ids);
            return Collections.emptyList();
        }

        List<StuInfoDto> resultList = Lists.newArrayList();
        for (Student student : studentList) {
            StuInfoDto dto = new StuInfoDto();
            dto.setId(student.getId());
            dto.setName(student.getStudentName());
            dto.setMobile(student.getMobile());
            dto.setUnionId(student.getUnionId());
            dto.setNum(student.getNum());
            dto.setAppId(student.getAppId());
            dto.setUsageNum(student.getUsageNum());
            dto.setGender(student.getGender());
            resultList.add(dto);
        }
        return resultList;
    }

    /**
     * An empty or null id list returns an immutable empty map without calling the mapper.
     */
    public Map<Long, String> getNumById(List<Long> ids) {
        log.info("getNumById, ids:{}", ids);
        if (CollectionUtils.isEmpty(ids)) {
            log.warn("getNumById: 输入为空, ids:{}", ids);
            return Collections.emptyMap();
        }
        return studentMapper.getNumById(ids);
    }

    /**
     * Inverse of getNumById: maps a student number to its id, with the same empty-input short cut.
     */
    public Map<String, Long> getIdByNum(List<String> nums) {
        log.info("getIdByNum, ids:{}", nums);
        if (CollectionUtils.isEmpty(nums)) {
            log.warn("getIdByNum: 输入为空, nums:{}", nums);
            return Collections.emptyMap();
        }
        return studentMapper.getIdByNum(nums);
    }

    /**
     * Builds an unsaved student. num comes from idGen, creator and updater are -1, gender is 0 and
     * the name is empty. officialOpenId is copied as given, even when null or blank, while unionId
     * and openId are set only when non-blank. customerNum is left for the caller to set.
     */
    private Student buildStudent(StudentInfoReqDto req) {
        Student student = new Student();
        student.setNum(idGen.getNum());
        student.setBizId(req.getBizId());
        student.setCorpId(req.getCorpId());
        student.setStudentName("");
        student.setMobile(req.getMobile());
        student.setCreateBy(NumberUtils.LONG_MINUS_ONE);
        student.setCreateTime(new Date());
        student.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        student.setUpdateTime(new Date());
        student.setGender(NumberUtils.INTEGER_ZERO);
        student.setUsageNum(req.getUsageNum());
        student.setAppId(req.getAppId());
        student.setOfficialOpenId(req.getOfficialOpenId());
        if (StringUtils.isNotBlank(req.getUnionId())) {
            student.setUnionId(req.getUnionId());
        }
        if (StringUtils.isNotBlank(req.getOpenId())) {
            student.setOpenId(req.getOpenId());
        }
        return student;
    }

    /**
     * Runs in the calling thread, and each remote call finishes before the next. Its only caller
     * passes an empty name and gender 0, so those are what reach the event, the lead and the
     * customer detail.
     */
    private String asyncToCustomerMobile(Long bizId, String mobile, String name, Integer gender) {
        log.info("syncToCrm bizId: {}, mobile: {},name: {}", bizId, mobile, name);
        // Existence is read before the customer number is fetched. The event's newMobile flag is
        // its negation, so a mobile unknown before this call is reported as new.
        boolean isExist = ccCustomerNumService.mobileIsExist(bizId, mobile);
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);

        //添加客户中心事件
        CustomerEventReq req = new CustomerEventReq();
        req.setBizId(bizId);
        req.setCustomerNum(customerNum);
        req.setEventType(EventType.ADD_MOBILE.getCode());
        EventData eventData = new EventData();
        EventModule eventModule = new EventModule();
        eventModule.setType(ModuleType.TRADE.getCode());
        eventData.setMobile(mobile);
        eventData.setName(name);
        eventData.setNewMobile(!isExist);
        eventData.setModule(eventModule);
        req.setEventData(eventData);
        req.setEventTime(new Date());
        req.setSource(permissionPrefix);

        log.info("asyncToCustomerMobile add event,req: {}", req);
        ccCustomerEventService.add(req);


        // 如果是crm商户，则同步手机号到crm，否则同步到客户中心
        BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
        if (bizSimpleDto != null && !NumberUtils.INTEGER_ZERO.equals(bizSimpleDto.getIsOpenCrm())) {
            CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
            crmLeadsInfoReq.setMobile(mobile);
            crmLeadsInfoReq.setCorpId(bizSimpleDto.getCorpId());
            boolean exists = crmLeadsService.exists(crmLeadsInfoReq);
            // An existing lead for this corp and mobile ends the sync without adding a lead; the
            // customer number fetched above is still returned.
            if (exists) {
                log.info("syncToCrm,exists={}", exists);
                return customerNum;
            }

            CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
            crmLeadsReq.setMobile(mobile);
            crmLeadsReq.setCorpId(bizSimpleDto.getCorpId());
            crmLeadsReq.setName(name);
            crmLeadsReq.setGender(gender);
            crmLeadsReq.setTagIds(Collections.emptyList());
            // -1 is the same creator marker that buildStudent uses for createBy and updateBy.
            crmLeadsReq.setCreatorId(-1L);
            crmLeadsReq.setSourceType(SourceType.TRADE_SYNC.getValue());
            crmLeadsReq.setAllocRule(RawLeadsAllocRule.INNER_SYSTEM.getValue());
            log.info("syncToCrm addLeads,crmLeadsReq={}", crmLeadsReq);
            crmLeadsService.addLeads(crmLeadsReq);
        } else {
            log.info("syncToCrm,bizSimpleDto={}", bizSimpleDto);
            // The customer detail is keyed by the customer number fetched above and carries the
            // empty name from the caller.
            CustomerDetailReq customerDetailReq = new CustomerDetailReq();
            customerDetailReq.setName(name);
            customerDetailReq.setCustomerNum(customerNum);
            customerDetailReq.setSource(permissionPrefix);
            customerDetailReq.setBizId(bizId);
            log.info("syncToCrm,customerDetailReq={}", customerDetailReq);
            ccCustomerDetailService.add(customerDetailReq);
        }
        return customerNum;
    }

    /**
     * Preconditions throws IllegalArgumentException, not the BusinessException used elsewhere in
     * this service. query is not checked and is passed to the mapper as given, including null.
     */
    public List<Long> queryStudentInfo(StudentQueryReq req) {
        Preconditions.checkArgument(Objects.nonNull(req.getBizId()), "bizId is null");
        Preconditions.checkArgument(Objects.nonNull(req.getClassId()), "classId is null");
        return studentMapper.queryByClassIdAndQuery(req.getBizId(), req.getClassId(), req.getQuery());
    }

    /**
     * Nothing is validated here; null bizId or query goes straight to the mapper.
     */
    public Set<Long> getStudentIds(Long bizId, String query) {
        return studentMapper.getStudentIdsByBizIdAndQuery(bizId, query);
    }

}
