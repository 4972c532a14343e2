/*
 * Keeps a per-corp table of students, looked up by corp and mobile number, in step with a customer
 * center and an optional CRM. New students come either from a CRM lookup by mobile or from order
 * data, and each new or not-yet-synced student goes through asyncToCustomerMobile. That method
 * records an add-mobile event in the customer center, then either adds a customer detail or, for
 * businesses with CRM turned on, may create a lead with tags and a stage. Other methods check
 * edits against the stored row, register a contract account and record its verify status, fill in
 * ID and address from a contract SMS record, and resync a whole business in batches.
 */
package cn.mirevo.trade.sal.order.service.impl;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmCustomerService;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.crm.common.service.dto.req.CrmCustomerReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import cn.mirevo.crm.common.service.dto.resp.CrmCustomerInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventData;
import cn.mirevo.customer.center.dto.req.event.EventModule;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.trade.common.enums.SexEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContractSms;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderContractSmsMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.StudentAddDto;
import cn.mirevo.trade.sal.order.req.StudentModReqDto;
import cn.mirevo.trade.sal.order.service.StudentService;

import com.google.common.collect.Lists;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmContractService;
import com.kuaike.scrm.common.service.ScrmStageService;
import com.kuaike.scrm.common.service.ScrmTagService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;
import com.kuaike.scrm.common.service.dto.resp.CustomerVerifyStatusDto;
import com.kuaike.scrm.common.service.dto.resp.StageDto;
import com.kuaike.scrm.common.service.dto.resp.UserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * A Spring service that works only through injected mappers and remote services; its single piece
 * of its own state is the configured permission prefix.
 */
@Service
public class StudentServiceImpl implements StudentService {
    
    private static final Logger log = LoggerFactory.getLogger(StudentServiceImpl.class);
    
    @Autowired
    private CrmCustomerService crmCustomerService;
    
    @Autowired
    private StudentMapper studentMapper;
    
    @Autowired
    private IdGen idGen;
    
    @Resource
    private ScrmContractService scrmContractService;
    
    @Resource
    private OrderContractSmsMapper orderContractSmsMapper;
    
    @Resource
    private OrderMapper orderMapper;
    
    /**
     * Sent as the source of every customer-center event and customer detail this service creates.
     */
    @Value("${permission.prefix}")
    private String permissionPrefix;
    
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerDetailService ccCustomerDetailService;
    @Resource
    private ScrmBizService scrmBizService;
    @Resource
    private CrmLeadsService crmLeadsService;
    @Resource
    private CcCustomerEventService ccCustomerEventService;

    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private PositionMapper positionMapper;
    @Autowired
    private ExamTypeMapper examTypeMapper;
    @Autowired
    private CrmLeadsTagService crmLeadsTagService;
    @Autowired
    private ScrmTagService scrmTagService;
    @Autowired
    private ScrmStageService scrmStageService;
    
