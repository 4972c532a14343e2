/*
 * Serves course management for the logged-in user's merchant and corporation: listing, creating,
 * editing, copying, status changes, deletion, detail views and per-course sold counts. Nearly
 * every entry point first reads the current user through baseValidate and scopes mapper calls by
 * that user's corpId or bizId. Sales limits live in Cgroup rows, which hold a max sale count,
 * front money and a full-pay flag. Several courses share one Cgroup through CgroupCourse link
 * rows, and add, mod, batchCopy and del keep those links in step with the course rows. buildList
 * and buildDetailDto gather names and counts from many mappers in bulk, then fill one response DTO
 * per course. queryOrderCountByCourseIds supplies the sold counts that are subtracted from a
 * shared limit.
 */
package cn.mirevo.trade.sal.course.service.impl;

import cn.mirevo.trade.common.enums.SaleStatusEnum;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.common.mapper.BizUnitMapper;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.common.mapper.ProductTypeMapper;
import cn.mirevo.trade.dal.common.mapper.ProtocolMapper;
import cn.mirevo.trade.dal.course.dto.CourseQueryParam;
import cn.mirevo.trade.dal.course.dto.CourseQueryResult;
import cn.mirevo.trade.dal.course.entity.Cgroup;
import cn.mirevo.trade.dal.course.entity.CgroupCourse;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CgroupMapper;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.dto.OrderIdStudentIdDto;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductSubjectUnitMapper;
import cn.mirevo.trade.dal.teaching.mapper.TeacherMapper;
import cn.mirevo.trade.sal.common.req.CourseNoReqDto;
import cn.mirevo.trade.sal.common.service.SequenceService;
import cn.mirevo.trade.sal.common.service.UserBizUnitService;
import cn.mirevo.trade.sal.course.dto.req.BatchCopyReqDto;
import cn.mirevo.trade.sal.course.dto.req.BatchCourseCodeReqDto;
import cn.mirevo.trade.sal.course.dto.req.BatchUpdateStatusReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseAddInfo;
import cn.mirevo.trade.sal.course.dto.req.CourseAddReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseBatchModReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseDelReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseDetailReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseListReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseModReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseOpenClassReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseSimpleListReqDto;
import cn.mirevo.trade.sal.course.dto.req.CourseStatusReqDto;
import cn.mirevo.trade.sal.course.dto.req.OfflineCourseByOverCourseEndTimeReqDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseDetailRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseListRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseOpenClassRespDto;
import cn.mirevo.trade.sal.course.dto.resp.CourseSimpleListRespDto;
import cn.mirevo.trade.sal.course.service.CourseService;
import cn.mirevo.trade.sal.product.resp.ProductListRespDto;
import cn.mirevo.trade.sal.product.service.ProductService;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitDetailReqDto;
import cn.mirevo.trade.sal.subjectUnit.dto.req.SubjectUnitStageDto;
import cn.mirevo.trade.sal.subjectUnit.dto.resp.SubjectUnitDetailRespDto;
import cn.mirevo.trade.sal.subjectUnit.service.SubjectUnitService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.shiro.util.Assert;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * All fields are injected dependencies or constants. Per-request data such as the user, corpId and
 * bizId is read from LoginUtils on each call rather than kept in fields.
 */
@Slf4j
@Service
public class CourseServiceImpl implements CourseService {

  @Autowired
  private BizUnitMapper bizUnitMapper;
  @Autowired
  private ExamTypeMapper examTypeMapper;
  @Autowired
  private ProductTypeMapper productTypeMapper;
  @Autowired
  private ProtocolMapper protocolMapper;
  @Autowired
  private CourseMapper courseMapper;
  @Autowired
  private ProductMapper productMapper;
  @Resource
  private SequenceService sequenceService;
  @Autowired
  private ProductService productService;
  @Autowired
  private ScrmUserService scrmUserService;
  @Autowired
  private NodeService nodeService;
  @Autowired
  private SubjectUnitService subjectUnitService;
  @Autowired
  private OrderCourseMapper orderCourseMapper;
  @Autowired
  private UserRoleCommonService userRoleCommonService;
  @Resource
  private UserBizUnitService userBizUnitService;
  @Resource
  private ProductSubjectUnitMapper productSubjectUnitMapper;
  @Autowired
  private TeacherMapper teacherMapper;
  @Resource
  private CgroupMapper cgroupMapper;
  @Resource
  private CgroupCourseMapper cgroupCourseMapper;
  @Autowired
  private ScrmBizService scrmBizService;
  @Autowired
  private StudentMapper studentMapper;
  @Autowired
  private PositionInterviewMapper positionInterviewMapper;
  @Autowired
  private PositionMapper positionMapper;
  /**
   * Value of the permission.token property. offlineCourseByOverCourseEndTime copies it into the
   * request before calling validateParams, so any token the caller set is overwritten.
   */
  @Value("${permission.token}")
  private String permissionToken;

  /**
   * Raw Set of protocol codes compared with Product.getProtocolCode in queryOrderCountByCourseIds.
   * For a full-pay course whose product code is in this set, the sold count is taken from
   * down-paid orders instead of full-pay orders.
   */
  private static final Set MXJHB_PROTOCOL_CODES = Sets.newHashSet("N", "Y", "E");

