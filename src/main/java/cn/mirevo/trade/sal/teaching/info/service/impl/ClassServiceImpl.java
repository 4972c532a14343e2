/*
 * Spring service behind class management: creating, editing, splitting, deleting and opening
 * classes; placing paid orders into classes by hand, per order automatically, by transfer or by
 * import; taking them out on refund or transfer; and building list, roster, detail and
 * spreadsheet-export views. Most request entry points start with baseValidate and scope their
 * queries by the login's corpId or bizId. The four join paths (intoClass, transferClass,
 * autoIntoClass and insertClassCourseOrder) build rows through toClassCourseOrder. They pair an
 * order's out-of-class stages with class stages through getClassOrderMatchedResult, write the
 * matched stage flags, publish an OrderJoinClassDto to Kafka and may take full courses offline.
 * Joins into one class share a corp_class_<corp>_<class> lock key, while autoIntoClass locks per
 * order.
 */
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
import cn.mirevo.teach.common.req.UserSimpleInfoReq;
import cn.mirevo.teach.common.resp.UserSimpleInfoResp;
import cn.mirevo.trade.common.enums.ApproveStatusEnum;
import cn.mirevo.trade.common.enums.ClassFeedbackStatusEnum;
import cn.mirevo.trade.common.enums.ClassStatusEnum;
import cn.mirevo.trade.common.enums.ClassTeacherTypeEnum;
import cn.mirevo.trade.common.enums.ContractSignStatusEnum;
import cn.mirevo.trade.common.enums.ContractUsedTypeEnum;
import cn.mirevo.trade.common.enums.DormDepositStatusEnum;
import cn.mirevo.trade.common.enums.DormResideStatusEnum;
import cn.mirevo.trade.common.enums.InterviewStatusEnum;
import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.PayRecordBusinessTypeEnum;
import cn.mirevo.trade.common.enums.PayStatusEnum;
import cn.mirevo.trade.common.enums.PositionDefendTypeEnum;
import cn.mirevo.trade.common.enums.RefundStatusEnum;
import cn.mirevo.trade.common.enums.RemindBizTypeEnum;
import cn.mirevo.trade.common.enums.RemindTypeEnum;
import cn.mirevo.trade.common.enums.SexEnum;
import cn.mirevo.trade.common.utils.DateUtil;
import cn.mirevo.trade.common.utils.PojoExport2Excel;
import cn.mirevo.trade.common.utils.StrUtils;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.course.dto.CourseNoQueryResult;
import cn.mirevo.trade.dal.course.entity.Cgroup;
import cn.mirevo.trade.dal.course.entity.CourseCgroupListRespDto;
import cn.mirevo.trade.dal.dorm.entity.DormDepositRecord;
import cn.mirevo.trade.dal.dorm.entity.DormStudent;
import cn.mirevo.trade.dal.order.dto.ClassOrderCourseDto;
import cn.mirevo.trade.dal.order.dto.OrderQueryResult;
import cn.mirevo.trade.dal.order.dto.ScoreResult;
import cn.mirevo.trade.dal.order.dto.StudentQuery;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderContract;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.OrderCourseStage;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.entity.OrderProtocolRule;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.entity.SubjectUnitStage;
import cn.mirevo.trade.dal.teaching.dto.ClassOrderQueryDto;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.dto.ClassStageDto;
import cn.mirevo.trade.dal.teaching.entity.ClassCourse;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassFeedbackDraft;
import cn.mirevo.trade.dal.teaching.entity.ClassShare;
import cn.mirevo.trade.dal.teaching.entity.ClassStage;
import cn.mirevo.trade.dal.teaching.entity.ClassStageSubject;
import cn.mirevo.trade.dal.teaching.entity.ClassTeacher;
import cn.mirevo.trade.dto.OrderQuery;
import cn.mirevo.trade.sal.common.enums.ProtocolCodeEnum;
import cn.mirevo.trade.sal.common.req.ClassNoReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseListReqDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackDraftRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackDraftStageDtoList;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackExportRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassFeedbackListRespDto;
import cn.mirevo.trade.sal.teaching.feedback.dto.resp.ClassStageIdListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.OrderJoinClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassDetailReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassIntoReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassSplitReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassStatusReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassTransferReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ImportClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ModClassCourseOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderNoReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.SupervisorReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderExportRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassStageOrderStageMatchDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.OrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.SearchOptimalClassDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.SupervisorInfoResp;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.service.dto.CustomerDto;
import com.kuaike.scrm.common.service.dto.req.ScrmAddRemindReqDto;
import com.kuaike.scrm.common.service.dto.req.ScrmModRemindReqDto;
import com.kuaike.scrm.common.service.dto.req.ScrmRemindDetailReqDto;
import com.kuaike.scrm.common.service.dto.resp.BatchPhoneDto;
import com.kuaike.scrm.common.service.dto.resp.OrgRespDto;
import com.kuaike.scrm.common.utils.LoginUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections4.MapUtils;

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
    /**
     * Guards class capacity checks and per-order automatic joins. Each lock call in this class is
     * paired with an unlock in a finally block, so the key is released on normal exit and on every
     * exception path.
     */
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
    /**
     * Topic that receives the JSON form of OrderJoinClassDto. A message is published whenever rows
     * are inserted into a class, and whenever modClassCourseOrder sets class orders back to
     * in-class. The value is resolved from the kafka.topic.order_join_class property when the bean
     * is created.
     */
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

    /**
     * MessageFormat templates chosen by index. Index 0 announces a student joining and takes
     * class, order number, course, student, mobile, time and sales person. Index 1 (refund) and
     * index 2 (transfer) take class, order number, student, mobile, time and sales person. Index 3
     * announces a class opening and takes class names and start times. Callers pass arguments by
     * placeholder position, so reordering an entry means changing every call that uses it.
     */
    private final String[] REMIND_STR = {"【学员入班提醒】\n 班级：{0} \n 订单编号：{1} \n 课程：{2} \n 学员：{3} \n 手机号：{4} \n 时间：{5} \n 成单人：{6}",
            "【班级订单退款提醒】\n 班级：{0} \n 订单编号：{1} \n 学员：{2} \n 手机号：{3} \n 时间：{4} \n 成单人：{5}",
            "【班级订单转课提醒】\n 班级：{0} \n 订单编号：{1} \n 学员：{2} \n 手机号：{3} \n 时间：{4} \n 成单人：{5}",
            "【开班提醒】\n 班级：{0} \n 开课时间：{1}"};

    /**
     * String.format template for the score column of batchExportClassOrder: the score with two
     * decimals, a pass text and an approval description. For example, 85.5, passed and a status
     * description give 【分数】85.50【结果】通过【审批】 followed by that description.
     */
    String scoreResultStringTemp = "【分数】%.2f【结果】%s【审批】%s";

    /**
     * Creates a class in one transaction. It validates the courses, inserts the class row to
     * obtain its id, links courses and stages, then auto-joins eligible orders, links teachers and
     * schedules the opening reminder. Stages must be written before insertClassCourseOrder runs,
     * because that method matches each order against the class's stored stages; a class without
     * stages matches no order. Join failures are logged inside insertClassCourseOrder and do not
     * abort the creation.
     */
    @Override
    @Transactional
    public void add(ClassAddReqDto reqDto) {

        log.info("add: reqDto:{}", reqDto);

        // Runs before any write, so incomplete login data stops the request before a row exists;
        // corp, biz and operator ids below all come from this user.
        CurrentUserInfo currentUserInfo = this.baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        List<String> courseCodeList = reqDto.getCourseCodeList();
        List<Course> courseList = courseMapper.queryListByCorpAndCodes(corpId, courseCodeList);

        // Only courses that exist in this corp come back, and the request is refused only when
        // none match. A list with some unknown codes still creates a class with the known ones,
        // but insertClassInfo resolves the branch school from the first requested code, so that
        // code must exist.
        if (CollectionUtils.isEmpty(courseList)) {
            log.info("add: 无法查询到课程信息，corpId:{}, courseCodeList:{}", corpId, courseCodeList);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "课程列表不合法");
        }

        // 插入班级
        Long classInfoId = insertClassInfo(currentUserInfo, reqDto, courseCodeList, courseList);

        // Collected once so that the same id set drives both the automatic join and its
        // auto-offline check.
        Set<Long> courseIdSet = courseList.stream().map(Course::getId).collect(Collectors.toSet());

        // 插入班级课程关联
        insertClassCourse(currentUserInfo, classInfoId, courseList);

        // 插入班级阶段
        insertClassStage(currentUserInfo, classInfoId, reqDto.getSubjectUnitStageDtoList());

        // fromClassInfoId is null, so candidates are orders whose stages are still out of class
        // for these courses. When fullCount is positive, the number of candidates is capped at the
        // free seats.
        log.info("add: 订单自动入班，corpId:{}, classInfoId:{}, courseIdSet:{}", corpId, classInfoId, courseIdSet);

        // 订单自动入班
        insertClassCourseOrder(currentUserInfo, classInfoId, reqDto.getFullCount(), courseIdSet, reqDto.getIsAutoOffline(), null);

        // 关联老师
        if (CollectionUtils.isNotEmpty(reqDto.getTeacherIds())) {
            // Teacher links are written only when the request lists teachers, so an empty list
            // creates no ClassTeacher rows and insertClassTeacher never receives an empty batch.
            log.info("班级关联了老师 classId: {}, teacherIds: {}", classInfoId, reqDto.getTeacherIds());
            this.insertClassTeacher(currentUserInfo, classInfoId, reqDto.getTeacherIds());
        }

        // 添加任务提醒
        addRemind(currentUserInfo, classInfoId);
    }

    /**
     * Edits a class and spreads the change to related data: class fields; course dates, when those
     * dates were in step with the class; course links; the stage list; optionally the students;
     * the opening reminder; teacher links; and feedback status. All of it runs in one transaction.
     * doModClassSubject repeats baseValidate and looks the class up again by code.
     */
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

        // One timestamp is used for both edit rules and for updateTime, so both checks and the
        // stored update time refer to the same moment.
        Date currentTime = new Date();

        // 开课后不能修改负责人
        if (currentTime.after(classInfo.getStartDate())) {
            // After the start time has passed, Preconditions.checkArgument throws
            // IllegalArgumentException if the charge man changes; before the start, any change is
            // accepted. equals is called on the request value, so the request must carry a charge
            // man id.
            Preconditions.checkArgument(reqDto.getChargeManId().equals(classInfo.getChargeManId()), "开课后不能修改负责人");
        }
        // 查询班级教室信息。如果设置了教室，校验是否合法
        Classroom classroom = classroomMapper.queryByCorpAndNum(corpId, reqDto.getClassroomId());
        // The request's classroomId holds a classroom number, resolved here to the row id. When no
        // classroom matches, the loaded classroom id is kept and the end-date rule below is not
        // checked at all.
        if (classroom != null) {
            // 班级结课后不能修改教室
            if (currentTime.after(classInfo.getEndDate())) {
                Preconditions.checkArgument(classroom.getId().equals(classInfo.getClassroomId()), "结课后不能修改教室");
            }

            classInfo.setClassroomId(classroom.getId());
        }

        // copyProperties writes every same-named readable property of the request onto the loaded
        // entity, overwriting loaded values. updateBy, updateTime and supervisorId are set after
        // the copy so that they carry this request's operator, time and supervisor.
        BeanUtils.copyProperties(reqDto, classInfo);
        classInfo.setUpdateBy(userId);
        classInfo.setUpdateTime(currentTime);
        classInfo.setSupervisorId(reqDto.getSupervisorId());
        classInfoMapper.updateByPrimaryKeySelective(classInfo);

        // 查询本次的课程id集合
        List<String> courseCodeList = reqDto.getCourseCodeList();
        // Codes that match no course in this corp drop out of the set. Courses missing from the
        // request are later treated as removed links.
        Set<Long> reqCourseIdSet = courseMapper.queryIdsByCorpAndCodes(corpId, courseCodeList);

        //本次请求的开课时间，结课时间
        Date reqStartDate = reqDto.getStartDate();
        Date reqEndDate = reqDto.getEndDate();

        // 判断课程时间是否需要同步
        List<Course> reqCourseList = courseMapper.queryListByCorpAndIds(corpId, reqCourseIdSet);
        // isSyncCourse yields 1 only if every requested course still has exactly the class's old
        // start and end. For example, a class running day 1 to day 10 with both courses on day 1
        // to day 10 gives 1. If one course runs day 1 to day 9, the result is 0 and no course
        // dates are touched.
        Integer isSyncCourse = isSyncCourse(reqCourseList, oldStartDate, oldEndDate);
        log.info("mod: 是否同步课程时间，corpId:{}, reqCourseIdSet:{}, oldStartDate:{}, oldEndDate:{}", corpId, reqCourseIdSet, oldStartDate, oldEndDate);
        // Course dates follow the class only when they were in step and the request moves either
        // date. getTime is called on both request dates, so both must be present whenever the sync
        // flag is 1.
        if (NumberUtils.INTEGER_ONE.equals(isSyncCourse)
                && (oldStartDate.getTime() != reqStartDate.getTime() || oldEndDate.getTime() != reqEndDate.getTime())) {
            // 如果旧的班级结课时间早于当前，直接抛错
            if (oldEndDate.getTime() < System.currentTimeMillis()) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "班级里面的课程结课时间已过，不能修改班级结课时间");
            }
            // modCourseDate receives every requested course id, including courses being newly
            // linked by this edit, since they also passed the in-step check.
            courseService.modCourseDate(reqCourseIdSet, reqStartDate, reqEndDate);
        }

        // 查询之前的课程id集合
        Set<Long> existCourseIdSet = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, classId);
        // 插入的课程
        Set<Long> insertCourseIds = Sets.difference(reqCourseIdSet, existCourseIdSet);
        // 这次要删除的课程
        Set<Long> delCourseIds = Sets.difference(existCourseIdSet, reqCourseIdSet);
        modClassCourse(currentUserInfo, classId, insertCourseIds, delCourseIds);

        // A fresh ClassModSubjectReqDto reuses the stage-editing path, so mod applies the same
        // feedback guard and draft cleanup as modClassSubject.
        ClassModSubjectReqDto classModSubjectReqDto = new ClassModSubjectReqDto();
        classModSubjectReqDto.setClassCode(reqDto.getClassCode());
        classModSubjectReqDto.setSubjectUnitStageDtoList(reqDto.getSubjectUnitStageDtoList());
        // 修改班级阶段
        this.doModClassSubject(classModSubjectReqDto);

        // Student reassignment is skipped for child classes created by split, which carry
        // originClassCode, and is also skipped unless the request sets isModifyClassStudent to
        // exactly 1.
        if (StringUtils.isBlank(classInfo.getOriginClassCode())
                && reqDto.getIsModifyClassStudent() != null
                && reqDto.getIsModifyClassStudent().equals(1)) {
            // 编辑订单表关联的班级课程
            modClassOrder(reqDto, currentUserInfo, classId, reqCourseIdSet, delCourseIds);
        }

        // 如果班级开课时间做了修改，修改提醒表
        if (!Objects.equals(reqStartDate, oldStartDate)) {
            // Date equality compares milliseconds, so any change of the start time, even by
            // seconds, reschedules the opening reminder.
            modRemind(currentUserInfo, classInfo);
        }

        // 更新班级与老师之间的关系
        List<Long> teacherIds = Optional.ofNullable(classTeacherMapper.getTeacherIdsByClassId(corpId, classInfo.getId())).orElse(Collections.emptyList());
        // Both lists are sorted in place, the request's own list included, so the comparison
        // ignores order: [3,1] and [1,3] count as unchanged. Any other difference deletes every
        // link and re-inserts the requested ones, including teachers present in both lists.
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
        // Runs last, so the feedback status is derived from the stages that doModClassSubject has
        // already rewritten.
        classFeedbackService.updateClassFeedback(corpId, classInfo);
    }

    /**
     * Transactional public entry for stage edits. mod calls the private doModClassSubject
     * directly, so in that case the stage edit runs inside mod's own transaction rather than a
     * separate one.
     */
    @Override
    @Transactional
    public void modClassSubject(ClassModSubjectReqDto reqDto) {
        this.doModClassSubject(reqDto);
    }

    /**
     * Diffs the requested stage ids against the stored ones and refuses to remove a stage that
     * already has feedback. It then inserts new stages and deletes removed ones. Example: with
     * stored {1,2,3} and requested {2,3,4}, feedback on stage 1 throws. Feedback only on stage 2
     * allows inserting 4 and deleting 1.
     */
    private void doModClassSubject(ClassModSubjectReqDto reqDto) {
        log.info("modClassSubject: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("modClassSubject: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("modClassSubject: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        Long classId = classInfo.getId();

        // 过滤出新增的、删除的进度
        List<SubjectUnitStageDto> reqStageList = reqDto.getSubjectUnitStageDtoList();
        Set<Long> reqStageSet = reqStageList.stream().map(SubjectUnitStageDto::getSubjectUnitStageId)
                .collect(Collectors.toSet());
        Set<Long> existStageIdSet = classStageMapper.queryStageIdByCorpAndClassId(corpId, classId);
        // 需要新增的进度
        Set<Long> insertStageIds = Sets.difference(reqStageSet, existStageIdSet);
        // 需要删除的进度
        Set<Long> delStageIds = Sets.difference(existStageIdSet, reqStageSet);
        // 如果要删除的进度中包含已反馈的进度，则不能删除
        ClassDetailReqDto detailReqDto = new ClassDetailReqDto();
        detailReqDto.setClassCode(reqDto.getClassCode());
        // Asks the feedback service for this class's stage ids that already have feedback. The
        // result is cast to Set<Long>, so the intersection below works on sets.
        ClassStageIdListRespDto respDto = classFeedbackService.listForStageIdList(detailReqDto);
        Set<Long> fdStageIdList = (Set<Long>) respDto.getStageIdList();
        if (CollectionUtils.isNotEmpty(fdStageIdList)) {
            // Only stages being removed are checked, so keeping or adding stages is allowed even
            // after feedback exists.
            Set<Long> interIds = Sets.intersection(fdStageIdList, delStageIds);
            if (CollectionUtils.isNotEmpty(interIds)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "不能删除已反馈的阶段");
            }
        }
        // 需要新增的阶段
        List<SubjectUnitStageDto> insertStageDtoList = Lists.newArrayList();
        // Iterating the request list rather than the difference view keeps the request order for
        // the inserted stages and hands the whole dto to insertClassStage.
        for (SubjectUnitStageDto dto : reqStageList) {
            if (insertStageIds.contains(dto.getSubjectUnitStageId())) {
                insertStageDtoList.add(dto);
            }
        }

        if (CollectionUtils.isNotEmpty(insertStageDtoList)) {
            this.insertClassStage(currentUserInfo, classId, insertStageDtoList);
        }
        if (CollectionUtils.isNotEmpty(delStageIds)) {
            // 删除进度，对应阶段的草稿数据也要被删除
            classStageMapper.batchDel(corpId, classId, delStageIds);
        }
        // 课表有更新，删除反馈草稿数据
        if (CollectionUtils.isNotEmpty(insertStageDtoList) || CollectionUtils.isNotEmpty(delStageIds)) {
            // Drafts are cleared only when the stage list actually changed. Resubmitting the same
            // stage list leaves every draft in place.
            log.info("modClassCourse: 课表有更新，删除反馈草稿数据, corpId:{},classId:{}", corpId, classId);
            classFeedbackDraftMapper.deleteByClassId(corpId, classId);
        }
    }

    /**
     * Turns a list request into a ClassQueryParam scoped to the caller. The scope covers the corp,
     * the user's business units, either the classes shared with the user or the schools the user
     * manages, the user's own school or head office, and an optional exact student filter. It sets
     * directReturnEmpty when the student filter finds nothing. Used by list, export and, when no
     * class codes are given, both feedback exports.
     */
    private ClassQueryParam buildQueryParam(ClassListReqDto reqDto, String corpId, Long bizId, Long userId) {
        ClassQueryParam param = reqDto.toParam();
        param.setCorpId(corpId);
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(bizId, userId);
        param.setBizUnitCodes(bizUnitCodes);
        // Shared mode restricts results to class ids shared with this user and leaves shareIds
        // unset when nothing is shared. Other requests use the manage-node ids returned by the
        // role service.
        if (param.isQueryShareClass()) {
            List<ClassShare> classShareList = classShareMapper.queryListByCurrentUserId(bizId, userId);
            Set<Long> shareIds = classShareList.stream().map(ClassShare::getClassId).collect(Collectors.toSet());
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(shareIds)) {
                param.setShareIds(shareIds);
            }
        } else {
            Set<Long> manageSchoolIds = userRoleCommonService.getManageNodeIds();
            param.setManageSchoolIds(manageSchoolIds);
        }
        OrgRespDto orgRespDto = scrmUserService.getBelongSchoolOrHeadOffice(userId);
        param.setUserSchoolId(orgRespDto.getId());
        param.setUserId(userId);

        // The student filter is exact: a value StrUtils.isInteger accepts is matched as a mobile
        // number, anything else as a student name. It resolves to student ids, then to the classes
        // holding their orders.
        if (StringUtils.isNotBlank(reqDto.getStudentQuery())) {
            StudentQuery studentQuery = new StudentQuery();
            studentQuery.setCorpId(corpId);
            if (StrUtils.isInteger(reqDto.getStudentQuery())) {
                studentQuery.setMobile(reqDto.getStudentQuery());
            } else {
                studentQuery.setStudentName(reqDto.getStudentQuery());
            }
            Set<Long> studentIds = studentMapper.selectByExactQueryCondition(studentQuery);
            // An empty result only raises the flag; the class-id query below still runs, and its
            // result is stored on the param either way.
            if (CollectionUtils.isEmpty(studentIds)) {
                param.setDirectReturnEmpty(true);
            }
            Set<Long> classIds = classCourseOrderMapper.selectByCorpIdAndStudentIds(corpId, studentIds);
            if (CollectionUtils.isEmpty(classIds)) {
                param.setDirectReturnEmpty(true);
            }
            param.setClassIds(classIds);
        }

        param.setTeacherFeedbackStatus(reqDto.getTeacherFeedbackStatus());
        return param;
    }

    /**
     * Returns one page of classes for the caller. The total is counted only when a PageDto is
     * present and at least one row came back; an empty result returns before the PageDto is
     * touched.
     */
    @Override
    public List<ClassListRespDto> list(ClassListReqDto reqDto) {
        log.info("list: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassQueryParam param = buildQueryParam(reqDto, corpId, bizId, userId);
        if (param.isDirectReturnEmpty()) {
            return Collections.emptyList();
        }
        List<ClassInfo> classInfoList = classInfoMapper.queryListByCondition(param);

        if (CollectionUtils.isEmpty(classInfoList)) {
            log.info("list: 无法查询到班级列表，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }
        if (reqDto.getPageDto() != null) {
            // The total comes from a separate count query with the same param, and curPageCount is
            // the size of the page actually returned.
            int count = classInfoMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(classInfoList.size());
        }

        return buildList(bizId, corpId, classInfoList);
    }

    /**
     * Exports every class matching the list filters into one spreadsheet named with a
     * yyyyMMdd.HHmmss timestamp. The directReturnEmpty flag is not consulted here. An empty result
     * still produces a file, with only a log line noting it. Any failure while writing becomes a
     * SYSTEM_ERROR BusinessException.
     */
    @Override
    public void export(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("export class list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassQueryParam param = buildQueryParam(reqDto, corpId, bizId, userId);
        param.setUserId(userId);
        // Clearing the PageDto makes the query return all matching rows instead of one page.
        param.setPageDto(null);
        List<ClassInfo> classInfoList = classInfoMapper.queryListByCondition(param);

        List<ClassListExportRespDto> respDtos = buildExportList(bizId, corpId, classInfoList);

        // 导出文件
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级列表_" + formatDateStr;
        String sheetName = "班级列表";
        // respDto 为自己需要导出的数据列表
        if (CollectionUtils.isEmpty(classInfoList)) {
            log.info("list: 无法查询到班级列表，corpId:{}, reqDto:{}", corpId, reqDto);
        }
        try {
            PojoExport2Excel.printByAnnotation(respDtos, ClassListExportRespDto.class, request, response, fileName, sheetName,
                    Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("export order list, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出订单列表出错");
        }
    }

    /**
     * Soft-deletes a class. It sets isDeleted, resets to 0 the stage flags that in-class orders
     * hold for this class's stages, and marks every class order as quit. A class whose feedback
     * status is FEEDBACK is refused. Stage rows are looked up by bizId and orders by corpId.
     */
    @Override
    @Transactional
    public void del(ClassDetailReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("del: reqDto:{}, operatorId:{}", reqDto, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("del: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        // Compared with ==, so getFeedbackStatus is unboxed. Only the FEEDBACK status blocks
        // deletion; other statuses, such as partial feedback, do not.
        if (ClassFeedbackStatusEnum.FEEDBACK.getValue() == classInfo.getFeedbackStatus()) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "不能删除已反馈的班级");
        }
        classInfo.setIsDeleted(NumberUtils.INTEGER_ONE);
        classInfo.setUpdateBy(userId);
        classInfo.setUpdateTime(new Date());

        List<ClassStage> list = classStageMapper.queryClassStageIds(currentUserInfo.getBizId(),
                Sets.newHashSet(classInfo.getId()));
        if (CollectionUtils.isNotEmpty(list)) {
            Set<Long> stageIds = list.stream().map(ClassStage::getSubjectUnitStageId).collect(Collectors.toSet());

            // One update per in-class order, writing 0 for exactly this class's stage ids; flags
            // for the order's other stages are not touched.
            List<ClassCourseOrder> classCourseOrders = classCourseOrderMapper.queryInClassListByCorpAndClassId(corpId,
                    classInfo.getId());
            for (ClassCourseOrder order : classCourseOrders) {
                orderCourseStageMapper.updateOrderCourseStage(order.getBizId(), order.getOrderId(), stageIds,
                        NumberUtils.INTEGER_ZERO);
            }
        }

        // updateByPrimaryKey writes the whole loaded row back, with the delete flag, operator and
        // time changed.
        classInfoMapper.updateByPrimaryKey(classInfo);
        classCourseOrderMapper.quitClassByCorpIdAndClassId(corpId, classInfo.getId(), userId);
    }

    /**
     * Resolves the class by code within the caller's corp and assembles its full view through
     * buildDetail; an unknown code is a PARAM_ERROR.
     */
    @Override
    public ClassDetailRespDto detail(ClassDetailReqDto reqDto) {
        log.info("detail: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("detail: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("detail: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        return buildDetail(currentUserInfo, classInfo);
    }

    /**
     * Class roster entry point. It resolves the class, and buildDetailForClassOrder then loads its
     * class orders, joins order data through listForClass and pages in memory. exportClassOrder
     * and phoneBatchId reuse this path, so they follow the same filters and paging.
     */
    @Override
    public ClassOrderDetailRespDto detailForClassOrder(ClassOrderReqDto reqDto) {
        log.info("detailForClassOrder: reqDto:{}", JSON.toJSONString(reqDto));
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("detailForClassOrder: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("detailClassOrder: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        return buildDetailForClassOrder(currentUserInfo, classInfo, reqDto);
    }

    /**
     * Sets the class status from the request. Only a switch to OPEN stamps openTime; other
     * statuses keep the previous openTime. The method declares no transaction and ends with a
     * single full-row update.
     */
    @Override
    public void modStatus(ClassStatusReqDto reqDto) {
        log.info("modStatus: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("modStatus: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("modStatus: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        classInfo.setStatus(reqDto.getStatus());
        classInfo.setUpdateBy(userId);
        classInfo.setUpdateTime(new Date());
        if (ClassStatusEnum.OPEN.getValue() == reqDto.getStatus()) {
            // 开课
            classInfo.setOpenTime(new Date());
        }
        classInfoMapper.updateByPrimaryKey(classInfo);
    }

    /**
     * Moves chosen class orders from one class into a target class. Under the target's lock it
     * checks free seats and fetches eligible orders up to that many. It inserts target rows that
     * keep each source join time, writes matched stage flags, marks moved source rows
     * TRANSFER_CLASS and may take target courses offline. Failures are rethrown as BUSINESS_ERROR,
     * keeping a BusinessException's message and replacing any other message with a generic retry
     * text.
     */
    @Override
    @Transactional
    public void transferClass(ClassTransferReqDto reqDto) {
        log.info("transferClass: reqDto:{}", reqDto);

        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();

        log.info("transferClass: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        //1.入参校验
        reqDto.validate();
        //2.查询班级
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("transferClass: 无法查询到当前班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "当前班级不存在");
        }
        ClassInfo targetClassInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getTargetClassCode());
        if (targetClassInfo == null) {
            log.info("transferClass: 无法查询到目标班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "目标班级不存在");
        }
        //目标班级的关联课程
        Set<Long> targetCourseIdSet = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, targetClassInfo.getId());
        // The target must link at least one course; otherwise the transfer is refused before the
        // lock is taken.
        if (CollectionUtils.isEmpty(targetCourseIdSet)) {
            log.info("transferClass: 目标班级无关联课程，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "目标班级无关联课程");
        }

        // The request carries class-order numbers, which are looked up only within the source
        // class. Numbers from other classes are absent from the result, and an all-foreign list is
        // refused.
        List<String> nums = reqDto.getClassCourseOrderIdList();
        List<ClassCourseOrder> reqClassCourseOrderList =
                classCourseOrderMapper.queryListByCorpAndNum(corpId, classInfo.getId(), nums);
        if (CollectionUtils.isEmpty(reqClassCourseOrderList)) {
            log.info("transferClass: 转班订单不在当前班级里，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "转班订单不在当前班级里");
        }

        // Uses the same key format as intoClass and insertClassCourseOrder, so transfers, manual
        // joins and creation-time joins into one class wait on one key. The lock is taken before
        // the try block and released in its finally block.
        String key = String.format("corp_class_%s_%d", corpId, targetClassInfo.getId());
        distributedLock.lock(key, "", 3, 15L, 3000L);

        try {
            // 【查询可入班订单】

            //判断目标班级还可入学多少人
            Integer limitCount = null;
            // A fullCount of 0 or less means no seat limit and leaves limitCount null. Example:
            // fullCount 30 with 27 in class allows 3, so at most 3 orders are fetched; with 30 in
            // class the transfer is refused.
            int fullCount = targetClassInfo.getFullCount();
            if (fullCount > 0) {
                int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, targetClassInfo.getId());
                int enableInClassCount = fullCount - inClassCount;
                if (enableInClassCount <= 0) {
                    log.info("transferClass: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}", corpId,
                            targetClassInfo.getId(), fullCount, inClassCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已经满班，无法再入班");
                }
                limitCount = enableInClassCount;
            }

            Set<Long> reqOrderIdSet = reqClassCourseOrderList.stream().map(ClassCourseOrder::getOrderId).collect(Collectors.toSet());
            // toMap has no merge function, so each order id may appear only once in the chosen
            // source rows. Its row supplies the join time kept on the target.
            Map<Long, ClassCourseOrder> reqOrderIdClassCourseOrderMap =
                    reqClassCourseOrderList.stream().collect(Collectors.toMap(ClassCourseOrder::getOrderId, Function.identity()));

            // The order query applies the target class and limitCount. Orders it leaves out are
            // neither inserted into the target nor marked transferred in the source.
            List<OrderQueryResult> orderQueryResultList =
                    orderMapper.queryListByOrderIdList(corpId, targetClassInfo.getId(), reqOrderIdSet, limitCount);

            //目标班级无可入班订单，直接提示。
            if (CollectionUtils.isEmpty(orderQueryResultList)) {
                log.info("transferClass: 无可入班订单：corpId:{}, classId:{}, limitCount:{}", corpId, targetClassInfo.getId(), limitCount);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无可入班订单");
            }
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            Set<Long> joinOrderIdSet = Sets.newHashSet();
            Set<Long> joinCourseIdSet = Sets.newHashSet();
            //查询订单的课程及产品信息

            Set<Long> courseIds = orderQueryResultList.stream().map(OrderQueryResult::getCourseId).collect(Collectors.toSet());
            log.info("transferClass get courseIds: {}", courseIds);
            Set<Long> orderIds = orderQueryResultList.stream().map(Order::getId).collect(Collectors.toSet());
            List<Course> courseList = courseMapper.queryListByCorpAndIds(corpId, courseIds);
            Map<Long, Course> courseId2CourseMap = courseList.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
            Set<Long> productIds = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
            List<Product> productList = productMapper.selectByIds(corpId, productIds);
            Map<Long, Product> productId2ProductMap = productList.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
            //班级阶段信息
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(classInfo.getBizId(), Sets.newHashSet(targetClassInfo.getId()));
            // 出区阶段开通信息
            List<OrderCourseStage> outStageOrderList = orderCourseStageMapper.queryOutListByOrderIds(classInfo.getBizId(), orderIds);
            Map<Long, Set<Long>> orderId2StageIds =
                    outStageOrderList.stream().collect(Collectors.groupingBy(OrderCourseStage::getOrderId,
                            Collectors.mapping(OrderCourseStage::getSubjectUnitStageId, Collectors.toSet())));
            // Collects matched stage ids per order during the loop; they are written only after
            // the inserts.
            Map<Long, Set<Long>> matchedOrderId2StageIds = new HashMap<>();
            List<ClassCourseOrder> inClassListByOrderIds = classCourseOrderMapper.selectInClassListByOrderIds(corpId,
                    targetClassInfo.getId(), orderIds);

            // Orders already in the target are not inserted again, but they still get their
            // matched stage flags written below.
            Map<Long, ClassCourseOrder> orderId2ClassCourseOrderMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(inClassListByOrderIds)) {
                orderId2ClassCourseOrderMap = inClassListByOrderIds.stream().collect(Collectors.toMap(ClassCourseOrder::getOrderId,
                        Function.identity()));
            }
            //列出所有可以进班订单
            for (OrderQueryResult result : orderQueryResultList) {
                ClassOrderCourseDto dto = new ClassOrderCourseDto();
                Course course = courseId2CourseMap.get(result.getCourseId());
                Product product = productId2ProductMap.get(course.getProductId());
                BeanUtils.copyProperties(result, dto);
                dto.setOrderId(result.getId());
                ClassCourseOrder order = toClassCourseOrder(currentUserInfo, targetClassInfo.getId(), dto);
                //获取事业部
                order.setBizUnitCode(result.getBizUnitCode());
                //入班时间默认沿用原订单的入班时间
                order.setJoinClassTime(reqOrderIdClassCourseOrderMap.get(result.getId()).getJoinClassTime());
                order.setInClassTime(targetClassInfo.getStartDate());
                order.setOutClassTime(targetClassInfo.getEndDate());
                Integer stayDay = calcStayDay(targetClassInfo.getStartDate(), targetClassInfo.getEndDate());
                // isStay is compared with equals against 1, so a null isStay fails here. The
                // course and product for each result must exist in the maps built above.
                if (product.getIsStay().equals(NumberUtils.INTEGER_ONE)) {
                    order.setStayDay(Float.valueOf(stayDay));
                } else {
                    order.setStayDay(NumberUtils.FLOAT_ZERO);
                }
                // 判断是否有阶段
                Set<Long> orderCourseStageIds = orderId2StageIds.get(order.getOrderId());
                // getClassOrderMatchedResult removes matched stages from orderCourseStageIds in
                // place. That set belongs to orderId2StageIds and is read only once per order in
                // this loop.
                ClassStageOrderStageMatchDto classStageOrderStageMatchDto = getClassOrderMatchedResult(classId2StageIds,
                        orderCourseStageIds);
                // Only orders not yet in the target enter joinOrderIdSet. The source rows of
                // orders already in the target therefore keep their current status after the
                // transfer.
                if (orderId2ClassCourseOrderMap.get(result.getId()) == null) {
                    insertClassCourseOrderList.add(order);
                    joinOrderIdSet.add(result.getId());
                    joinCourseIdSet.add(result.getCourseId());
                }
                //最匹配的阶段
                if (CollectionUtils.isNotEmpty(classStageOrderStageMatchDto.getMatchedStageIds())) {
                    matchedOrderId2StageIds.put(order.getOrderId(), classStageOrderStageMatchDto.getMatchedStageIds());
                } else {
                    log.info("can not match order: {}, class: {}", dto.getOrderId(), classInfo.getId());
                }
            }

            log.info("transferClass: 入班：corpId:{}, classId:{}, joinOrderIdSet:{}, joinCourseIdSet:{}", corpId,
                    targetClassInfo.getId(), joinOrderIdSet, joinCourseIdSet);

            // One message per batch carries all newly placed student ids; nothing is sent when
            // every order was already in the target.
            if (CollectionUtils.isNotEmpty(insertClassCourseOrderList)) {
                //写入订单关联班级
                classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
                // 发送入班消息
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(currentUserInfo.getBizId());
                orderJoinClassDto.setClassId(targetClassInfo.getId());
                orderJoinClassDto.setStudentIds(insertClassCourseOrderList
                        .stream()
                        .map(ClassCourseOrder::getStudentId)
                        .collect(Collectors.toSet()));
                orderJoinClassDto.setCreateTime(new Date());
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }
            // 订单的阶段信息写入
            if (CollectionUtils.isNotEmpty(matchedOrderId2StageIds.keySet())) {
                // Writes flag value 1 for exactly the matched stages of each order; orders with no
                // match keep their flags.
                for (Long orderId : matchedOrderId2StageIds.keySet()) {
                    orderCourseStageMapper.updateOrderCourseStage(classInfo.getBizId(),
                            orderId, matchedOrderId2StageIds.get(orderId), NumberUtils.INTEGER_ONE);
                }
            }
            // Next, only orders in joinOrderIdSet are marked TRANSFER_CLASS in the source class,
            // and the target's capacity is rechecked for auto offline using the courses of the
            // moved orders.
            log.info("transferClass: 已转班：corpId:{}, classId:{}, joinOrderIdSet:{}", corpId,
                    targetClassInfo.getId(), joinOrderIdSet);

            //原班级中已转入目标班级的订单，状态更新为转班
            classCourseOrderMapper.updateClassOrderStatus(corpId, classInfo.getId(), userId,
                    OnClassStatusEnum.TRANSFER_CLASS.getValue(), joinOrderIdSet, NumberUtils.INTEGER_ZERO);

            //按目标班级的满班人数及自动下线设置处理课程下线
            offlineCourse(corpId, targetClassInfo.getId(), targetClassInfo.getFullCount(),
                    targetClassInfo.getIsAutoOffline(), joinCourseIdSet);

            //转入课程中目标班级范围以外的课程，暂不处理
            Set<Long> addCourseIdSet = Sets.difference(joinCourseIdSet, targetCourseIdSet);
            if (CollectionUtils.isNotEmpty(addCourseIdSet)) {
            }
        } catch (Exception e) {
            // Catching Exception also catches the BusinessExceptions thrown above, such as a full
            // class or no eligible orders. They are rethrown under BUSINESS_ERROR with their own
            // message.
            log.error("transferClass: 转班异常, corpId:{}, classId:{}", corpId, targetClassInfo.getId(), e);
            String tipMsg = "系统开小差了，请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        } finally {
            distributedLock.unlock(key);
        }
    }

    /**
     * Places orders, given by order number, into one class by hand. Under the class lock it caps
     * the query at the free seats and skips orders failing the course group's full-pay or deposit
     * rule. It inserts rows for orders not yet in class, publishes one join message, writes
     * matched stage flags and may take courses offline. The method declares no transaction of its
     * own.
     */
    @Override
    public void intoClass(ClassIntoReqDto reqDto) {
        log.info("intoClass: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        final Long bizId = currentUserInfo.getBizId();
        final String corpId = currentUserInfo.getCorpId();
        final Long userId = currentUserInfo.getId();
        log.info("intoClass: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        reqDto.validate();
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        if (classInfo == null) {
            log.info("intoClass: 无法查询到班级，corpId:{},reqDto:{}", corpId, reqDto);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "班级不存在");
        }
        final Long classId = classInfo.getId();
        // fullCount is read before locking; the in-class count it is compared with is queried
        // under the lock.
        int fullCount = classInfo.getFullCount();
        // 分布式锁
        String key = String.format("corp_class_%s_%d", corpId, classId);
        // 5 * 3L is 15, the same value that transferClass and insertClassCourseOrder pass.
        distributedLock.lock(key, "", 3, 5 * 3L, 3000L);
        try {
            Integer limitCount = null;
            if (fullCount > 0) {
                // 已经入班数量
                int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, classId);
                // 可入班数量
                int enableInClassCount = fullCount - inClassCount;
                if (enableInClassCount <= 0) {
                    log.info("intoClass: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}", corpId, classId, fullCount, inClassCount);
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已经满班，无法再入班");
                }
                limitCount = enableInClassCount;
            }

            // The order query receives the free-seat cap and the down-payment protocol codes, so
            // at most limitCount orders come back when the class has a limit.
            List<OrderQueryResult> orderQueryResultList = orderMapper.queryListByOrderNoList(corpId, classId, reqDto.getOrderNoList(), limitCount, ProtocolCodeEnum.downPayProtocolCodes);
            if (CollectionUtils.isEmpty(orderQueryResultList)) {
                log.info("intoClass: 无可入班订单，corpId:{},reqDto:{}", corpId, reqDto);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "无可入班订单");
            }
            Set<Long> joinOrderIdSet = Sets.newHashSet();
            Set<Long> joinCourseIdSet = Sets.newHashSet();
            final Set<Long> courseIds = orderQueryResultList.stream().map(OrderQueryResult::getCourseId).collect(Collectors.toSet());
            final List<Course> courseList = courseMapper.queryListByCorpAndIds(corpId, courseIds);
            Map<Long, Course> courseId2CourseMap = courseList.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
            Set<Long> productIds = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
            final List<Product> productList = productMapper.selectByIds(corpId, productIds);
            Map<Long, Product> productId2ProductMap = productList.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            // 班级关联的阶段
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(
                classInfo.getBizId(), Sets.newHashSet(classInfo.getId()));
            log.info("auto class classId2StageIds:{}", classId2StageIds);
            final Set<Long> orderIds = orderQueryResultList.stream().map(Order::getId).collect(Collectors.toSet());
            List<OrderCourseStage> outStageOrderList  = orderCourseStageMapper.queryOutListByOrderIds(
                classInfo.getBizId(), orderIds);
            // orderId -> stageIds
            Map<Long, Set<Long>> orderId2StageIds = outStageOrderList.stream().collect(Collectors.groupingBy(
                OrderCourseStage::getOrderId, Collectors.mapping(OrderCourseStage::getSubjectUnitStageId, Collectors.toSet())));
            log.info("auto class orderId2StageIds: {}", orderId2StageIds);

            Map<Long, Set<Long>> matchedOrderId2StageIds = new HashMap<>();
            // 订单已入班的记录，已入班的订单不再重复插入
            List<ClassCourseOrder> inClassListByOrderIds  = classCourseOrderMapper.selectInClassListByOrderIds(corpId, classInfo.getId(), orderIds);
            Map<Long, ClassCourseOrder> orderId2ClassCourseOrderMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(inClassListByOrderIds)) {
                orderId2ClassCourseOrderMap = inClassListByOrderIds.stream().collect(Collectors.toMap(ClassCourseOrder::getOrderId, Function.identity()));
            }
            //获取课程组
            List<CourseCgroupListRespDto> courseCgroupListRespDtoList = cgroupCourseMapper.queryCgroupByCourseIds(bizId, courseIds);
            // Keyed by course id; when a course belongs to several course groups, the last row
            // returned wins through the (k1, k2) -> k2 merge.
            Map<Long, CourseCgroupListRespDto> courseId2CgroupMap = courseCgroupListRespDtoList.stream().collect(Collectors.toMap(CourseCgroupListRespDto::getCourseId, a -> a, (k1, k2) -> k2));
            //查询订单协议规则
            Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
            // Protocol rules keyed by order id. toMap has no merge function, so at most one rule
            // per order is expected.
            List<OrderProtocolRule> orderProtocolRules = orderProtocolRuleMapper.selectByOrderIds(corpId, orderIds);
            if (CollectionUtils.isNotEmpty(orderProtocolRules)){
                oprMap = orderProtocolRules.stream().collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
            }
            // Each order and course id is added to the join sets here, before the payment checks.
            // The sets therefore also hold orders skipped below, and they feed the log,
            // offlineCourse and the linked-course check after the loop.
            for (OrderQueryResult result : orderQueryResultList) {
                joinOrderIdSet.add(result.getId());
                joinCourseIdSet.add(result.getCourseId());
                Course course = courseId2CourseMap.get(result.getCourseId());
                Product product = productId2ProductMap.get(course.getProductId());
                ClassOrderCourseDto dto = new ClassOrderCourseDto();
                BeanUtils.copyProperties(result, dto);
                dto.setOrderId(result.getId());
                ClassCourseOrder order = toClassCourseOrder(currentUserInfo, classId, dto);
                order.setBizUnitCode(result.getBizUnitCode());
                order.setInClassTime(classInfo.getStartDate());
                order.setOutClassTime(classInfo.getEndDate());
                Integer stayDay = calcStayDay(classInfo.getStartDate(), classInfo.getEndDate());
                if (product.getIsStay().equals(NumberUtils.INTEGER_ONE)) {
                    order.setStayDay(stayDay.floatValue());
                } else {
                    order.setStayDay(NumberUtils.FLOAT_ZERO);
                }
                Set<Long> orderCourseStageIds = orderId2StageIds.get(order.getOrderId());

                // 匹配班级阶段与订单阶段
                ClassStageOrderStageMatchDto classStageOrderStageMatchDto = getClassOrderMatchedResult(
                    classId2StageIds, orderCourseStageIds
                );
                log.info("into class order class matched: {}", classStageOrderStageMatchDto);
                CourseCgroupListRespDto cgroup = courseId2CgroupMap.get(dto.getCourseId());
                // isDownPay needs all three conditions: a protocol rule exists for the order, the
                // order's protocol code is a down-payment protocol, and the rule marks the down
                // payment as paid.
                boolean isDownPay  = oprMap.get(dto.getOrderId()) != null
                        && ProtocolCodeEnum.isDownPayProtocol(result.getProtocolCode())
                        && oprMap.get(dto.getOrderId()).getDownPaid();
                //判断线上协议且需要缴纳全款才能操作入班
                if ( cgroup != null && cgroup.getIsFullPayRequired()>0 && order.getPayStatus()!=PayStatusEnum.PAID.getValue()&& !isDownPay){
                    continue;
                }
                // 判断线上协议定金课程组在不在定金范围内
                if (cgroup != null && cgroup.getFrontMoney() > 0
                        && result.getPaidAmount() < cgroup.getFrontMoney()
                        && isDownPay) {
                    log.info("can not into class, getPaidAmount:{}, frontMoney: {}", result.getPaidAmount(), cgroup.getFrontMoney());
                    // 无法入班
                    continue;
                }

                // An existing in-class row for this class is left untouched, yet the stage match
                // below is still recorded for the order.
                if (orderId2ClassCourseOrderMap.get(result.getId()) == null) {
                    insertClassCourseOrderList.add(order);
                    joinOrderIdSet.add(result.getId());
                    joinCourseIdSet.add(result.getCourseId());
                }
                if (CollectionUtils.isNotEmpty(classStageOrderStageMatchDto.getMatchedStageIds())) {
                    matchedOrderId2StageIds.put(order.getOrderId(), classStageOrderStageMatchDto.getMatchedStageIds());
                }else {
                    log.info("can not match order: {}, class: {}", dto.getOrderId(), classInfo.getId());
                }
            }
            log.info("intoClass: corpId:{},classId:{}, fullCount:{}, joinOrderIdSet:{}, joinCourseIdSet:{} ", corpId, classId, fullCount, joinOrderIdSet, joinCourseIdSet);
            if (CollectionUtils.isNotEmpty(insertClassCourseOrderList)) {
                classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
                // 向订单发送已经入班消息
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(currentUserInfo.getBizId());
                orderJoinClassDto.setClassId(classId);
                orderJoinClassDto.setStudentIds(insertClassCourseOrderList.stream()
                        .map(ClassCourseOrder::getStudentId)
                        .collect(Collectors.toSet()));
                orderJoinClassDto.setCreateTime(new Date());
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }

            // 更新订单课程阶段
            if (CollectionUtils.isNotEmpty(matchedOrderId2StageIds.keySet())) {
                for (Long orderId: matchedOrderId2StageIds.keySet()) {
                    orderCourseStageMapper.updateOrderCourseStage(classInfo.getBizId(), orderId,
                        matchedOrderId2StageIds.get(orderId), NumberUtils.INTEGER_ONE);
                }
            }

            // 判断是否满班，是则下线课程
            offlineCourse(corpId, classId, fullCount, classInfo.getIsAutoOffline(), joinCourseIdSet);

            // 班级已关联的课程
            Set<Long> existCourseIdSet = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, classId);
            // 待增加关联
            Set<Long> addCourseIdSet = Sets.difference(joinCourseIdSet, existCourseIdSet);
            // Courses of joined orders that the class does not link are only logged; no
            // ClassCourse rows are added here.
            if (CollectionUtils.isNotEmpty(addCourseIdSet)) {
                log.info("intoClass: 关联订单课程到班级中，corpId:{},classId:{}, fullCount:{}, addCourseIdSet:{} ", corpId, classId, fullCount, addCourseIdSet);
            }
        } catch (Exception e) {
            // Same error mapping as transferClass: the original exception reaches only the log,
            // and callers see BUSINESS_ERROR with either the business message or a generic retry
            // text.
            log.error("intoClass: 手动入班异常, corpId:{}, classId:{}, e:{}", corpId, classId, e);
            String tipMsg = "系统开小差了，请稍后重试";
            if (e instanceof BusinessException) {
                tipMsg = e.getMessage();
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        } finally {
            distributedLock.unlock(key);
        }
    }

    /**
     * Places one order course into classes without a login, using the order's creator as operator.
     * After eligibility and course-group checks it prefers the class of a renewal's original order
     * when that class teaches the course. Otherwise any class of the course with free seats is a
     * candidate. It joins only candidates whose stages match the order's out-of-class stages, then
     * marks those stages. Exceptions raised after the lock is taken are logged, not rethrown.
     */
    @Override
    @Transactional
    public void autoIntoClass(Order order, OrderCourse orderCourse) {
        log.info("auto into class order: {}, orderCourse: {}", order.getOrderNo(), orderCourse.getCourseId());
        if (order == null || StringUtils.isBlank(order.getCorpId()) || order.getBizId() == null || order.getId() == null) {
            log.info("autoIntoClass: 订单为空， order:{}", order);
            return;
        }
        if (orderCourse == null || orderCourse.getCourseId() == null) {
            log.info("autoIntoClass: 订单课程为空, orderCourse:{}", orderCourse);
            return;
        }

        //判断是否满足入班条件
        if ((order.getPaidAmount() <= 0 && order.getPayStatus().intValue() != 3)
                || order.getIsEffective().intValue() != 1
                || order.getRefundStatus().intValue() != 1) {
            // Returns when nothing is paid and payStatus is not 3, when isEffective is not 1, or
            // when refundStatus is not 1. Each comparison unboxes, so these fields must be
            // non-null on the order.
            log.info("autoIntoClass: 订单不满足入班条件, order:{}", order);
            return;
        }

        // Starts permissive. The course-group rules below can clear it, and a paid down payment
        // can set it back.
        boolean canAutoIntoClass = true;
        Long bizId = order.getBizId();
        String corpId = order.getCorpId();
        Long courseId = orderCourse.getCourseId();
        //订课时如果参与了cgroup，有定金要求需要满足定金
        Long cgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(order.getBizId(), courseId);
        if (cgroupId != null) {
            Cgroup cgroup = cgroupMapper.selectById(bizId, cgroupId);
            // Deposit rule: frontMoney is positive, the paid amount is below it and the order is
            // not PAID. Example: frontMoney 5000, paid 2000, status unpaid → blocked, unless the
            // down-payment rule below applies.
            if (cgroup.getFrontMoney() > 0 && order.getPaidAmount() < cgroup.getFrontMoney()
                    && order.getPayStatus().intValue() != PayStatusEnum.PAID.getValue()) {
                log.info("有定金要求，不能入班: 订单{}, frontMoney: {}, paidAmount: {}, student:{}"
                        , order.getOrderNo(), cgroup.getFrontMoney(), order.getPaidAmount()
                        , order.getStudentId());
                canAutoIntoClass = false;
            }

            Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
            List<OrderProtocolRule> orderProtocolRules =
                    orderProtocolRuleMapper.selectByOrderIds(corpId, Sets.newHashSet(order.getId()));
            if (CollectionUtils.isNotEmpty(orderProtocolRules)) {
                oprMap = orderProtocolRules.stream()
                        .collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
            }
            if (cgroup.getIsFullPayRequired() > 0 && order.getPayStatus().intValue() != PayStatusEnum.PAID.getValue()) {
                log.info("有全款占位要求，不能入班: 订单{}, isFullPayRequired: {}, paidAmount: {}, student:{}"
                        , order.getOrderNo(), cgroup.getIsFullPayRequired(), order.getPaidAmount()
                        , order.getStudentId());
                canAutoIntoClass = false;
            }
            // A down-payment protocol whose down payment is paid overrides both blocks above,
            // whatever the deposit or full-pay state.
            if (oprMap.get(order.getId()) != null && oprMap.get(order.getId()).getDownPayProtocol()
                    && oprMap.get(order.getId()).getDownPaid()) {
                canAutoIntoClass = true;
            }
        }

        if (!canAutoIntoClass) {
            log.info("占位要求，不能入班: 订单{},  paidAmount: {}, student:{}"
                    , order.getOrderNo(), order.getPaidAmount() , order.getStudentId());
            return;
        }

        // Synthetic operator built from the order. toClassCourseOrder, listForClass and the
        // reminder read corp, biz and operator id from it.
        CurrentUserInfo userInfo = new CurrentUserInfo();
        userInfo.setCorpId(corpId);
        userInfo.setBizId(order.getBizId());
        userInfo.setId(order.getCreateBy());

        // Per-order key, unlike the per-class key of intoClass. Concurrent automatic joins of
        // different orders into the same class do not wait on each other through this key.
        String key = String.format("class_order_%s_%d", corpId, order.getId());
        distributedLock.lock(key, "", 3, 15L,  3 * 1000L);
        // 记录入班时间
        Date joinClassTime = null;
        try {
            Set<Long> expectClassIds = Sets.newHashSet();
            // 如果是续费订单、投诉续费订单时，尝试查找上一笔订单对应的最近一个班级，若没找到则需铺课
            Order originOrder = orderMapper.selectByCode(order.getCorpId(), order.getOriginOrderNo());
            if (Objects.nonNull(originOrder)) {
                log.info("订单:{}对应的原订单编号为:{}", order.getOrderNo(), originOrder.getOrderNo());
                ClassCourseOrder classCourseOrder = classCourseOrderMapper
                    .selectByCorpIdAndOrderId(corpId, originOrder.getId(), null, NumberUtils.INTEGER_ONE);
                // The original order's class row gives up its occupied-stock flag, whether or not
                // this order ends up in that class.
                if (Objects.nonNull(classCourseOrder)) {
                    //清除冻结库存
                    classCourseOrderMapper.clearIsOccupyStockById(classCourseOrder.getId());
                    Set<Long> courseIds = classCourseMapper.queryCourseIdsByCorpAndClassId(corpId,
                        classCourseOrder.getClassId());
                    // The original class is preferred only if it also teaches the new course, and
                    // it is added without a seat check. Its join time is carried over only when
                    // both courses share one course group.
                    if (CollectionUtils.isNotEmpty(courseIds) && courseIds.contains(orderCourse.getCourseId())) {
                        expectClassIds.add(classCourseOrder.getClassId());
                        //这里在同一cgroup下的订单续费才相当于升班，其他情况比如不同科同cgroup时，续费前后订单所在班级是不同的，属于重新入班
                        Long originOrderCourseCgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, classCourseOrder.getCourseId());
                        Long orderCourseCgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, orderCourse.getCourseId());
                        if (originOrderCourseCgroupId != null && orderCourseCgroupId != null
                            && originOrderCourseCgroupId.equals(orderCourseCgroupId)) {
                            log.info("autointo class find same cgroup orderNo: {}, orderCourseCgroupId: {}",
                                order.getOrderNo(), orderCourseCgroupId);
                            joinClassTime = classCourseOrder.getJoinClassTime();
                        }
                    }
                }
            }
            // Without a preferred class, every class of the course is a candidate when its
            // fullCount is 0 or less, or while it still has seats. Example: fullCount 40 with 40
            // in class drops the class; 40 with 39 keeps it.
            if (CollectionUtils.isEmpty(expectClassIds)) {
                List<ClassInfo> classInfoList = classInfoMapper.queryClassListByCourseId(corpId, courseId);
                if (CollectionUtils.isEmpty(classInfoList)) {
                    log.info("autoIntoClass: 可入班级列表为空, corpId:{}, orderCourseId:{},courseId:{} ",corpId, orderCourse.getId(), courseId);
                    return;
                }
                Set<Long> classIdSet = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
                Map<Long, Integer> inClassMap = classCourseOrderMapper
                    .queryInClassCount(corpId, classIdSet, null, NumberUtils.INTEGER_ONE);
                for (ClassInfo info: classInfoList) {

                    // A class missing from inClassMap has nobody counted and is treated as 0 in
                    // class.
                    int inClassCount = inClassMap.get(info.getId()) == null ? 0 : inClassMap.get(info.getId());
                    log.info("班级classid:{}设置的满班人数为:{},已入班人数为:{}",info.getId(), info.getFullCount(), inClassCount);
                    if (info.getFullCount() <= 0) {
                        expectClassIds.add(info.getId());
                        continue;
                    }
                    int enableInClassCount = info.getFullCount() - inClassCount;
                    if (enableInClassCount > 0) {
                        expectClassIds.add(info.getId());
                    }
                }

                if (CollectionUtils.isEmpty(expectClassIds)) {
                    log.info("autoIntoClass: 可入班班级都满了，找不到可以入的班级，corpId:{}, courseId:{}", corpId, courseId);
                    return;
                }
            }


            // 预期入班班级  班级 对应 阶段策略
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(order.getBizId(), expectClassIds);
            log.info("query expect classIds {}", classId2StageIds);
            // 订单已匹配阶段
            Set<Long> orderCourseStageIds = orderCourseStageMapper.queryOutClassStageIds(order.getBizId(), order.getId());
            log.info("query order out stageIds: {}", orderCourseStageIds);
            // Only candidates sharing stages with the order survive. An order with no out-of-class
            // stages joins no class, and the stage update below then runs with an empty set.
            ClassStageOrderStageMatchDto matchedResult = getClassOrderMatchedResult(classId2StageIds, orderCourseStageIds);
            log.info("auto into class match class order result: {}",matchedResult);
            // 匹配上的班
            Set<Long> matchedClassIds = matchedResult.getMatchedClassIds();
            // 匹配上的阶段
            Set<Long> matchedStageIds = matchedResult.getMatchedStageIds();

            List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(userInfo.getCorpId(), matchedClassIds);
            Map<Long, ClassInfo> classId2ClassInfoMap = classInfoList.stream()
                .collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
            // The order can join several matched classes, one row each. isOrderInClass prevents a
            // second row for a class the order is already in, but the offline check and the
            // reminder still run for that class.
            for (Long classId : matchedClassIds) {
                log.info("autoIntoClass: 订单自动入班，corpId:{}, classId:{}, courseId:{}, order:{}", corpId, classId, courseId, order.getId());
                ClassOrderCourseDto dto = new ClassOrderCourseDto();
                BeanUtils.copyProperties(order, dto);
                dto.setOrderId(order.getId());
                dto.setOrderCourseId(orderCourse.getId());
                dto.setCourseId(courseId);

                ClassCourseOrder classCourseOrder = toClassCourseOrder(userInfo, classId, dto);
                // joinClassTime is set only for same-group renewals; otherwise the current time
                // set by toClassCourseOrder stays.
                if (joinClassTime != null) {
                    classCourseOrder.setJoinClassTime(joinClassTime);
                }
                // 会计科目
                classCourseOrder.setBizUnitCode(orderCourse.getBizUnitCode());
                if (!classCourseOrderMapper.isOrderInClass(corpId, order.getId(), classId)) {
                    classCourseOrderMapper.insert(classCourseOrder);
                    OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                    orderJoinClassDto.setBizId(userInfo.getBizId());
                    orderJoinClassDto.setClassId(classCourseOrder.getClassId());
                    orderJoinClassDto.setStudentIds(Sets.newHashSet(classCourseOrder.getStudentId()));
                    orderJoinClassDto.setCreateTime(new Date());
                    kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
                }
                // classId2ClassInfoMap was built from the same matched ids, so each lookup finds
                // its class.
                offlineCourse(corpId, classId, classId2ClassInfoMap.get(classId).getFullCount(),
                    classId2ClassInfoMap.get(classId).getIsAutoOffline(), Collections.singleton(courseId));
                // 送res提醒消息
                remindForNewOrder(userInfo,classId2ClassInfoMap.get(classId), orderCourse.getOrderId());
            }

            // 更新订单课程阶段
            orderCourseStageMapper.updateOrderCourseStage(order.getBizId(), order.getId(), matchedStageIds,
                    NumberUtils.INTEGER_ONE);
        } catch (Exception e) {
            // Logged and swallowed, so no exception leaves the method. Spring's transaction advice
            // therefore commits whatever was written before the failure instead of rolling back.
            log.info("autoIntoClass: 订单自动入班异常, corpId:{}, orderId:{}, e:", corpId, order.getId(), e);
        } finally {
            distributedLock.unlock(key);
        }
    }

    /**
     * 按订单退班；forceQuitClass 为 false 时仅在班级结课前退班
     * @param corpId
     * @param orderId
     * @param userId
     * @param forceQuitClass
     */
    private void quitClassByClassEndTime(String corpId, Long orderId, Long userId, boolean forceQuitClass) {
        // Handles each in-class row of the order across all classes separately. The class row is
        // read by primary key and must exist for its end date.
        log.info("进行退班操作: 订单: {}, forceQuitClass: {}", orderId, forceQuitClass);
        List<ClassCourseOrder> classCourseOrder = classCourseOrderMapper
            .selectClassByOrderId(corpId, orderId, OnClassStatusEnum.IN_CLASS.getValue(), null);
        if (CollectionUtils.isNotEmpty(classCourseOrder)) {
            for (ClassCourseOrder cco : classCourseOrder) {
                ClassInfo existClass = classInfoMapper.selectByPrimaryKey(cco.getClassId());
                // A forced quit ignores the class end date; a non-forced quit happens only while
                // now is before the end. Example: a class ending tomorrow quits, a class that
                // ended yesterday stays in class.
                if (forceQuitClass) {
                    // 正常订单退款、转让，强制退班
                    log.info("强制退班: classId: {}, classEndDate: {}, orderId: {}"
                        , cco.getClassId(), existClass.getEndDate(), orderId);
                    classCourseOrderMapper.updateStatusByOrderIds(corpId, existClass.getId(), userId
                        , OnClassStatusEnum.QUIT_CLASS.getValue(), Collections.singleton(orderId)
                        , NumberUtils.INTEGER_ZERO);
                } else {
                    // 占位转课订单特殊处理：未到结课日期允许退班，已到结课日期不允许退班；
                    if (new Date().before(existClass.getEndDate())) {
                        log.info("占位转课退班: classId: {}, classEndDate: {}, orderId: {}"
                            , cco.getClassId(), existClass.getEndDate(), orderId);
                        classCourseOrderMapper.updateStatusByOrderIds(corpId, existClass.getId(), userId
                            , OnClassStatusEnum.QUIT_CLASS.getValue(), Collections.singleton(orderId), null);
                    } else {
                        log.info("autoQuitClass: 退班已经结课， 不能退班， orderId: {}, class: {}", orderId, existClass.getClassCode());
                    }
                }
            }
        } else {
            log.info("根据订单，没找到在班记录, 不能退班， orderId: {}", orderId);
        }
    }

    /**
     * Moves refunded or transferred orders out of their classes. A transfer state (TRANSFERRED or
     * TRANSFERRING) quits only classes that have not yet ended; every other refund status quits
     * regardless of end date. The optional reminder runs first, and its failures are only logged.
     * isSendRemind is unboxed and refundOrder is read for the log, so both must be non-null once
     * the guard passes.
     */
    @Override
    public void autoQuitClass(String corpId, Long userId,
                              Integer refundStatus, Collection<Long> orderIds,
                              Order refundOrder, Boolean isSendRemind) {
        // Returns before the reminder and before refundOrder is read when orders, corp or operator
        // are missing.
        if (CollectionUtils.isEmpty(orderIds) || StringUtils.isBlank(corpId) || userId == null) {
            log.info("autoIntoClass: 订单id为空, corpId:{}, userId:{}, orderIds:{}", corpId, userId, orderIds);
            return;
        }

        // 满足条件，发送退班提醒的情况，可发送 退班提醒消息；
        if(isSendRemind) {
            try {
                remindForQuitClass(corpId, userId, refundStatus, orderIds);
            } catch (Exception e) {
                log.warn("autoQuitClass: corpId:{}, e:{}", corpId, e);
            }
        }

        log.info("autoQuitClass: 自动出班: corpId:{}, userId:{}, orderIds:{}, refundStatus:{}, refundOrder:{}"
                , corpId, userId, orderIds, refundStatus, refundOrder.getOrderNo());
        // This query only decides whether any in-class row exists; quitClassByClassEndTime reads
        // the rows again per order.
        List<ClassCourseOrder> classCourseOrderList = classCourseOrderMapper
            .selectByCorpIdAndOrderIds(corpId, orderIds, OnClassStatusEnum.IN_CLASS.getValue(), null);
        if (CollectionUtils.isEmpty(classCourseOrderList)) {
            log.info("classCourseOrder不存在订单, 订单: {}", orderIds);
            return;
        }

        if (CollectionUtils.isNotEmpty(orderIds)) {
            // Comparing with == against getValue unboxes refundStatus, so it must be non-null
            // here.
            if (RefundStatusEnum.TRANSFERRED.getValue() == refundStatus || RefundStatusEnum.TRANSFERRING.getValue() == refundStatus) {
                // 占位退班
                orderIds.forEach(orderId -> {
                    quitClassByClassEndTime(corpId, orderId, userId, false);
                });
            } else {
                // 正常订单退款、转让，强制退班
                orderIds.forEach(orderId -> {
                    quitClassByClassEndTime(corpId, orderId, userId, true);
                });
            }
        }
    }

    /**
     * Exports one class's roster with the same filters and paging as detailForClassOrder, with
     * amounts formatted by classOrderList2exportList. Every failure, a missing class included,
     * surfaces as SYSTEM_ERROR.
     */
    @Override
    public void exportClassOrder(ClassOrderReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        log.info("exportClassOrder: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("exportClassOrder: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        reqDto.validate();

        //文件名与工作表名
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级订单详情_" + formatDateStr;
        String sheetName = "班级订单详情";

        try {
            //初始数据
            List<ClassOrderExportRespDto> respDtoList = buildClassOrderExportList(reqDto);
            //导出
            PojoExport2Excel.printByAnnotation(respDtoList, ClassOrderExportRespDto.class, request,
                response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassOrder, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "导出班级订单详情异常");
        }
    }

    /**
     * 批量导出班级学员订单
     *
     * @param reqDto   DTO请求实体
     * @param request  请求
     * @param response 返回
     */
    @Override
    public void batchExportClassOrder(ClassListReqDto reqDto, HttpServletRequest request, HttpServletResponse response) {
        // Exports the rosters of several classes, chosen by code, into one sheet with a score
        // column. Orders come from queryListByClassClassNos; the rows come from listForClass,
        // restricted to those class ids. An empty code list is refused before any query.
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("batch export ClassOrder: reqDto:{}, userId:{}", reqDto, currentUserInfo.getId());

        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("batch export classOrder: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        reqDto.validate();

        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级学员订单_" + formatDateStr;
        String sheetName = "班级学员订单";

        if (CollectionUtils.isEmpty(reqDto.getClassCodes())) {
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "请选择要导出的班级");
        }

        try {
            List<Order> orders = orderMapper.queryListByClassClassNos(currentUserInfo.getCorpId(), reqDto.getClassCodes());
            OrderListReqDto orderListReqDto = new OrderListReqDto();
            Set<Long> orderIds = orders.stream().map(o -> o.getId()).collect(Collectors.toSet());
            orderListReqDto.setIds(orderIds);
            Set<Long> classIds = classInfoMapper.queryIdsByCorpIdAndClassCodes(corpId, reqDto.getClassCodes());
            orderListReqDto.setClassIds(classIds);

            // classId is null and no status is passed, so rows of every in-class status across the
            // chosen classes come back.
            List<ClassOrderListRespDto> orderList = this.listForClass(currentUserInfo, orderListReqDto, null);

            // 转换为导出对象
            List<ClassOrderExportRespDto> respDtoList = classOrderList2exportList(orderList);

            Map<String, ScoreResult> orderNo2ScoreMap = Maps.newHashMap();
            // 按订单分批查询成绩
            Lists.partition(new ArrayList<>(orderIds), 500).forEach(ids -> {
                List<ScoreResult> scoreList = orderCourseScoreMapper.selectByOrderIds(corpId, ids);
                if (CollectionUtils.isNotEmpty(scoreList)) {
                    orderNo2ScoreMap.putAll(scoreList.stream().collect(Collectors.toMap(ScoreResult::getOrderNo, Functions.identity(), (k1, k2) -> k2)));
                }
            });

            for (ClassOrderExportRespDto respDto : respDtoList) {
                if (orderNo2ScoreMap.get(respDto.getOrderNo()) != null) {
                    ScoreResult score = orderNo2ScoreMap.get(respDto.getOrderNo());
                    // The cell is formatted when the score has a non-null, non-zero approval
                    // status, and reads 未提交 otherwise. Orders with no score at all leave the cell
                    // empty.
                    if (score != null && (score == null
                            || score.getApproveStatus() != null && score.getApproveStatus().intValue() != 0)) {
                        respDto.setScoreResult(String.format(scoreResultStringTemp, score.getExamScore(),
                                score.getExamPass() ? "通过" : "未通过", ApproveStatusEnum.get(score.getApproveStatus().intValue()).getDesc()));
                    } else {
                        respDto.setScoreResult("未提交");
                    }
                }
            }
            PojoExport2Excel.printByAnnotation(respDtoList, ClassOrderExportRespDto.class,
                    request, response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassOrder, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "批量导出班级学员报错");
        }
    }

    /**
     * 开班提醒
     */
    @Override
    public void remindOpenClass() {
        // Sweeps all corps. It opens every class that queryUnOpenClass returns, the same step
        // batchOpenClass takes, then sends each charge man reminders about those classes, one
        // message per 50 classes. A message lists names and start times, each joined by a
        // full-width semicolon. Charge men without a messaging target are skipped, and a failed
        // send is logged while the loop continues.
        List<String> corpIds = scrmBizService.getAllCorpIds();
        log.info("query remind open class corp ids: {}", corpIds);
        if (CollectionUtils.isEmpty(corpIds)) {
            return;
        }

        corpIds.forEach(corpId -> {
            List<ClassInfo> classInfoList = classInfoMapper.queryUnOpenClass(corpId);
            if (CollectionUtils.isEmpty(classInfoList)) {
                return;
            }
            Set<Long> classIdSet = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(classIdSet)) {
                log.info("batchOpenClass: corpId:{}, 需要自动开班的班级列表：{}", corpId, classIdSet);
                classInfoMapper.batchOpenClass(corpId, classIdSet);
            }

            log.info("remindOpenClass: corpId:{}, 需要提醒开班的班级列表：{}", corpId, classIdSet);

            Set<Long> chargeIdSet = classInfoList.stream().map(ClassInfo::getChargeManId).collect(Collectors.toSet());
            Map<Long, String> userAndWeworkUserMap = scrmUserService.getUserIdWeworkUserIdMap(chargeIdSet);
            // 按照负责人分组
            Map<Long, List<ClassInfo>> chargeManMap = classInfoList.stream().collect(Collectors.groupingBy(ClassInfo::getChargeManId));
            for (Map.Entry<Long, List<ClassInfo>> entry : chargeManMap.entrySet()) {
                Long chargeManId = entry.getKey();
                String target = userAndWeworkUserMap.get(chargeManId);
                if (StringUtils.isEmpty(target)) {
                    log.info("remindOpenClass: 提醒目标为空，corpId:{}, chargeManId:{}", corpId, chargeManId);
                    continue;
                }

                List<ClassInfo> classInfos = entry.getValue();
                // Example: 120 classes for one charge man produce three messages covering 50, 50
                // and 20 classes.
                Lists.partition(classInfos, 50).forEach(mList -> {
                    List<String> classNameList = mList.stream().map(ClassInfo::getClassName).collect(Collectors.toList());
                    List<String> startDateList = mList.stream().map(a -> getDateTime(a.getStartDate())).collect(Collectors.toList());
                    String classNames = Joiner.on("；").join(classNameList);
                    String startDates = Joiner.on("；").join(startDateList);
                    String message = MessageFormat.format(REMIND_STR[3], classNames, startDates);

                    log.info("remindOpenClass: 开班提醒. corpId:{}, target:{}, message:{}", corpId, target, message);
                    try {
                        // 推送
                        scrmRemindService.sendMsg(corpId, target, message);
                    } catch (Exception ex) {
                        log.error("remindOpenClass: 推送百家云提醒失败，ex:", ex);
                    }
                });
            }
        });
    }

    /**
     * 批量开班
     */
    @Override
    public void batchOpenClass() {
        // Opens, per corp, every class that queryUnOpenClass returns, without sending any
        // reminder.
        List<String> corpIds = scrmBizService.getAllCorpIds();
        if (CollectionUtils.isEmpty(corpIds)) {
            return;
        }

        corpIds.forEach(corpId -> {
            List<ClassInfo> classInfoList = classInfoMapper.queryUnOpenClass(corpId);
            if (CollectionUtils.isEmpty(classInfoList)) {
                return;
            }
            Set<Long> classIdSet = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
            log.info("batchOpenClass: corpId:{}, 需要自动开班的班级列表：{}", corpId, classIdSet);
            if (CollectionUtils.isNotEmpty(classIdSet)) {
                classInfoMapper.batchOpenClass(corpId, classIdSet);
            }
        });
    }

    /**
     * Builds one roster row per class-order row, joining order, student, course and payment data
     * from buildOrderList. Position, interview, contract, extension and classroom data load only
     * when isFromPc is true, so other callers get those fields unset. An order sitting in several
     * of the given classes yields several rows. No ids, or no order passing the query, gives an
     * empty list.
     */
    @Override
    public List<ClassOrderListRespDto> listForClass(CurrentUserInfo currentUser, OrderListReqDto reqDto,
                                                    Integer onClassStatus) {
        if (reqDto == null || CollectionUtils.isEmpty(reqDto.getIds())) {
            return Collections.emptyList();
        }
        String corpId = currentUser.getCorpId();
        Long classId = reqDto.getClassId();
        Collection<Long> ids = reqDto.getIds();
        OrderQuery query = new OrderQuery();
        BeanUtils.copyProperties(reqDto, query);
        query.setCorpId(corpId);
        query.setIds(ids);
        String studentQuery = reqDto.getStudentQuery();
        if (StringUtils.isNotBlank(studentQuery)) {
            if (StrUtils.isInteger(studentQuery)) {
                query.setMobile(studentQuery);
            } else {
                query.setStudentName(studentQuery);
            }
        }
        // An interview-status filter needs the position, interview and student joins switched on
        // in the order query.
        if (query.getInterviewStatus() != null) {
            query.setJoinPositionInterview(true);
            query.setJoinPosition(true);
            query.setJoinStudent(true);
        }

        log.info("listForClass order: query:{}", JSON.toJSONString(query));
        List<OrderQueryResult> orders = orderMapper.selectListByQuery(query);
        Set<Long> orderIds = orders.stream().map(Order::getId).collect(Collectors.toSet());
        if (org.apache.commons.collections.CollectionUtils.isEmpty(orders)) {
            return Collections.emptyList();
        }

        List<OrderListRespDto> orderListRespDtoList = buildOrderList(currentUser, orders, reqDto.getIsFromPc());
        // Keyed by order number, with later duplicates winning. Rows reach it through
        // orderId2orderNoMap.
        Map<String, OrderListRespDto> orderNo2OrderMap =
                orderListRespDtoList.stream().collect(Collectors.toMap(OrderListRespDto::getOrderNo, a -> a, (k1, k2) -> k2));
        List<ClassCourseOrder> classCourseOrderList =
                classCourseOrderMapper.queryByClassIdAndOrderId(corpId, classId, orderIds, onClassStatus, reqDto.getClassIds());

        // orderNoAndIdMap covers every requested id and supplies the order numbers for the
        // contract lookup. orderId2orderNoMap covers only orders that passed the query.
        Map<String, Long> orderNoAndIdMap = orderMapper.queryOrderNoAndIdMap(corpId, ids);
        Map<Long, String> orderId2orderNoMap = orderMapper.queryOrderIdAndNoByOrderIds(corpId, orderIds);
        Set<String> orderNos = orderNoAndIdMap.keySet();
        Map<String, OrderContract> orderNo2ContractMap = null;
        Map<Long, Position> positionId2Position = Maps.newHashMap();
        Map<String, PositionInterview> studentName2PositionInterviewMap = Maps.newHashMap();
        Map<Long, OrderExtension> orderId2OrderExtensionMap = Maps.newHashMap();
        Map<Long, Integer> positionSignUpCountMap = Maps.newHashMap();
        Map<Long, String> classroomIdNameMap = Maps.newHashMap();
        // Each order's exam period as a string; it scopes the interview lookups below.
        List<String> examPeriods = orderListRespDtoList.stream().map(order -> String.valueOf(order.getPeriod())).collect(Collectors.toList());
       
        List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, orderIds);
        // Counts order courses per position among these orders, before the positive-id filter
        // below. For example, three orders on position 8 give 8 → 3, shown later as
        // positionCountInClass.
        Map<Long, Long> positionId2PositionCount =
                        orderCourseList.stream().filter(orderCourse -> orderCourse.getPositionId() != null)
                                .collect(Collectors.groupingBy(OrderCourse::getPositionId, Collectors.counting()));
        List<String> studentNames =
                        orderListRespDtoList.stream().map(OrderListRespDto::getStudentName).collect(Collectors.toList());
        // After this filter only order courses with a positive position id remain; an order with
        // several keeps the last one in the map.
        orderCourseList = orderCourseList.stream().filter(orderCourse -> orderCourse.getPositionId() != null && orderCourse.getPositionId() > 0)
                        .collect(Collectors.toList());
        Map<Long, OrderCourse> orderId2OrderCourseMap =
                orderCourseList.stream().collect(Collectors.toMap(OrderCourse::getOrderId, a -> a, (k1, k2) -> k2));
        Set<Long> positionIds = orderCourseList.stream().map(OrderCourse::getPositionId).collect(Collectors.toSet());
        // classIds falls back to the single classId when no set was given. The loaded classes
        // supply code, name and classroom for every row, so each row's class must be among them.
        Set<Long> classIds = reqDto.getClassIds();
        if (CollectionUtils.isEmpty(classIds) && reqDto.getClassId() != null) {
            classIds = Sets.newHashSet(reqDto.getClassId());
        }
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIds);
        
        Set<String> hasScoreRecruitCodes = Sets.newHashSet();
        // isFromPc is unboxed here, so every caller must set it.
        if (reqDto.getIsFromPc()) {
            List<OrderContract> orderContracts =
                    orderContractMapper.selectByBizIdAndOrderNos(currentUser.getBizId(), orderNos, ContractUsedTypeEnum.ORDER.getValue());
            if (CollectionUtils.isNotEmpty(orderContracts)) {
                orderNo2ContractMap =
                        orderContracts.stream().collect(Collectors.toMap(OrderContract::getOrderNo, Function.identity()));
            }
            List<Position> positionList = positionMapper.selectByIds(positionIds);
            List<String> recruitCodes =
                    positionList.stream().map(Position::getRecruitCode).collect(Collectors
                                    .toList());
            // Recruit codes that already have interview data for these periods. They decide the
            // interview status text and whether rank and score fields are copied.
            hasScoreRecruitCodes = positionInterviewMapper.queryRecruitCodesByRecruitCodes(corpId, recruitCodes, examPeriods);
            List<PositionInterview> positionInterviewList =
                    positionInterviewMapper.queryListByStudentNamesAndRecruitCodes(currentUser.getCorpId(), studentNames, recruitCodes, examPeriods);
            
            if (CollectionUtils.isNotEmpty(positionInterviewList)) {
                // The key is candidate name + exam period + recruit code, with an empty string for
                // a null code, and later duplicates win. The roster side builds the same key from
                // student name, order period and recruit code.
                studentName2PositionInterviewMap =
                        positionInterviewList.stream().collect(Collectors.toMap(
                                        positionInterview -> positionInterview.getCandidateName() + positionInterview.getExamPeriod()
                                            + Optional.ofNullable(positionInterview.getRecruitCode()).orElse(""), Function.identity(), (k1, k2) -> k2));
            }
            positionId2Position = positionList.stream().collect(Collectors.toMap(Position::getId, Function.identity()));
            List<OrderExtension> orderExtensionList = orderExtensionMapper.queryListByOrderIds(orderIds);
            orderId2OrderExtensionMap =
                    orderExtensionList.stream().collect(Collectors.toMap(OrderExtension::getOrderId, Function.identity()));
            positionSignUpCountMap = orderCourseMapper.queryOrderCountByPositionIds(corpId, positionIds);   
            Set<Long> classroomIds = classInfoList.stream().map(ClassInfo::getClassroomId).collect(Collectors.toSet());
            classroomIdNameMap = classroomMapper.queryIdNameMap(corpId, classroomIds);
        }

        Map<Long, ClassInfo> classId2ClassInfoMap =
                classInfoList.stream().collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
        List<ClassOrderListRespDto> respDtos = new ArrayList<>(orders.size());
        Map<String, OrderContract> finalOrderNo2ContractMap = orderNo2ContractMap;
        // Iterates class-order rows rather than orders, and rows without an order id are skipped.
        for (int i = 0; i < classCourseOrderList.size(); i++) {
            ClassCourseOrder e = classCourseOrderList.get(i);
            Long orderId = e.getOrderId();
            if (orderId != null) {
                ClassOrderListRespDto respDto = new ClassOrderListRespDto();
                OrderListRespDto orderInfo = orderNo2OrderMap.get(orderId2orderNoMap.get(orderId));
                BeanUtils.copyProperties(orderInfo, respDto);
                respDto.setOrderId(orderId);
                // Remaining = total + stay fee − discount − paid, and the shown total includes the
                // stay fee. Example: 100000 + 20000 − 10000 − 50000 = 60000 remaining, with a
                // total of 120000. A PAID order, or any refund status other than NONE, forces the
                // remaining amount to 0.
                respDto.setRemainAmount(respDto.getTotalAmount() + respDto.getStayFee() - respDto.getDiscountAmount() - respDto.getPaidAmount());
                respDto.setTotalAmount(respDto.getTotalAmount() + respDto.getStayFee());
                
                if (respDto.getPayStatus() == PayStatusEnum.PAID.getValue()) {
                    respDto.setRemainAmount(NumberUtils.LONG_ZERO);
                }
                if (RefundStatusEnum.NONE.getValue() != respDto.getRefundStatus()) {
                    respDto.setRemainAmount(NumberUtils.LONG_ZERO);
                }
                respDto.setClassCourseOrderId(e.getNum());
                respDto.setClassCode(classId2ClassInfoMap.get(e.getClassId()).getClassCode());
                respDto.setClassName(classId2ClassInfoMap.get(e.getClassId()).getClassName());

                if (classroomIdNameMap.get(classId2ClassInfoMap.get(e.getClassId()).getClassroomId()) != null) {
                    respDto.setClassroomName(classroomIdNameMap.get(classId2ClassInfoMap.get(e.getClassId()).getClassroomId()));
                }
                respDto.setOnClassStatus(e.getOnClassStatus());
                respDto.setOnClassStatusDesc(OnClassStatusEnum.get(e.getOnClassStatus()).getDesc());
                respDto.setJoinClassTime(e.getJoinClassTime());
                respDto.setQuitClassTime(e.getQuitClassTime());
                // Divides the order's stay fee by 80, then by 10000, and rounds: 1600000 / 80 /
                // 10000 = 2. The result is added to the row's stay days, and isStay below adds it
                // again before testing for a positive value.
                int extraStayDay =  Math.round(orderInfo.getStayFee() / 80 / 10000);
                respDto.setStayDay(e.getStayDay() + extraStayDay);
                respDto.setStayFee(orderInfo.getStayFee());
               
                respDto.setInClassTime(e.getInClassTime());
                respDto.setOutClassTime(e.getOutClassTime());
                respDto.setIsStay(respDto.getStayDay() + extraStayDay > 0 ? 1 : 0);
                respDto.setNum(e.getNum());
                

                boolean orderHasPosition = orderId2OrderCourseMap.get(orderId) != null && orderId2OrderCourseMap.get(orderId).getPositionId() != null &&
                                orderId2OrderCourseMap.get(orderId).getPositionId() > 0;
                // Position fields need a positive position id on the order course and a loaded
                // Position, which exists only for PC requests.
                if (orderHasPosition) {
                    Position position = positionId2Position.get(orderId2OrderCourseMap.get(orderId).getPositionId());
                    if (position != null) {
                        respDto.setPositionName(position.getPositionName());
                        respDto.setRecruitCode(position.getRecruitCode());
                        respDto.setRecruitArea(position.getRecruitArea());
                        respDto.setRecruitAgency(position.getRecruitAgency());
                        respDto.setPositionSignUpCount(positionSignUpCountMap.get(position.getId()));
                        respDto.setAgency(position.getAgency());
                        respDto.setRecruitCount(position.getRecruitCount());
                        respDto.setRecruitRemark(position.getRemark());
                        respDto.setPositionCountInClass(positionId2PositionCount.get(position.getId()));
                        
                    }
                }

                if (orderId2OrderExtensionMap.get(orderId) != null) {
                    respDto.setStudyPhaseSubject(orderId2OrderExtensionMap.get(orderId).getStudyPhaseSubject());
                    respDto.setIsOldStudent(orderId2OrderExtensionMap.get(orderId).getIsOldStudent());
                }
                // 每个订单都能添加到dtos
                respDtos.add(respDto);
                // Sign status appears only for PC requests whose order number has a contract row;
                // the enum lookup must resolve that status.
                if (MapUtils.isNotEmpty(finalOrderNo2ContractMap) && finalOrderNo2ContractMap.containsKey(orderId2orderNoMap.get(orderId))) {
                    respDto.setSignStatus(finalOrderNo2ContractMap.get(orderId2orderNoMap.get(orderId)).getStatus());
                    ContractSignStatusEnum contractSignStatusEnum = ContractSignStatusEnum.get(finalOrderNo2ContractMap.get(orderId2orderNoMap.get(orderId)).getStatus());
                    respDto.setSignStatusDesc(contractSignStatusEnum.getDesc());
                }
                PositionInterview positionInterview = studentName2PositionInterviewMap.get(respDto.getStudentName() + orderInfo.getPeriod() + Optional.ofNullable(respDto.getRecruitCode()).orElse(""));
                // Rank, score gap and defense type are copied only when the interview matched the
                // key, its recruit code has interview data, and the order has a position.
                if (positionInterview != null && hasScoreRecruitCodes.contains(respDto.getRecruitCode()) && orderHasPosition) {
                    if (positionInterview.getDiffScore() != null) {
                        respDto.setDiffScore(positionInterview.getDiffScore());
                    }
                    if (positionInterview.getDefendType() != null) {
                        respDto.setDefendType(positionInterview.getDefendType());
                        respDto.setDefendTypeName(PositionDefendTypeEnum.get(positionInterview.getDefendType()).getDesc());
                    }
                    if (positionInterview.getExamRank() != null) {
                        respDto.setExamRank(positionInterview.getExamRank());
                    }
                }
                // Recruit code with interview data: MEXAM_SUCCESS if this student's interview was
                // found, MEXAM_FAILED otherwise. Any other code, null included, gives
                // SCORE_NOT_APPEAR, which is the result for every non-PC row.
                if (hasScoreRecruitCodes.contains(respDto.getRecruitCode())) {
                   if (positionInterview != null) {
                       respDto.setInterviewStatusDesc(InterviewStatusEnum.MEXAM_SUCCESS.getDesc());
                   } else {
                       respDto.setInterviewStatusDesc(InterviewStatusEnum.MEXAM_FAILED.getDesc());
                   }
                } else {
                   respDto.setInterviewStatusDesc(InterviewStatusEnum.SCORE_NOT_APPEAR.getDesc());
                }
            }
            
        }
        return respDtos;
    }

    /**
     * Turns a class's filtered roster into name and mobile pairs and asks cachePhoneService for a
     * batch id. The roster comes through detailForClassOrder, so a PageDto in the request limits
     * the batch to that page. An empty roster returns null, and a failing batch call becomes
     * BUSINESS_ERROR with a generic retry text.
     */
    @Override
    public BatchPhoneDto phoneBatchId(ClassOrderReqDto reqDto) {
        log.info("phoneBatchId: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("phoneBatchId: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // 参数校验
        reqDto.validateParam();

        // 调用按条件查list接口，获取名单
        List<ClassOrderListRespDto> respDtoList = getCallList(reqDto);
        if (CollectionUtils.isEmpty(respDtoList)) {
            log.info("phoneBatchId: 根据条件查询为空，corpId:{}, reqDto:{}", corpId, reqDto);
            return null;
        }

        List<CustomerDto> list = respDtoList.stream().map(it -> {
            CustomerDto dto = new CustomerDto();
            dto.setPhone(it.getMobile());
            dto.setName(it.getStudentName());
            return dto;
        }).collect(Collectors.toList());

        BatchPhoneDto batchPhoneDto = null;
        try {
            batchPhoneDto = cachePhoneService.batchIdByCustomer(list);
        } catch (Exception e) {
            log.error("phoneBatchId: 生成批次id接口异常，e: " + e);
            String tipMsg = "系统开小差了，请稍后重试";
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg);
        }

        return batchPhoneDto;
    }

    /**
     * Exports submitted feedback with PASSED approval, either for classes named by code or, when
     * none are named, for every class matching the list filters. The request's feedback end-date
     * bounds restrict the rows, and a writing failure is a SYSTEM_ERROR.
     */
    @Override
    public void batchExportFeedback(ClassListReqDto classListReqDto, HttpServletRequest request, HttpServletResponse response) {
        log.info("batchExportFeedback: reqDto:{}", classListReqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        log.info("exportClassFeedback: corpId:{}", corpId);
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        Set<Long> classIds;
        if (CollectionUtils.isNotEmpty(classListReqDto.getClassCodes())) {
            classIds = classInfoMapper.queryIdsByCorpIdAndClassCodes(corpId, classListReqDto.getClassCodes());  
        } else {
            ClassQueryParam param = buildQueryParam(classListReqDto, corpId, bizId, userId);
            param.setCorpId(corpId);
            classIds = classInfoMapper.queryIdsByParams(param);
        }
        // javaBeans的字段对应excel的表头
        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级反馈详情_" + formatDateStr;
        String sheetName = "班级反馈详情";
        try {
            // 获取javaBeans的构造出来的list<内部类型>
            List<ClassFeedbackExportRespDto> respDtoList = buildClassFeedbackExportList(currentUserInfo, classIds, ApproveStatusEnum.PASSED.getValue(),
                            classListReqDto.getFeedbackEndDateBegin(), classListReqDto.getFeedbackEndDateEnd());
            PojoExport2Excel.printByAnnotation(respDtoList, ClassFeedbackExportRespDto.class, request, response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassFeedback, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "批量导出班级反馈详情异常");
        }
    }

    /**
     * Exports feedback of any approval status plus unsubmitted drafts, for named classes or for
     * every class matching the filters. Draft rows enter the list first, and Collections.sort is
     * stable, so within one class code drafts stay ahead of submitted rows. Class codes are
     * compared as strings.
     */
    @Override
    public void batchExportAllFeedback(ClassListReqDto classListReqDto, HttpServletRequest request,
                                       HttpServletResponse response) {
        log.info("batchExportAllFeedback: reqDto:{}", classListReqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("exportClassAllFeedback: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        Set<Long> classIds;
        if (CollectionUtils.isNotEmpty(classListReqDto.getClassCodes())) {
            classIds = classInfoMapper.queryIdsByCorpIdAndClassCodes(corpId, classListReqDto.getClassCodes());
        } else {
            // 按请求参数查询
            ClassQueryParam param = buildQueryParam(classListReqDto, corpId, bizId, userId);
            param.setCorpId(corpId);
            classIds = classInfoMapper.queryIdsByParams(param);
        }

        SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMMdd.HHmmss");
        String formatDateStr = sdfm.format(new Date());
        String fileName = "班级反馈详情_" + formatDateStr;
        String sheetName = "班级反馈详情";

        // 查询草稿
        List<ClassFeedbackDraft> draftList = classFeedbackDraftMapper.queryByClassIds(corpId, classIds);

        // 班级反馈导出数据
        List<ClassFeedbackExportRespDto> respDtoList = buildClassFeedbackExportList(currentUserInfo, classIds, null,
                classListReqDto.getFeedbackEndDateBegin(), classListReqDto.getFeedbackEndDateEnd());
        // 草稿转为导出数据
        List<ClassFeedbackExportRespDto> resolvedDraftList = resolveDraft2ExportRespDto(currentUserInfo, draftList,
                respDtoList, classListReqDto);

        // Drafts already exclude subjects that have submitted feedback, so appending the submitted
        // rows does not duplicate a subject and teacher.
        resolvedDraftList.addAll(respDtoList);
        // 按班级编号升序排序
        Collections.sort(resolvedDraftList, (o1, o2) -> o1.getClassCode().compareTo(o2.getClassCode()));
        try {
            PojoExport2Excel.printByAnnotation(resolvedDraftList, ClassFeedbackExportRespDto.class, request, response, fileName, sheetName, Lists.newArrayList(), false, null);
        } catch (Exception e) {
            log.error("exportClassFeedback, e:", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "批量导出全部反馈详情异常");
        }
    }

    /**
     * Updates status, stay days and in/out times of one class order (num), several (nums), or
     * both. When the new status is IN_CLASS, a join message is sent per affected row. The rows to
     * message are num alone, nums alone, or, when both are given, only num and only if nums
     * contains it; otherwise the update stands and nothing is sent.
     */
    @Override
    public void modClassCourseOrder(ModClassCourseOrderReqDto reqDto) {
        // 数据校验
        reqDto.validate();
        CurrentUserInfo currentUserInfo = baseValidate();
        // Neither num nor nums: nothing is updated or sent.
        if (StringUtils.isBlank(reqDto.getNum()) && CollectionUtils.isEmpty(reqDto.getNums())) {
            log.info("modClassCourseOrder,num和nums都为空");
            return;
        }

        log.info("mod class course order user: {}, params: {}", currentUserInfo.getId(), reqDto);

        // One mapper call covers num and nums together; request fields are passed through as
        // given, nulls included.
        classCourseOrderMapper.updateClassCourseOrder(currentUserInfo.getCorpId(), reqDto.getNum(), reqDto.getNums(),
                currentUserInfo.getId(), reqDto.getOnClassStatus(), reqDto.getStayDay(),
                reqDto.getInClassTime(), reqDto.getOutClassTime());
        // 改为入班状态时发送订单入班消息
        if (reqDto.getOnClassStatus() != null && OnClassStatusEnum.IN_CLASS.getValue() == reqDto.getOnClassStatus().intValue()) {
            // 构建需要更新的订单班级课程编号
            Set<String> nums = Sets.newHashSet();
            if (StringUtils.isNotBlank(reqDto.getNum()) && CollectionUtils.isEmpty(reqDto.getNums())) {
                nums.add(reqDto.getNum());
            } else if (StringUtils.isBlank(reqDto.getNum()) && CollectionUtils.isNotEmpty(reqDto.getNums())) {
                nums.addAll(reqDto.getNums());
            } else {
                if (!reqDto.getNums().contains(reqDto.getNum())) {
                    return;
                }
                nums.add(reqDto.getNum());
            }

            if (CollectionUtils.isEmpty(nums)) {
                return;
            }

            List<ClassCourseOrder> classCourseOrders = classCourseOrderMapper.queryListByNums(nums);
            if (CollectionUtils.isEmpty(classCourseOrders)) {
                return;
            }
            // 构建发送订单入班对象
            Date curDate = new Date();
            // One message per row, each carrying a single student id, unlike the batched message
            // of intoClass.
            for (ClassCourseOrder classCourseOrder : classCourseOrders) {
                // 构建发送对象
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(currentUserInfo.getBizId());
                orderJoinClassDto.setClassId(classCourseOrder.getClassId());
                orderJoinClassDto.setStudentIds(Sets.newHashSet(classCourseOrder.getStudentId()));
                orderJoinClassDto.setCreateTime(curDate);
                //发送入班消息
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }
        }
    }

    /**
     * 导入现有班级订单
     *
     * @param reqDto 班级订单参数
     */
    @Override
    public void importClassOrder(ImportClassOrderReqDto reqDto) {
        // 数据校验
        reqDto.validate();
        // Copies the in-class orders of the source class (fromNum) into the target class (toNum).
        // It calls insertClassCourseOrder with fromClassInfoId set, which bypasses the
        // out-of-class stage requirement and the seat-capped candidate query. Both codes are used
        // without a null check, so both classes must exist in the corp.
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        ClassInfo fromClassInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getFromNum());
        ClassInfo toClassInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getToNum());
        // 查询目标班级关联的课程
        Set<Long> existCourseIds =
                classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, toClassInfo.getId());
        Set<Long> fromCourseIds =
                classCourseMapper.queryCourseIdsByCorpAndClassId(corpId, fromClassInfo.getId());
        Set<Long> insertCourseIds = Sets.difference(fromCourseIds, existCourseIds);
        // 查询待插入的课程
        courseMapper.queryListByCorpAndIds(corpId, insertCourseIds);
        Set<Long> existStageIdSet =
                classStageMapper.queryStageIdByCorpAndClassId(corpId, toClassInfo.getId());
        Set<Long> fromStageIds =
                classStageMapper.queryStageIdByCorpAndClassId(corpId, fromClassInfo.getId());

        Set<Long> insertStageIds = Sets.difference(fromStageIds, existStageIdSet);
        List<SubjectUnitStageDto> insertStageDtoList = Lists.newArrayList();
        for (Long stageId : insertStageIds) {
            SubjectUnitStageDto subjectUnitStageDto = new SubjectUnitStageDto();
            subjectUnitStageDto.setSubjectUnitStageId(stageId);
            insertStageDtoList.add(subjectUnitStageDto);
        }
        //查询源班已入班的课程
        List<ClassCourseOrder> classCourseOrderList = classCourseOrderMapper.queryInClassListByCorpAndClassId(
                corpId, fromClassInfo.getId());
        Set<Long> courseIdSet =
                classCourseOrderList.stream().map(e -> e.getCourseId()).collect(Collectors.toSet());
        // 订单自动入班
        log.info("import class order 订单自动入班，corpId:{}, classInfoId:{}, courseIdSet:{}, fromClassInfoId:{}",
                corpId, toClassInfo.getId(), courseIdSet, fromClassInfo.getId());
        // The target's own fullCount and auto-offline settings apply. Courses passed for the
        // offline check are those of the source's in-class rows.
        insertClassCourseOrder(currentUserInfo, toClassInfo.getId(), toClassInfo.getFullCount(), courseIdSet, toClassInfo.getIsAutoOffline(), fromClassInfo.getId());
    }

    @Override
    public void recordOpenCourseCount(OrderNoReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("recordOpenCourseCount,reqDto:{},operatorId:{}", reqDto, userInfo.getId());
        reqDto.validateParams();
        Date curDate = new Date();
        List<String> orderNos = reqDto.getOrderNos();
        // Works on 100 order numbers at a time. Orders that already have an extension row go to
        // updateOpenCourseRemindCountByOrderIds, and the others get a new row whose count starts
        // at 1. Unknown numbers are logged and skipped.
        Lists.partition(orderNos, 100).forEach(partitionOrderNos -> {
            // 将订单号转为订单ID,注意：会存在订单查询不到的情况
            Map<String, Long> orderNo2IdMap = orderMapper.queryIdByOrderNos(userInfo.getCorpId(),
                    partitionOrderNos);
            if (MapUtils.isNotEmpty(orderNo2IdMap)) {
                // 根据订单ID查询订单扩展信息
                List<OrderExtension> orderExtensions = orderExtensionMapper.queryListByOrderIds(orderNo2IdMap.values());
                Map<Long, OrderExtension> orderId2ExtensionMap = null;
                List<OrderExtension> addOrderExtensions = Lists.newArrayList();
                List<Long> updateOrderIds = Lists.newArrayList();
                if (CollectionUtils.isNotEmpty(orderExtensions)) {
                    // toMap has no merge function, so one extension row per order is expected.
                    orderId2ExtensionMap = orderExtensions.stream().collect(
                            Collectors.toMap(e -> e.getOrderId(), Functions.identity()));
                }
                for (String orderNo : partitionOrderNos) {
                    Long orderId = orderNo2IdMap.get(orderNo);
                    if (orderId == null) {
                        log.info("recordOpenCourseCount 根据orderNo:{}未查询到orderId",
                                orderNo);
                        continue;
                    }
                    // A missing map, meaning no extension rows in this batch, sends every found
                    // order to the insert branch.
                    if (orderId2ExtensionMap != null && orderId2ExtensionMap.containsKey(orderId)) {
                        // 更新开课提醒信息
                        updateOrderIds.add(orderId);
                    } else {
                        // 添加订单扩展信息
                        OrderExtension orderExtension = new OrderExtension();
                        addOrderExtensions.add(orderExtension);
                        orderExtension.setOpenCourseRemindCount(NumberUtils.INTEGER_ONE);
                        orderExtension.setOrderId(orderId);
                        orderExtension.setStudyPhaseSubject("");
                        orderExtension.setInvoiceStatus(NumberUtils.INTEGER_ZERO);
                        orderExtension.setCreateTime(curDate);
                        orderExtension.setUpdateTime(curDate);
                    }
                }
                if (CollectionUtils.isNotEmpty(addOrderExtensions)) {
                    orderExtensionMapper.batchInsert(addOrderExtensions);
                }
                if (CollectionUtils.isNotEmpty(updateOrderIds)) {
                    orderExtensionMapper.updateOpenCourseRemindCountByOrderIds(updateOrderIds);
                }
            }
        });

    }

    @Override
    public void repairFeedbackStatus(String corpId) {
        // 查询处于待反馈状态的班级
        List<Long> classIds = classInfoMapper.queryWaitFeedbackClassIds();
        // The waiting class ids come without a corp filter, while stages below are read for the
        // given corpId only.
        if (CollectionUtils.isEmpty(classIds)) {
            log.info("repairFeedbackStatus 没有处于待反馈的班级");
            return;
        }
        // 分批查询阶段数据
        Lists.partition(classIds, 200).forEach(partitionClassIds -> {
            List<ClassStageDto> classStageDtos =
                    classStageMapper.queryByCorpIdAndClassIds(corpId, partitionClassIds);
            List<Long> needUpdateStatusClassIds = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(classStageDtos)) {
                Map<Long, List<Integer>> classId2ApproveStatusMap =
                        classStageDtos.stream().collect(Collectors.groupingBy(ClassStageDto::getClassId,
                                Collectors.mapping(ClassStageDto::getApproveStatus, Collectors.toList())));
                // 处理数据
                for (Long classId : partitionClassIds) {
                    List<Integer> approveStatus = classId2ApproveStatusMap.get(classId);
                    if (CollectionUtils.isNotEmpty(approveStatus)) {
                        // 去掉未创建的状态，既有未创建又有已创建的班级改为部分反馈
                        List<Integer> filterApproveStatus =
                                approveStatus.stream()
                                        .filter(as -> !as.equals(NumberUtils.INTEGER_ZERO))
                                        .collect(Collectors.toList());
                        // A class qualifies when its approval statuses mix 0 with any other value,
                        // and it is then set to PART_FEEDBACK. Example: [0, 2, 0] → filtered [2] →
                        // updated; [0, 0] and [2, 2] stay as they are.
                        if (approveStatus.contains(NumberUtils.INTEGER_ZERO) && filterApproveStatus.size() > 0) {
                            needUpdateStatusClassIds.add(classId);
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(needUpdateStatusClassIds)) {
                classInfoMapper.updateFeedbackStatus(needUpdateStatusClassIds,
                        ClassFeedbackStatusEnum.PART_FEEDBACK.getValue());
            }
        });
    }

    @Transactional
    @Override
    public void split(ClassSplitReqDto reqDto) {
        // Splits a class's in-class orders into size new child classes. Each child copies the
        // parent row, takes a name and code suffix _n, points back through originClassCode, and
        // gets copies of the parent's courses, stages and stage subjects. Orders sorted by join
        // time are dealt round-robin. The parent's rows are deleted and re-created under the
        // children with new numbers. A parent without in-class orders is left unchanged.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("split class ,reqDto:{}, operatorId:{}", reqDto, userInfo.getId());
        reqDto.validate();
        String corpId = userInfo.getCorpId();
        // The class is used without a null check, so the code must exist in the corp.
        ClassInfo classInfo = classInfoMapper.queryByCorpAndCode(corpId, reqDto.getClassCode());
        List<ClassCourseOrder> inClassCourseOrders =
                classCourseOrderMapper.queryInClassListByCorpAndClassId(corpId, classInfo.getId());
        // Row ids are taken before sorting; they are the parent rows deleted once copies exist.
        // The sort below needs every join time to be non-null.
        Set<Long> inClassCourseOrderIds =
                inClassCourseOrders.stream().map(ClassCourseOrder::getId).collect(Collectors.toSet());
        // 按入班时间排序
        inClassCourseOrders = inClassCourseOrders.stream().sorted(
                Comparator.comparing(ClassCourseOrder::getJoinClassTime)).collect(Collectors.toList());
        List<ClassInfo> insertClassInfoList = Lists.newArrayList();
        // 查询子班级
        List<ClassInfo> subClassList = classInfoMapper.querySubClassListByClassCode(corpId,
                reqDto.getClassCode());
        // 生成多少个子班级
        Integer size = reqDto.getSize();
        // 子班级起始编号
        Integer startNum = subClassList.size() + 1;
        // The parent's courses, stages and stage subjects are read once and copied for every
        // child.
        List<ClassCourse> originClassCourseList =
                classCourseMapper.queryByCorpAndClassId(corpId, classInfo.getId());
        List<ClassCourse> insertClassCourseList = Lists.newArrayList();
        List<ClassStage> originClassStageList =
                classStageMapper.queryByCorpAndClassId(corpId, classInfo.getId());
        List<ClassStage> insertClassStageList = Lists.newArrayList();
        List<ClassStageSubject> originClassStageSubjectList =
                classStageSubjectMapper.queryListByClassId(corpId, classInfo.getId());
        List<ClassStageSubject> insertClassStageSubjectList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(inClassCourseOrders)) {
            List<List<ClassCourseOrder>> lists = Lists.newArrayList();
            for (int i = 0; i < size; i++) {
                List<ClassCourseOrder> list = Lists.newArrayList();
                // 构建子班
                ClassInfo insertClassInfo = new ClassInfo();
                BeanUtils.copyProperties(classInfo, insertClassInfo);
                // Numbering continues after existing children: with 2 children already and size 3,
                // the new ones end in _3, _4 and _5.
                insertClassInfo.setClassName(classInfo.getClassName() + "_" + (startNum + i));
                insertClassInfo.setClassCode(classInfo.getClassCode() + "_" + (startNum + i));
                insertClassInfo.setOriginClassCode(classInfo.getClassCode());
                // The id is cleared because BeanUtils copied the parent's id, and the insert must
                // create new rows.
                insertClassInfo.setId(null);
                insertClassInfoList.add(insertClassInfo);
                lists.add(list);
            }
            // The loops below read each child's id right after batchInsert, so the insert must
            // fill the generated keys into these ClassInfo objects.
            classInfoMapper.batchInsert(insertClassInfoList);
            for (int i = 0; i < insertClassInfoList.size(); i++) {
                for (int j = 0; j < originClassCourseList.size(); j++) {
                    ClassCourse classCourse = new ClassCourse();
                    BeanUtils.copyProperties(originClassCourseList.get(j), classCourse);
                    classCourse.setClassId(insertClassInfoList.get(i).getId());
                    classCourse.setId(null);
                    insertClassCourseList.add(classCourse);
                }
                for (int j = 0; j < originClassStageList.size(); j++) {
                    ClassStage classStage = new ClassStage();
                    BeanUtils.copyProperties(originClassStageList.get(j), classStage);
                    classStage.setClassId(insertClassInfoList.get(i).getId());
                    classStage.setId(null);
                    insertClassStageList.add(classStage);
                }
                for (int j = 0; j < originClassStageSubjectList.size(); j++) {
                    ClassStageSubject classStageSubject = new ClassStageSubject();
                    BeanUtils.copyProperties(originClassStageSubjectList.get(j), classStageSubject);
                    classStageSubject.setClassId(insertClassInfoList.get(i).getId());
                    classStageSubject.setId(null);
                    insertClassStageSubjectList.add(classStageSubject);
                }
            }
            for (int i = 0; i < inClassCourseOrders.size(); i++) {
                // Round-robin by position in join-time order. With 7 orders and 3 children, child
                // 0 gets orders 0, 3 and 6, child 1 gets 1 and 4, and child 2 gets 2 and 5.
                Integer index = i % size;
                ClassCourseOrder insertClassCourseOrder = new ClassCourseOrder();
                BeanUtils.copyProperties(inClassCourseOrders.get(i), insertClassCourseOrder);
                insertClassCourseOrder.setNum(idGen.getNum());
                insertClassCourseOrder.setClassId(insertClassInfoList.get(index).getId());
                insertClassCourseOrder.setId(null);
                lists.get(index).add(insertClassCourseOrder);
            }
            // 数据入库
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            lists.forEach(list -> insertClassCourseOrderList.addAll(list));
            // The parent's rows are deleted before the copies are inserted, and all writes share
            // the method's transaction.
            classCourseOrderMapper.batchDelByIds(corpId, userInfo.getId(), inClassCourseOrderIds);
            classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
            classCourseMapper.batchInsert(insertClassCourseList);
            if (CollectionUtils.isNotEmpty(insertClassStageList)) {
                classStageMapper.batchInsert(insertClassStageList);
            }
            if (CollectionUtils.isNotEmpty(insertClassStageSubjectList)) {
                classStageSubjectMapper.batchInsert(insertClassStageSubjectList);
            }
        }
    }

    /**
     * Lists the business's users as supervisor options, filtered by nickname when a name is given;
     * no users gives an empty list.
     */
    @Override
    public List<SupervisorInfoResp> getSupervisor(SupervisorReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = reqDto.getBizId();
        // The logged-in user's bizId wins over the request's; without a login the request's bizId
        // is used.
        if (userInfo != null) {
            bizId = userInfo.getBizId();
        }
        log.info("getSupervisor,reqDto:{}", reqDto);
        UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
        userSimpleInfoReq.setBizId(bizId);
        if (StringUtils.isNotBlank(reqDto.getSupervisorName())) {
            userSimpleInfoReq.setNickname(reqDto.getSupervisorName());
        }
        List<UserSimpleInfoResp> simpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
        if (CollectionUtils.isEmpty(simpleInfoResps)) {
            return Collections.emptyList();
        }
        List<SupervisorInfoResp> supervisorInfoResps = Lists.newArrayList();
        for (UserSimpleInfoResp simpleInfoResp : simpleInfoResps) {
            SupervisorInfoResp supervisorInfoResp = new SupervisorInfoResp();
            supervisorInfoResps.add(supervisorInfoResp);
            supervisorInfoResp.setSupervisorId(simpleInfoResp.getId());
            supervisorInfoResp.setSupervisorName(simpleInfoResp.getNickname());
        }
        return supervisorInfoResps;
    }

    /**
     * Converts order query rows into OrderListRespDto, batching the lookups of courses, students,
     * products, in-progress payments, node names, user names and subscriptions. Products,
     * payments, nodes and subscriptions load only when isFromPc is true. Each row's student and
     * course are dereferenced without checks, so both must exist.
     */
    private List<OrderListRespDto> buildOrderList(CurrentUserInfo userInfo, List<OrderQueryResult> orderQueryResults,
                                                  Boolean isFromPc) {
        Set<Long> productIds = new HashSet<>();
        Set<Long> courseIds = new HashSet<>();
        Set<Long> studentIds = new HashSet<>();
        Set<Long> userIds = new HashSet<>();
        Set<Long> orderIds = new HashSet<>();
        Set<Long> nodeIds = new HashSet<>();
        for (OrderQueryResult o : orderQueryResults) {
            productIds.add(o.getProductId());
            courseIds.add(o.getCourseId());
            studentIds.add(o.getStudentId());
            userIds.add(o.getUpdateBy());
            orderIds.add(o.getId());
            // Sales person and sales node are optional and are collected only when present.
            Optional.ofNullable(o.getSalesId()).ifPresent(e -> userIds.add(e));
            Optional.ofNullable(o.getSalesNodeId()).ifPresent(e -> nodeIds.add(e));
        }
        Map<Long, Product> productMap = Maps.newHashMap();
        List<Course> courses = courseMapper.selectByIds(userInfo.getCorpId(), courseIds);
        Map<Long, Course> courseMap = courses.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
        Map<Long, String> userIdNameMap = Maps.newHashMap();
        List<Student> students = studentMapper.selectByIds(studentIds);
        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));
        Map<Long, String> nodeMap = Maps.newHashMap();
        List<Long> payingOrderIds = Lists.newArrayList();
        List<String> subscribeUnionIds = null;
        // isFromPc is unboxed, so it must be non-null. Without it, product fields stay unset and
        // subscribe is 0 for every row.
        if (isFromPc) {
            List<Product> products = productMapper.selectByIds(userInfo.getCorpId(), productIds);
            productMap = products.stream().collect(Collectors.toMap(Product::getId, Function.identity()));
            payingOrderIds = payRecordMapper.selectPayingBizIdsByIds(userInfo.getCorpId(),
                    orderIds, PayRecordBusinessTypeEnum.ORDER.getValue());
            nodeMap = nodeService.getNameByIds(userInfo.getBizId(), nodeIds);
            List<String> unionIds = students.stream().filter(student -> StringUtils.isNotBlank(student.getUnionId()))
                    .map(Student::getUnionId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(unionIds)) {
                try {
                    subscribeUnionIds = scrmOfficialMsgService.getExistUnionIds(unionIds);
                } catch (Exception e) {
                    log.info("buildOrderList,调用getExistUnionIds接口发生异常:", e);
                }

            }
        }
        // One call resolves both updaters and sales people.
        userIdNameMap = scrmUserService.getNameByIds(userIds);
        List<OrderListRespDto> respDtos = new ArrayList<>(orderQueryResults.size());
        for (OrderQueryResult o : orderQueryResults) {
            // An order with an in-progress pay record is shown as PAYING; the query row itself is
            // changed before it is copied.
            if (payingOrderIds.contains(o.getId())) {
                o.setPayStatus(PayStatusEnum.PAYING.getValue());
            }
            OrderListRespDto respDto = new OrderListRespDto();
            BeanUtils.copyProperties(o, respDto);
            respDtos.add(respDto);
            respDto.setStudentName(studentMap.get(o.getStudentId()).getStudentName());
            respDto.setGender(studentMap.get(o.getStudentId()).getGender());
            respDto.setGenderDesc(SexEnum.get(respDto.getGender()).getDesc());
            Course course = courseMap.get(o.getCourseId());
            respDto.setCourseName(course.getCourseName());
            respDto.setStartDate(course.getStartDate());
            respDto.setEndDate(course.getEndDate());
            Product product = productMap.get(o.getProductId());
            if (product != null) {
                respDto.setClassHour(product.getClassHour());
                respDto.setDays(product.getDays());
                respDto.setProtocolCode(product.getProtocolCode());
                respDto.setIsStay(product.getIsStay());
            }
            respDto.setPayStatusDesc(PayStatusEnum.get(o.getPayStatus()).getDesc());
            respDto.setRefundStatusDesc(RefundStatusEnum.get(o.getRefundStatus()).getDesc());
            respDto.setUpdaterName(userIdNameMap.get(o.getUpdateBy()));
            if (userIdNameMap.get(o.getSalesId()) != null) {
                respDto.setSalesName(userIdNameMap.get(o.getSalesId()));
            }
            if (nodeMap.get(o.getSalesNodeId()) != null) {
                respDto.setSalesNodeName(nodeMap.get(o.getSalesNodeId()));
            }
            String unionId = studentMap.get(o.getStudentId()).getUnionId();
            // subscribe is 1 only when the student's union id is among those getExistUnionIds
            // reported. If that call failed or was skipped, the value is 0.
            if (StringUtils.isNotBlank(unionId) && CollectionUtils.isNotEmpty(subscribeUnionIds)
                    && subscribeUnionIds.contains(unionId)) {
                respDto.setUnionId(unionId);
                respDto.setSubscribe(NumberUtils.INTEGER_ONE);
            } else {
                respDto.setSubscribe(NumberUtils.INTEGER_ZERO);
            }
        }
        return respDtos;
    }

    /**
     * 批量获取班级和节匹配的Map
     *
     * @param bizId
     * @param classIds
     * @return key是classId, value是stageIds
     */
    private Map<Long, Set<Long>> queryClassStageIds(Long bizId, Set<Long> classIds) {
        // Groups class stage rows into a map from class id to stage ids. A class without stages is
        // absent from the map, not mapped to an empty set.
        List<ClassStage> list = classStageMapper.queryClassStageIds(bizId, classIds);
        return list.stream().collect(Collectors.groupingBy(ClassStage::getClassId, Collectors.mapping(
                ClassStage::getSubjectUnitStageId, Collectors.toSet())));
    }

    /**
     * One matching round. It intersects the remaining order stages with each class's stages and
     * picks the class with the largest overlap, preferring the smaller id on ties. A full overlap
     * ends matching, and a partial overlap returns the matched subset and asks for another round.
     * No overlap ends matching with no class chosen. No remaining stages returns class 0 and no
     * further rounds.
     */
    private SearchOptimalClassDto searchOptimalClass(
            Map<Long, Set<Long>> classId2StageIds,
            Set<Long> outClassStageId) {
        SearchOptimalClassDto searchOptimalClassDto = new SearchOptimalClassDto();
        Long optimalClassId = NumberUtils.LONG_ZERO;
        //已经匹配完毕
        if (CollectionUtils.isEmpty(outClassStageId)) {
            searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(false);
            searchOptimalClassDto.setClassId(optimalClassId);
            return searchOptimalClassDto;
        }
        Map<Long, Set<Long>> searchIntersectionResult = Maps.newHashMap();
        // Sets.intersection returns views over outClassStageId, so their contents follow later
        // changes to that set.
        for (Long key : classId2StageIds.keySet()) {
            Set<Long> intersection = Sets.intersection(outClassStageId, classId2StageIds.get(key));
            searchIntersectionResult.put(key, intersection);
        }
        Integer maxMatchSize = 0;
        for (Long key : searchIntersectionResult.keySet()) {
            //匹配的节数相同，选择班级Id较小的
            if (maxMatchSize > 0 && searchIntersectionResult.get(key).size() == maxMatchSize && key < optimalClassId) {
                optimalClassId = key;
                continue;
            }
            //匹配数更多，选择匹配节数多的
            if (searchIntersectionResult.get(key).size() > maxMatchSize) {
                maxMatchSize = searchIntersectionResult.get(key).size();
                optimalClassId = key;
            }
        }
        //找到匹配的班级,也有可能单个节都没有匹配上
        if (maxMatchSize > 0) {
            //完全匹配
            if (maxMatchSize == outClassStageId.size()) {
                // A full overlap hands back outClassStageId itself as the matched set, not a copy.
                searchOptimalClassDto.setClassId(optimalClassId);
                searchOptimalClassDto.setMatchedOrderStageIds(outClassStageId);
                searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(false);
            } else {
                //部分匹配，一个或者多个班级，其匹配节集合有交集
                searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(true);
                // A partial overlap returns the chosen class's intersection view and signals
                // another round.
                searchOptimalClassDto.setMatchedOrderStageIds(searchIntersectionResult.get(optimalClassId));
                searchOptimalClassDto.setClassId(optimalClassId);
            }
        } else {
            //一节都没有匹配上的情况,默认接节为NULL，则直接退出
            searchOptimalClassDto.setHasMoreNotMatchedOrderStageIds(false);
        }
        return searchOptimalClassDto;
    }

    /**
     * 批量获取班级和订单节的匹配结果，返回的结果是班级Id集合和匹配的节Id集合
     *
     * @param classId2StageIds Map<Long, Set<Long>>类型，key是classId,value是stageIds
     * @param outClassStageId  Set<Long>类型 订单stageIds
     * @return ClassStageOrderStageMatchDto
     */
    private ClassStageOrderStageMatchDto getClassOrderMatchedResult(
            Map<Long, Set<Long>> classId2StageIds,
            Set<Long> outClassStageId) {
        // Repeats searchOptimalClass until no partial overlap remains, collecting each chosen
        // class and its matched stages. Example: order stages {1,2,3}, class A {1,2}, class B
        // {3,4}. Round one picks A with {1,2} and leaves {3}; round two picks B as a full match.
        // The result is classes {A,B} and stages {1,2,3}. The caller's set loses the matched
        // stages in place.
        log.info("start match class order:{}, {}", classId2StageIds, outClassStageId);
        ClassStageOrderStageMatchDto classStageOrderStageMatchDto = new ClassStageOrderStageMatchDto();
        //下面简单的挑选顺序：1.跟订单最匹配的班级;2.相同选择班级Id小的
        SearchOptimalClassDto searchOptimalClassDto = new SearchOptimalClassDto();
        // A null or empty order stage set returns an empty result without any search, so such an
        // order matches no class.
        if (CollectionUtils.isEmpty(outClassStageId)) {
            return classStageOrderStageMatchDto;
        }
        do {
            searchOptimalClassDto = searchOptimalClass(classId2StageIds, outClassStageId);
            // Only positive class ids are recorded; the 0 from the empty case never enters the
            // result.
            if (searchOptimalClassDto.getClassId() != null && searchOptimalClassDto.getClassId() > NumberUtils.LONG_ZERO) {
                classStageOrderStageMatchDto.getMatchedClassIds().add(searchOptimalClassDto.getClassId());
            }
            if (searchOptimalClassDto.getHasMoreNotMatchedOrderStageIds() != null) {
                // Matched ids are copied into the result before removal. removeAll gets a fresh
                // HashSet because the matched set may be outClassStageId itself or a view over it,
                // which would change during the removal.
                classStageOrderStageMatchDto.getMatchedStageIds().addAll(searchOptimalClassDto.getMatchedOrderStageIds());
                //移除已匹配上的节
                outClassStageId.removeAll(Sets.newHashSet(searchOptimalClassDto.getMatchedOrderStageIds()));
            }
        } while (searchOptimalClassDto.getHasMoreNotMatchedOrderStageIds());
        return classStageOrderStageMatchDto;
    }

    /**
     * Assembles the class detail. It resolves charge man and creator names, classroom number and
     * name, exam and product type names and status texts. It adds the linked courses through
     * courseService.list without paging, the stages through subjectUnitService, the branch school
     * name, the supervisor and the teachers. Seat limits of 0 or less are shown as null.
     */
    private ClassDetailRespDto buildDetail(CurrentUserInfo userInfo, ClassInfo classInfo) {
        String corpId = userInfo.getCorpId();
        Long classId = classInfo.getId();
        Set<Long> userIdSet = Sets.newHashSet();
        userIdSet.add(classInfo.getChargeManId());
        userIdSet.add(classInfo.getCreateBy());
        Map<Long, String> chargeManIdNameMap = scrmUserService.getNameByIds(userIdSet);
        Map<Long, String> classroomIdNameMap = classroomMapper.queryIdNameMap(userInfo.getCorpId(), Collections.singleton(classInfo.getClassroomId()));
        Map<Long, String> classroomIdNumMap = classroomMapper.queryIdNumMap(userInfo.getCorpId(), Collections.singleton(classInfo.getClassroomId()));
        String examTypeCode = classInfo.getExamTypeCode();
        Map<String, String> examTypeCodeNameMap = examTypeMapper.
                queryCodeAndName(corpId, Collections.singleton(examTypeCode));
        String productTypeCode = classInfo.getProductTypeCode();
        Map<String, String> productTypeCodeNameMap = productTypeMapper.
                queryCodeAndName(corpId, Collections.singleton(productTypeCode));
        ClassDetailRespDto respDto = new ClassDetailRespDto();
        BeanUtils.copyProperties(classInfo, respDto);
        respDto.setChargeManName(chargeManIdNameMap.get(classInfo.getChargeManId()));
        // The response's classroomId carries the classroom number, not the row id.
        respDto.setClassroomId(classroomIdNumMap.get(classInfo.getClassroomId()));
        respDto.setClassroomName(classroomIdNameMap.get(classInfo.getClassroomId()));
        respDto.setCreatorName(chargeManIdNameMap.get(classInfo.getCreateBy()));
        respDto.setStatusDesc(ClassStatusEnum.get(classInfo.getStatus()).getDesc());
        respDto.setExamTypeName(examTypeCodeNameMap.get(examTypeCode));
        respDto.setProductTypeName(productTypeCodeNameMap.get(productTypeCode));
        if (classInfo.getFullCount() <= 0) {
            respDto.setFullCount(null);
        }
        if (classInfo.getLeastCount() <= 0) {
            respDto.setLeastCount(null);
        }
        List<ClassCourse> classCourseList = classCourseMapper.queryByCorpAndClassId(userInfo.getCorpId(), classInfo.getId());
        Set<Long> courseIds = classCourseList.stream().map(ClassCourse::getCourseId).collect(Collectors.toSet());
        // 设置课程
        if (CollectionUtils.isEmpty(courseIds)) {
            respDto.setCourseList(Collections.emptyList());
        } else {
            CourseListReqDto reqDto = new CourseListReqDto();
            reqDto.setIds(courseIds);
            reqDto.setPage(false);
            // The course list reuses the course service's own list view, with paging switched off
            // so that every linked course is returned.
            List<CourseListRespDto> courseListRespDtoList = courseService.list(reqDto);
            respDto.setCourseList(courseListRespDtoList);
        }
        List<ClassStage> subjectUnitStageList = classStageMapper.queryByCorpAndClassId(corpId, classId);
        Set<Long> stageIds = subjectUnitStageList.stream().map(ClassStage::getSubjectUnitStageId).collect(Collectors.toSet());
        List<SubjectUnitStageDto> stageDtoList = subjectUnitService.detailForStages(classId, stageIds);
        respDto.setSubjectUnitStageList(stageDtoList);
        respDto.setFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getFeedbackStatus()).getDesc());
        respDto.setOpenBranchSchoolId(classInfo.getOpenBranchSchoolId());
        // A failing branch-school lookup is logged and leaves the name unset.
        if (Objects.nonNull(classInfo.getOpenBranchSchoolId()) && classInfo.getOpenBranchSchoolId() > 0L) {
            try {
                String nodeName = nodeService.getOrgNameById(classInfo.getBizId(), classInfo.getOpenBranchSchoolId());
                respDto.setOpenBranchSchoolName(nodeName);
            } catch (Exception ex) {
                log.error("调用getOrgNameById, bizId:{}, openBranchSchoolId:{}接口发生异常", classInfo.getBizId(), classInfo.getOpenBranchSchoolId());
            }
        }
        if (Objects.nonNull(classInfo.getSupervisorId()) && classInfo.getSupervisorId() > 0L) {
            UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
            userSimpleInfoReq.setBizId(userInfo.getBizId());
            userSimpleInfoReq.setUserIds(Collections.singletonList(classInfo.getSupervisorId()));
            List<UserSimpleInfoResp> userSimpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
            if (CollectionUtils.isNotEmpty(userSimpleInfoResps)) {
                respDto.setSupervisorId(userSimpleInfoResps.get(0).getId());
                respDto.setSupervisorName(userSimpleInfoResps.get(0).getNickname());
            }
        }
        List<Long> teacherIds = classTeacherMapper.getTeacherIdsByClassId(corpId, classId);
        if (CollectionUtils.isNotEmpty(teacherIds)) {
            respDto.setTeacherIds(teacherIds);
            UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
            userSimpleInfoReq.setBizId(userInfo.getBizId());
            userSimpleInfoReq.setUserIds(teacherIds);
            List<UserSimpleInfoResp> userSimpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
            Map<Long, String> teachUserId2NameMap = userSimpleInfoResps.stream().collect(Collectors
                    .toMap(UserSimpleInfoResp::getId, UserSimpleInfoResp::getNickname));
            List<String> teacherNames = Lists.newArrayList();
            // Names follow teacherIds order, and ids without a user record are skipped, so there
            // may be fewer names than ids.
            for (Long teacherId : teacherIds) {
                if (teachUserId2NameMap.get(teacherId) != null) {
                    teacherNames.add(teachUserId2NameMap.get(teacherId));
                }
            }
            respDto.setTearchNames(teacherNames);
        }
        return respDto;
    }

    /**
     * Builds the roster. It counts matching class orders, loads the class's rows filtered by
     * in-class status and the user's business units, and copies the request's other fields into
     * the OrderListReqDto handed to listForClass. PC requests also get score-entry, dorm and
     * deposit states. Paging happens in memory at the end.
     */
    private ClassOrderDetailRespDto buildDetailForClassOrder(CurrentUserInfo userInfo, ClassInfo classInfo,
                                                             ClassOrderReqDto reqDto) {
        String corpId = userInfo.getCorpId();
        Long classId = classInfo.getId();
        Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(userInfo.getBizId(),
                userInfo.getId());
        long startTime = System.currentTimeMillis();
        List<ClassCourseOrder> classCourseOrderList = new ArrayList<>();
        // 学员查询条件为数字时按手机号查询，否则按姓名查询
        String studentMobile = "";
        String studentName = "";
        String studentQuery = reqDto.getStudentQuery();
        if (StringUtils.isNotBlank(studentQuery)) {
            if (StrUtils.isInteger(studentQuery)) {
                studentMobile = studentQuery;
            } else {
                studentName = studentQuery;
            }
        }
        // 需要 join 主订单 直接判断下要不要主订单
        Boolean joinOrder = StringUtils.isNoneBlank(studentQuery)
                || reqDto.getPayStatus() != null || reqDto.getRefundStatus() != null;
        // The count joins orders only when a student, pay or refund filter needs them. Rows load
        // only when the count is positive, and that count becomes the page total unless an
        // interview filter replaces it below.
        Integer orderCount = classCourseOrderMapper.queryCountByCorpAndClassId(corpId, classInfo.getId(),
                bizUnitCodes, reqDto.getOnClassStatus(), studentName, studentMobile, reqDto.getPayStatus(),
                reqDto.getRefundStatus(), joinOrder);
        if (orderCount > 0) {
            classCourseOrderList = classCourseOrderMapper.queryByCorpAndClassId(corpId, classInfo.getId(),
                    bizUnitCodes, reqDto.getOnClassStatus(), null);
            if (reqDto.getPageDto() != null) {
                reqDto.getPageDto().setCount(orderCount);
            }
        }
        log.info("查询班级订单时间:{}ms", System.currentTimeMillis() - startTime);
        // 查询班级中所有学员订单
        Set<Long> orderIdSet = classCourseOrderList.stream().map(ClassCourseOrder::getOrderId)
                .collect(Collectors.toSet());
        OrderListReqDto orderListReqDto = new OrderListReqDto();
        orderListReqDto.setClassId(classId);
        orderListReqDto.setIds(orderIdSet);
        orderListReqDto.setIsFromPc(reqDto.getIsFromPc());
        // 下面属性仅需要值赋值
        BeanUtils.copyProperties(reqDto, orderListReqDto);
        List<ClassOrderListRespDto> orderListRespDtoList = listForClass(userInfo, orderListReqDto,
                reqDto.getOnClassStatus());
        // 当需要查询面试状态，需要进行内存分页
        if (reqDto.getInterviewStatus() != null && reqDto.getPageDto() != null) {
            // With an interview filter, the total becomes the size of the list that listForClass
            // returned.
            reqDto.getPageDto().setCount(orderListRespDtoList.size());
        }

        // 住宿数据
        Map<Long, DormStudent> dormStudentMap = new HashMap<>();
        Map<Long, DormDepositRecord> dormDepositRecordMap = new HashMap<>();
        List<Long> studentIds = orderListRespDtoList.stream().map(OrderListRespDto::getStudentId)
                .collect(Collectors.toList());
        // Dorm rows and latest deposit records are read in one batch for all students; later
        // duplicates per student win.
        if (CollectionUtils.isNotEmpty(studentIds)) {
            List<DormStudent> dormStudents = dormStudentMapper.queryByStudentIds(userInfo.getBizId(), studentIds);
            dormStudentMap = dormStudents.stream()
                    .collect(Collectors.toMap(DormStudent::getStudentId, v -> v, (v1, v2) -> v2));
            List<DormDepositRecord> dormDepositRecords = dormDepositRecordMapper.queryLastByBizIdAndStudentIds(userInfo.getBizId(), studentIds);
            dormDepositRecordMap = dormDepositRecords.stream().collect(Collectors.toMap(DormDepositRecord::getStudentId, v -> v, (v1, v2) -> v2));
        }

        Date now = new Date();
        Date todayBeginTime = new Date(DateUtil.getTheDateBegin(now));
        Date todayEndTime = new Date(DateUtil.getTheDateEnd(now));
        // Score and dorm enrichment run only for PC requests; isFromPc is unboxed, so it must be
        // set.
        if (CollectionUtils.isNotEmpty(orderListRespDtoList) && reqDto.getIsFromPc()) {
            // 查询课程是否录分
            Set<String> orderNos = orderListRespDtoList.stream().map(OrderListRespDto::getOrderNo)
                    .collect(Collectors.toSet());
            List<ScoreResult> scoreResultList = orderCourseScoreMapper.selectByMainOrderNos(corpId,
                    orderNos);
            log.info("查询班级订单成绩，耗时:{}ms", System.currentTimeMillis() - startTime);
            Map<String, List<ScoreResult>> orderNo2scoreResultListMap = scoreResultList.stream()
                    .collect(Collectors.groupingBy(ScoreResult::getOrderNo));
            for (ClassOrderListRespDto respDto : orderListRespDtoList) {
                // - 没有协议的订单，有（及后续的）未支付退费订单时不能再添加，以外状态均可
                // 新增条件，首付协议，且未支付首付，也不能再加成绩
                if (StringUtils.isEmpty(respDto.getProtocolOrderNo())
                        && respDto.getRefundStatus() == RefundStatusEnum.NONE.getValue()
                        && (respDto.getPayStatus() == PayStatusEnum.PAID.getValue()
                        || downPaid(corpId, respDto.getOrderId()))) {
                    // Eligibility: no protocol order number, refund NONE, and either PAID or a
                    // paid down payment, with downPaid querying once per order that is not PAID.
                    // canAddScore becomes true when any existing score has a null or 0 approval
                    // status, and false when all statuses are non-zero. Eligible orders without
                    // scores keep the field as it was. Example: three scores, one with 0 → two
                    // after filtering → true.
                    List<ScoreResult> scoreResults = orderNo2scoreResultListMap.get(respDto.getOrderNo());
                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(scoreResults)) {
                        int beforeFilterScoreSize = scoreResults.size();
                        // 过滤掉审批状态为空或为0的成绩
                        scoreResults = scoreResults.stream()
                                .filter(scoreResult -> Objects.nonNull(scoreResult.getApproveStatus())
                                        && !Objects.equals(scoreResult.getApproveStatus(), NumberUtils.INTEGER_ZERO))
                                .collect(Collectors.toList());
                        int afterFilterScoreSize = 0;
                        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(scoreResults)) {
                            afterFilterScoreSize = scoreResults.size();
                        }

                        // 过滤后数量不变时不可再添加成绩，否则可以添加
                        if (beforeFilterScoreSize == afterFilterScoreSize) {
                            respDto.setCanAddScore(false);
                        } else {
                            respDto.setCanAddScore(true);
                        }
                    }
                }

                // 住宿状态
                DormStudent dormStudent = dormStudentMap.get(respDto.getStudentId());
                DormDepositRecord dormDepositRecord = dormDepositRecordMap.get(respDto.getStudentId());
                // No dorm row gives 0. A real checkout time gives CHECKED_OUT. Otherwise the
                // planned checkout decides: before today's start → OVERTIME, after today's end →
                // IN_HOUSE, within today → PRE_DEPARTURE. The planned checkout time must be
                // non-null in that last case.
                if (dormStudent == null) {
                    respDto.setDormResideStatus(0);
                    respDto.setDormResideStatusDesc("未入住");
                } else if (Objects.nonNull(dormStudent.getRealCheckoutTime())) {
                    DormResideStatusEnum dormResideStatusEnum = DormResideStatusEnum.CHECKED_OUT;
                    respDto.setDormResideStatus(dormResideStatusEnum.getValue());
                    respDto.setDormResideStatusDesc(dormResideStatusEnum.getDesc());
                } else {
                    DormResideStatusEnum dormResideStatusEnum;
                    if (dormStudent.getCheckoutTime().before(todayBeginTime)) {
                        dormResideStatusEnum = DormResideStatusEnum.OVERTIME;
                    } else if (dormStudent.getCheckoutTime().after(todayEndTime)) {
                        dormResideStatusEnum = DormResideStatusEnum.IN_HOUSE;
                    } else {
                        // 计划离校时间在当天内，且没有实际离校时间
                        dormResideStatusEnum = DormResideStatusEnum.PRE_DEPARTURE;
                    }
                    respDto.setDormResideStatus(dormResideStatusEnum.getValue());
                    respDto.setDormResideStatusDesc(dormResideStatusEnum.getDesc());
                }
                // 押金状态
                // 有记录 已缴纳，没有是未缴纳
                if (dormDepositRecord != null) {
                    respDto.setDepositStatus(DormDepositStatusEnum.PAID.getValue());
                } else {
                    respDto.setDepositStatus(DormDepositStatusEnum.UNPAID.getValue());
                }
                // 如果住宿信息里保存的押金信息，需要做适配，以住宿信息为准
                if (dormStudent != null && dormStudent.getDepositStatus() != null) {
                    // A deposit status stored on the dorm row overrides the record-based value set
                    // just above.
                    respDto.setDepositStatus(dormStudent.getDepositStatus());
                }

                respDto.setDepositStatusDesc(DormDepositStatusEnum.get(respDto.getDepositStatus()).getDesc());
            }
        }
        ClassOrderDetailRespDto respDto = new ClassOrderDetailRespDto();
        respDto.setClassCode(classInfo.getClassCode());
        PageDto pageDto = reqDto.getPageDto();
        // 传了分页数据时进行内存分页
        if (pageDto != null) {
            int count = orderListRespDtoList.size();
            // The offset is clamped to the list size. With 23 rows, offset 20 and size 10 give
            // rows 20 to 22; offset 30 becomes 23 and gives an empty page.
            int offset = Math.min(pageDto.getOffset(), count);
            int pageSize = pageDto.getPageSize();
            int currentPageSize = Math.min(count - offset, pageSize);
            List<ClassOrderListRespDto> pageResult = orderListRespDtoList
                    .subList(offset, offset + currentPageSize);
            respDto.setClassOrderList(pageResult);
        } else {
            respDto.setClassOrderList(orderListRespDtoList);
        }
        return respDto;
    }

    /**
     * True only when the order's protocol rule exists, is a down-payment protocol and has its down
     * payment paid. Both Boolean getters are unboxed, so a rule with null flags throws.
     */
    public boolean downPaid(String corpId, Long orderId) {
        OrderProtocolRule opr = orderProtocolRuleMapper.selectByOrderId(corpId, orderId);
        return Objects.nonNull(opr) && opr.getDownPayProtocol() && opr.getDownPaid();
    }

    /**
     * Reads the logged-in user and requires the user, bizId and a non-blank corpId.
     * Preconditions.checkArgument throws IllegalArgumentException with the message of the first
     * failed check.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * Enriches class rows with one batched lookup per kind of name or count, then maps each class.
     * inClassCount is null for classes without in-class rows. Supervisor names are fetched only
     * for non-zero supervisor ids, and stay unset when none resolve.
     */
    @Override
    public List<ClassListRespDto> buildList(Long bizId, String corpId, List<ClassInfo> classInfoList) {
        List<ClassListRespDto> respDtoList = Lists.newArrayList();
        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId,
                examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId,
                productTypeCodes);
        Set<Long> chargeManIds = classInfoList.stream().map(ClassInfo::getChargeManId)
                .collect(Collectors.toSet());
        Map<Long, String> chargeManIdNameMap = scrmUserService.getNameByIds(chargeManIds);
        Set<Long> classroomIds = classInfoList.stream().map(ClassInfo::getClassroomId)
                .collect(Collectors.toSet());
        Map<Long, String> classroomIdNameMap = classroomMapper.queryIdNameMap(corpId, classroomIds);
        classroomMapper.queryIdNumMap(corpId, classroomIds);
        Set<Long> classIds = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
        Map<Long, Integer> inClassMap = classCourseOrderMapper.queryInClassCount(corpId, classIds,
                OnClassStatusEnum.IN_CLASS.getValue(), null);
        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId)
                .collect(Collectors.toSet());
        Map<Long, String> branchSchoolIdNameMap = nodeService.getNameByIds(bizId, openBranchSchoolIds);

        // Zero and null supervisor ids are left out, so classes without a supervisor cost no
        // lookup.
        List<Long> supervisorIds = classInfoList.stream()
                .filter(p -> p.getSupervisorId() != null && p.getSupervisorId() != 0)
                .map(ClassInfo::getSupervisorId).collect(Collectors.toList());

        // 获取主管数据
        Map<Long, String> supervisorId2NameMap = null;
        if (CollectionUtils.isNotEmpty(supervisorIds)) {
            // 调接口获取主管名字
            UserSimpleInfoReq userSimpleInfoReq = new UserSimpleInfoReq();
            userSimpleInfoReq.setBizId(bizId);
            userSimpleInfoReq.setUserIds(supervisorIds);
            List<UserSimpleInfoResp> userSimpleInfoResps = teachUserService.getUserSimpleInfos(userSimpleInfoReq);
            if (CollectionUtils.isNotEmpty(userSimpleInfoResps)) {
                supervisorId2NameMap = userSimpleInfoResps.stream().collect(
                        Collectors.toMap(UserSimpleInfoResp::getId, UserSimpleInfoResp::getNickname));
            }
        }

        for (ClassInfo classInfo : classInfoList) {
            ClassListRespDto respDto = new ClassListRespDto();
            BeanUtils.copyProperties(classInfo, respDto);
            respDto.setExamTypeName(examTypeCodeNameMap.get(classInfo.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCodeNameMap.get(classInfo.getProductTypeCode()));
            respDto.setOpenBranchSchoolName(branchSchoolIdNameMap.get(classInfo.getOpenBranchSchoolId()));
            respDto.setChargeManName(chargeManIdNameMap.get(classInfo.getChargeManId()));
            respDto.setClassroomName(classroomIdNameMap.get(classInfo.getClassroomId()));
            respDto.setStatusDesc(ClassStatusEnum.get(classInfo.getStatus()).getDesc());
            // In-class counts only include rows with status IN_CLASS.
            respDto.setInClassCount(inClassMap.get(classInfo.getId()));
            respDto.setFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getFeedbackStatus()).getDesc());
            respDto.setChargeManFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getChargeManFeedbackStatus()).getDesc());
            if (classInfo.getFullCount() <= 0) {
                respDto.setFullCount(null);
            }
            if (classInfo.getLeastCount() <= 0) {
                respDto.setLeastCount(null);
            }
            if (MapUtils.isNotEmpty(supervisorId2NameMap) && Objects.nonNull(classInfo.getSupervisorId())) {
                respDto.setSupervisorName(supervisorId2NameMap.get(classInfo.getSupervisorId()));
            }
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    /**
     * Same enrichment as buildList for the export type, without supervisor names or the charge
     * man's feedback status; seat limits of 0 or less become null.
     */
    public List<ClassListExportRespDto> buildExportList(Long bizId, String corpId, List<ClassInfo> classInfoList) {
        List<ClassListExportRespDto> respDtoList = Lists.newArrayList();
        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId,
                examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode)
                .collect(Collectors.toSet());
        Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId,
                productTypeCodes);
        Set<Long> chargeManIds = classInfoList.stream().map(ClassInfo::getChargeManId)
                .collect(Collectors.toSet());
        Map<Long, String> chargeManIdNameMap = scrmUserService.getNameByIds(chargeManIds);
        Set<Long> classroomIds = classInfoList.stream().map(ClassInfo::getClassroomId)
                .collect(Collectors.toSet());
        Map<Long, String> classroomIdNameMap = classroomMapper.queryIdNameMap(corpId, classroomIds);
        Set<Long> classIds = classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toSet());
        Map<Long, Integer> inClassMap = classCourseOrderMapper.queryInClassCount(corpId, classIds,
                OnClassStatusEnum.IN_CLASS.getValue(), null);
        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId)
                .collect(Collectors.toSet());
        Map<Long, String> branchSchoolIdNameMap = nodeService.getNameByIds(bizId, openBranchSchoolIds);
        for (ClassInfo classInfo : classInfoList) {
            ClassListExportRespDto respDto = new ClassListExportRespDto();
            BeanUtils.copyProperties(classInfo, respDto);
            respDto.setExamTypeName(examTypeCodeNameMap.get(classInfo.getExamTypeCode()));
            respDto.setProductTypeName(productTypeCodeNameMap.get(classInfo.getProductTypeCode()));
            respDto.setOpenBranchSchoolName(branchSchoolIdNameMap.get(classInfo.getOpenBranchSchoolId()));
            respDto.setChargeManName(chargeManIdNameMap.get(classInfo.getChargeManId()));
            respDto.setClassroomName(classroomIdNameMap.get(classInfo.getClassroomId()));
            respDto.setStatusDesc(ClassStatusEnum.get(classInfo.getStatus()).getDesc());
            respDto.setInClassCount(inClassMap.get(classInfo.getId()));
            respDto.setFeedbackStatusDesc(ClassFeedbackStatusEnum.get(classInfo.getFeedbackStatus()).getDesc());
            if (classInfo.getFullCount() <= 0) {
                respDto.setFullCount(null);
            }
            if (classInfo.getLeastCount() <= 0) {
                respDto.setLeastCount(null);
            }
            respDtoList.add(respDto);
        }
        return respDtoList;
    }

    /**
     * Generates the class code and inserts the class row, returning its id. The first requested
     * course code determines the branch school, whose code must be non-blank, and feeds
     * sequenceService.genClassNo. A classroom number that matches nothing leaves the classroom as
     * toClassInfo built it.
     */
    private Long insertClassInfo(CurrentUserInfo currentUserInfo, ClassAddReqDto reqDto,
                                List<String> courseCodeList,List<Course> courseList) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        // 添加班级信息
        String classRoomNum = reqDto.getClassroomId();
        String firstCourseCode = courseCodeList.get(0);
        CourseNoQueryResult result = courseMapper.queryCourseNoByCode(corpId, firstCourseCode);
        Preconditions.checkArgument(result != null, "查询不到编码信息");
        Long branchSchoolId = result.getBranchSchoolId();
        Map<Long, String> branchSchoolIdCodeMap = nodeService.getOrgCodeByIds(bizId,
                Collections.singleton(branchSchoolId));
        String branchSchoolCode = branchSchoolIdCodeMap.get(branchSchoolId);
        Preconditions.checkArgument(StringUtils.isNotBlank(branchSchoolCode), "分校编码不能为空");
        ClassNoReqDto classNoReqDto = reqDto.toClassNoReqDto(currentUserInfo, branchSchoolCode, result);
        // The class code comes from the sequence service, built from the request, the branch
        // school code and the first course's number data.
        String code = sequenceService.genClassNo(classNoReqDto);
        ClassInfo classInfo = reqDto.toClassInfo(currentUserInfo);
        classInfo.setClassCode(code);
        if (StringUtils.isNotBlank(classRoomNum)) {
            Classroom classroom = classroomMapper.queryByCorpAndNum(corpId, classRoomNum);
            if (classroom != null) {
                classInfo.setClassroomId(classroom.getId());
            }
        }
        if (Objects.nonNull(reqDto.getSupervisorId())) {
            classInfo.setSupervisorId(reqDto.getSupervisorId());
        }
        // The id is read from the entity after insertSelective, so the insert must fill the
        // generated key.
        classInfoMapper.insertSelective(classInfo);
        return classInfo.getId();
    }

    /**
     * Inserts one link per teacher id, all with the same time and operator. Both callers pass only
     * non-empty lists to this batch insert.
     */
    private void insertClassTeacher(CurrentUserInfo currentUserInfo, Long classInfoId, List<Long> teacherIds) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        Date now = new Date();
        List<ClassTeacher> insertClassTeacherList = Lists.newArrayList();
        for (Long teacherId : teacherIds) {
            ClassTeacher classTeacher = new ClassTeacher();
            classTeacher.setBizId(bizId);
            classTeacher.setCorpId(corpId);
            classTeacher.setCreateBy(userId);
            classTeacher.setUpdateBy(userId);
            classTeacher.setClassId(classInfoId);
            classTeacher.setCreateTime(now);
            classTeacher.setUpdateTime(now);
            classTeacher.setTeacherId(teacherId);
            insertClassTeacherList.add(classTeacher);
        }
        classTeacherMapper.batchInsert(insertClassTeacherList);
    }

    /**
     * 批量添加班级与课程的关联信息
     */
    private void insertClassCourse(CurrentUserInfo currentUserInfo, Long classInfoId,
                                    List<Course> courseList) {
        // Links each already loaded course to the class with that course's own business unit code;
        // an empty list writes nothing.
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        List<ClassCourse> insertClassCourseList = Lists.newArrayList();
        // 添加班级课程关系
        for (Course course : courseList) {
            ClassCourse classCourse = new ClassCourse();
            classCourse.setBizId(bizId);
            classCourse.setCorpId(corpId);
            classCourse.setClassId(classInfoId);
            classCourse.setCourseId(course.getId());
            classCourse.setBizUnitCode(course.getBizUnitCode());
            insertClassCourseList.add(classCourse);
        }

        if (CollectionUtils.isNotEmpty(insertClassCourseList)) {
            classCourseMapper.batchInsert(insertClassCourseList);
        }
    }

    /**
     * 批量添加班级与课程的关联信息
     */
    private void insertClassCourse(CurrentUserInfo currentUserInfo, Long classInfoId, Collection<Long> courseIdList) {
        // Overload for bare course ids: business unit codes come from one query, and a course
        // missing from it gets a null code.
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();

        Map<Long, String> courseId2BizUnitCodeMap =
                courseMapper.selectBizUnitCodeByCourseIds(corpId, courseIdList);

        List<ClassCourse> insertClassCourseList = Lists.newArrayList();
        // 添加班级课程关系
        for (Long courseId : courseIdList) {
            ClassCourse classCourse = new ClassCourse();
            classCourse.setBizId(bizId);
            classCourse.setCorpId(corpId);
            classCourse.setClassId(classInfoId);
            classCourse.setCourseId(courseId);
            classCourse.setBizUnitCode(courseId2BizUnitCodeMap.get(courseId));
            insertClassCourseList.add(classCourse);
        }

        if (CollectionUtils.isNotEmpty(insertClassCourseList)) {
            classCourseMapper.batchInsert(insertClassCourseList);
        }
    }

    /**
     * 自动入班，创建班级时自动匹配课程对应的订单课程关联到班级中，班级只能容纳一定数量的订单课程
     */
    private void insertClassCourseOrder(CurrentUserInfo userInfo, Long classInfoId, int fullCount,
                                        Set<Long> courseIdSet, int isAutoOffline, Long fromClassInfoId) {
        // Automatic join for add, mod and importClassOrder. Under the class lock it computes free
        // seats and gathers candidates: out-of-class stage records for the courses, or the source
        // class's in-class rows when importing. It drops unpaid, ineffective or refunded orders,
        // applies course-group full-pay and deposit rules, and requires a stage match unless
        // importing. It then inserts new rows, publishes one message, writes stage flags and
        // checks auto offline.
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();

        String key = String.format("corp_class_%s_%d", corpId, classInfoId);
        distributedLock.lock(key, "", 3, 15L,
                3000L);
        try {


            // 自动关联课程进订单课程，限制容量
            Integer limitCount = null;
            // A full class returns quietly instead of throwing, so creating or editing a full
            // class still succeeds.
            if (fullCount > 0) {
                // 班级已容纳订单数限制
                int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, classInfoId);
                int enableInClassCount = fullCount - inClassCount;
                if (enableInClassCount <= 0) {
                    log.info("insertClassCourseOrder: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}, courseIdSet:{}",
                            corpId, classInfoId, fullCount, inClassCount,
                            courseIdSet);
                    return;
                }
                limitCount = enableInClassCount;
            }

            List<OrderCourseStage> intoOrderCourseList = new ArrayList<>();
            //如果fromClassInfoId不为空，取fromClassInfoId的数据，否则取out班的数据
            if (fromClassInfoId != null) {
                log.info("import class order fromClass: {}, toClass: {}", fromClassInfoId, classInfoId);
                List<ClassCourseOrder> classCourseOrderList =
                        classCourseOrderMapper.queryInClassListByCorpAndClassId(corpId, fromClassInfoId);
                for (ClassCourseOrder item : classCourseOrderList) {
                    OrderCourseStage orderCourseStage = new OrderCourseStage();
                    orderCourseStage.setOrderId(item.getOrderId());
                    orderCourseStage.setCourseId(item.getCourseId());
                    intoOrderCourseList.add(orderCourseStage);
                }
            } else {
                intoOrderCourseList =
                        orderCourseStageMapper.queryOutOrderListByCourseIds(userInfo.getBizId(), courseIdSet, limitCount);
            }
            if (CollectionUtils.isEmpty(intoOrderCourseList)) {
                log.info("insertClassCourseOrder: 根据课程id无法查询到订单：" +
                                "corpId:{}, classId:{}, courseIdSet:{}",
                        corpId, classInfoId, courseIdSet);
                return;
            }
            Set<Long> orderIds = intoOrderCourseList.stream()
                    .map(OrderCourseStage::getOrderId)
                    .collect(Collectors.toSet());
            log.info("create class into class orderIds: {}", orderIds);
            List<ClassCourseOrder> insertClassCourseOrderList = Lists.newArrayList();
            //把orderId进到所有的班里面 如果一个订单下多个单元科目 只要有任意单元科目属于班级 就可以入班
            Map<Long, Set<Long>> classId2StageIds = queryClassStageIds(userInfo.getBizId(), Sets.newHashSet(classInfoId));
            log.info("create class into class classId2StageIds: {}, curDate:{}", classId2StageIds, new Date());
            List<OrderCourseStage> outStageOrderList = new ArrayList<>();
            // Importing matches against all stage records of the orders; otherwise only their
            // out-of-class records count.
            if (fromClassInfoId != null) {
                //都允许入班
                outStageOrderList = orderCourseStageMapper.queryListByOrderIds(userInfo.getBizId(), orderIds);

            } else {
                //只允许处于out班状态入班
                outStageOrderList = orderCourseStageMapper.queryOutListByOrderIds(userInfo.getBizId(), orderIds);
            }
            Map<Long, Set<Long>> orderId2StageIds = outStageOrderList
                    .stream()
                    .collect(Collectors.groupingBy(OrderCourseStage::getOrderId,
                            Collectors.mapping(OrderCourseStage::getSubjectUnitStageId, Collectors.toSet())));
            log.info("create class into class orderId2StageIds: {}", orderId2StageIds);
            Map<Long, Set<Long>> matchedOrderId2StageIds = new HashMap<>();
            Set<Long> joinOrderIdSet = Sets.newHashSet();
            Set<Long> joinCourseIdSet = Sets.newHashSet();

            // Candidates pass the order's payment, validity and refund state here, yielding one
            // dto per surviving record.
            List<ClassOrderCourseDto> classOrderCourseList =
                    buildClassOrderCourseList(userInfo, intoOrderCourseList);

            // Orders already in this class are skipped at insert time but still get their stage
            // flags written.
            List<ClassCourseOrder> inClassListByOrderIds
                    = classCourseOrderMapper.selectInClassListByOrderIds(corpId, classInfoId, orderIds);

            List<Order> waitIntoClassOrders = orderMapper.queryByIds(bizId, orderIds);

            Map<Long, Order> orderId2Order = waitIntoClassOrders.stream()
                    .collect(Collectors.toMap(Order::getId, Function.identity()));
            Map<Long, ClassCourseOrder> orderId2ClassCourseOrderMap = new HashMap<>();

            if (CollectionUtils.isNotEmpty(inClassListByOrderIds)) {
                orderId2ClassCourseOrderMap = inClassListByOrderIds.stream()
                        .collect(Collectors.toMap(ClassCourseOrder::getOrderId, Function.identity()));
            }
            Set<Long> waitIntoClassCourseIds = classOrderCourseList.stream()
                    .map(ClassOrderCourseDto::getCourseId)
                    .collect(Collectors.toSet());
            List<CourseCgroupListRespDto> courseCgroupListRespDtoList =
                    cgroupCourseMapper.queryCgroupByCourseIds(bizId, waitIntoClassCourseIds);
            log.info("courseCgroupListRespDtoList: {}", courseCgroupListRespDtoList);
            Map<Long, CourseCgroupListRespDto> courseId2CgroupMap = courseCgroupListRespDtoList.stream()
                    .collect(Collectors.toMap(CourseCgroupListRespDto::getCourseId, a -> a, (k1, k2) -> k2));
            List<OrderProtocolRule> orderProtocolRules = orderProtocolRuleMapper.selectByOrderIds(corpId, orderIds);
            Map<Long, OrderProtocolRule> oprMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(orderProtocolRules)) {
                 oprMap = orderProtocolRules.stream()
                         .collect(Collectors.toMap(OrderProtocolRule::getOrderId, Function.identity()));
            }
            for (ClassOrderCourseDto dto : classOrderCourseList) {
                ClassCourseOrder order = toClassCourseOrder(userInfo, classInfoId, dto);
                CourseCgroupListRespDto cgroup = courseId2CgroupMap.get(dto.getCourseId());
                // 先校验全款配置 再校验首付配置
                Order orderDetail = orderId2Order.get(dto.getOrderId());
                // Full payment is checked first. The deposit rule here applies only to orders
                // without a paid down payment that are not PAID: frontMoney 5000, paid 3000, no
                // down payment, unpaid → skipped.
                boolean isDownPay = oprMap.get(dto.getOrderId()) != null &&
                        ProtocolCodeEnum.isDownPayProtocol(orderDetail.getProtocolCode())
                        && oprMap.get(dto.getOrderId()).getDownPaid();
                log.info("intoClass orderNo: {}, isDownPay: {}", orderDetail.getOrderNo(), isDownPay);
                if (cgroup != null && cgroup.getIsFullPayRequired() > 0  &&
                        order.getPayStatus() != PayStatusEnum.PAID.getValue() && !isDownPay) {
                    log.info("full pay required money required can not into class, orderNo: {} getPaidAmount:{}, frontMoney: {}",
                            orderDetail.getOrderNo(), orderDetail.getPaidAmount(), cgroup.getFrontMoney());
                    continue;
                } else if (cgroup != null && cgroup.getFrontMoney() > 0 &&
                        orderDetail.getPaidAmount() < cgroup.getFrontMoney() && !isDownPay &&
                        orderDetail.getPayStatus() != PayStatusEnum.PAID.getValue()) {
                    log.info("front money required can not into class, orderNo: {} getPaidAmount:{}, frontMoney: {}",
                            orderDetail.getOrderNo(), orderDetail.getPaidAmount(), cgroup.getFrontMoney());
                    continue;
                }
                order.setBizUnitCode(dto.getBizUnitCode());
                ClassStageOrderStageMatchDto classStageOrderStageMatchDto =  getClassOrderMatchedResult(classId2StageIds, orderId2StageIds.get(dto.getOrderId()));
                // Outside an import, an order must share at least one stage with this class.
                // During an import, unmatched orders still join and record an empty stage set.
                if (!CollectionUtils.isNotEmpty(classStageOrderStageMatchDto.getMatchedClassIds()) &&
                        fromClassInfoId == null) {
                    log.info("create class can not match class : {}, order: {}", classInfoId, dto.getOrderId());
                    continue;
                }
                if (orderId2ClassCourseOrderMap.get(dto.getOrderId()) == null) {
                    joinOrderIdSet.add(dto.getOrderId());
                    joinCourseIdSet.add(dto.getCourseId());
                    insertClassCourseOrderList.add(order);
                }
                matchedOrderId2StageIds.put(order.getOrderId(), classStageOrderStageMatchDto.getMatchedStageIds());
            }

            log.info("insertClassCourseOrder：自动入班订单: " +
                            "corpId:{}, classId:{}, joinOrderIdSet:{}, joinCourseIdSet:{}",
                    corpId, classInfoId, joinOrderIdSet, joinCourseIdSet);

            if (CollectionUtils.isNotEmpty(insertClassCourseOrderList)) {
                classCourseOrderMapper.batchInsert(insertClassCourseOrderList);
                //发送订单加入班级消息
                OrderJoinClassDto orderJoinClassDto = new OrderJoinClassDto();
                orderJoinClassDto.setBizId(userInfo.getBizId());
                orderJoinClassDto.setClassId(classInfoId);
                orderJoinClassDto.setStudentIds(insertClassCourseOrderList.
                        stream().map(ClassCourseOrder::getStudentId).collect(Collectors.toSet()));
                orderJoinClassDto.setCreateTime(new Date());
                kafkaTemplate.send(orderJoinClassTopic, JsonUtil.toStr(orderJoinClassDto));
            }
            if (CollectionUtils.isNotEmpty(matchedOrderId2StageIds.keySet())) {
                //更新匹配到的订单阶段状态
                for (Long orderId: matchedOrderId2StageIds.keySet()) {
                    orderCourseStageMapper.updateOrderCourseStage(userInfo.getBizId(), orderId,
                            matchedOrderId2StageIds.get(orderId), NumberUtils.INTEGER_ONE);
                }

            }
            // 自动满班下课
            offlineCourse(corpId, classInfoId, fullCount, isAutoOffline, courseIdSet);
        } catch (Exception e) {
            // Failures, including those from the insert or the Kafka send, are logged and
            // swallowed, so add and mod complete even when no order joined.
            log.error("insertClassCourseOrder: 自动入班异常, " +
                            "corpId:{}, classId:{}",
                    corpId, classInfoId, e);
        } finally {
            distributedLock.unlock(key);
        }

    }

    /**
     * Maps candidate records to ClassOrderCourseDto, dropping records whose order is missing or
     * fails the entry rule. The rule fails when the paid amount is ≤ 0 and payStatus is not 3, or
     * isEffective is not 1, or the refund status is not NONE. && binds tighter than ||, so a
     * positive paid amount alone does not admit an ineffective or refunded order.
     */
    private List<ClassOrderCourseDto> buildClassOrderCourseList(CurrentUserInfo userInfo,
                                                                List<OrderCourseStage> insertClassCourseOrderList) {
        List<ClassOrderCourseDto> result = new ArrayList<>();
        Set<Long> orderIds = insertClassCourseOrderList.stream()
                .map(OrderCourseStage::getOrderId)
                .collect(Collectors.toSet());
        List<Order> orderList = orderMapper.queryByIds(userInfo.getBizId(), orderIds);
        Map<Long, Order> orderId2OrderMap = orderList.stream()
                .collect(Collectors.toMap(Order::getId, Function.identity()));

        List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(userInfo.getCorpId(), orderIds);
        Map<Long, OrderCourse> orderId2OrderCourseMap = orderCourseList.stream()
                .collect(Collectors.toMap(OrderCourse::getOrderId, Function.identity()));

        insertClassCourseOrderList.forEach(item -> {
            ClassOrderCourseDto classOrderCourseDto = new ClassOrderCourseDto();
            Order order = orderId2OrderMap.get(item.getOrderId());
            if (order == null) {
                return;
            }
            if (order.getPaidAmount() <= 0L
                    && order.getPayStatus() != 3
                    || order.getIsEffective() != 1
                    || order.getRefundStatus() !=  RefundStatusEnum.NONE.getValue()) {
                log.info("订单没有支付，不能入班 orderId:{}", order.getId());
                return;
            }
            classOrderCourseDto.setOrderId(item.getOrderId());
            classOrderCourseDto.setCourseId(item.getCourseId());
            // Each order must have an order-course row, as the map has no merge function and the
            // lookup is dereferenced directly.
            classOrderCourseDto.setOrderCourseId(orderId2OrderCourseMap.get(item.getOrderId()).getId());
            classOrderCourseDto.setStudentId(order.getStudentId());
            classOrderCourseDto.setPayStatus(order.getPayStatus());
            classOrderCourseDto.setRefundStatus(order.getRefundStatus());
            classOrderCourseDto.setBizUnitCode(orderId2OrderCourseMap.get(item.getOrderId()).getBizUnitCode());
            result.add(classOrderCourseDto);
        });
        return result;
    }

    /**
     * New stages start without feedback (isFeedback 0, classFeedbackId 0) and share one timestamp
     * and operator; an empty list writes nothing.
     */
    private void insertClassStage(CurrentUserInfo currentUserInfo, Long classInfoId, List<SubjectUnitStageDto> subjectUnitStageDtoList) {
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        final Date curDate = new Date();

        List<ClassStage> insertClassStageList = Lists.newArrayList();
        for (SubjectUnitStageDto stageDto : subjectUnitStageDtoList) {
            Long stageId = stageDto.getSubjectUnitStageId();
            ClassStage classStage = new ClassStage();
            classStage.setBizId(bizId);
            classStage.setCorpId(corpId);
            classStage.setClassId(classInfoId);
            classStage.setSubjectUnitStageId(stageId);
            classStage.setIsFeedback(NumberUtils.INTEGER_ZERO);
            classStage.setClassFeedbackId(NumberUtils.LONG_ZERO);
            classStage.setCreateBy(userId);
            classStage.setCreateTime(curDate);
            classStage.setUpdateBy(userId);
            classStage.setUpdateTime(curDate);

            insertClassStageList.add(classStage);
        }
        if (CollectionUtils.isNotEmpty(insertClassStageList)) {
            classStageMapper.batchInsert(insertClassStageList);
            log.info("insertClassStage success, curDate:{}", curDate);
        }

    }

    /**
     * Applies the course diff from mod: new links with their business unit codes first, then
     * removal of dropped links by course id.
     */
    private void modClassCourse(CurrentUserInfo userInfo, Long classId, Set<Long> insertCourseIds, Set<Long> delCourseIds) {
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        if (CollectionUtils.isNotEmpty(insertCourseIds)) {
            Map<Long, String> courseId2BizUnitCodeMap = courseMapper.selectBizUnitCodeByCourseIds(corpId, insertCourseIds);
            List<ClassCourse> insertClassCourseList = Lists.newArrayList();
            for (Long courseId : insertCourseIds) {
                ClassCourse newClassCourse = new ClassCourse();
                newClassCourse.setBizId(bizId);
                newClassCourse.setCorpId(corpId);
                newClassCourse.setClassId(classId);
                newClassCourse.setCourseId(courseId);
                newClassCourse.setBizUnitCode(courseId2BizUnitCodeMap.get(courseId));
                insertClassCourseList.add(newClassCourse);
            }
            if (CollectionUtils.isNotEmpty(insertClassCourseList)) {
                classCourseMapper.batchInsert(insertClassCourseList);
            }
        }

        if (CollectionUtils.isNotEmpty(delCourseIds)) {
            classCourseMapper.batchDel(corpId, classId, delCourseIds);
        }
    }

    /**
     * Re-runs the automatic join for every requested course, not only new ones, then removes class
     * orders of dropped courses. Orders already in class are not duplicated, because
     * insertClassCourseOrder skips them.
     */
    private void modClassOrder(ClassModReqDto reqDto, CurrentUserInfo userInfo, Long classId, Set<Long> reqCourseIdSet, Set<Long> delCourseIds) {
        if (CollectionUtils.isNotEmpty(reqCourseIdSet)) {
            log.info("modClassOrder: 订单自动入班，corpId:{}, classId:{}, reqCourseIdSet:{}", userInfo.getCorpId(), classId, reqCourseIdSet);
            insertClassCourseOrder(userInfo, classId, reqDto.getFullCount(), reqCourseIdSet, reqDto.getIsAutoOffline(), null);
        }

        if (CollectionUtils.isNotEmpty(delCourseIds)) {
            classCourseOrderMapper.batchDelByCourseIds(userInfo.getCorpId(), classId, userInfo.getId(), delCourseIds);
        }
    }

    /**
     * Sets an OPEN class back to UN_OPEN with operator and time; a missing class, or any other
     * status, is left unchanged.
     */
    private void offlineClass(Long classInfoId, Long userId) {
        ClassInfo info = classInfoMapper.selectByPrimaryKey(classInfoId);
        // 状态置为未开启
        if (info != null && info.getStatus().intValue() == ClassStatusEnum.OPEN.getValue()) {
            info.setStatus(ClassStatusEnum.UN_OPEN.getValue());
            info.setUpdateBy(userId);
            info.setUpdateTime(new Date());
            classInfoMapper.updateByPrimaryKey(info);
        }
    }

    /**
     * Reuses detailForClassOrder, so the export follows the same filters and paging as the roster
     * on screen.
     */
    private List<ClassOrderExportRespDto> buildClassOrderExportList(ClassOrderReqDto reqDto) {
        ClassOrderDetailRespDto classOrderDetailRespDto = detailForClassOrder(reqDto);
        List<ClassOrderListRespDto> classOrderListRespDtoList = classOrderDetailRespDto.getClassOrderList();
        return classOrderList2exportList(classOrderListRespDtoList);
    }

    /**
     * Formats amounts by dividing by 10000 and rounding half-up to two decimals, so 123456 becomes
     * 12.35. It also adds yes or no texts for staying and for old students. The amount getters
     * feed BigDecimal.valueOf directly, so they must be non-null; diffScore is optional.
     */
    private List<ClassOrderExportRespDto> classOrderList2exportList(List<ClassOrderListRespDto> classOrderListRespDtoList) {
        List<ClassOrderExportRespDto> respDtoList = Lists.newArrayList();

        classOrderListRespDtoList.forEach(e -> {
            ClassOrderExportRespDto respDto = new ClassOrderExportRespDto();

            BeanUtils.copyProperties(e, respDto);

            respDto.setRemainAmount(BigDecimal.valueOf(e.getRemainAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setTotalAmount(BigDecimal.valueOf(e.getTotalAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setDiscountAmount(BigDecimal.valueOf(e.getDiscountAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setPaidAmount(BigDecimal.valueOf(e.getPaidAmount()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setStayFee(BigDecimal.valueOf(e.getStayFee()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            respDto.setStayDay(e.getStayDay());
            if (e.getStayDay() != null) {
                respDto.setIsStayStr(e.getStayDay() > 0 ? "是" : "否");
            }
            if (e.getDiffScore() != null) {
                respDto.setDiffScore(BigDecimal.valueOf(e.getDiffScore()).divide(new BigDecimal(10000)).setScale(2, RoundingMode.HALF_UP).toString());
            }
            if (e.getIsOldStudent() != null && e.getIsOldStudent() == 1) {
                respDto.setIsOldStudentDesc("是");
            } else {
                respDto.setIsOldStudentDesc("否");
            }

            respDtoList.add(respDto);
        });

        return respDtoList;
    }

    /**
     * Returns 1 when every course's start and end equal the given dates, else 0 at the first
     * difference. Objects.equals treats two nulls as equal, and an empty list returns 1.
     */
    private Integer isSyncCourse(List<Course> courseList, Date startDate, Date endDate) {
        for (Course course : courseList) {
            if (!Objects.equals(course.getStartDate(), startDate) || !Objects.equals(course.getEndDate(), endDate)) {
                return NumberUtils.INTEGER_ZERO;
            }
        }
        return NumberUtils.INTEGER_ONE;
    }

    /**
     * 新加入订单时，发送推送提醒
     *
     * @param userInfo 当前用户
     * @param classInfo 班级
     * @param orderId 新订单
     */
    private void remindForNewOrder(CurrentUserInfo userInfo, ClassInfo classInfo, Long orderId) {
        // Loads the order's roster row through listForClass with no status filter, takes the first
        // row, fills the join template and sends it to the charge man. A failed send is only
        // logged.
        String corpId = userInfo.getCorpId();
        Long chargeManId = classInfo.getChargeManId();
        Long classId = classInfo.getId();
        // 班主任
        String target = scrmUserService.getWeworkUserIdByUserId(chargeManId);

        OrderListReqDto orderListReqDto = new OrderListReqDto();
        orderListReqDto.setClassId(classId);
        orderListReqDto.setIds(Collections.singleton(orderId));
        List<ClassOrderListRespDto> orderListRespDtoList = listForClass(userInfo, orderListReqDto, null);
        if (CollectionUtils.isEmpty(orderListRespDtoList)) {
            log.info("remindForNewOrder: 无法查询到订单信息：corpId:{}, orderListReqDto:{}", corpId, orderListReqDto);
            return;
        }
        ClassOrderListRespDto respDto = orderListRespDtoList.get(0);

        String className = classInfo.getClassName();
        String orderNo = respDto.getOrderNo();
        String courseName = respDto.getCourseName();
        String studentName = respDto.getStudentName();
        String mobile = respDto.getMobile();
        String datetime = getDateTime(new Date());
        String salesName = respDto.getSalesName();
        String message = MessageFormat.format(REMIND_STR[0], className, orderNo, courseName, studentName, mobile, datetime, salesName);
        log.info("remindForNewOrder: 班级订单变更，发送提醒. corpId:{}, target:{}, message:{}", corpId, target, message);
        try {
            scrmRemindService.sendMsg(corpId, target, message);
        } catch (Exception e) {
            log.error("remindForNewOrder: 推送百家云提醒失败，e:", e);
        }
    }

    /**
     * Schedules a single opening reminder, 30 minutes before the start time, for the charge man's
     * user number from the user service; without a target nothing is scheduled. The class is
     * re-read by id, so it sees the row that add just inserted.
     */
    private void addRemind(CurrentUserInfo userInfo, Long classId) {
        ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classId);
        if (classInfo == null) {
            log.info("addRemind: 班级为空, corpId:{}, classId:{}", userInfo.getCorpId(), classId);
            return;
        }
        // 班主任
        final Long chargeManId = classInfo.getChargeManId();
        String target = scrmUserService.getWeworkUserNumByUserId(chargeManId);
        if (StringUtils.isBlank(target)) {
            log.info("addRemind: 找不到目标对象, corpId:{}, classId:{}", userInfo.getCorpId(), classId);
            return;
        }

        ScrmAddRemindReqDto remindReqDto = new ScrmAddRemindReqDto();
        remindReqDto.setBizType(RemindBizTypeEnum.OPEN_CLASS.getValue());
        remindReqDto.setRemindType(RemindTypeEnum.SINGLE.getValue());
        remindReqDto.setFkId(classInfo.getId());
        remindReqDto.setFkCreateBy(classInfo.getCreateBy());
        remindReqDto.setMeetingType(NumberUtils.INTEGER_ZERO);
        remindReqDto.setBizId(userInfo.getBizId());
        remindReqDto.setCorpId(userInfo.getCorpId());
        remindReqDto.setOperatorId(userInfo.getId());

        List<ScrmRemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        ScrmRemindDetailReqDto detailReqDto = new ScrmRemindDetailReqDto();
        detailReqDto.setWeworkUserNum(target);
        // 提前30分钟
        Date sendTime = DateUtil.getDateAddMin(classInfo.getStartDate(), -30);
        detailReqDto.setSendTime(sendTime);
        detailReqDto.setExtraParam("");
        detailReqDto.setExtraType(NumberUtils.INTEGER_ZERO);
        remindDetailReqDtos.add(detailReqDto);
        remindReqDto.setRemindDetailReqDtos(remindDetailReqDtos);

        String className = classInfo.getClassName();
        String datetime = getDateTime(classInfo.getStartDate());
        String content = MessageFormat.format(REMIND_STR[3], className, datetime);
        remindReqDto.setContent(content);

        log.info("addRemind: 开班提醒. corpId:{}, target:{}, content:{}", userInfo.getCorpId(), target, content);

        try {
            scrmRemindService.addRemind(remindReqDto);
        } catch (Exception ex) {
            log.error("addRemind: 推送百家云提醒失败，ex:", ex);
        }
    }

    /**
     * Same reminder shape as addRemind, keyed by bizType OPEN_CLASS and the class id, using the
     * new start time minus 30 minutes. Unlike addRemind, no bizId, corpId or operator is set on
     * this request.
     */
    private void modRemind(CurrentUserInfo userInfo, ClassInfo classInfo) {
        String target = scrmUserService.getWeworkUserNumByUserId(classInfo.getChargeManId());
        if (StringUtils.isBlank(target)) {
            log.info("modRemind: 找不到目标对象, corpId:{}, classId:{}", userInfo.getCorpId(), classInfo.getId());
            return;
        }

        ScrmModRemindReqDto remindReqDto = new ScrmModRemindReqDto();
        remindReqDto.setBizType(RemindBizTypeEnum.OPEN_CLASS.getValue());
        remindReqDto.setRemindType(RemindTypeEnum.SINGLE.getValue());
        remindReqDto.setFkId(classInfo.getId());
        remindReqDto.setFkCreateBy(classInfo.getCreateBy());
        remindReqDto.setMeetingType(NumberUtils.INTEGER_ZERO);

        List<ScrmRemindDetailReqDto> remindDetailReqDtos = Lists.newArrayList();
        ScrmRemindDetailReqDto detailReqDto = new ScrmRemindDetailReqDto();
        detailReqDto.setWeworkUserNum(target);
        // 提前30分钟
        Date sendTime = DateUtil.getDateAddMin(classInfo.getStartDate(), -30);
        detailReqDto.setSendTime(sendTime);
        detailReqDto.setExtraParam("");
        detailReqDto.setExtraType(NumberUtils.INTEGER_ZERO);
        remindDetailReqDtos.add(detailReqDto);
        remindReqDto.setRemindDetailReqDtos(remindDetailReqDtos);

        String className = classInfo.getClassName();
        String startDate = getDateTime(classInfo.getStartDate());
        String content = MessageFormat.format(REMIND_STR[3], className, startDate);
        remindReqDto.setContent(content);

        log.info("modRemind: 开班提醒. corpId:{}, target:{}, content:{}", userInfo.getCorpId(), target, content);

        try {
            scrmRemindService.modRemind(remindReqDto);
        } catch (Exception ex) {
            log.error("modRemind: 推送百家云提醒失败，ex:", ex);
        }
    }

    /**
     * Builds an IN_CLASS row for one order in one class. It sets a fresh number from idGen, join
     * time now and occupied-stock flag 1, and takes in and out times from the class dates. Stay
     * days come from calcStayDay when the course's product has isStay 1, and are 0 otherwise.
     * Class, course and product are read by primary key on every call, so each must exist.
     */
    private ClassCourseOrder toClassCourseOrder(CurrentUserInfo userInfo, Long classInfoId, ClassOrderCourseDto dto) {
        ClassCourseOrder classCourseOrder = new ClassCourseOrder();
        classCourseOrder.setNum(idGen.getNum());
        classCourseOrder.setBizId(userInfo.getBizId());
        classCourseOrder.setCorpId(userInfo.getCorpId());
        classCourseOrder.setClassId(classInfoId);
        classCourseOrder.setOrderId(dto.getOrderId());
        ClassInfo classInfo = classInfoMapper.selectByPrimaryKey(classInfoId);
        Course course = courseMapper.selectByPrimaryKey(dto.getCourseId());
        Product product = productMapper.selectByPrimaryKey(course.getProductId());

        classCourseOrder.setOrderCourseId(dto.getOrderCourseId());
        classCourseOrder.setCourseId(dto.getCourseId());
        classCourseOrder.setStudentId(dto.getStudentId());
        classCourseOrder.setPayStatus(dto.getPayStatus());
        classCourseOrder.setRefundStatus(dto.getRefundStatus());
        classCourseOrder.setOnClassStatus(OnClassStatusEnum.IN_CLASS.getValue());
        classCourseOrder.setJoinClassTime(new Date());
        classCourseOrder.setCreateBy(userInfo.getId());
        classCourseOrder.setCreateTime(new Date());
        classCourseOrder.setUpdateBy(userInfo.getId());
        classCourseOrder.setUpdateTime(new Date());
        classCourseOrder.setIsDeleted(NumberUtils.INTEGER_ZERO);
        classCourseOrder.setIsOccupyStock(NumberUtils.INTEGER_ONE);
        Date classStartDate = classInfo.getStartDate();
        Date classEndDate = classInfo.getEndDate();
        classCourseOrder.setInClassTime(classStartDate);
        classCourseOrder.setOutClassTime(classEndDate);
        // 计算居住天数
        Integer stayDay = calcStayDay(classStartDate, classEndDate);
        if (product.getIsStay().equals(NumberUtils.INTEGER_ONE)) {
            classCourseOrder.setStayDay(Float.valueOf(stayDay));
        } else {
            classCourseOrder.setStayDay(NumberUtils.FLOAT_ZERO);
        }

        return classCourseOrder;
    }

    /**
     * Counts calendar days inclusively after cutting both times to yyyy-MM-dd: day 1 at 09:00 to
     * day 3 at 18:00 gives 2 + 1 = 3. An end one day before the start gives 0, and anything
     * earlier is clamped to 0.
     */
    private Integer calcStayDay(Date classStartDate, Date classEndDate) {
        String startDateStr = DateUtil.dateToDateString(classStartDate, "yyyy-MM-dd");
        String endDateStr = DateUtil.dateToDateString(classEndDate, "yyyy-MM-dd");
        Date startDate = DateUtil.getDate(startDateStr);
        Date endDate = DateUtil.getDate(endDateStr);
        Integer stayDay = (int) Math.floor((endDate.getTime() - startDate.getTime()) / 86400000L) + 1;
        if (stayDay < 0) {
            stayDay = 0;
        }
        return stayDay;
    }

    /**
     * 判断是否满额并自动下线
     * @param corpId 当前企业
     * @param classInfoId 班级ID
     * @param fullCount 满额数
     * @param isAutoOffline 是否自动下线
     * @param courseIdSet 课程ID集合
     */
    private void offlineCourse(String corpId, Long classInfoId, int fullCount, int isAutoOffline, Collection<Long> courseIdSet) {
        // Acts only with a seat limit, auto offline set to 1 and at least one course. It recounts
        // in-class rows after the joins: fullCount 30 with 30 in class leaves 0 free, so every
        // given course goes offline.
        if (fullCount > 0 && isAutoOffline == 1 && CollectionUtils.isNotEmpty(courseIdSet)) {
            int inClassCount = classCourseOrderMapper.queryInClassCountByClassId(corpId, classInfoId);
            int enableInClassCount = fullCount - inClassCount;
            if (enableInClassCount <= 0) {
                log.info("offlineCourse: 已经满班，无法再入班：corpId:{}, classId:{}, fullCount:{},inClassCount:{}, courseIdSet:{}",
                        corpId, classInfoId, fullCount, inClassCount, courseIdSet);
                // 已经满班，无法再入班，下线课程
                courseService.offlineCourseList(courseIdSet);
            }
        }
    }

    /**
     * Groups the orders' in-class records by charge man and sends each charge man one message. It
     * lists class names, order numbers, student names, mobiles and sales names, each joined by a
     * full-width semicolon. REFUNDED or REFUNDING uses the refund template, and TRANSFERRED or
     * TRANSFERRING uses the transfer template. With any other status the message stays blank and
     * the method returns at the first charge man that has a target.
     */
    private void remindForQuitClass(String corpId, Long userId, Integer refundStatus, Collection<Long> orderIds) {
        List<ClassOrderQueryDto> queryDtoList = classCourseOrderMapper.queryListByOrderIds(corpId, orderIds);
        if (CollectionUtils.isEmpty(queryDtoList)) {
            log.info("remindForQuitClass: 根据订单id无法查询到班级订单在班记录, corpId:{}, userId:{}, orderIds:{}", corpId, userId, orderIds);
            return;
        }
        Set<Long> studentIds = queryDtoList.stream().map(ClassOrderQueryDto::getStudentId).collect(Collectors.toSet());
        Set<Long> salesIds = queryDtoList.stream().map(ClassOrderQueryDto::getSalesId).collect(Collectors.toSet());

        List<Student> students = studentMapper.selectByIds(studentIds);

        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(salesIds);

        Map<Long, Student> studentMap = students.stream().collect(Collectors.toMap(Student::getId, Function.identity()));

        Set<Long> classCourseOrderIds = queryDtoList.stream().map(ClassOrderQueryDto::getClassCourseOrderId).collect(Collectors.toSet());
        log.info("remindForQuitClass: corpId:{}, refundStatus:{}, 退班提醒列表：{}", corpId, refundStatus, classCourseOrderIds);
        Set<Long> chargeIdSet = queryDtoList.stream().map(ClassOrderQueryDto::getChargeManId).collect(Collectors.toSet());
        Map<Long, String> userAndWeworkUserMap = scrmUserService.getUserIdWeworkUserIdMap(chargeIdSet);
        Map<Long,List<ClassOrderQueryDto>> chargeManMap = queryDtoList.stream().collect(Collectors.groupingBy(ClassOrderQueryDto::getChargeManId));
        for(Map.Entry<Long, List<ClassOrderQueryDto>> entry : chargeManMap.entrySet()) {
            Long chargeManId = entry.getKey();
            String target = userAndWeworkUserMap.get(chargeManId);
            if(StringUtils.isEmpty(target)){
                log.info("remindForQuitClass: 提醒目标为空，corpId:{}, chargeManId:{}", corpId, chargeManId);
                continue;
            }
            List<ClassOrderQueryDto> dtoList = entry.getValue();
            List<String> classNameList = dtoList.stream().map(ClassOrderQueryDto::getClassName).collect(Collectors.toList());
            List<String> orderNoList = dtoList.stream().map(ClassOrderQueryDto::getOrderNo).collect(Collectors.toList());
            // Every student id must be in studentMap, as the student name is read from each lookup
            // directly.
            List<String> studentNameList = dtoList.stream().map(dto -> studentMap.get(dto.getStudentId()).getStudentName()).collect(Collectors.toList());
            List<String> mobileList = dtoList.stream().map(ClassOrderQueryDto::getMobile).collect(Collectors.toList());
            List<String> salesNameList = dtoList.stream().map(dto -> userIdNameMap.get(dto.getSalesId())).collect(Collectors.toList());
            String className = Joiner.on("；").join(classNameList);
            String orderNo = Joiner.on("；").join(orderNoList);
            String studentName = Joiner.on("；").join(studentNameList);
            String mobile = Joiner.on("；").join(mobileList);
            String dateTime = getDateTime(new Date());
            String salesName = Joiner.on("；").join(salesNameList);
            String message = "";
            if (RefundStatusEnum.REFUNDED.getValue() == refundStatus || RefundStatusEnum.REFUNDING.getValue() == refundStatus) { // 已退款,退款中
                message = MessageFormat.format(REMIND_STR[1], className, orderNo, studentName, mobile, dateTime, salesName);
            } else if (RefundStatusEnum.TRANSFERRED.getValue() == refundStatus || RefundStatusEnum.TRANSFERRING.getValue() == refundStatus) { // 已转出,转出中
                message = MessageFormat.format(REMIND_STR[2], className, orderNo, studentName, mobile, dateTime, salesName);
            }
            if (StringUtils.isBlank(message)) {
                return;
            }
            log.info("remindForQuitClass: 退班提醒. corpId:{}, target:{}, message:{}", corpId, target, message);
            try {
                scrmRemindService.sendMsg(corpId, target, message);
            } catch (Exception ex) {
                log.error("remindOpenClass: 推送百家云提醒失败，ex:", ex);
            }
        }

    }

    /**
     * A new SimpleDateFormat per call, since instances of that class are not thread-safe; the
     * output looks like yyyy-MM-dd HH:mm:ss.
     */
    private String getDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * The roster exactly as detailForClassOrder returns it, paging included.
     */
    private List<ClassOrderListRespDto> getCallList(ClassOrderReqDto reqDto) {
        return detailForClassOrder(reqDto).getClassOrderList();
    }

    /**
     * 构建课时反馈导出列表
     */
    private List<ClassFeedbackExportRespDto> buildClassFeedbackExportList(CurrentUserInfo userInfo, Collection<Long> classIds, Integer approveStatus, Date feedbackEndDateBegin, Date feedbackEndDateEnd) {
        // Loads submitted stage-subject feedback for the classes, optionally limited to one
        // approval status and a feedback end-date range, and copies each enriched row into the
        // export type. No classes or no rows give an empty list.
        List<ClassFeedbackExportRespDto> respDtoList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(classIds)) {
            return respDtoList;
        }

        // 线上数据
        List<ClassStageSubject> classStageSubjectList = classStageSubjectMapper.queryListByCorpIdAndClassIds(userInfo.getCorpId(), classIds, approveStatus, feedbackEndDateBegin, feedbackEndDateEnd);
        if (CollectionUtils.isEmpty(classStageSubjectList)) {
            return Collections.emptyList();
        }

        List<ClassFeedbackListRespDto> classFeedbackListRespDtoList = buildListForFeedback(userInfo, classStageSubjectList);
        classFeedbackListRespDtoList.forEach(e -> {
            ClassFeedbackExportRespDto respDto = new ClassFeedbackExportRespDto();
            BeanUtils.copyProperties(e, respDto);
            respDtoList.add(respDto);
        });
        return respDtoList;
    }

    /**
     * 线上数据
     */
    private List<ClassFeedbackListRespDto> buildListForFeedback(CurrentUserInfo userInfo, List<ClassStageSubject> classStageSubjectList) {
        // Enriches feedback rows with class, project (exam type name and product type name joined
        // by a dash), branch school, stage, subject, teacher, teacher type, updater and approval
        // texts, all through batched lookups. A failing branch-school lookup leaves those names
        // unset.
        String corpId = userInfo.getCorpId();
        List<ClassFeedbackListRespDto> respDtoList = Lists.newArrayList();
        Set<Long> classIdSet = classStageSubjectList.stream().map(ClassStageSubject::getClassId).collect(Collectors.toSet());
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIdSet);
        Map<Long, ClassInfo> classIdMap = classInfoList.stream().collect(Collectors.toMap(ClassInfo::getId, info -> info, (k, v) -> v));
        Set<Long> stageIdSet = classStageSubjectList.stream().map(ClassStageSubject::getSubjectUnitStageId).collect(Collectors.toSet());
        List<SubjectUnitStage> stageList = subjectUnitStageMapper.queryByCorpAndStageIds(corpId, stageIdSet);
        Map<Long, SubjectUnitStage> stageIdMap = stageList.stream().collect(Collectors.toMap(SubjectUnitStage::getId, unitStage -> unitStage, (k, v) -> v));

        Set<Long> subjectUnitSubjectIdSet = classStageSubjectList.stream().map(ClassStageSubject::getSubjectUnitSubjectId).collect(Collectors.toSet());
        Map<Long,String> subjectIdAndNameMap = subjectUnitSubjectMapper.queryIdNameMap(corpId, subjectUnitSubjectIdSet);

        Set<Long> teacherIdSet = classStageSubjectList.stream().map(ClassStageSubject::getTeacherId).collect(Collectors.toSet());
        Set<Long> updateIdSet = classStageSubjectList.stream().map(ClassStageSubject::getUpdateBy).collect(Collectors.toSet());
        //填充老师名称等字段
        Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, teacherIdSet);
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(updateIdSet);

        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);

        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId).collect(Collectors.toSet());
        Map<Long, String> schoolId2NameMap = null;
        try {
            schoolId2NameMap = nodeService.getNameByIds(userInfo.getBizId(), openBranchSchoolIds);
        } catch (Exception ex) {
            log.error("调用scrm getNameByIds接口发生异常:", ex);
        }

        for (ClassStageSubject classStageSubject : classStageSubjectList) {
            Long classId = classStageSubject.getClassId();
            Long subjectUnitStageId = classStageSubject.getSubjectUnitStageId();
            Long subjectUnitSubjectId = classStageSubject.getSubjectUnitSubjectId();
            Long teacherId = classStageSubject.getTeacherId();
            ClassFeedbackListRespDto respDto = new ClassFeedbackListRespDto();
            BeanUtils.copyProperties(classStageSubject, respDto);
            ClassInfo classInfo = classIdMap.get(classId);
            if (classInfo != null) {
                respDto.setClassCode(classInfo.getClassCode());
                respDto.setClassName(classInfo.getClassName());
                respDto.setProjectName(examTypeCode2NameMap.get(classInfo.getExamTypeCode()) + "-" + productTypeCode2NameMap.get(
                        classInfo.getProductTypeCode()));
                if (MapUtils.isNotEmpty(schoolId2NameMap)) {
                    respDto.setOpenBranchSchoolName(schoolId2NameMap.get(classInfo.getOpenBranchSchoolId()));
                }
            }

            respDto.setSubjectUnitStageId(subjectUnitStageId);
            SubjectUnitStage stage = stageIdMap.get(subjectUnitStageId);
            if (stage != null) {
                respDto.setStageName(stage.getStageName());
            }

            respDto.setSubjectName(subjectIdAndNameMap.get(subjectUnitSubjectId));
            respDto.setTeacherName(teacherIdNameMap.get(teacherId));
            // ClassTeacherTypeEnum.get must resolve every stored teacher type, since its
            // description is read directly.
            respDto.setTeacherTypeDesc(ClassTeacherTypeEnum.get(classStageSubject.getTeacherType()).getDesc());
            respDto.setUpdaterName(userIdNameMap.get(classStageSubject.getUpdateBy()));

            ApproveStatusEnum approveStatusEnum = ApproveStatusEnum.get(classStageSubject.getApproveStatus());
            if (Objects.nonNull(approveStatusEnum)) {
                respDto.setApproveStatusDesc(approveStatusEnum.getDesc());
            }

            respDtoList.add(respDto);
        }
        return respDtoList;
    }


    /**
     * 解析草稿对应成ClassFeedbackExportRespDto对象
     * @param userInfo 当前登录用户信息
     * @param draftList 草稿数据，对sql查询结果进行json字符串的解析获取到操作草稿的信息，再根据班级id查询相关的班级信息填充到ClassFeedbackExportRespDto中
     * @return 未提交反馈的草稿导出数据
     */
    private List<ClassFeedbackExportRespDto> resolveDraft2ExportRespDto(CurrentUserInfo userInfo, List<ClassFeedbackDraft> draftList, List<ClassFeedbackExportRespDto> feedbackListReqDtoList, ClassListReqDto classListReqDto) {
        // Turns each draft's JSON into export rows, one per subject that has a teacher. When both
        // feedback end-date bounds are set, subjects ending outside them are dropped. A subject is
        // kept only if no submitted row shares its class code, subject id and teacher id key.
        // Teacher names are filled in one query after every draft has been parsed.
        List<ClassFeedbackExportRespDto> list = new ArrayList<>();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Set<Long> classIds = draftList.stream().map(ClassFeedbackDraft::getClassId).collect(Collectors.toSet());
        List<ClassInfo> classInfoList = classInfoMapper.queryByCorpAndIds(corpId, classIds);

        Set<Long> openBranchSchoolIds = classInfoList.stream().map(ClassInfo::getOpenBranchSchoolId).collect(Collectors.toSet());
        Map<Long, ClassInfo> classId2ClassInfoMap = classInfoList.stream().collect(Collectors.toMap(ClassInfo::getId, Function.identity()));
        Map<Long, String> schoolId2NameMap = nodeService.getNameByIds(bizId, openBranchSchoolIds);

        Set<String> examTypeCodes = classInfoList.stream().map(ClassInfo::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        Set<String> productTypeCodes = classInfoList.stream().map(ClassInfo::getProductTypeCode).collect(Collectors.toSet());
        Map<String, String> productTypeCode2NameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);
        Set<Long> teacherIdSet = new HashSet<>();

        Set<Long> userIds = draftList.stream().map(ClassFeedbackDraft::getCreateBy).collect(Collectors.toSet());
        Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);
        // 已有反馈记录的班级编码+科目+老师组合
        Set<String> feedbackedSubjectAndTeacherIds = feedbackListReqDtoList.stream()
                .map(item -> item.getClassCode() + item.getSubjectUnitSubjectId().toString() + item.getTeacherId().toString())
                .collect(Collectors.toSet());

        draftList.forEach(e -> {
            String draftJson = e.getDraftJson();
            if (StringUtils.isNoneBlank(draftJson)) {
                ClassFeedbackDraftStageDtoList draftObj = JSON.parseObject(draftJson, ClassFeedbackDraftStageDtoList.class);
                log.info("resolve feedback json：{}", draftJson);
                List<ClassFeedbackDraftRespDto> classFeedbackStageDtoList = draftObj.getClassFeedbackStageDtoList();
                if (CollectionUtils.isNotEmpty(classFeedbackStageDtoList)) {
                    classFeedbackStageDtoList
                            .forEach(stage -> {
                                stage.getClassFeedbackSubjectDtoList().forEach(subject -> {
                                    // Subjects without a teacher produce no row.
                                    if (subject.getTeacherId() == null) {
                                        return;
                                    }
                                    // The range applies only when both bounds are given, and each
                                    // kept subject must carry an end date.
                                    if (classListReqDto.getFeedbackEndDateEnd() != null && classListReqDto.getFeedbackEndDateBegin() != null
                                            && (subject.getEndDate().before(classListReqDto.getFeedbackEndDateBegin()) ||
                                            subject.getEndDate().after(classListReqDto.getFeedbackEndDateEnd()))) {
                                        return;
                                    }
                                    ClassFeedbackExportRespDto classFeedbackExportRespDto = new ClassFeedbackExportRespDto();
                                    ClassInfo classInfo = classId2ClassInfoMap.get(e.getClassId());
                                    BeanUtils.copyProperties(subject, classFeedbackExportRespDto);
                                    classFeedbackExportRespDto.setClassCode(classInfo.getClassCode());
                                    classFeedbackExportRespDto.setClassName(classInfo.getClassName());
                                    classFeedbackExportRespDto.setProjectName(examTypeCode2NameMap.get(classInfo.getExamTypeCode()) + "-" + productTypeCode2NameMap.get(
                                            classInfo.getProductTypeCode()));
                                    classFeedbackExportRespDto.setOpenBranchSchoolName(schoolId2NameMap.get(classInfo.getOpenBranchSchoolId()));
                                    classFeedbackExportRespDto.setApproveStatusDesc("草稿");
                                    classFeedbackExportRespDto.setUpdateTime(e.getUpdateTime());
                                    classFeedbackExportRespDto.setUpdaterName(userIdNameMap.get(e.getCreateBy()));
                                    if (subject.getTeacherType() != null) {
                                        classFeedbackExportRespDto.setTeacherTypeDesc(ClassTeacherTypeEnum.get(subject.getTeacherType()).getDesc());
                                    }
                                    // The key is a plain concatenation: class C01, subject 12 and
                                    // teacher 34 give C011234. It must be built exactly like the
                                    // key for submitted rows above.
                                    if (!feedbackedSubjectAndTeacherIds.contains(classInfo.getClassCode() + subject.getSubjectUnitSubjectId()
                                            .toString() + subject.getTeacherId().toString())) {
                                        teacherIdSet.add(subject.getTeacherId());
                                        list.add(classFeedbackExportRespDto);
                                    }
                                });
                            });
                }
            }
        });

        // teacherIdSet holds only the teachers of kept draft rows, so one query names them all.
        Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, teacherIdSet);

        list.forEach(item -> {
            if (item.getTeacherId() != null) {
                item.setTeacherName(teacherIdNameMap.get(item.getTeacherId()));
            }
        });

        return list;
    }
}