    /**
     * Looks up a student by mobile for the current login's corp and business, and the local row
     * wins: if it exists it is returned as stored, even when the CRM also has the customer. If
     * only the CRM has it, a local row is built from the CRM data, pushed to the customer center
     * and inserted. If neither has it, null is returned.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public StudentDto getInfoByMobile(MobileReqDto reqDto) {
        // corpId scopes the local lookup, while bizId scopes the CRM lookup and the sync below.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long userId = userInfo.getId();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        log.info("getInfoByMobile,params:{}, operatorId:{}", reqDto, userId);
        reqDto.validateParams();
        String mobile = reqDto.getMobile();
        Student localStudent = studentMapper.selectByCorpIdAndMobile(corpId, mobile);
        log.info("通过corpId:{},mobile:{}在本地中未查询到的localStudent:{}", corpId, mobile, localStudent);
        CrmCustomerInfoResp customerInfoResp = null;
        // A CRM failure is logged and treated like a miss, so a local row can still be returned.
        try {
            customerInfoResp = crmCustomerService.getByMobile(bizId, mobile);
        } catch (Exception ex) {
            log.error("从crm系统中查询学员bizId:{},mobile:{}发生异常:", bizId, mobile);
        }
        log.info("通过bizId:{},mobile:{}在crm系统中未查询到记录customerInfoResp:{}", bizId, mobile, customerInfoResp);
        // Created up front and filled by buildReturnResult on both found paths.
        StudentDto studentRespDto = new StudentDto();
        // 本地没有、crm有，则添加到本地
        if (Objects.isNull(localStudent)) {
            // Neither side knows the mobile, so the caller gets null rather than an empty DTO.
            if (Objects.isNull(customerInfoResp)) {
                return null;
            }
            // 同步客户中心并且客户添加进crm
            localStudent = buildStudent(customerInfoResp, bizId, corpId, userId);
            // Starts empty rather than null, so a failed sync still stores an empty customer
            // number.
            String customerNum = "";
            // Sync failures are caught so the local insert still happens; no recruit code is
            // passed, so a lead created here gets no exam tags.
            try {
                customerNum = asyncToCustomerMobile(bizId, mobile, localStudent.getStudentName(), 
                        localStudent.getGender(), userId, null);
            } catch (Exception e) {
                log.error("同步[手机号]到客户中心异常,mobile:{}", mobile);
            }
            localStudent.setCustomerNum(customerNum);
            // The insert runs after the sync so the row carries the customer number it returned.
            studentMapper.insert(localStudent);
            // 构建返回结果
            buildReturnResult(studentRespDto, customerInfoResp, localStudent);
            return studentRespDto;
        }
        // 本地有，添加到返回结果
        buildReturnResult(studentRespDto, customerInfoResp, localStudent);
        return studentRespDto;
    }

    /**
     * Pushes one mobile to the customer center and, when the business has CRM on, to the CRM, then
     * returns the customer number fetched for the mobile. Errors from the event, detail, lead and
     * tag calls are not caught here, so each caller decides whether a failure stops it; only the
     * stage change at the end is caught.
     */
    String asyncToCustomerMobile(Long bizId, String mobile, String name, Integer gender, Long saleId, String recruitCode) {
        log.info("syncToCrm bizId: {}, mobile: {},name: {}, recruitCode: {}", bizId, mobile, name, recruitCode);
        // 手机号是否已存在
        boolean isExist = ccCustomerNumService.mobileIsExist(bizId, mobile);
        // 客户号
        String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);

        // 同步事件到客户中心
        CustomerEventReq req = new CustomerEventReq();
        // The event is keyed by the customer number fetched just above for this business and
        // mobile.
        req.setBizId(bizId);
        req.setCustomerNum(customerNum);
        // 添加事件
        req.setEventType(EventType.ADD_MOBILE.getCode());
        EventData eventData = new EventData();
        // 模块
        EventModule eventModule = new EventModule();
        eventModule.setType(ModuleType.TRADE.getCode());

        // newMobile is the negation of the existence check made before the customer number was
        // fetched, so it tells the customer center whether the mobile was already known.
        eventData.setMobile(mobile);
        eventData.setName(name);
        // 是否新增手机号
        eventData.setNewMobile(!isExist);
        eventData.setModule(eventModule);
        req.setEventData(eventData);
        req.setEventTime(new Date());
        req.setSource(permissionPrefix);
        log.info("asyncToCustomerMobile add event,req: {}", req);
        // The event is added before any CRM check, so it is recorded for every business, with or
        // without CRM.
        ccCustomerEventService.add(req);

        // 客资和进度
        BizSimpleDto bizSimpleDto = scrmBizService.getById(bizId);
        // A missing business and an isOpenCrm of 0 both mean no CRM: only a customer detail with
        // name and number is added, and the method returns without touching leads, tags or stages.
        if (bizSimpleDto == null || NumberUtils.INTEGER_ZERO.equals(bizSimpleDto.getIsOpenCrm())) {
            log.info("syncToCrm,bizSimpleDto={}", bizSimpleDto);
            CustomerDetailReq customerDetailReq = new CustomerDetailReq();
            customerDetailReq.setName(name);
            customerDetailReq.setCustomerNum(customerNum);
            customerDetailReq.setSource(permissionPrefix);
            customerDetailReq.setBizId(bizId);
            log.info("syncToCrm,customerDetailReq={}", customerDetailReq);
            // 添加客户详情
            ccCustomerDetailService.add(customerDetailReq);
            return customerNum;
        }

        CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
        crmLeadsInfoReq.setMobile(mobile);
        crmLeadsInfoReq.setCorpId(bizSimpleDto.getCorpId());
        // Leads are matched by mobile within the business's own corp; an existing lead ends the
        // sync, so its tags and stage are left alone.
        boolean exists = crmLeadsService.exists(crmLeadsInfoReq);
        if (exists) {
            log.info("syncToCrm,exists={}", exists);
            return customerNum;
        }

        // 新增线索
        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        crmLeadsReq.setMobile(mobile);
        crmLeadsReq.setCorpId(bizSimpleDto.getCorpId());
        crmLeadsReq.setName(name);
        crmLeadsReq.setGender(gender);
        crmLeadsReq.setTagIds(Collections.emptyList());
        crmLeadsReq.setSourceType(SourceType.TRADE_SYNC.getValue());
        // With a sales user the lead is allocated to that user (target type 2) and created in
        // their name; without one, as in the batch resync, only the creator is set, to -1.
        if (saleId != null) {
            crmLeadsReq.setAllocTargetCustomerType(2);
            crmLeadsReq.setAllocUserId(saleId);
            crmLeadsReq.setCreatorId(saleId);
        } else {
            crmLeadsReq.setCreatorId(-1L);
        }
        log.info("syncToCrm addLeads,crmLeadsReq={}", crmLeadsReq);
        // The returned lead supplies the corp, id and business used by the tagging and stage
        // change below.
        CrmLeadsInfoResp crmLeadsInfo = crmLeadsService.addLeads(crmLeadsReq);

        // 根据招聘代码给线索打上考试期和考试类型标签
        if (StringUtils.isNotBlank(recruitCode)) {
            // Tagging needs a recruit code and a position found for it in the lead's corp; without
            // either the lead stays untagged but still gets its stage.
            String corpId = crmLeadsInfo.getCorpId();
            Position position = positionMapper.queryByRecruitCode(corpId, recruitCode);
            log.info("syncToCrm position={}", position);
            if (position != null) {
                CrmLeadsTagReq crmLeadsTagExamPeriodReq = new CrmLeadsTagReq();
                crmLeadsTagExamPeriodReq.setBizId(bizId);
                crmLeadsTagExamPeriodReq.setCorpId(corpId);
                // Tags are found by name: the position's exam period text is the tag name, and a
                // blank id means no such tag, which skips only this tag.
                String examPeriodTagId = scrmTagService.getTagIdByTagName(corpId, position.getExamPeriod());
                log.info("syncToCrm examPeriod: {}, examPeriodTagId={}", position.getExamPeriod(), examPeriodTagId);
                if (StringUtils.isNotBlank(examPeriodTagId)) {
                    crmLeadsTagExamPeriodReq.setLeadsId(crmLeadsInfo.getId());
                    crmLeadsTagExamPeriodReq.setTags(Lists.newArrayList(examPeriodTagId));
                    log.info("syncToCrm crmLeadsTagExamPeriodReq={}", crmLeadsTagExamPeriodReq);
                    crmLeadsTagService.add(crmLeadsTagExamPeriodReq);
                }

                CrmLeadsTagReq crmLeadsTagExamTypeReq = new CrmLeadsTagReq();
                crmLeadsTagExamTypeReq.setBizId(bizId);
                crmLeadsTagExamTypeReq.setCorpId(corpId);
                // The exam type code is first turned into its name through the exam type table,
                // and that name is then matched to a tag the same way.
                String examTypeCode = position.getExamTypeCode();
                String examTypeName = examTypeMapper.selectByCorpIdAndCode(crmLeadsInfo.getCorpId(), examTypeCode)
                        .getExamTypeName();
                String examTypeTagId = scrmTagService.getTagIdByTagName(corpId, examTypeName);
                log.info("syncToCrm examTypeName:{} examTypeTagId={}", examTypeName, examTypeTagId);
                if (StringUtils.isNotBlank(examTypeTagId)) {
                    crmLeadsTagExamTypeReq.setLeadsId(crmLeadsInfo.getId());
                    crmLeadsTagExamTypeReq.setTags(Lists.newArrayList(examTypeTagId));
                    log.info("syncToCrm crmLeadsTagExamTypeReq={}", crmLeadsTagExamTypeReq);
                    crmLeadsTagService.add(crmLeadsTagExamTypeReq);
                }
            }
        }