  /**
   * Returns one page of visible courses, or all of them when there is no page DTO, enriched by
   * buildList. reqDto.getControlSaleCount() is passed through to buildList. A value of 0 adds
   * admission counts there, and a value of 1 may hide order counts.
   */
  @Override
  public List<CourseListRespDto> list(CourseListReqDto reqDto) {
    log.info("list: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

    reqDto.validate();
    CourseQueryParam param = reqDto.toParam(currentUserInfo);
    // Limits results to the business units tied to this user within the merchant. The set is
    // attached to the param before both the list query and the count query, so the two agree.
    Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(bizId, userId);
    param.setBizUnitCodes(bizUnitCodes);
    List<CourseQueryResult> courseQueryResultList = courseMapper.queryListByCondition(param);
    // Returning here skips the count query. On an empty result the page DTO's count and
    // curPageCount stay as the request sent them.
    if (CollectionUtils.isEmpty(courseQueryResultList)) {
      log.info("list: 根据条件查不到课程, corpId:{}, reqDto:{}", corpId, reqDto);
      return Collections.emptyList();
    }
    // The total comes from a separate count query on the same param. curPageCount is only the
    // number of rows returned for this page.
    if (reqDto.getPageDto() != null) {
      Integer count = courseMapper.queryCountByCondition(param);
      reqDto.getPageDto().setCount(count);
      reqDto.getPageDto().setCurPageCount(courseQueryResultList.size());
    }
    return buildList(currentUserInfo, courseQueryResultList, reqDto.getControlSaleCount());
  }

  /**
   * Lighter variant of list that also restricts rows to the user ids this user manages. Rows are
   * converted directly with CourseSimpleListRespDto.toSimpleList, with no name lookups or order
   * counts.
   */
  @Override
  public List<CourseSimpleListRespDto> simpleList(CourseSimpleListReqDto reqDto) {
    log.info("simpleList: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("simpleList: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

    reqDto.validate();
    CourseQueryParam param = reqDto.toParam(currentUserInfo);
    Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
    param.setManageUserIds(manageUserIds);
    Set<String> bizUnitCodes = userBizUnitService.getBizUnitCodesByBizIdAndUserId(bizId, userId);
    param.setBizUnitCodes(bizUnitCodes);
    List<CourseQueryResult> courseQueryResultList = courseMapper.querySimpleListByCondition(param);
    if (CollectionUtils.isEmpty(courseQueryResultList)) {
      log.info("list: 根据条件查不到课程, corpId:{}, reqDto:{}", corpId, reqDto);
      return Collections.emptyList();
    }
    if (reqDto.getPageDto() != null) {
      Integer count = courseMapper.querySimpleCountByCondition(param);
      reqDto.getPageDto().setCount(count);
      reqDto.getPageDto().setCurPageCount(courseQueryResultList.size());
    }
    return CourseSimpleListRespDto.toSimpleList(courseQueryResultList);
  }

  /**
   * Creates one course per CourseAddInfo in a single transaction. When a maxSaleCount is given, it
   * also creates one Cgroup shared by every course made in this request. Each course gets a new
   * code from SequenceService, built from the product code and the branch school's org code. An
   * entry whose product code is not found for the corporation is skipped without an error. The
   * request fails only if none of the product codes resolve.
   */
  @Override
  @Transactional
  public void add(CourseAddReqDto reqDto) {
    log.info("add course: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("add: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

    reqDto.validate();
    List<CourseAddInfo> courseAddInfoList = reqDto.getCourseAddInfoList();
    // 填充产品id
    Set<String> productCodes = reqDto.getCourseAddInfoList().stream()
        .map(CourseAddInfo::getProductCode).collect(Collectors.toSet());
    List<Product> products = productMapper.selectListByCode(corpId, productCodes);
    // Throws IllegalArgumentException only when no product matches at all; partial matches pass
    // and unmatched entries are dropped in the loop. Collectors.toMap throws IllegalStateException
    // if the mapper returns two products with the same code.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(products), "产品编号不合法");
    Map<String, Product> productCode2ProductMap = products.stream()
        .collect(Collectors.toMap(Product::getProductCode, Function.identity()));

    // 填充编号
    Set<Long> branchSchoolIds = courseAddInfoList.stream().map(CourseAddInfo::getBranchSchoolId)
        .collect(Collectors.toSet());
    // All branch school ids are resolved to org codes in one call. The code is required because it
    // is part of the generated course number.
    Map<Long, String> branchSchoolIdCodeMap = nodeService.getOrgCodeByIds(bizId, branchSchoolIds);
    List<Course> insertList = Lists.newArrayList();
    for (CourseAddInfo addInfo : courseAddInfoList) {
      String branchSchoolCode = branchSchoolIdCodeMap.get(addInfo.getBranchSchoolId());
      // An entry whose branch school has no code aborts the whole request before any course is
      // inserted.
      Preconditions.checkArgument(StringUtils.isNotBlank(branchSchoolCode), "分校编码不能为空");
      CourseNoReqDto courseNoReqDto = new CourseNoReqDto();
      courseNoReqDto.setBizId(bizId);
      courseNoReqDto.setCorpId(corpId);
      courseNoReqDto.setProductCode(addInfo.getProductCode());
      courseNoReqDto.setBranchSchoolCode(branchSchoolCode);

      Course course = addInfo.toCourse(currentUserInfo);
      // The code is generated before the product lookup below, so an entry with an unknown product
      // still draws a sequence number.
      String code = sequenceService.genCourseNo(courseNoReqDto);
      course.setCourseCode(code);
      if (!productCode2ProductMap.containsKey(addInfo.getProductCode())) {
        continue;
      }
      Product product = productCode2ProductMap.get(addInfo.getProductCode());
      course.setProductId(product.getId());
      course.setBizUnitCode(product.getBizUnitCode());
      // The display and position-required flags are request-wide. Every course in this batch gets
      // the same values, whatever its own CourseAddInfo holds.
      course.setIsShowSaleCourseCount(reqDto.getIsShowSaleCourseCount());
      course.setIsPositionRequired(reqDto.getIsPositionRequired());
      insertList.add(course);
    }

    if (CollectionUtils.isNotEmpty(insertList)) {
      // Inserts at most 500 rows per mapper call. For example, 1,200 courses become three calls
      // with 500, 500 and 200 rows.
      Lists.partition(insertList, 500).forEach(list -> courseMapper.batchInsert(list));
    }

    // 构造数据库库存
    // 如果没有库存，直接不构造了
    if (CollectionUtils.isNotEmpty(products) && reqDto.getMaxSaleCount() != null) {
      // One Cgroup covers all courses inserted by this request, so their sales draw on a single
      // maxSaleCount. generateCgroup turns a null frontMoney or isFullPayRequired into zero.
      Cgroup cgroup = generateCgroup(reqDto.getMaxSaleCount(), reqDto.getFrontMoney(),
          reqDto.getIsFullPayRequired());
      cgroupMapper.insert(cgroup);
      // The link rows use the ids held by the Course objects after batchInsert and cgroup.getId()
      // after insert. Both inserts must therefore run before this line.
      cgroupCourseMapper.batchInsert(generateCgroupCourseByCourses(insertList, cgroup.getId()));
    }
  }

  /**
   * Updates one course after checking that it exists and that its creator is among the users the
   * current user manages. A course already referenced by orders keeps its teacher and product. Its
   * end date may change only while the old end date has not passed, and the new end date is pushed
   * to the order-course rows. The method then creates or updates the course's Cgroup and
   * reconciles the linked courses. It writes the course row last, all inside one transaction.
   */
  @Override
  @Transactional
  public void mod(CourseModReqDto reqDto) {
    log.info("mod: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("mod: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

    reqDto.validate();

    String courseCode = reqDto.getCourseCode();
    Course existCourse = courseMapper.queryByCorpAndCode(corpId, courseCode);
    if (existCourse == null) {
      log.info("mod: 课程不存在，corpId:{}, courseCode:{}", corpId, courseCode);
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "课程不存在");
    }
    Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
    // Edit permission depends on the course's creator, not on the current user's business units. A
    // creator outside manageUserIds causes a BUSINESS_ERROR.
    if (!manageUserIds.contains(existCourse.getCreateBy())) {
      log.info("mod: 当前用户无编辑权限，corpId:{}, userId:{}, manageUserIds:{} ", corpId, userId, manageUserIds);
      throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "当前用户无编辑权限");
    }

    String productCode = reqDto.getProductCode();
    Product product = productMapper.queryByCorpAndCode(corpId, productCode);
    Preconditions.checkArgument(product != null, "产品不存在");

    Long existCourseId = existCourse.getId();
    Long teacherId = reqDto.getTeacherId();
    // 已引用的课程不能编辑老师，不能编辑产品，已过结课时间的不能修改结课时间
    boolean isUsed = isCourseUsedByOrder(corpId, existCourseId);
    // Objects.equals lets a null teacherId match a null stored teacher, so only an actual change
    // is rejected.
    if (isUsed) {
      Preconditions.checkArgument(Objects.equals(existCourse.getTeacherId(), teacherId), "已引用的课程不能编辑老师");
      Preconditions.checkArgument(Objects.equals(existCourse.getProductId(), product.getId()), "已引用的课程不能编辑产品");
      Date courseEndDate = existCourse.getEndDate();
      // Comparing epoch milliseconds means an unchanged end date always passes. For a changed
      // date, the stored end date must be at or after now. A course that ended yesterday cannot be
      // moved, but one ending tomorrow can.
      if (courseEndDate.getTime() != reqDto.getEndDate().getTime()) {
        Preconditions.checkArgument(courseEndDate.getTime() >= System.currentTimeMillis(), "已引用并且已过结课时间的课程不能编辑结课时间");
      }
      // Runs whenever the course is referenced, even if the end date is unchanged, so order-course
      // end dates stay equal to the course's end date.
      orderCourseMapper.updateCourseEndDateByCorpIdAndCourseIds(reqDto.getEndDate(), corpId, Lists.newArrayList(existCourseId));
    }

    // 查询课程分组关联课程列表信息
    CourseDetailReqDto courseDetailReqDto = new CourseDetailReqDto();
    courseDetailReqDto.setCourseCode(existCourse.getCourseCode());
    // Reuses the public lookup, which checks the login again. It returns every course in this
    // course's Cgroup, this course included, or an empty list when the course has no group.
    List<Course> relateCourseList = queryRelateListByCourseCode(courseDetailReqDto);
    Set<String> existRelatedCourseCodes = relateCourseList.stream().map(Course::getCourseCode)
        .collect(Collectors.toSet());

    // 是否修改了库存
    Map<Long, Integer> courseId2MaxSaleCount = cgroupCourseMapper.queryCourseMaxSaleCountByCourseId(bizId, Sets.newHashSet(existCourse.getId()));
    // Null when the course is not linked to any Cgroup yet.
    Long cgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, existCourse.getId());
    // A course without a group that now gets a limit receives a new Cgroup. Its id is used below
    // for the new link rows.
    if (cgroupId == null && reqDto.getMaxSaleCount() != null) {
      Cgroup cgroup = generateCgroup(reqDto.getMaxSaleCount(), reqDto.getFrontMoney(),
          reqDto.getIsFullPayRequired());
      cgroupMapper.insert(cgroup);
      cgroupId = cgroup.getId();
    }

    // The existing Cgroup is updated only when the course already had a max sale count and the
    // request still sends one; a group created just above already holds the request's values. The
    // request's isFullPayRequired is written as given, while a null frontMoney becomes 0.
    if (reqDto.getMaxSaleCount() != null && courseId2MaxSaleCount.get(existCourse.getId()) != null) {
      log.info("课程库存发生了改变: {}, reqMaxSaleCount: {}, frontMoney: {}, getIsFullPayRequired: {}, existMaxSale: {}",
          reqDto.getCourseCode(), reqDto.getMaxSaleCount(), reqDto.getFrontMoney(), reqDto.getIsFullPayRequired()
          , courseId2MaxSaleCount.get(existCourse.getId()));
      Cgroup cgroup = cgroupMapper.selectById(bizId, cgroupId);
      cgroup.setUpdateBy(userId);
      cgroup.setIsFullPayRequired(reqDto.getIsFullPayRequired());
      cgroup.setMaxSaleCount(reqDto.getMaxSaleCount());
      cgroup.setFrontMoney(Optional.ofNullable(reqDto.getFrontMoney()).orElse(NumberUtils.LONG_ZERO));
      cgroupMapper.updateByPrimaryKey(cgroup);
    }

    // 重置课程分组关联课程信息
    // 1、原先没有关联课程信息，现在有，则新增了关联课程信息
    // 2、原先有关联课程信息，现在没有库存限制，则删除关联课程信息
    // 3、原先有关联课程信息，现在有了，查找是否变化，若变化，则删除之前的并重新添加
    List<Course> reqRelatedCourseList = Lists.newArrayList();
    // Related courses are looked up only when a limit is set, because every branch that reads them
    // also requires maxSaleCount.
    if (reqDto.getMaxSaleCount() != null && CollectionUtils.isNotEmpty(reqDto.getRelatedCourseCodes())) {
      reqRelatedCourseList = courseMapper.queryListByCorpAndCodes(corpId, reqDto.getRelatedCourseCodes());
    }
    // Case 1: the course has no current group members and the request names related codes. The
    // requested courses must not belong to any Cgroup yet; they are then linked to cgroupId.
    if (reqDto.getMaxSaleCount() != null && CollectionUtils.isEmpty(existRelatedCourseCodes) && CollectionUtils.isNotEmpty(reqDto.getRelatedCourseCodes())) {
      log.info("新增了关联课程发生了变化: {}, reqRelatedCourseCodes: {}", reqDto.getCourseCode(), reqDto.getRelatedCourseCodes());
      validateExistCgroup(bizId, reqRelatedCourseList);
      cgroupCourseMapper.batchInsert(generateCgroupCourseByCourses(reqRelatedCourseList, cgroupId));
    } else if (reqDto.getMaxSaleCount() == null && CollectionUtils.isNotEmpty(existRelatedCourseCodes)) {
      // Case 2: the limit was removed. The link rows of all current group members are deleted,
      // including this course's own link. The Cgroup row itself stays.
      log.info("删除课程分组关联信息: {},  existRelatedCourseCodes: {}", reqDto.getCourseCode(), existRelatedCourseCodes);
      Set<Long> existRelatedCourseIds = relateCourseList.stream().map(Course::getId).collect(Collectors.toSet());
      cgroupCourseMapper.delByCourseIds(bizId, existRelatedCourseIds);

    } else if (CollectionUtils.isNotEmpty(reqDto.getRelatedCourseCodes()
        ) && CollectionUtils.isNotEmpty(existRelatedCourseCodes) && reqDto.getMaxSaleCount() != null && (
        !reqDto.getRelatedCourseCodes().containsAll(existRelatedCourseCodes) || !existRelatedCourseCodes.containsAll(
            reqDto.getRelatedCourseCodes()))) {
      // Case 3: both sides are non-empty and the two code sets differ in either direction. For
      // example, existing {A,B} and requested {A,C} differ. Existing {A,B} and requested {B,A} do
      // not differ, so nothing is rewritten.
      log.info("关联课程发生了变化: {}, reqRelatedCourseCodes: {}, existRelatedCourseCodes: {}", reqDto.getCourseCode(), reqDto.getRelatedCourseCodes(),
          existRelatedCourseCodes);
      // 直接移除
      Set<Long> existRelatedCourseIds = relateCourseList.stream().map(Course::getId).collect(Collectors.toSet());
      // Links are deleted before validateExistCgroup runs, so requested courses that were members
      // of this same group pass the check. If the check still fails, the transaction rolls back
      // the deletion.
      cgroupCourseMapper.delByCourseIds(bizId, existRelatedCourseIds);
      //重新校验
      validateExistCgroup(bizId, reqRelatedCourseList);
      // 重新添加
      cgroupCourseMapper.batchInsert(generateCgroupCourseByCourses(reqRelatedCourseList, cgroupId));
    }

    // The editable fields are copied from the request onto the loaded entity, which is saved by
    // primary key after the Cgroup work above.
    existCourse.setTeacherId(teacherId);
    existCourse.setProductId(product.getId());
    existCourse.setBizUnitCode(product.getBizUnitCode());
    existCourse.setCourseName(reqDto.getCourseName());
    existCourse.setCoverUrl(reqDto.getCoverUrl());
    existCourse.setStartDate(reqDto.getStartDate());
    existCourse.setEndDate(reqDto.getEndDate());
    existCourse.setRemark(reqDto.getRemark());
    existCourse.setUpdateBy(userId);
    existCourse.setIsShowSaleCourseCount(reqDto.getIsShowSaleCourseCount());
    existCourse.setIsPositionRequired(reqDto.getIsPositionRequired());
    existCourse.setUpdateTime(new Date());
    courseMapper.updateByPrimaryKey(existCourse);

  }

  /**
   * Rejects the request when any of the given courses already has a CgroupCourse row, which keeps
   * each course in at most one group. An empty list still runs the query, with an empty id set.
   */
  private void validateExistCgroup(Long bizId, List<Course> reqRelatedCourseList) {
    List<CgroupCourse> cgroupCourseList = cgroupCourseMapper.queryListByCourseIds(bizId,
        reqRelatedCourseList.stream().map(Course::getId).collect(Collectors.toSet()));
    if (CollectionUtils.isNotEmpty(cgroupCourseList)) {
      throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新增课程存在其它分组，不能关联此课程");
    }
  }

  /**
   * Refuses to delete a course that any order references. Otherwise it removes the course through
   * the mapper and drops its Cgroup link in the same transaction. The Cgroup row and the links of
   * other members are left as they are.
   */
  @Override
  @Transactional
  public void del(CourseDelReqDto reqDto) {
    log.info("del: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("del: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
    reqDto.validate();

    String courseCode = reqDto.getCourseCode();
    Course existCourse = courseMapper.queryByCorpAndCode(corpId, courseCode);
    if (existCourse == null) {
      log.info("del: 课程不存在，corpId:{}, courseCode:{}", corpId, courseCode);
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "课程不存在");
    }
    Long existCourseId = existCourse.getId();
    // The reference check runs before any write, so a referenced course leaves the database
    // unchanged.
    boolean isUsed = isCourseUsedByOrder(corpId, existCourseId);
    if (isUsed) {
      log.info("del: 课程已被引用，corpId:{}, courseCode:{}", corpId, courseCode);
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "课程已被引用，无法被删除");
    }
    courseMapper.del(corpId, userId, courseCode);
    cgroupCourseMapper.delByCourseId(bizId, existCourse.getId());
  }

