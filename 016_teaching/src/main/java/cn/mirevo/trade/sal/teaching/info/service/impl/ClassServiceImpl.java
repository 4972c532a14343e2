package cn.mirevo.trade.sal.teaching.info.service.impl;
import cn.mirevo.teach.common.service.TeachUserService;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.common.utils.RedisDistributedLock;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CgroupMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormDepositRecordMapper;
import cn.mirevo.trade.dal.dorm.mapper.DormStudentMapper;
import cn.mirevo.trade.dal.order.mapper.OrderContractMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseScoreMapper;
import cn.mirevo.trade.dal.order.mapper.OrderCourseStageMapper;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.OrderProtocolRuleMapper;
import cn.mirevo.trade.dal.order.mapper.PayRecordMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitStageMapper;
import cn.mirevo.trade.dal.product.mapper.SubjectUnitSubjectMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.entity.Classroom;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassFeedbackDraftMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassShareMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassStageSubjectMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassTeacherMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassroomMapper;
import cn.mirevo.trade.dal.teaching.mapper.TeacherMapper;
import cn.mirevo.trade.sal.common.service.SequenceService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.subjectUnit.service.SubjectUnitService;
import cn.mirevo.trade.sal.teaching.feedback.service.ClassFeedbackService;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassAddReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassModSubjectReqDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.CachePhoneService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmOfficialMsgService;
import com.kuaike.scrm.common.service.ScrmRemindService;
import com.kuaike.scrm.common.service.ScrmUserService;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClassServiceImpl implements ClassService {
    private static final Logger log = LoggerFactory.getLogger(ClassServiceImpl.class);

    @Autowired
    private ClassInfoMapper classInfoMapper;
    @Autowired
    private ClassroomMapper classroomMapper;
    @Autowired
    private NodeService nodeService;
    @Resource
    private SequenceService sequenceService;
    @Autowired
    private CourseMapper courseMapper;
    @Autowired
    private ClassCourseMapper classCourseMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private ClassStageMapper classStageMapper;
    @Autowired
    private OrderCourseMapper orderCourseMapper;
    @Autowired
    private SubjectUnitService subjectUnitService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private ExamTypeMapper examTypeMapper;
    @Autowired
    private ProductTypeMapper productTypeMapper;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private CourseService courseService;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private ScrmRemindService scrmRemindService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private OrderMapper orderMapper;
    @Autowired
    private PayRecordMapper payRecordMapper;
    @Autowired
    private ProductMapper productMapper;
    @Autowired
    private StudentMapper studentMapper;
    @Resource
    private RedisDistributedLock distributedLock;
    @Autowired
    private ClassFeedbackDraftMapper classFeedbackDraftMapper;
    @Autowired
    private ClassFeedbackService classFeedbackService;
    @Autowired
    private CachePhoneService cachePhoneService;
    @Resource
    private SubjectUnitStageMapper subjectUnitStageMapper;
    @Resource
    private ClassStageSubjectMapper classStageSubjectMapper;
    @Resource
    private SubjectUnitSubjectMapper subjectUnitSubjectMapper;
    @Resource
    private OrderCourseScoreMapper orderCourseScoreMapper;
    @Resource
    private OrderProtocolRuleMapper orderProtocolRuleMapper;
    @Resource
    private UserBizUnitService userBizUnitService;
    @Autowired
    private TeacherMapper teacherMapper;
    @Resource
    private OrderContractMapper orderContractMapper;
    @Resource
    private OrderCourseStageMapper orderCourseStageMapper;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private CgroupCourseMapper cgroupCourseMapper;
    @Resource
    private CgroupMapper cgroupMapper;
    @Resource
    private TeachUserService teachUserService;
    @Resource
    private ScrmOfficialMsgService scrmOfficialMsgService;
    @Resource
    private ClassTeacherMapper classTeacherMapper;
    @Value("${kafka.topic.order_join_class}")
    private String orderJoinClassTopic;
    @Resource
    private KafkaTemplate<String, String> kafkaTemplate;
    @Resource
    private PositionInterviewMapper positionInterviewMapper;

    private static final int STAY_PRE_DAY_FEE = 80;

    private static final int BATCH_QUERY_GROUP_SIZE = 500;

    @Resource
    private ClassShareMapper classShareMapper;
    @Resource
    private DormStudentMapper dormStudentMapper;
    @Resource
    private DormDepositRecordMapper dormDepositRecordMapper;

    private final String[] REMIND_STR = {"【学员入班提醒】\n 班级：{0} \n 订单编号：{1} \n 课程：{2} \n 学员：{3} \n 手机号：{4} \n 时间：{5} \n 成单人：{6}",
            "【班级订单退款提醒】\n 班级：{0} \n 订单编号：{1} \n 学员：{2} \n 手机号：{3} \n 时间：{4} \n 成单人：{5}",
            "【班级订单转课提醒】\n 班级：{0} \n 订单编号：{1} \n 学员：{2} \n 手机号：{3} \n 时间：{4} \n 成单人：{5}",
            "【开班提醒】\n 班级：{0} \n 开课时间：{1}"};

    String scoreResultStringTemp = "【分数】%.2f【结果】%s【审批】%s";

    @Override
    @Transactional
    public void add(ClassAddReqDto reqDto) {

        log.info("add: reqDto:{}", reqDto);

        CurrentUserInfo currentUserInfo = this.baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        List<String> courseCodeList = reqDto.getCourseCodeList();
        List<Course> courseList = courseMapper.queryListByCorpAndCodes(corpId, courseCodeList);

        if (CollectionUtils.isEmpty(courseList)) {
            log.info("add: 无法查询到课程信息，corpId:{}, courseCodeList:{}", corpId, courseCodeList);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "课程列表不合法");
        }

        // 插入班级
        Long classInfoId = insertClassInfo(currentUserInfo, reqDto, courseCodeList, courseList);

        Set<Long> courseIdSet = courseList.stream().map(Course::getId).collect(Collectors.toSet());

        // 插入班级课程关联
        insertClassCourse(currentUserInfo, classInfoId, courseList);

        // 插入班级阶段
        insertClassStage(currentUserInfo, classInfoId, reqDto.getSubjectUnitStageDtoList());

        log.info("add: 订单自动入班，corpId:{}, classInfoId:{}, courseIdSet:{}", corpId, classInfoId, courseIdSet);

        // 订单自动入班
        insertClassCourseOrder(currentUserInfo, classInfoId, reqDto.getFullCount(), courseIdSet, reqDto.getIsAutoOffline(), null);

        // 关联老师
        if (CollectionUtils.isNotEmpty(reqDto.getTeacherIds())) {
            log.info("班级关联了老师 classId: {}, teacherIds: {}", classInfoId, reqDto.getTeacherIds());
            this.insertClassTeacher(currentUserInfo, classInfoId, reqDto.getTeacherIds());
        }

        // 添加任务提醒
        addRemind(currentUserInfo, classInfoId);
    }

    @Override
    @Transactional
    public void mod(ClassModReqDto reqDto) {

        CurrentUserInfo currentUserInfo = this.baseValidate();

        log.info("mod classInfo reqDto:{}, operatorId:{}", reqDto, currentUserInfo.getId());

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("mod: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        // 查询班级
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("mod: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        Long classId = classInfo.getId();

        // 老的班级开始课日期，结课日期
        Date oldStartDate = classInfo.getStartDate();
        Date oldEndDate = classInfo.getEndDate();

        Date currentTime = new Date();

        // 开课后不能修改负责人
        if (currentTime.after(classInfo.getStartDate())) {
            Preconditions.checkArgument(reqDto.getChargeManId().equals(classInfo.getChargeManId()), "开课后不能修改负责人");
        }
        // 查询班级教室信息。如果设置了教室，校验是否合法
        Classroom classroom = classroomMapper.queryByCorpAndNum(corpId, reqDto.getClassroomId());
        if (classroom != null) {
            // 班级结课后不能修改教室
            if (currentTime.after(classInfo.getEndDate())) {
                Preconditions.checkArgument(classroom.getId().equals(classInfo.getClassroomId()), "结课后不能修改教室");
            }

            classInfo.setClassroomId(classroom.getId());
        }

        BeanUtils.copyProperties(reqDto, classInfo);
        classInfo.setUpdateBy(userId);
        classInfo.setUpdateTime(currentTime);
        classInfo.setSupervisorId(reqDto.getSupervisorId());
        classInfoMapper.updateByPrimaryKeySelective(classInfo);

        // 查询本次的课程id集合
        List<String> courseCodeList = reqDto.getCourseCodeList();
        Set<Long> reqCourseIdSet = courseMapper.queryIdsByCorpAndCodes(corpId, courseCodeList);

        //本次请求的开课时间，结课时间
        Date reqStartDate = reqDto.getStartDate();
        Date reqEndDate = reqDto.getEndDate();

        // 判断课程时间是否需要同步
        List<Course> reqCourseList = courseMapper.queryListByCorpAndIds(corpId, reqCourseIdSet);
        Integer isSyncCourse = isSyncCourse(reqCourseList, oldStartDate, oldEndDate);
        log.info("mod: 是否同步课程时间，corpId:{}, reqCourseIdSet:{}, oldStartDate:{}, oldEndDate:{}", corpId, reqCourseIdSet, oldStartDate, oldEndDate);
        if (NumberUtils.INTEGER_ONE.equals(isSyncCourse)
                && (oldStartDate.getTime() != reqStartDate.getTime() || oldEndDate.getTime() != reqEndDate.getTime())) {
            // 如果旧的班级结课时间早于当前，直接抛错
            if (oldEndDate.getTime() < System.currentTimeMillis()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级里面的课程结课时间已过，不能修改班级结课时间");
            }
            courseService.modCourseDate(reqCourseIdSet, reqStartDate, reqEndDate);
        }

        // 查询之前的课程id集合
        Set<Long> existCourseIdSet = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, classId);
        // 插入的课程
        Set<Long> insertCourseIds = Sets.difference(reqCourseIdSet, existCourseIdSet);
        // 这次要删除的课程
        Set<Long> delCourseIds = Sets.difference(existCourseIdSet, reqCourseIdSet);
        modClassCourse(currentUserInfo, classId, insertCourseIds, delCourseIds);

        ClassModSubjectReqDto classModSubjectReqDto = new ClassModSubjectReqDto();
        classModSubjectReqDto.setClassCode(reqDto.getClassCode());
        classModSubjectReqDto.setSubjectUnitStageDtoList(reqDto.getSubjectUnitStageDtoList());
        // 修改班级阶段
        this.doModClassSubject(classModSubjectReqDto);

        if (StringUtils.isBlank(classInfo.getOriginClassCode())
                && reqDto.getIsModifyClassStudent() != null
                && reqDto.getIsModifyClassStudent().equals(1)) {
            // 编辑订单表关联的班级课程
            modClassOrder(reqDto, currentUserInfo, classId, reqCourseIdSet, delCourseIds);
        }

        // 如果班级开课时间做了修改，修改提醒表
        if (!Objects.equals(reqStartDate, oldStartDate)) {
            modRemind(currentUserInfo, classInfo);
        }

        // 更新班级与老师之间的关系
        List<Long> teacherIds = Optional.ofNullable(classTeacherMapper.getTeacherIdsByClassId(corpId, classInfo.getId())).orElse(Collections.emptyList());
        List<Long> reqTeacherIds = Optional.ofNullable(reqDto.getTeacherIds()).orElse(Collections.emptyList());
        Collections.sort(teacherIds);
        Collections.sort(reqTeacherIds);
        if (!teacherIds.equals(reqTeacherIds)) {
            classTeacherMapper.deleteByClassId(corpId, classInfo.getId());
            if (CollectionUtils.isNotEmpty(reqTeacherIds)) {
                insertClassTeacher(currentUserInfo, classInfo.getId(), reqTeacherIds);
            }
        }

        // 更新班级反馈状态
        log.info("mod: 更新班级反馈状态: corpId:{}, classId:{}", corpId, classId);
        classFeedbackService.updateClassFeedback(corpId, classInfo);
    }

    @Override
    @Transactional
    public void modClassSubject(ClassModSubjectReqDto reqDto) {
        this.doModClassSubject(reqDto);
    }

}