        // 修改进度
        List<StageDto> stageDtoList = scrmStageService.getAllStage(bizId);
        // Picks the fourth stage from the end of the business's list, e.g. with 6 stages it takes
        // index 2; with fewer than 4 stages no stage is set.
        StageDto stageDto = stageDtoList.size() >= 4 ? stageDtoList.get(stageDtoList.size() - 4) : null;
        if (stageDto != null) {
            // A stage failure is only logged, so the lead and tags already created stay and the
            // customer number is still returned.
            try {
                log.info("修改客户阶段 leadId:{}, stageId:{}, mobile:{}",
                        crmLeadsInfo.getId(), stageDto.getId(),
                        crmLeadsInfo.getMobile());
                crmLeadsService.modStage(crmLeadsInfo.getBizId(),
                        crmLeadsInfo.getId(), stageDto.getId());
            } catch (Exception e) {
                log.error("修改客户阶段异常 mobile{}", crmLeadsInfo.getMobile(), e);
            }
        }
        return customerNum;
    }
    
    /**
     * Creates and inserts a new student from order data, with both sync flags and the verify
     * status at 0 and an empty contract open id and customer id. It syncs the mobile with the
     * recruit code so a new lead can be tagged; a sync failure is logged and the row is inserted
     * with a null customer number.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Student addAndGetStudent(StudentDto studentDto, Long userId, String corpId, Long bizId) {
        log.info("addAndGetStudent, params:{}, operatorId:{}", studentDto, userId);
        Student student = new Student();
        // num comes from the id generator and is separate from the primary key.
        student.setNum(idGen.getNum());
        student.setBizId(bizId);
        student.setCorpId(corpId);
        student.setMobile(studentDto.getMobile());
        student.setStudentName(studentDto.getName());
        student.setGender(studentDto.getGender());
        student.setEmergencyContact(studentDto.getEmergencyContact());
        student.setAddress(studentDto.getAddress());
        student.setIdNo(studentDto.getIdNo());
        student.setIsSyncToCrm(NumberUtils.INTEGER_ZERO);
        student.setIsSyncFromCrm(NumberUtils.INTEGER_ZERO);
        student.setFddOpenId("");
        student.setCustomerId("");
        student.setVerifyStatus(NumberUtils.INTEGER_ZERO);
        student.setCreateBy(userId);
        student.setUpdateBy(userId);
        student.setCreateTime(new Date());
        student.setUpdateTime(new Date());
        student.setRecruitCode(studentDto.getRecruitCode());

        String customerNum = null;
        try {
            customerNum = asyncToCustomerMobile(bizId, studentDto.getMobile(), studentDto.getName(), 
                    studentDto.getGender(), userId, studentDto.getRecruitCode());
        } catch (Exception e) {
            log.error("同步[手机号]到客户中心异常,mobile:{}", studentDto.getMobile());
        }
        student.setCustomerNum(customerNum);
        // Inserted after the sync so the customer number goes in with the row.
        studentMapper.insertSelective(student);
        return student;
    }
    
    /**
     * Adds the student as a CRM customer under the caller's business, corp and user and reports
     * success; any exception from the CRM becomes false, so callers never see it.
     */
    @Override
    public boolean syncToCrm(Student student, CurrentUserInfo userInfo) {
        log.info("syncToCrm,student:{}, operatorId:{}", student, userInfo.getId());
        CrmCustomerReq customerAddReq = new CrmCustomerReq();
        customerAddReq.setBizId(userInfo.getBizId());
        customerAddReq.setCorpId(userInfo.getCorpId());
        customerAddReq.setUserId(userInfo.getId());
        customerAddReq.setGender(student.getGender());
        customerAddReq.setMobile(student.getMobile());
        customerAddReq.setName(student.getStudentName());
        customerAddReq.setIdNum(student.getIdNo());
        boolean isAddSuccess;
        try {
            isAddSuccess = crmCustomerService.add(customerAddReq);
        } catch (Exception ex) {
            log.error("同步学员:{}到crm系统中失败:", student.getMobile(), ex);
            isAddSuccess = false;
        }
        return isAddSuccess;
    }
    
    /**
     * Inserts or updates the student for an order, matched by corp and mobile, and returns its id.
     * On either path the row ends with isSyncToCrm set to 1 and a fresh update time, written by
     * primary key.
     */
    @Override
    public Long handleOrderStudent(String corpId, Long bizId, StudentDto studentDto, Long userId) {
        log.info("handleOrderStudent,corpId:{}, studentDto:{}", corpId, studentDto);
        Student student = studentMapper.selectByCorpIdAndMobile(corpId, studentDto.getMobile());
        // A new student is synced inside addAndGetStudent, where sync failures are swallowed.
        if (Objects.isNull(student)) {
            student = addAndGetStudent(studentDto, userId, corpId, bizId);
        } else {
            // An existing row takes the order's name, gender, contact, ID, address and recruit
            // code, while its mobile, corp and business stay as stored.
            student.setStudentName(studentDto.getName());
            student.setGender(studentDto.getGender());
            student.setEmergencyContact(studentDto.getEmergencyContact());
            student.setIdNo(studentDto.getIdNo());
            student.setAddress(studentDto.getAddress());
            student.setUpdateBy(userId);
            student.setRecruitCode(studentDto.getRecruitCode());
            // Only a row never synced is pushed here, so repeated orders for one student sync it
            // once; unlike the new-student path, a failure here is not caught and stops the method
            // before the update.
            if (student.getIsSyncToCrm().intValue() == NumberUtils.INTEGER_ZERO.intValue()) {
                asyncToCustomerMobile(student.getBizId(), student.getMobile(), student.getStudentName(), 
                        student.getGender(), userId, studentDto.getRecruitCode());
            }
        }
        // Set after both paths so the next order for this mobile skips the sync; for a new student
        // this update follows the insert and uses the id it left on the entity.
        student.setIsSyncToCrm(NumberUtils.INTEGER_ONE);
        student.setUpdateTime(new Date());
        studentMapper.updateByPrimaryKey(student);
        return student.getId();
    }

    /**
     * Maps a stored student to a DTO by copying same-named properties, then sets the name and a
     * gender description from SexEnum; an unknown id fails the Assert with an
     * IllegalArgumentException.
     */
    @Override
    public StudentDto getStudentInfo(Long studentId) {
        Student student = studentMapper.selectByPrimaryKey(studentId);
        Assert.notNull(student, "未找到学员");
        StudentDto studentDto = new StudentDto();
        BeanUtils.copyProperties(student, studentDto);
        studentDto.setName(student.getStudentName());
        studentDto.setGenderDesc(SexEnum.get(student.getGender()).getDesc());
        return studentDto;
    }

    /**
     * Compares an edited student with its stored row and returns that row with the edits applied
     * plus whether anything changed; nothing is written here.
     */
    @Override
    public Pair<Student, Boolean> checkStudentInfoIsMod(StudentDto studentDto, CurrentUserInfo userInfo) {
        Student student = studentMapper.selectByPrimaryKey(studentDto.getId());
        log.info("checkStudentInfoIsMod, studentDto:{}, student:{}", studentDto, student);
        if (Objects.isNull(student)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "学员唯一标识不合法");
        }
        boolean isMod = false;
        // oldMobile is set before any comparison, so it keeps the stored mobile even when the edit
        // changes it.
        student.setOldMobile(student.getMobile());
        // A changed mobile must not belong to another student in the caller's corp, otherwise the
        // edit is rejected; an unchanged mobile skips this check.
        if (!student.getMobile().equals(studentDto.getMobile())) {
            Student mobileStudent = studentMapper.selectByCorpIdAndMobile(userInfo.getCorpId(), studentDto.getMobile());
            if (Objects.nonNull(mobileStudent)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, studentDto.getMobile() + "在系统中已存在");
            }
            isMod = true;
            student.setMobile(studentDto.getMobile());
        }
        // The stored name, gender and contact are compared with their own equals and so are
        // expected to be non-null, while ID and address below may be null on either side.
        if (!student.getStudentName().equals(studentDto.getName())) {
            isMod = true;
            student.setStudentName(studentDto.getName());
        }
        if (!student.getGender().equals(studentDto.getGender())) {
            isMod = true;
            student.setGender(studentDto.getGender());
        }
        if (!student.getEmergencyContact().equals(studentDto.getEmergencyContact())) {
            isMod = true;
            student.setEmergencyContact(studentDto.getEmergencyContact());
        }
        if (!Objects.equals(student.getIdNo(), studentDto.getIdNo())) {
            isMod = true;
            student.setIdNo(studentDto.getIdNo());
        }
        if (!Objects.equals(student.getAddress(), studentDto.getAddress())) {
            isMod = true;
            student.setAddress(studentDto.getAddress());
        }
        return new ImmutablePair<>(student, isMod);
    }
    
    /**
     * Registers a contract customer account for the student and stores the open id it used and the
     * customer id returned; a missing student is only logged.
     */
    @Override
    public void registerFddAmount(Long studentId) {
        log.info("registerFddAmount, studentId:{}", studentId);
        Student student = studentMapper.selectByPrimaryKey(studentId);
        if (Objects.isNull(student)) {
            log.info("根据学员id:{}未查询到记录", studentId);
            return;
        }
        
        // The open id joins "trade_", the mobile and the current time in milliseconds, so repeated
        // registrations for one mobile get different ids.
        String fddOpenId = "trade_" + student.getMobile() + "_" + System.currentTimeMillis();
        String customerId = scrmContractService
                .registerCustomerAccount(student.getBizId(), student.getCorpId(), fddOpenId);
        student.setFddOpenId(fddOpenId);
        student.setCustomerId(customerId);
        studentMapper.updateByPrimaryKey(student);
    }

    /**
     * 处理法大大用户认证状态
     */
    @Override
    public void handleCustomerVerifyStatus(CustomerVerifyStatusDto statusDto) {
        // The status update is matched by business and the customer id that registerFddAmount
        // stored; an unmatched update is ignored.
        Student student = studentMapper.selectByBizIdAndCustomerId(statusDto.getBizId(), statusDto.getCustomerId());
        if (Objects.isNull(student)) {
            return;
        }
        student.setVerifyStatus(statusDto.getVerifyStatus());
        // Records -1 as the updater, as addInfo does, since no logged-in user is read here.
        student.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        student.setUpdateTime(new Date());
        studentMapper.updateByPrimaryKey(student);
    }

    /**
     * Fills in a student's ID number and address from a request tied to a contract SMS record: the
     * request id is the record's num, the record's corp and order number find the order, and the
     * order's student receives the new values.
     */
    @Override
    public void addInfo(StudentModReqDto reqDto) {
        log.info("student addInfo reqDto:{}", reqDto);
        reqDto.validateParams();
        OrderContractSms orderContractSms = orderContractSmsMapper.selectByNum(reqDto.getId());
        // A missing record or one without an order number is rejected before any order lookup.
        if (Objects.isNull(orderContractSms) || StringUtils.isBlank(orderContractSms.getOrderNo())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "请求参数不合法");
        }
        Order order = orderMapper.selectByCode(orderContractSms.getCorpId(), orderContractSms.getOrderNo());
        Student student = studentMapper.selectByPrimaryKey(order.getStudentId());
        log.info("origin idNo:{}, address:{}", student.getIdNo(), student.getAddress());
        student.setIdNo(reqDto.getIdNo());
        student.setAddress(reqDto.getAddress());
        student.setUpdateBy(NumberUtils.LONG_MINUS_ONE);
        student.setUpdateTime(new Date());
        studentMapper.updateByPrimaryKey(student);
    }

    /**
     * Adds a student on behalf of a sales user given by number, in that user's corp and business.
     * A mobile already stored in that corp is rejected, so handleOrderStudent always takes its
     * insert path from here.
     */
    @Override
    public void add(StudentAddDto reqDto) {
        log.info("student add reqDto:{}", reqDto);
        reqDto.validateParams();
        UserInfo userInfo = scrmUserService.getUserInfoByNum(reqDto.getUser());
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "销售信息不存在");
        }
        Student student = studentMapper.selectByCorpIdAndMobile(userInfo.getCorpId(), reqDto.getMobile());
        if (student != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "手机号已存在，无需重复提交");
        }
        StudentDto studentDto = new StudentDto();
        // Same-named properties are copied from the request into the DTO that handleOrderStudent
        // expects.
        BeanUtils.copyProperties(reqDto, studentDto);
        handleOrderStudent(userInfo.getCorpId(), userInfo.getBizId(), studentDto, userInfo.getId());
    }

    /**
     * Builds, without saving, a local row from CRM data: a blank name or ID becomes an empty
     * string, contact and address are empty, isSyncFromCrm is 1 and isSyncToCrm stays 0.
     */
    private Student buildStudent(CrmCustomerInfoResp customerInfoResp, Long bizId, String corpId, Long userId) {
        // 构建本地记录
        Student student = new Student();
        student.setNum(idGen.getNum());
        student.setBizId(bizId);
        student.setCorpId(corpId);
        if (StringUtils.isNotBlank(customerInfoResp.getName())) {
            student.setStudentName(customerInfoResp.getName());
        } else {
            student.setStudentName("");
        }
        student.setMobile(customerInfoResp.getMobile());
        // 默认性别不详
        student.setGender(SexEnum.UNKNOWN.getValue());
        // The CRM gender replaces the unknown default only when SexEnum.get recognises it; a null
        // gender or a null from SexEnum.get keeps the default.
        if (Objects.nonNull(customerInfoResp.getGender())
                && Objects.nonNull(SexEnum.get(customerInfoResp.getGender()))) {
            student.setGender(customerInfoResp.getGender());
        }
        student.setEmergencyContact("");
        student.setAddress("");
        if (StringUtils.isNotBlank(customerInfoResp.getIdNum())) {
            student.setIdNo(customerInfoResp.getIdNum());
        } else {
            student.setIdNo("");
        }

        student.setIsSyncFromCrm(NumberUtils.INTEGER_ONE);
        student.setIsSyncToCrm(NumberUtils.INTEGER_ZERO);
        student.setCreateBy(userId);
        student.setUpdateBy(userId);
        student.setCreateTime(new Date());
        student.setUpdateTime(new Date());
        return student;
    }
    
    /**
     * Fills the response only from the local row, so the caller sees what is stored, not the CRM's
     * values.
     */
    private void buildReturnResult(StudentDto studentRespDto, CrmCustomerInfoResp customerInfoResp, 
                                   Student localStudent) {
        studentRespDto.setMobile(localStudent.getMobile());
        studentRespDto.setName(localStudent.getStudentName());
        studentRespDto.setGender(localStudent.getGender());
        studentRespDto.setEmergencyContact(localStudent.getEmergencyContact());
        studentRespDto.setIdNo(localStudent.getIdNo());
        studentRespDto.setAddress(localStudent.getAddress());
    }

    /**
     * Resyncs all students of one business to the customer center in pages of 50 and saves the
     * customer number returned for each. With syncEvent false, students that already have a
     * customer number are skipped; with true, every student is sent again.
     */
    @Override
    public void syncToCustomer(Long bizId, boolean syncEvent) {
        log.info("开始同步Student信息到客户中心,bizId:{},syncEvent:{}", bizId, syncEvent);
        Student studentQuery = new Student();
        studentQuery.setBizId(bizId);
        Integer count = studentMapper.selectCount(studentQuery);
        log.info("需要同步：{} 条", count);
        int per = 50;
        // Pages are counted by ceiling division, e.g. 120 students give 2 full pages plus 1 for
        // the last 20, so 3 pages at offsets 0, 50 and 100.
        int totalPage = count / per + (count % per != 0 ? 1 : 0);
        log.info("分批同步到客户中心，每次同步{}条，一共同步{}次", per, totalPage);
        for (int i = 0; i < totalPage; i++) {
            int offset = per * i;
            List<Student> students = studentMapper.selectPageForSyncToCustomer(offset, per, bizId, null);
            for (Student student : students) {
                try {
                    if (StringUtils.isNotBlank(student.getCustomerNum()) && !syncEvent) {
                        continue;
                    }
                    // Sent with no sales user and no recruit code, so any new lead gets creator -1
                    // and no exam tags.
                    String customerNum = asyncToCustomerMobile(student.getBizId(), student.getMobile(),
                            student.getStudentName(),
                            student.getGender(), null, null);
                    // Only the id and customer number are set on this entity, so no other loaded
                    // values are written back.
                    Student update = new Student();
                    update.setId(student.getId());
                    update.setCustomerNum(customerNum);
                    studentMapper.updateByPrimaryKeySelective(update);
                } catch (Exception e) {
                    log.error("同步[学员]信息到客户中心异常,studentId:{},customerNum:{}", student.getId(), e);
                }
            }
        }
        log.info("结束同步Student信息到客户中心");
    }

}