  /**
   * Sets the status and offline reason exactly as the request gives them. There is no permission
   * check, no order-reference check and no transaction. The offline reason is overwritten even
   * when the status is set to online.
   */
  @Override
  public void modStatus(CourseStatusReqDto reqDto) {
    log.info("modStatus: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("modStatus: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
    reqDto.validate();

    String courseCode = reqDto.getCourseCode();
    Course existCourse = courseMapper.queryByCorpAndCode(corpId, courseCode);
    if (existCourse == null) {
      log.info("modStatus: 课程不存在，corpId:{}, courseCode:{}", corpId, courseCode);
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "课程不存在");
    }

    existCourse.setStatus(reqDto.getStatus());
    existCourse.setOfflineReason(reqDto.getOfflineReason());
    existCourse.setUpdateBy(userId);
    existCourse.setUpdateTime(new Date());
    courseMapper.updateByPrimaryKey(existCourse);
  }

  /**
   * Loads a course of the current corporation by code and passes it to buildDetailDto. An unknown
   * code is a PARAM_ERROR.
   */
  @Override
  public CourseDetailRespDto detail(CourseDetailReqDto reqDto) {
    log.info("detail: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("detail: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
    reqDto.validate();

    String courseCode = reqDto.getCourseCode();
    Course existCourse = courseMapper.queryByCorpAndCode(corpId, courseCode);
    if (existCourse == null) {
      log.info("detail: 课程不存在，corpId:{}, courseCode:{}", corpId, courseCode);
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "课程不存在");
    }

    return buildDetailDto(existCourse, currentUserInfo);
  }

  /**
   * Takes a course offline by id without any user context, so updateBy is not changed. A null id,
   * a missing course, a null status or any status other than ONLINE returns without writing, so a
   * repeated call writes nothing.
   */
  @Override
  public void offlineCourse(Long courseId) {
    if (courseId == null) {
      return;
    }
    Course course = courseMapper.selectByPrimaryKey(courseId);
    if (course == null || course.getStatus() == null || !course.getStatus()
        .equals(SaleStatusEnum.ONLINE.getValue())) {
      return;
    }
    course.setStatus(SaleStatusEnum.OFFLINE.getValue());
    course.setUpdateTime(new Date());
    courseMapper.updateByPrimaryKey(course);
  }

  /**
   * Bulk counterpart of offlineCourse, scoped to the current user's corporation. Only the given
   * courses that are currently online reach the update, and the current user is recorded as
   * updater.
   */
  @Override
  public void offlineCourseList(Collection<Long> courseIds) {
    if (CollectionUtils.isEmpty(courseIds)) {
      return;
    }
    // Uses LoginUtils directly instead of baseValidate. With no logged-in user, the next line
    // throws NullPointerException instead of the checked message.
    CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
    String corpId = userInfo.getCorpId();
    Long userId = userInfo.getId();
    List<Course> onLineCourseList = courseMapper.queryOnlineListByCorpAndIds(corpId, courseIds);
    if (CollectionUtils.isNotEmpty(onLineCourseList)) {
      courseMapper.offlineCourseByIds(userId, onLineCourseList);
    }
  }

  /**
   * Summarizes the given course codes for opening a class. It returns the number of orders across
   * all found courses and the number of subject units across their products.
   */
  @Override
  public CourseOpenClassRespDto queryOpenClass(CourseOpenClassReqDto reqDto) {
    log.info("queryOpenClassCondition: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("queryOpenClassCondition: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
    reqDto.validate();

    List<String> courseCodeList = reqDto.getCourseCodeList();
    List<Course> courseList = courseMapper.queryListByCorpAndCodes(corpId, courseCodeList);
    if (CollectionUtils.isEmpty(courseList)) {
      log.info("queryOpenClassCondition: 课程编码无法查询到课程, corpId:{}, courseCodeList:{}", corpId, courseCodeList);
      // Both counts stay unset in the returned DTO when no code matches a course.
      return new CourseOpenClassRespDto();
    }
    List<Long> courseIdList = courseList.stream().map(Course::getId).collect(Collectors.toList());
    // One total across all found courses, not a per-course breakdown.
    Integer courseOrderCount = orderCourseMapper.queryOrderCountByCourseIds(corpId, courseIdList);

    Set<Long> productIdList = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
    // Product ids are collected as a set, so courses sharing a product pass that id once.
    Integer courseSubjectUnitCount = productSubjectUnitMapper.queryUnitCountByProductIds(corpId, productIdList);

    CourseOpenClassRespDto respDto = new CourseOpenClassRespDto();
    respDto.setCourseOrderCount(courseOrderCount);
    respDto.setCourseSubjectUnitCount(courseSubjectUnitCount);
    return respDto;
  }

  /**
   * Resolves course codes to products, then products to subject unit ids, and returns the subject
   * unit details from SubjectUnitService. If no course matches, the result is an empty list.
   */
  @Override
  public List<SubjectUnitDetailRespDto> querySubjectUnitList(CourseOpenClassReqDto reqDto) {
    log.info("queryCourseSubjectUnit: reqDto:{}", reqDto);
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    log.info("queryCourseSubjectUnit: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
    reqDto.validate();

    List<String> courseCodeList = reqDto.getCourseCodeList();
    List<Course> courseList = courseMapper.queryListByCorpAndCodes(corpId, courseCodeList);
    if (CollectionUtils.isEmpty(courseList)) {
      log.info("queryCourseSubjectUnit: 无法查找到课程列表，corpId:{}, reqDto:{}", corpId, reqDto);
      return Collections.emptyList();
    }
    Set<Long> productIdList = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
    // The ids come back as a set, so a unit shared by several products is requested once.
    Set<Long> subjectUnitIdList = productSubjectUnitMapper.queryUnitIdByProductIds(corpId, productIdList);
    return subjectUnitService.detailByIds(subjectUnitIdList);
  }

  /**
   * Returns the list-style view of one course by id. Passing 0 as controlSaleCount makes buildList
   * include admission counts and never hide order counts.
   */
  @Override
  public CourseListRespDto getCourseInfo(Long id) {
    CurrentUserInfo currentUserInfo = baseValidate();
    String corpId = currentUserInfo.getCorpId();
    CourseQueryResult courseQueryResult = courseMapper.selectById(corpId, id);
    // Shiro's Assert.notNull throws IllegalArgumentException with this message when the id is not
    // found in the current corporation.
    Assert.notNull(courseQueryResult, "课程未找到");
    return buildList(currentUserInfo, Collections.singletonList(courseQueryResult), 0).get(0);
  }

  /**
   * Sets the start and end dates on the given courses and copies the end date into their
   * order-course rows. No transaction wraps the two updates in this method.
   */
  @Override
  public void modCourseDate(Collection<Long> courseIds, Date startDate, Date endDate) {
    if (CollectionUtils.isEmpty(courseIds)) {
      return;
    }
    CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
    String corpId = userInfo.getCorpId();
    Long userId = userInfo.getId();
    log.info("modCourseDate: corpId:{}, courseIds:{}, startDate:{}, endDate:{}", corpId, courseIds, startDate, endDate);
    courseMapper.batchUpdateCourseDate(corpId, courseIds, userId, startDate, endDate);
    orderCourseMapper.updateCourseEndDateByCorpIdAndCourseIds(endDate, corpId, courseIds);
  }

  /**
   * Runs without reading a logged-in user. It validates the request using the configured token,
   * then takes offline, per corporation id, the online courses whose end time has passed.
   */
  @Override
  public void offlineCourseByOverCourseEndTime(OfflineCourseByOverCourseEndTimeReqDto reqDto) {
    log.info("offlineCourseByOverCourseEndTime: {}", reqDto);
    reqDto.setPermissionToken(permissionToken);
    reqDto.validateParams();
    Set<String> corpIds = reqDto.getCorpIds();
    if (CollectionUtils.isEmpty(corpIds)) {
      return;
    }
    for (String corpId : corpIds) {
      // The count query lets a corporation with nothing to take offline skip the update statement.
      Integer count = courseMapper.queryCountByOnLineAndOverCourseEndTime(corpId);
      if (count > 0) {
        courseMapper.offlineOverCourseEndTimeCourse(corpId);
      }
    }
  }

  /**
   * Counts sold seats per requested course. A course in a Cgroup is credited with the orders of
   * every course in that group. Each member's base count is valid orders plus protocol-refund
   * orders minus exam-failed orders, and the exam-failed deduction is dropped for members whose
   * isPositionRequired is 0. Courses whose group requires full pay, and then courses whose group
   * requires front money, have their totals recomputed from those order types. The front-money
   * pass runs last and overwrites any earlier value.
   */
  @Override
  public Map<Long, Integer> queryOrderCountByCourseIds(Long bizId, Set<Long> courseIds) {
    if (CollectionUtils.isEmpty(courseIds)) {
      return new HashMap<>();
    }
    // bizId is resolved to its corpId because the order, course and product mappers are keyed by
    // corporation, while the group mappers use bizId.
    String corpId = scrmBizService.getById(bizId).getCorpId();
    log.info("queryOrderCountByCourseIds req:{}", courseIds);
    // 查询课程组所有课程
    Set<Long> relatedCourseIds = Sets.newHashSet();
    // Each requested id maps to its group's member set, or to a set holding only itself, so every
    // requested id has an entry.
    Map<Long, Set<Long>> courseId2RelatedCourseSetMap = queryRelatedCourseByCourseIds(bizId, courseIds);
    log.info("query related map courseId2RelatedCourseSetMap: {}", courseId2RelatedCourseSetMap);

    // relatedCourseIds becomes the union of these sets. Every order query below uses this id set.
    courseIds.forEach(item -> {
      relatedCourseIds.addAll(courseId2RelatedCourseSetMap.get(item));
    });
    List<Course> courseList = courseMapper.selectByIds(corpId, relatedCourseIds);
    // isPositionRequired per course id. Collectors.toMap throws NullPointerException if any course
    // has a null isPositionRequired.
    Map<Long, Integer> courseId2IsRequiredPositionMap = courseList.stream().collect(Collectors.toMap(Course::getId, Course::getIsPositionRequired));
    // Each order-count map is keyed by course id and queried once for the whole related set.
    // Missing keys count as 0 through getOrDefault.
    Map<Long, Integer> validOrderCourseId2OrderCountMap = orderCourseMapper.queryValidOrderCountByCourseIds(corpId, relatedCourseIds);
    log.info("validOrderCourseId2OrderCountMap: {}", validOrderCourseId2OrderCountMap);
    Map<Long, Integer> protocolRefundCourseId2OrderCountMap = orderCourseMapper.queryProtocolRefundOrderCountByCourseIds(corpId, relatedCourseIds);
    log.info("protocolRefundCourseId2OrderCountMap{}", protocolRefundCourseId2OrderCountMap);
    Map<Long, Integer> courseId2MexamFailedOrderCountMap = orderCourseMapper.queryMexamFailedOrderCountByCourseIds(corpId, relatedCourseIds);
    log.info("exam failed order count courseIds: {} , result: {}", courseIds, courseId2MexamFailedOrderCountMap);
    Map<Long, Integer> result = new HashMap<>();
    // 先按有效订单统计所有课程
    courseIds.forEach(courseId -> {
      // 有效订单数 + 退协议订单数 - 考试未通过订单数
      Set<Long> currentRelatedCourseSet = courseId2RelatedCourseSetMap.get(courseId);
      Integer count = 0;
      for (Long subCourseId : currentRelatedCourseSet) {
        Integer mExamFaildOrderCount = courseId2MexamFailedOrderCountMap.getOrDefault(subCourseId, 0);
        // 如果不需要职位录取，不扣除考试未通过的订单
        if (courseId2IsRequiredPositionMap.get(subCourseId) != null
            && courseId2IsRequiredPositionMap.get(subCourseId).equals(0)) {
          mExamFaildOrderCount = 0;
        }
        // Example: A is grouped with B. A has 3 valid orders and 1 protocol-refund order; B has 2
        // valid orders and 1 exam-failed order. If B requires a position, A's count is 3+1+2-1 =
        // 5. If B's isPositionRequired is 0, the count is 6. A count can go below zero when
        // failures exceed the other orders.
        count += validOrderCourseId2OrderCountMap.getOrDefault(subCourseId, 0)
            + protocolRefundCourseId2OrderCountMap.getOrDefault(subCourseId, 0)
            - mExamFaildOrderCount;
      }
      result.put(courseId, count);
    });
    log.info("queryOrderCountByCourseIds result :{}", result);
    // 统计需要全款的卖出数量
    Set<Long> requiredFullPayCourseIds = cgroupCourseMapper.filterCourseIdsIsFullPayRequiredByCourseIds(bizId, courseIds);
    Set<Long> requiredFrontMoneyCourseIds = cgroupCourseMapper.filterCourseIdsFrontMoneyRequiredByCourseIds(bizId, courseIds);
    log.info("requiredFullPayCourseIds: {}", requiredFullPayCourseIds);
    if (CollectionUtils.isNotEmpty(requiredFullPayCourseIds)) {
      // 考试未通过的全款、定金订单数
      Map<Long, Integer> courseId2MexamFailedFullPaidOrderCountMap = orderCourseMapper.queryMexamFailedFullPaidOrderCountByCourseIds(corpId, relatedCourseIds);
      Map<Long, Integer> courseId2MexamFailedDownPaidOrderCountMap = orderCourseMapper.queryMexamFailedDownPaidOrderCountByCourseIds(corpId, relatedCourseIds);
      log.info("courseId2MexamFailedFullPaidOrderCountMap: {}, courseId2MexamFailedDownPaidOrderCountMap: {}",
          courseId2MexamFailedFullPaidOrderCountMap, courseId2MexamFailedDownPaidOrderCountMap);
      // 获取所有需要全款的课程
      Set<Long> relatedRequiredFullPayCourseIds = Sets.newHashSet();
      // Union of the members of full-pay groups. It limits the down-paid and full-pay order
      // queries below.
      requiredFullPayCourseIds.forEach(item -> {
        relatedRequiredFullPayCourseIds.addAll(courseId2RelatedCourseSetMap.get(item));
      });
      // 获取课程对应的产品
      Set<Long> productIds = courseList.stream().map(Course::getProductId).collect(Collectors.toSet());
      // Products for every related course are loaded once, so the protocol code can be checked per
      // member.
      List<Product> productList = productMapper.selectByIds(corpId, productIds);
      Map<Long, Course> courseId2CourseMap = courseList.stream().collect(Collectors.toMap(Course::getId, Function.identity()));
      Map<Long, Product> productId2ProductMap = productList.stream().collect(Collectors.toMap(Product::getId, Function.identity()));

      Map<Long, Integer> courseId2DownPaidOrderCountMap = orderCourseMapper.queryDownPaidOrderCountByCourseIds(corpId, relatedRequiredFullPayCourseIds);
      Map<Long, Integer> courseId2FullPayOrderCountMap = orderCourseMapper.queryFullPayOrderCountByCourseIds(corpId, relatedRequiredFullPayCourseIds);
      log.info("courseId2DownPaidOrderCountMap: {}, courseId2FullPayOrderCountMap: {}", courseId2DownPaidOrderCountMap, courseId2FullPayOrderCountMap);
      // 根据定金和全款信息，统计订单数
      for (Long courseId : requiredFullPayCourseIds) {
        Set<Long> currentRequiredFullPayRelatedCourseSet = courseId2RelatedCourseSetMap.get(courseId);
        Integer count = 0;
        for (Long subCourseId : currentRequiredFullPayRelatedCourseSet) {
          Course course = courseId2CourseMap.get(subCourseId);
          // A member missing from courseList adds nothing to the total.
          if (course == null){
            continue;
          }
          // 如果不需要职位录取，不扣除考试未通过的订单
          Integer mExamFaildOrderCount = courseId2MexamFailedOrderCountMap.getOrDefault(subCourseId, 0);
          if (courseId2IsRequiredPositionMap.get(subCourseId) != null
              && courseId2IsRequiredPositionMap.get(subCourseId).equals(0)) {
            mExamFaildOrderCount = 0;
          }
          Product product = productId2ProductMap.get(course.getProductId());
          // Example for a member whose protocol code is in the set: 4 down-paid orders and 1
          // exam-failed down-paid order add 3. This branch has no protocol-refund term and no
          // isPositionRequired check. Any other member adds full-pay orders plus protocol refunds
          // minus exam failures, for example 5 + 1 - 2 = 4.
          if (MXJHB_PROTOCOL_CODES.contains(product.getProtocolCode())) {
            // 特定协议的课程按定金订单统计
            count += courseId2DownPaidOrderCountMap.getOrDefault(subCourseId, 0)
                - courseId2MexamFailedDownPaidOrderCountMap.getOrDefault(subCourseId, 0);
          } else {
            // 其余按全款订单统计
            count += courseId2FullPayOrderCountMap.getOrDefault(subCourseId, 0)
                + protocolRefundCourseId2OrderCountMap.getOrDefault(subCourseId, 0)
                - mExamFaildOrderCount;
          }
        }
        result.put(courseId, count);
      }
      log.info("adjust full required queryOrderCountByCourseIds: {}", result);
    }
    // 需要前置金的课程，按前置金订单统计
    if (CollectionUtils.isNotEmpty(requiredFrontMoneyCourseIds)) {
      // Runs after the full-pay pass, so a course whose group requires both ends with the
      // front-money count.
      Map<Long, Integer> courseId2MexamFailedFrontMoneyOrderCountMap = orderCourseMapper.queryMexamFailedFrontMoneyOrderCountByCourseIds(corpId, relatedCourseIds);
      log.info("courseId2MexamFailedFrontMoneyOrderCountMap: {}", courseId2MexamFailedFrontMoneyOrderCountMap);
      // 获取所有需要前置金的课程
      Set<Long> relatedFrontMoneyCourseIds = Sets.newHashSet();
      requiredFrontMoneyCourseIds.forEach(item -> {
        relatedFrontMoneyCourseIds.addAll(courseId2RelatedCourseSetMap.get(item));
      });
      // Front-money order counts are queried only for members of groups that require front money.
      Map<Long, Integer> courseId2FrontMoneyOrderCountMap = orderCourseMapper.queryFrontMoneyOrderCountByCourseIds(corpId, relatedFrontMoneyCourseIds);
      log.info("query course list courseId2FrontMoneyOrderCountMap: {}", courseId2FrontMoneyOrderCountMap);
      for (Long courseId : requiredFrontMoneyCourseIds) {
        Set<Long> currentRequiredFrontMoneyRelatedCourseSet = courseId2RelatedCourseSetMap.get(courseId);
        Integer count = 0;
        for (Long subCourseId : currentRequiredFrontMoneyRelatedCourseSet) {
          // 如果不需要职位录取，不扣除考试未通过的订单
          Integer mExamFaildOrderCount = courseId2MexamFailedOrderCountMap.getOrDefault(subCourseId, 0);
          if (courseId2IsRequiredPositionMap.get(subCourseId) != null
              && courseId2IsRequiredPositionMap.get(subCourseId).equals(0)) {
            mExamFaildOrderCount = 0;
          }
          // Same formula as the base count, with front-money orders in place of valid orders. For
          // example, 6 front-money orders, 0 refunds and 2 exam failures with a position required
          // give 4.
          count += courseId2FrontMoneyOrderCountMap.getOrDefault(subCourseId, 0)
              + protocolRefundCourseId2OrderCountMap.getOrDefault(subCourseId, 0)
              - mExamFaildOrderCount;
        }
        result.put(courseId, count);
      }
      log.info("adjust front money required queryOrderCountByCourseIds: {}", result);
    }
    return result;
  }

  /**
   * Maps every requested course id to the ids of all courses in its Cgroup, itself included, or to
   * a one-element set of itself when it has no group. An empty input returns an empty map without
   * any query.
   */
  @Override
  public Map<Long, Set<Long>> queryRelatedCourseByCourseIds(Long bizId, Set<Long> courseIds) {
    if (CollectionUtils.isEmpty(courseIds)) {
      return new HashMap<>();
    }
    List<CgroupCourse> cgroupCourseList = cgroupCourseMapper.queryListByCourseIds(bizId, courseIds);

    Set<Long> cgroupIds = cgroupCourseList.stream().map(CgroupCourse::getCgroupId).collect(Collectors.toSet());
    // Second query: all link rows of the groups found for the requested courses, grouped into
    // member sets per group.
    List<CgroupCourse> relatedCgroupCourseList = cgroupCourseMapper.queryListByCgroupIds(bizId, cgroupIds);
    Map<Long, Set<Long>> cgroupId2CourseSetMap = relatedCgroupCourseList.stream()
        .collect(Collectors.groupingBy(CgroupCourse::getCgroupId, Collectors.mapping(CgroupCourse::getCourseId, Collectors.toSet())));
    // Relies on each course being linked to at most one group. Collectors.toMap throws
    // IllegalStateException when a course id appears in two link rows.
    Map<Long, Long> courseId2CgroupIdMap = cgroupCourseList.stream().collect(Collectors.toMap(CgroupCourse::getCourseId, CgroupCourse::getCgroupId));
    Map<Long, Set<Long>> result = new HashMap<>();
    courseIds.forEach(item -> {
      Long cgroupId = courseId2CgroupIdMap.get(item);
      if (cgroupId != null) {
        result.put(item, cgroupId2CourseSetMap.get(cgroupId));
      } else {
        // An ungrouped course counts only its own orders in queryOrderCountByCourseIds.
        result.put(item, Sets.newHashSet(item));
      }
    });
    return result;
  }

  /**
   * Sets the same status on all given codes in the current corporation with one mapper call. The
   * request is validated before the login check, so a bad request fails first.
   */
  @Override
  public void batchUpdateStatus(BatchUpdateStatusReqDto reqDto) {
    reqDto.validate();
    CurrentUserInfo currentUserInfo = baseValidate();
    log.info("batch update course courseCodes: {}, status: {}, user: {}", reqDto.getCourseCodes(), reqDto.getStatus(),
        currentUserInfo.getId());
    courseMapper.batchUpdateStatus(currentUserInfo.getCorpId(), reqDto.getCourseCodes(), reqDto.getStatus(), currentUserInfo.getId());
  }

  /**
   * Applies one start date and one end date to all given codes in one call. An end date equal to
   * the start date is accepted; only an earlier one is rejected.
   */
  @Override
  public void batchMod(CourseBatchModReqDto reqDto) {
    reqDto.validate();
    CurrentUserInfo currentUserInfo = baseValidate();
    if (reqDto.getEndDate().before(reqDto.getStartDate())) {
      throw new BusinessException(CommonErrorCode.PARAM_ERROR, "开结课时间不正确");
    }
    log.info("batch mod course courseCodes: {}, user: {}", reqDto.getCourseCodes(), currentUserInfo.getId());
    courseMapper.batchMod(currentUserInfo.getCorpId(), reqDto.getCourseCodes(), currentUserInfo.getId(),
        reqDto.getStartDate(), reqDto.getEndDate());
  }

  /**
   * Returns every course that shares a Cgroup with the course named in the request, including that
   * course. An unknown code or a course without a group gives an empty list, never null.
   */
  @Override
  public List<Course> queryRelateListByCourseCode(CourseDetailReqDto reqDto) {
    reqDto.validate();
    CurrentUserInfo currentUserInfo = baseValidate();
    String corpId = currentUserInfo.getCorpId();
    Long bizId = currentUserInfo.getBizId();
    List<Course> result = Lists.newArrayList();

    // The code set has one element, and only the first returned course is used.
    List<Course> courseList = courseMapper.queryListByCorpAndCodes(corpId, Sets.newHashSet(reqDto.getCourseCode()));
    if (CollectionUtils.isNotEmpty(courseList)) {
      Course course = courseList.get(0);
      Long cgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, course.getId());
      if (cgroupId != null) {
        List<CgroupCourse> cgroupCourses = cgroupCourseMapper.queryListByCgroupIds(bizId, Sets.newHashSet(cgroupId));
        Set<Long> courseIds = cgroupCourses.stream().map(CgroupCourse::getCourseId).collect(Collectors.toSet());
        result = courseMapper.selectByIds(corpId, courseIds);
      }
    }
    return result;
  }

  /**
   * Two-step lookup: codes to ids, then ids to full entities, both scoped to the current
   * corporation. Codes that match nothing drop out.
   */
  @Override
  public List<Course> getCourseListByCourseCodes(BatchCourseCodeReqDto reqDto) {
    reqDto.validate();
    CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
    Set<Long> courseIds = courseMapper.queryIdsByCorpAndCodes(currentUserInfo.getCorpId(), reqDto.getCourseCodes());
    return courseMapper.selectByIds(currentUserInfo.getCorpId(), courseIds);
  }

  /**
   * Copies existing courses with new codes, the request's start and end dates, and a name per
   * course taken from the request. The current user is recorded as creator. When maxSaleCount is
   * set, all copies share one new Cgroup, and the source courses' groups are not carried over.
   */
  @Transactional
  @Override
  public void batchCopy(BatchCopyReqDto reqDto) {
    reqDto.validate();
    List<Course> courses = reqDto.getCourses();
    // Keyed by code so each copy can take the name the request gave for its source. Duplicate
    // codes in the request make Collectors.toMap throw IllegalStateException.
    Map<String, Course> courseCode2CourseMap = courses.stream().collect(Collectors.toMap(Course::getCourseCode, course -> course));
    CurrentUserInfo currentUserInfo = baseValidate();
    log.info("batch copy: reqDto:{}, user:{}", JSON.toJSONString(reqDto), currentUserInfo.getId());
    BatchCourseCodeReqDto batchCourseCodeReqDto = new BatchCourseCodeReqDto();
    Set<String> courseCodes = courses.stream().map(Course::getCourseCode).collect(Collectors.toSet());
    batchCourseCodeReqDto.setCourseCodes(courseCodes);
    // Sources are reloaded from the database, so only the code and name of each request course are
    // used.
    List<Course> existCourses = getCourseListByCourseCodes(batchCourseCodeReqDto);
    Set<Long> branchSchoolIds = existCourses.stream().map(Course::getBranchSchoolId).collect(Collectors.toSet());
    Map<Long, String> branchSchoolIdCodeMap = nodeService.getOrgCodeByIds(currentUserInfo.getBizId(), branchSchoolIds);
    Set<Long> prodctIds = existCourses.stream().map(Course::getProductId).collect(Collectors.toSet());
    List<Product> productList = productMapper.selectByIds(currentUserInfo.getCorpId(), prodctIds);
    Map<Long, String> productId2ProductCodeMap = productList.stream().collect(Collectors.toMap(Product::getId, Product::getProductCode));
    List<Course> insertCourses = Lists.newArrayList();
    for (int i = 0; i < existCourses.size(); i++) {
      Course course = existCourses.get(i);
      Course copyCourse = new Course();
      BeanUtils.copyProperties(course, copyCourse);
      // Clearing the id lets the insert create a new row. Every other property, including status
      // and product, is carried over by BeanUtils.copyProperties.
      copyCourse.setId(null);
      // 生成新的课程编码
      CourseNoReqDto courseNoReqDto = new CourseNoReqDto();
      courseNoReqDto.setBizId(course.getBizId());
      courseNoReqDto.setCorpId(course.getCorpId());
      courseNoReqDto.setProductCode(productId2ProductCodeMap.get(course.getProductId()));
      courseNoReqDto.setBranchSchoolCode(branchSchoolIdCodeMap.get(course.getBranchSchoolId()));
      // The course number is built from the source's bizId, corpId, product code and branch school
      // code, so a copy is numbered like a new course of the same product and school.
      String code = sequenceService.genCourseNo(courseNoReqDto);
      copyCourse.setCourseCode(code);
      copyCourse.setStartDate(reqDto.getStartDate());
      copyCourse.setEndDate(reqDto.getEndDate());
      copyCourse.setCourseName(courseCode2CourseMap.get(course.getCourseCode()).getCourseName());
      copyCourse.setCreateTime(new Date());
      copyCourse.setUpdateTime(new Date());
      copyCourse.setCreateBy(currentUserInfo.getId());
      copyCourse.setUpdateBy(currentUserInfo.getId());
      insertCourses.add(copyCourse);
    }
    // All copies go into the database in one batchInsert call, with no chunking.
    courseMapper.batchInsert(insertCourses);
    // 生成课程分组库存
    if (reqDto.getMaxSaleCount() != null) {
      Cgroup cgroup = generateCgroup(reqDto.getMaxSaleCount(), reqDto.getFrontMoney(), reqDto.getIsFullPayRequired());
      cgroupMapper.insert(cgroup);
      // 生成课程和课程分组关联数据
      cgroupCourseMapper.batchInsert(generateCgroupCourseByCourses(insertCourses, cgroup.getId()));
    }
  }

  /**
   * Shared entry check. Preconditions.checkArgument throws IllegalArgumentException with the given
   * message when there is no logged-in user, or the user lacks a bizId or corpId. Callers can then
   * rely on both ids being non-null.
   */
  private CurrentUserInfo baseValidate() {
    CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
    Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
    Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
    Preconditions.checkArgument(currentUserInfo.getCorpId() != null, "当前用户所属企业id不能为空");
    return currentUserInfo;
  }

  /**
   * Turns query rows into list DTOs. Names of business units, exam types, product types,
   * protocols, branch schools and teachers are looked up in bulk, by collecting codes or ids from
   * all rows first, so the number of queries does not grow with the row count. Order counts are
   * added, and so are group-wide sold counts when any course has a sales limit. With
   * controlSaleCount 0, it also counts the distinct students whose order matches a position
   * interview record.
   */
  private List<CourseListRespDto> buildList(CurrentUserInfo currentUserInfo,
      List<CourseQueryResult> courseQueryResultList, Integer controlSaleCount) {
    String corpId = currentUserInfo.getCorpId();
    Long bizId = currentUserInfo.getBizId();

    Set<String> bitUnitCodes = courseQueryResultList.stream().map(CourseQueryResult::getBizUnitCode)
        .collect(Collectors.toSet());
    Map<String, String> bizUnitCodeNameMap = bizUnitMapper.queryCodeAndName(corpId, bitUnitCodes);

    Set<String> examTypeCodes = courseQueryResultList.stream().map(CourseQueryResult::getExamTypeCode)
        .collect(Collectors.toSet());
    Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);

    Set<String> productTypeCodes = courseQueryResultList.stream().map(CourseQueryResult::getProductTypeCode)
        .collect(Collectors.toSet());
    Map<String, String> productTypeCodeNameMap = productTypeMapper.queryCodeAndName(corpId, productTypeCodes);

    // 获取产品编码和产品的映射
    Set<String> productCodes = courseQueryResultList.stream().map(CourseQueryResult::getProductCode)
        .collect(Collectors.toSet());
    List<Product> products = productMapper.selectListByCode(corpId, productCodes);
    // Collectors.toMap throws IllegalStateException if two products share a code.
    Map<String, Product> productCode2Product = products.stream()
        .collect(Collectors.toMap(Product::getProductCode, Function.identity()));
    Map<String, String> protocolCodeNameMap = protocolMapper.getCodeNameMap();

    Set<Long> branchSchoolIds = courseQueryResultList.stream()
        .map(CourseQueryResult::getBranchSchoolId).collect(Collectors.toSet());
    Map<Long, String> branchSchoolIdNameMap = nodeService.getNameByIds(bizId, branchSchoolIds);

    Set<Long> userIds = Sets.newHashSet();
    userIds.addAll(courseQueryResultList.stream().map(CourseQueryResult::getTeacherId).collect(Collectors.toSet()));
    Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, userIds);

    // 补充每个课程的下定单量，各状态订单量，下单总量
    Set<Long> courseIdList = courseQueryResultList.stream().map(CourseQueryResult::getCourseId).collect(Collectors.toSet());
    // Three order counts per course. A course absent from a map is shown with 0 below.
    Map<Long, Integer> needPayOrderMap = orderCourseMapper.queryNeedPayOrderByCourses(corpId, courseIdList);
    Map<Long, Integer> paidOrderMap = orderCourseMapper.queryPaidOrderByCourses(corpId, courseIdList);
    Map<Long, Integer> totalOrderMap = orderCourseMapper.queryTotalOrderByCourses(corpId, courseIdList);

    // 查询库存相关信息, 获取已有库存相关数据
    Map<Long, Integer> courseId2MaxSaleCount = cgroupCourseMapper.queryCourseMaxSaleCountByCourseId(bizId, courseIdList);
    Map<Long, Integer> course2orderCount = new HashMap<>();
    // queryOrderCountByCourseIds runs only when at least one listed course has a max sale count,
    // because sold counts feed only the stock fields.
    if (MapUtils.isNotEmpty(courseId2MaxSaleCount)) {
      course2orderCount = queryOrderCountByCourseIds(bizId, courseIdList);
    }

    // The admission lookups start empty so the per-row code can read them even when
    // controlSaleCount is 1.
    Map<Long, Set<Long>> courseId2OrderIdsMap = new HashMap<>();
    Map<Long, Long> orderId2StudentIdMap = new HashMap<>();
    Map<Long, Long> orderId2PositionIdMap = new HashMap<>();
    Map<Long, String> orderId2ExamPeriodMap = new HashMap<>();
    Map<Long, String> studentId2NameMap = new HashMap<>();
    Map<Long, String> positionId2RecruitCodeMap = new HashMap<>();
    Map<String, PositionInterview> studentName2PositionInterviewMap = Maps.newHashMap();
    // 不控制销售时，查询录取相关信息
    if (controlSaleCount.equals(0)) {
      List<OrderCourse> orderCourseList = orderCourseMapper.queryByCourseIds(courseIdList);
      // 根据positionId去查询这些信息
      List<Long> positionIds = orderCourseList.stream().map(OrderCourse::getPositionId).filter(positionId -> positionId != 0).collect(Collectors.toList());
      // An order may appear in several order-course rows; the position id of the first row is
      // kept.
      orderId2PositionIdMap = orderCourseList.stream().collect(Collectors.toMap(OrderCourse::getOrderId, OrderCourse::getPositionId, (v1, v2) -> v1));
      // Orders and students are found through the non-zero position ids. Each DTO's period later
      // becomes part of the interview key.
      List<OrderIdStudentIdDto> orderIdsStudentIds = orderCourseMapper.queryOrderIdsAndStudentIdsByPositionIds(corpId, positionIds);
      // Collectors.toMap has no merge function here, so it throws IllegalStateException if the
      // query returns the same order id twice.
      orderId2StudentIdMap = orderIdsStudentIds.stream()
          .collect(Collectors.toMap(OrderIdStudentIdDto::getOrderId, OrderIdStudentIdDto::getStudentId));
      List<String> examPeriods = orderIdsStudentIds.stream().map(OrderIdStudentIdDto::getPeriod).collect(Collectors.toList());
      List<Long> studentIds = orderIdsStudentIds.stream().map(OrderIdStudentIdDto::getStudentId).collect(Collectors.toList());
      orderId2ExamPeriodMap = orderIdsStudentIds.stream().collect(Collectors.toMap(OrderIdStudentIdDto::getOrderId, OrderIdStudentIdDto::getPeriod));
      // Order ids grouped per course, used for each row's interview count.
      courseId2OrderIdsMap = orderCourseList.stream()
          .collect(Collectors.groupingBy(OrderCourse::getCourseId, Collectors.mapping(OrderCourse::getOrderId, Collectors.toSet())));
      List<Student> studentList = studentMapper.selectByIds(studentIds);
      List<String> studentNames = studentList.stream().map(Student::getStudentName).collect(Collectors.toList());
      // On a duplicate student id, the first name is kept.
      studentId2NameMap = studentList.stream()
          .collect(Collectors.toMap(Student::getId, Student::getStudentName, (studentName1, studentName2) -> studentName1));
      List<Position> positionList = positionMapper.selectByIds(positionIds);
      List<String> recruitCodes = positionList.stream().map(Position::getRecruitCode).collect(Collectors.toList());
      positionId2RecruitCodeMap = positionList.stream().collect(Collectors.toMap(Position::getId, Position::getRecruitCode));
      // The query receives candidate names, recruit codes and exam periods as separate lists. The
      // composite key built below ties a record to one order.
      List<PositionInterview> positionInterviewList = positionInterviewMapper
          .queryListByStudentNamesAndRecruitCodes(corpId, studentNames, recruitCodes, examPeriods);
      if (CollectionUtils.isNotEmpty(positionInterviewList)) {
        // The key is candidate name, exam period and recruit code (an empty string when null),
        // joined with no separators. A later duplicate key replaces the earlier record.
        studentName2PositionInterviewMap = positionInterviewList.stream()
            .collect(Collectors.toMap(positionInterview -> positionInterview.getCandidateName() + positionInterview.getExamPeriod()
                    + Optional.ofNullable(positionInterview.getRecruitCode()).orElse(""),
                Function.identity(), (k1, k2) -> k2));
      }
    }
    List<CourseListRespDto> respDtos = Lists.newArrayList();
    for (CourseQueryResult result : courseQueryResultList) {
      CourseListRespDto respDto = new CourseListRespDto();
      BeanUtils.copyProperties(result, respDto);
      respDto.setStatusDesc(SaleStatusEnum.get(result.getStatus()).getDesc());
      respDto.setBizUnitName(bizUnitCodeNameMap.get(result.getBizUnitCode()));
      respDto.setExamTypeName(examTypeCodeNameMap.get(result.getExamTypeCode()));
      respDto.setProductTypeName(productTypeCodeNameMap.get(result.getProductTypeCode()));
      respDto.setProtocolName(protocolCodeNameMap.get(result.getProtocolCode()));
      respDto.setIsStay(result.getIsStay());
      // 填充分校名称
      respDto.setBranchSchoolName(branchSchoolIdNameMap.get(result.getBranchSchoolId()));
      respDto.setTeacherName(teacherIdNameMap.get(result.getTeacherId()));
      respDto.setNeedPayOrderCount(Optional.ofNullable(needPayOrderMap.get(result.getCourseId())).orElse(0));
      respDto.setPaidOrderCount(Optional.ofNullable(paidOrderMap.get(result.getCourseId())).orElse(0));
      respDto.setTotalOrderCount(Optional.ofNullable(totalOrderMap.get(result.getCourseId())).orElse(0));
      // 填充考试期次
      if (productCode2Product.get(result.getProductCode()) != null) {
        respDto.setExamPeriod(productCode2Product.get(result.getProductCode()).getExamPeriod());
      }
      // 获取相应的库存，如果设置了就计算，没有设置就不计算
      Integer maxSaleCount = courseId2MaxSaleCount.get(result.getCourseId());
      if (maxSaleCount != null) {
        // maxSaleCount is reassigned to the remaining stock here, and the checks below read that
        // remainder. Example: a limit of 20 with 12 sold gives realCanSaleCount 8. With 23 sold,
        // the remainder is -3 and is shown as 0.
        maxSaleCount = maxSaleCount - course2orderCount.getOrDefault(result.getCourseId(), NumberUtils.INTEGER_ZERO);
        respDto.setRealCanSaleCount(maxSaleCount > 0 ? maxSaleCount : NumberUtils.INTEGER_ZERO);
      }

      // 如果不显示销售数量且控制销售，就设置销售为null
      if (result.getIsShowSaleCourseCount().equals(0) && controlSaleCount.equals(1)) {
        // When sale control is on and the course hides its counts, the three order counts are
        // cleared, and canSaleCount and holderCount are never set.
        respDto.setNeedPayOrderCount(null);
        respDto.setTotalOrderCount(null);
        respDto.setPaidOrderCount(null);
      } else {
        // 如果设置了库存，可以将真实库存-5后设置为可卖，已卖为已统计的订单数，没设置就不设置
        if (maxSaleCount != null) {
          // canSaleCount keeps a margin of 5 below the remainder. A remainder of 8 shows 3, and
          // any remainder of 5 or less shows 0. holderCount is the raw sold count, which is null
          // when no count was computed for the course.
          respDto.setCanSaleCount(maxSaleCount > 5 ? (maxSaleCount - 5) : NumberUtils.INTEGER_ZERO);
          respDto.setHolderCount(course2orderCount.get(result.getCourseId()));
        }
      }
      // 当且仅当不控制销售的时候，才填充录取相关数据
      if (controlSaleCount.equals(0)) {
        // 需要根据订单号查询下对应的职位信息，获取报名期次和学员信息，查找对应的考试期次
        Set<Long> orderIds = courseId2OrderIdsMap.get(result.getCourseId());
        // Counts students, not orders. Each student is checked once, using the first of their
        // orders in set iteration order, and each match adds one.
        Integer enterInterviewSuccessCount = 0;
        // 需要学生去重
        Set interviewSuccessStuduentSet = Sets.newHashSet();

        if (CollectionUtils.isNotEmpty(orderIds)) {
          for (Long orderId : orderIds) {
            Long studentId = orderId2StudentIdMap.get(orderId);
            // Orders with no known student map to null, so together they are treated as a single
            // student.
            if (interviewSuccessStuduentSet.contains(studentId)) {
              continue;
            }
            interviewSuccessStuduentSet.add(studentId);
            Long positionId = orderId2PositionIdMap.get(orderId);
            String studentName = studentId2NameMap.get(studentId);
            String recruitCode = positionId2RecruitCodeMap.get(positionId);
            // Builds the same name, period and recruit-code key as the interview map. A missing
            // name or period is concatenated as the text null, so it only matches an identical
            // key.
            PositionInterview positionInterview = studentName2PositionInterviewMap.get(
                studentName + orderId2ExamPeriodMap.get(orderId) + Optional.ofNullable(recruitCode).orElse(""));
            if (positionInterview != null) {
              enterInterviewSuccessCount++;
            }
          }
        }
        respDto.setEnterInterviewSuccessCount(enterInterviewSuccessCount);
      }
      respDtos.add(respDto);
    }
    return respDtos;
  }

  /**
   * Builds the detail view. It copies the course fields and sets isUsed to 1 or 0 depending on
   * whether any order references the course. It adds the branch school, teacher and creator names.
   * When the course has a limit, it adds the Cgroup's front money and max sale count. It also adds
   * product info and the product's subject unit details.
   */
  private CourseDetailRespDto buildDetailDto(Course existCourse, CurrentUserInfo userInfo) {
    Long bizId = userInfo.getBizId();
    String corpId = userInfo.getCorpId();
    Long branchSchoolId = existCourse.getBranchSchoolId();
    Long teacherId = existCourse.getTeacherId();
    Long createBy = existCourse.getCreateBy();
    Long productId = existCourse.getProductId();
    Long courseId = existCourse.getId();

    CourseDetailRespDto respDto = new CourseDetailRespDto();
    BeanUtils.copyProperties(existCourse, respDto);
    boolean isUsedByOrder = isCourseUsedByOrder(corpId, courseId);
    Integer isUsed = isUsedByOrder ? NumberUtils.INTEGER_ONE : NumberUtils.INTEGER_ZERO;
    respDto.setIsUsed(isUsed);

    Map<Long, String> branchSchoolIdNameMap = nodeService.getNameByIds(bizId,
        Collections.singleton(branchSchoolId));
    Set<Long> userIds = Sets.newHashSet();
    Set<Long> teacherIds = Sets.newHashSet();
    teacherIds.add(teacherId);
    userIds.add(createBy);
    Map<Long, String> userIdNameMap = scrmUserService.getNameByIds(userIds);
    Map<Long, String> teacherIdNameMap = teacherMapper.getNameByIds(corpId, teacherIds);
    respDto.setBranchSchoolName(branchSchoolIdNameMap.get(branchSchoolId));
    respDto.setTeacherName(teacherIdNameMap.get(teacherId));
    respDto.setCreatorName(userIdNameMap.get(createBy));
    // 查询是否设置了库存
    Set<Long> targetcCourseIds = Sets.newHashSet(courseId);
    Map<Long, Integer> courseId2MaxSaleCount = cgroupCourseMapper.queryCourseMaxSaleCountByCourseId(bizId, targetcCourseIds);
    Set<Long> fullPayRequiredCourseIds = cgroupCourseMapper.filterCourseIdsIsFullPayRequiredByCourseIds(bizId, targetcCourseIds);
    // The stock fields stay unset for a course without a max sale count. isFullPayRequired is set
    // to 1 only when the full-pay filter returns the course; otherwise it keeps the value
    // copyProperties gave it.
    if (courseId2MaxSaleCount.get(existCourse.getId()) != null) {
      // 有之前设置有库存的，直接将库存数放进去
      Long cgroupId = cgroupCourseMapper.queryCgroupIdByCourseId(bizId, existCourse.getId());
      Cgroup cgroup = cgroupMapper.selectById(bizId, cgroupId);
      respDto.setFrontMoney(cgroup.getFrontMoney());
      respDto.setMaxSaleCount(courseId2MaxSaleCount.get(existCourse.getId()));
      if (CollectionUtils.isNotEmpty(fullPayRequiredCourseIds)) {
        respDto.setIsFullPayRequired(NumberUtils.INTEGER_ONE);
      }
    }

    // productService supplies the display DTO. The raw Product row is loaded only to decide
    // whether to look up subject units.
    ProductListRespDto productListRespDto = productService.getProductInfo(productId);
    respDto.setProductListRespDto(productListRespDto);
    Product product = productMapper.selectByPrimaryKey(productId);
    if (product != null) {
      Set<Long> subjectUnitIds = productSubjectUnitMapper
          .selectSubjectUnitIdsByCorpIdAndProductId(corpId, productId);
      if (CollectionUtils.isNotEmpty(subjectUnitIds)) {
        SubjectUnitDetailReqDto subjectUnitDetailReqDto = new SubjectUnitDetailReqDto();
        subjectUnitDetailReqDto.setSubjectUnitIds(subjectUnitIds);
        List<SubjectUnitDetailRespDto> subjectUnitDetailRespDto =
            subjectUnitService.detail(subjectUnitDetailReqDto);
        respDto.setSubjectUnitDetailRespDto(subjectUnitDetailRespDto);
      }
    }
    return respDto;
  }

  /**
   * Collects the stage ids of all subject units of the course's product. getCourseInfo turns the
   * id into a code, and querySubjectUnitList turns the code into units. Each call checks the login
   * again, and an id outside the corporation fails in getCourseInfo.
   */
  @Override
  public Set<Long> queryStageIdsByCourseId(Long courseId) {
    List<String> courseCodeList = new ArrayList<>();
    CourseListRespDto courseListRespDto = getCourseInfo(courseId);
    courseCodeList.add(courseListRespDto.getCourseCode());
    CourseOpenClassReqDto courseOpenClassReqDto = new CourseOpenClassReqDto();
    courseOpenClassReqDto.setCourseCodeList(courseCodeList);
    List<SubjectUnitDetailRespDto> subjectUnitDetailRespDtos = querySubjectUnitList(
        courseOpenClassReqDto);
    List<SubjectUnitStageDto> subjectUnitStageDtoList = new ArrayList<>();
    subjectUnitDetailRespDtos.forEach(
        subjectUnitDetailRespDto -> subjectUnitStageDtoList.addAll(
            subjectUnitDetailRespDto.getSubjectUnitStageDtoList()));
    // Stage ids repeated across units collapse into one entry of the set.
    Set<Long> stageIds = subjectUnitStageDtoList.stream()
        .map(stage -> stage.getSubjectUnitStageId()).collect(Collectors.toSet());
    return stageIds;
  }

  /**
   * Treats a blank corpId or a null id as unused without querying; otherwise the mapper decides.
   */
  private boolean isCourseUsedByOrder(String corpId, Long courseId) {
    if (StringUtils.isNotBlank(corpId) && courseId != null) {
      return orderCourseMapper.isCourseUsedByOrder(corpId, courseId);
    }
    return false;
  }

  /**
   * 根据课程生成课程分组关联数据
   */
  private List<CgroupCourse> generateCgroupCourseByCourses(List<Course> courseList, Long cgroupId) {
    // Builds the link rows in the given order, each stamped with the current user's bizId, corpId
    // and id and one shared timestamp. An empty course list gives an empty list. The rows are not
    // saved here.
    List<CgroupCourse> cgroupCourseList = new ArrayList<>();
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    Date now = new Date();
    for (Course course : courseList) {
      CgroupCourse cgroupCourse = new CgroupCourse();
      cgroupCourse.setBizId(bizId);
      cgroupCourse.setCorpId(corpId);
      cgroupCourse.setCgroupId(cgroupId);
      cgroupCourse.setCreateBy(userId);
      cgroupCourse.setUpdateBy(userId);
      cgroupCourse.setCreateTime(now);
      cgroupCourse.setUpdateTime(now);
      cgroupCourse.setCourseId(course.getId());
      cgroupCourseList.add(cgroupCourse);
    }
    return cgroupCourseList;
  }

  /**
   * 构造课程分组
   */
  private Cgroup generateCgroup(Integer maxSaleCount, Long frontMoney, Integer isFullPayRequired) {
    // Only builds the entity. Callers insert it and then read its id for the link rows. A null
    // frontMoney or isFullPayRequired is stored as 0.
    CurrentUserInfo currentUserInfo = baseValidate();
    Long bizId = currentUserInfo.getBizId();
    String corpId = currentUserInfo.getCorpId();
    Long userId = currentUserInfo.getId();
    Cgroup cgroup = new Cgroup();
    Date now = new Date();
    cgroup.setBizId(bizId);
    cgroup.setCorpId(corpId);
    cgroup.setCreateBy(userId);
    cgroup.setUpdateBy(userId);
    cgroup.setUpdateTime(now);
    cgroup.setCreateTime(now);
    cgroup.setMaxSaleCount(maxSaleCount);
    cgroup.setFrontMoney(Optional.ofNullable(frontMoney).orElse(NumberUtils.LONG_ZERO));
    cgroup.setIsFullPayRequired(Optional.ofNullable(isFullPayRequired).orElse(NumberUtils.INTEGER_ZERO));
    return cgroup;
  }
}
