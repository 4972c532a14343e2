/*
 * Serves class and student lookups for trade callers by turning class ids, class codes,
 * business-line ids and list filters into queries on the class, class-course-order and student
 * mappers. Most methods guard against empty input, run one mapper query and return its result. The
 * paged methods also query a total count and write it into the caller's PageDto, which then
 * travels back in the response. list and getClassIdSet first fill a missing corpId from the
 * business line, then validate and query classes by the same filters. getClassSimpleInfoByIds
 * joins classes to courses, products, organization nodes and exam types in memory, with one
 * batched lookup per step.
 */
package cn.mirevo.trade.sal.teaching.info.service.impl;

import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.course.entity.Course;
import cn.mirevo.trade.dal.course.mapper.CourseMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.teaching.dto.ClassQueryParam;
import cn.mirevo.trade.dal.teaching.dto.ClassStuRespDto;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassInfoMapper;
import cn.mirevo.trade.dto.ClassListReq;
import cn.mirevo.trade.dto.ClassListResp;
import cn.mirevo.trade.dto.ClassQueryReqDto;
import cn.mirevo.trade.dto.ClassSimpleInfoDto;
import cn.mirevo.trade.dto.StuIdsByClassIdsRespDto;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StuInfoResp;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.dto.TradeListResp;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassService;
import cn.mirevo.trade.service.TradeClassService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.service.NodeService;
import com.kuaike.scrm.common.service.ScrmBizService;
import com.kuaike.scrm.common.service.dto.resp.BizSimpleDto;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state of its own beyond the injected collaborators, so each call depends only
 * on its arguments and what the mappers and services return.
 */
@Service
public class TradeClassServiceImpl implements TradeClassService {

    private static final Logger log = LoggerFactory.getLogger(TradeClassServiceImpl.class);

    @Autowired
    private ClassInfoMapper classInfoMapper;

    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;

    /**
     * Turns the raw ClassInfo rows of list() into response rows, given the bizId and the resolved
     * corpId.
     */
    @Autowired
    private ClassService classService;

    @Autowired
    private StudentMapper studentMapper;
    /**
     * Maps organization node ids to names; getClassSimpleInfoByIds calls it twice, once for
     * province office nodes and once for branch schools.
     */
    @Autowired
    private NodeService nodeService;
    /**
     * Resolves a bizId to a BizSimpleDto whose corpId the class queries filter on.
     */
    @Autowired
    private ScrmBizService scrmBizService;
    /**
     * Resolves exam type codes to display names within one corp.
     */
    @Autowired
    private ExamTypeMapper examTypeMapper;
    /**
     * Supplies the class-to-course links that start the province office name lookup.
     */
    @Autowired
    private ClassCourseMapper classCourseMapper;
    @Resource
    private CourseMapper courseMapper;
    @Resource
    private ProductMapper productMapper;

    /**
     * 根据班级id获取学员基础信息
     *
     * @param bizId   业务线id
     * @param classId 班级id
     * @param query   模糊输入
     * @return 学员基础信息列表
     */
    @Override
    public List<StuInfoDto> getStuInfoByClassId(Long bizId, Long classId, String query) {
        // 参数校验
        if (bizId == null || classId == null) {
            // Either id being null short-circuits to an immutable empty list before any query
            // runs.
            log.warn("getStuInfoByClassId: 输入为空, bizId:{},classId:{}", bizId, classId);
            return Collections.emptyList();
        }
        log.info("getStuInfoByClassId: bizId:{},classId:{},query:{}", bizId, classId, query);
        // 查询班级学员
        List<ClassStuRespDto> stuRespDtoList = studentMapper.queryStuByClassId(bizId, classId, query, null);
        // The page argument passed above is null, so this overload sends no paging information to
        // the mapper.
        if (CollectionUtils.isEmpty(stuRespDtoList)) {
            log.info("getStuInfoByClassId: 结果为空, bizId:{}, classId:{}, query:{}", bizId, classId, query);
            return Collections.emptyList();
        }
        List<StuInfoDto> resultList = Lists.newArrayList();
        // Rows without a student id are skipped, so the result can be shorter than the query
        // result; three rows with one null stuId yield two DTOs.
        for (ClassStuRespDto respDto : stuRespDtoList) {
            if (respDto.getStuId() != null) {
                StuInfoDto dto = new StuInfoDto();
                dto.setId(respDto.getStuId());
                dto.setName(respDto.getStuName());
                dto.setMobile(respDto.getStuMobile());
                dto.setUnionId(respDto.getStuUnionId());
                dto.setNum(respDto.getStuNum());
                resultList.add(dto);
            }
        }
        return resultList;
    }

    /**
     * 根据班级id获取学员基础信息【带分页的】
     */
    @Override
    public StuInfoResp getStuInfoByClassId(StudentQueryReq req) {
        // 参数校验
        Long bizId = req.getBizId();
        Long classId = req.getClassId();
        if (bizId == null || classId == null) {
            log.warn("getStuInfoByClassId: 输入为空, req:{}", req);
            // Unlike the unpaged overload, missing ids and an empty result both yield null rather
            // than an empty response, so callers must null-check.
            return null;
        }
        log.info("getStuInfoByClassId: req:{}", req);
        // 查询班级学员
        List<ClassStuRespDto> stuRespDtoList = studentMapper
                .queryStuByClassId(bizId, classId, req.getQuery(), req.getPageDto());
        if (CollectionUtils.isEmpty(stuRespDtoList)) {
            log.info("getStuInfoByClassId: 结果为空, req:{}", req);
            return null;
        }

        StuInfoResp resp = new StuInfoResp();
        // The total is queried only when paging was requested, with the same bizId, classId and
        // query as the page. curPageCount is the raw row count, taken before rows with a null
        // stuId are dropped.
        if (req.getPageDto() != null) {
            int count = studentMapper.countStuByClassId(bizId, classId, req.getQuery());
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(stuRespDtoList.size());
        }
        List<StuInfoDto> resultList = Lists.newArrayList();
        for (ClassStuRespDto respDto : stuRespDtoList) {
            if (respDto.getStuId() != null) {
                StuInfoDto dto = new StuInfoDto();
                dto.setId(respDto.getStuId());
                dto.setName(respDto.getStuName());
                dto.setMobile(respDto.getStuMobile());
                dto.setUnionId(respDto.getStuUnionId());
                dto.setNum(respDto.getStuNum());
                resultList.add(dto);
            }
        }
        resp.setStuInfoDtoList(resultList);
        // The caller's own PageDto was mutated above and is handed back, so the request and the
        // response share one object.
        resp.setPageDto(req.getPageDto());
        return resp;
    }

    /**
     * 根据班级id列表获取学员id集合
     *
     * @param bizId    业务线id
     * @param classIds 班级id列表
     * @param stuIdList 学生id集合
     * @param pageDto 分页信息
     */
    @Override
    public StuIdsByClassIdsRespDto getStuIdsByClassIdsPageDto(Long bizId, List<Long> classIds, List<Long> stuIdList,
            PageDto pageDto) {
        StuIdsByClassIdsRespDto resp = new StuIdsByClassIdsRespDto();
        if (bizId == null || CollectionUtils.isEmpty(classIds)) {
            log.info("getStuIdsByClassIds: 输入为空，bizId:{},classIds:{}", bizId, classIds);
            resp.setStudentIds(Collections.emptySet());
            return resp;
        }
        log.info("getStuIdsByClassIds: bizId:{},classIds:{}", bizId, classIds);
        // The count runs before the page query and without pageDto, so it gives the total across
        // all pages; a null count leaves the page's count untouched.
        Integer count = classCourseOrderMapper.queryStuIdsByClassIdsCount(bizId, classIds, stuIdList);
        if (pageDto != null && count != null) {
            pageDto.setCount(count);
        }

        Set<Long> stuIds = classCourseOrderMapper.queryStuIdsByClassIds(bizId, classIds, stuIdList, pageDto);
        // studentIds is assigned only when the page query returns ids; with no hits this method
        // never sets it.
        if (CollectionUtils.isNotEmpty(stuIds)) {
            resp.setStudentIds(stuIds);
        }
        // pageDto is returned as given, including when it is null.
        resp.setPageDto(pageDto);
        return resp;
    }

    /**
     * 根据班级id列表获取学员id集合
     *
     * @param bizId    业务线id
     * @param classIds 班级id列表
     */
    @Override
    public Set<Long> getStuIdsByClassIds(Long bizId, List<Long> classIds) {
        StuIdsByClassIdsRespDto resp = new StuIdsByClassIdsRespDto();
        if (bizId == null || CollectionUtils.isEmpty(classIds)) {
            // Unlike the paged variant, empty input returns an immutable empty set without logging
            // the input.
            return Collections.emptySet();
        }
        log.info("getStuIdsByClassIds: bizId:{},classIds:{}", bizId, classIds);
        classCourseOrderMapper.queryStuIdsByClassIdsCount(bizId, classIds, null);
        // Only bizId and classIds are passed; the student filter and the page are both null.
        Set<Long> stuIds = classCourseOrderMapper.queryStuIdsByClassIds(bizId, classIds, null, null);
        return stuIds;
    }

    /**
     * 根据班级编码列表获取学员id集合
     *
     * @param bizId       业务线id
     * @param classCodes 班级编码列表
     */
    @Override
    public Set<Long> getStuIdsByClassCodes(Long bizId, List<String> classCodes) {
        log.info("getStuIdsByClassCodes: bizId:{}, classCodes:{}", bizId, classCodes);
        // Codes are resolved to ids without bizId, which narrows only the later student query;
        // codes that match no class drop out of the map.
        Map<String, Long> classNumIdMap = classInfoMapper.getIdByNum(classCodes);
        if (MapUtils.isEmpty(classNumIdMap)) {
            log.info("getStuIdsByClassCodes: 查询不到班级，bizId:{}, classCodes:{}", bizId, classCodes);
            return Collections.emptySet();
        }
        // Ids go into a set, so two codes that map to the same class id query it only once.
        Set<Long> classIds = Sets.newHashSet(classNumIdMap.values());
        return classCourseOrderMapper.queryStuIdsByClassIds(bizId, classIds, null, null);
    }

    /**
     * 根据业务线获取学员id集合
     *
     * @param bizId 业务线id
     */
    @Override
    public Set<Long> getStuIdsByBizId(Long bizId) {
        log.info("getStuIdsByBizId: bizId:{}", bizId);
        // Only bizId is passed; class ids, student ids and paging are all null.
        return  classCourseOrderMapper.queryStuIdsByClassIds(bizId, null, null, null);
    }

    /*
    * 根据学员id查询所属班级列表
    * */
    @Override
    public List<Long> queryClassIdByStudentId(Long bizId, Long stuId) {
        log.info("queryClassIdByStudentId with bizId={}, stuId={}", bizId, stuId);
        // A null id makes Preconditions throw IllegalArgumentException with the given message
        // before the mapper is reached.
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        Preconditions.checkArgument(Objects.nonNull(stuId), "stuId is null");
        return classCourseOrderMapper.queryClassIdByStuId(bizId, stuId);
    }

    @Override
    public Map<Long, String> getNumById(List<Long> ids) {
        log.info("getNumById, ids:{}", ids);
        // Null or empty input returns an immutable empty map without a query.
        if (CollectionUtils.isEmpty(ids)) {
            log.warn("getNumById: 输入为空, ids:{}", ids);
            return Collections.emptyMap();
        }
        return classInfoMapper.getNumById(ids);
    }

    @Override
    public Map<String, Long> getIdByNum(List<String> nums) {
        log.info("getNumById, nums:{}", nums);
        // Same guard as getNumById, applied to the reverse mapping.
        if (CollectionUtils.isEmpty(nums)) {
            log.warn("getNumById: 输入为空, nums:{}", nums);
            return Collections.emptyMap();
        }
        return classInfoMapper.getIdByNum(nums);
    }


    /**
     * 获取班级列表信息
     *
     * @param reqDto 班级列表查询dto
     * @return 班级列表集合
     */
    @Override
    public TradeListResp list(ClassListReq reqDto) {
        log.info("list: reqDto:{}", reqDto);

        // 未传公司id时按业务线补全
        if (StringUtils.isEmpty(reqDto.getCorpId())) {
            // The corpId is filled before validate(), so validation sees the derived value, and
            // reqDto itself keeps the filled corpId.
            BizSimpleDto bizDto = scrmBizService.getById(reqDto.getBizId());
            reqDto.setCorpId(bizDto.getCorpId());
        }

        // 参数校验
        reqDto.validate();
        // 查询班级列表
        ClassQueryParam param = new ClassQueryParam();
        // pageDto is the only filter here that getClassIdSet leaves out.
        param.setCorpId(reqDto.getCorpId());
        param.setClassCode(reqDto.getClassCode());
        param.setClassName(reqDto.getClassName());
        param.setPageDto(reqDto.getPageDto());
        param.setSuperVisorIds(reqDto.getSuperVisorIds());
        param.setTeacherId(reqDto.getTeacherId());
        param.setBizUnitCode(reqDto.getBizUnitCode());
        param.setBranchSchoolId(reqDto.getBranchSchoolId());
        param.setExamTypeCode(reqDto.getExamTypeCode());
        param.setClassStartDate1(reqDto.getClassStartDate1());
        param.setClassStartDate2(reqDto.getClassStartDate2());
        param.setExamPeriod(reqDto.getExamPeriod());

        log.info("list param: {}", param);
        List<ClassInfo> classInfoList = classInfoMapper.queryListByCondition(param);

        if (CollectionUtils.isEmpty(classInfoList)) {
            log.info("list: 无法查询到班级列表，corpId:{}, reqDto:{}", reqDto.getCorpId(), reqDto);
            // An empty page returns null rather than a response with an empty list, and the count
            // query is skipped.
            return null;
        }

        if (reqDto.getPageDto() != null) {
            // The count reuses the same param, so it covers the same filters as the page query; 45
            // matches with 5 rows on the current page give count 45 and curPageCount 5.
            int count = classInfoMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(classInfoList.size());
            log.info("list count: {}", count);
        }
        // buildList receives the corpId as filled above, not necessarily the one the request
        // arrived with.
        List<ClassListRespDto> respDtoList = classService
                .buildList(reqDto.getBizId(), reqDto.getCorpId() , classInfoList);
        List<ClassListResp> respList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(respDtoList)) {
            for (ClassListRespDto respDto : respDtoList) {
                ClassListResp resp = new ClassListResp();
                // copyProperties copies only readable and writable properties with matching names
                // and types, so a field that differs between ClassListRespDto and ClassListResp
                // stays unset.
                BeanUtils.copyProperties(respDto, resp);
                respList.add(resp);
            }
        }

        TradeListResp resp = new TradeListResp();
        // The PageDto now carries the count and curPageCount set above.
        resp.setPageDto(reqDto.getPageDto());
        resp.setList(respList);
        return resp;
    }

        /**
         * 获取班级id Set集合
         *
         * @param reqDto 班级列表查询dto
         * @return 班级id集合
         */
        @Override
        public Set<Long> getClassIdSet(ClassListReq reqDto) {
            // Applies the same corpId fill and filters as list(), but no pageDto is set on param,
            // so the query carries no paging.
            log.info("getClassIdSet: reqDto:{}", reqDto);
            // 未传公司id时按业务线补全
            if (StringUtils.isEmpty(reqDto.getCorpId())) {
                BizSimpleDto bizDto = scrmBizService.getById(reqDto.getBizId());
                reqDto.setCorpId(bizDto.getCorpId());
            }
            // 参数校验
            reqDto.validate();
            // 查询班级列表
            ClassQueryParam param = new ClassQueryParam();
            param.setCorpId(reqDto.getCorpId());
            param.setClassCode(reqDto.getClassCode());
            param.setClassName(reqDto.getClassName());
            param.setSuperVisorIds(reqDto.getSuperVisorIds());
            param.setTeacherId(reqDto.getTeacherId());
            param.setBizUnitCode(reqDto.getBizUnitCode());
            param.setBranchSchoolId(reqDto.getBranchSchoolId());
            param.setExamTypeCode(reqDto.getExamTypeCode());
            param.setClassStartDate1(reqDto.getClassStartDate1());
            param.setClassStartDate2(reqDto.getClassStartDate2());
            param.setExamPeriod(reqDto.getExamPeriod());
            log.info("getClassIdSet param: {}", param);
            List<ClassInfo> classInfoList = classInfoMapper.queryListByCondition(param);

            if (CollectionUtils.isEmpty(classInfoList)) {
                log.info("getClassIdSet: 无法查询到班级列表，corpId:{}, reqDto:{}", reqDto.getCorpId(), reqDto);
                // No matching class yields null, not an empty set.
                return null;
            }
            // Ids pass through a list into a HashSet, so duplicates collapse and row order is
            // lost.
            return Sets.newHashSet(classInfoList.stream().map(ClassInfo::getId).collect(Collectors.toList()));
        }

    /**
     * 根据条件查询班级ID
     */
    @Override
    public Set<Long> getClassIds(ClassQueryReqDto reqDto) {
        log.info("getClassIds,reqDto:{}", reqDto);
        // bizId is required; unlike list(), corpId here always comes from the business line.
        Preconditions.checkArgument(Objects.nonNull(reqDto.getBizId()), "bizId is null");
        ClassQueryParam queryParam = new ClassQueryParam();
        BizSimpleDto bizDto = scrmBizService.getById(reqDto.getBizId());
        queryParam.setCorpId(bizDto.getCorpId());
        queryParam.setExamPeriod(reqDto.getExamPeriod());
        queryParam.setBranchSchoolId(reqDto.getBranchSchoolId());
        queryParam.setClassName(reqDto.getClassName());
        queryParam.setClassCode(reqDto.getClassCode());
        // The single supervisor id is wrapped in a one-element list to fit the list-valued filter.
        queryParam.setSuperVisorIds(Lists.newArrayList(reqDto.getSupervisorId()));
        queryParam.setTeacherId(reqDto.getTeacherId());
        // studentId is a filter that list() and getClassIdSet never set.
        queryParam.setStudentId(reqDto.getStudentId());
        queryParam.setExamTypeCode(reqDto.getExamTypeCode());
        return classInfoMapper.selectIdsByQueryParam(queryParam);
    }

    /**
     * 根据班级id查询班级简单信息
     */
    @Override
    public List<ClassSimpleInfoDto> getClassSimpleInfoByIds(Long bizId, Collection<Long> classIds) {
        // Null or empty ids return an immutable empty list before any query or service call.
        if (CollectionUtils.isEmpty(classIds)) {
            log.info("getClassSimpleInfoByIds,classIds is empty");
            return Collections.emptyList();
        }
        List<ClassInfo> classInfos = classInfoMapper.querySimpleInfoByIds(classIds);
        if (CollectionUtils.isEmpty(classInfos)) {
            log.info("getClassSimpleInfoByIds,根据classIds:{}未查询到记录", classIds);
            return Collections.emptyList();
        }
        // The corp lookup comes after both guards, so empty input never reaches scrmBizService.
        BizSimpleDto corp = scrmBizService.getById(bizId);
        // The join runs class to course to product to province office node to name. Class 7 maps
        // to course 30, course 30 to product 5, product 5 to node 12, and node 12's name becomes
        // class 7's provinceOfficeNodeName; a gap at any step leaves that name unset.
        Map<Long, Long> classId2CourseId = classCourseMapper.queryClass2CourseMapByClassIds(corp.getCorpId(), classIds);
        List<Long> courseIds = classId2CourseId.values().stream().collect(Collectors.toList());
        List<Course> courseList = courseMapper.selectByIds(corp.getCorpId(), courseIds);
        List<Long> productIds = courseList.stream().map(Course::getProductId).collect(Collectors.toList());

        // Courses with a null product id are filtered out, because Collectors.toMap throws
        // NullPointerException on null values.
        Map<Long, Long> courseId2ProductIdMap = courseList.stream()
                .filter(course -> course.getProductId() != null).collect(Collectors
                .toMap(Course::getId, Course::getProductId));
        List<Product> productList = productMapper.selectByIds(corp.getCorpId(), productIds);
        // The same null filter applies here, for products without a province office node.
        Map<Long, Long> productId2ProvinceOfficeNodeId = productList.stream()
                .filter(product -> product.getProvinceOfficeNodeId() != null).collect(Collectors
                .toMap(Product::getId, Product::getProvinceOfficeNodeId));

        List<Long> provinceOfficeNodeIds = productList.stream()
                .map(Product::getProvinceOfficeNodeId)
                .collect(Collectors.toList());
        Map<Long, String> provinceOfficeNodeId2NameMap = nodeService.getNameByIds(bizId, provinceOfficeNodeIds);
        List<Long> branchSchoolIds = classInfos.stream().map(ClassInfo::getOpenBranchSchoolId)
                .collect(Collectors.toList());
        Map<Long, String> orgId2NameMap = nodeService.getNameByIds(bizId, branchSchoolIds);
        // Exam type codes are collected into a set, so each distinct code is sent once.
        Set<String> examTypeCodes = classInfos.stream().map(ClassInfo::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCodeNameMap = examTypeMapper.queryCodeAndName(corp.getCorpId(), examTypeCodes);
        List<ClassSimpleInfoDto> simpleInfoDtos = Lists.newArrayList();
        for (ClassInfo classInfo : classInfos) {
            ClassSimpleInfoDto simpleInfoDto = new ClassSimpleInfoDto();
            // Each DTO is added before its fields are filled; output order follows classInfos,
            // with one entry per row returned by the mapper.
            simpleInfoDtos.add(simpleInfoDto);
            simpleInfoDto.setClassId(classInfo.getId());
            simpleInfoDto.setClassCode(classInfo.getClassCode());
            simpleInfoDto.setClassName(classInfo.getClassName());
            simpleInfoDto.setExamTypeCode(classInfo.getExamTypeCode());
            // A branch school id missing from the name map leaves branchSchoolName unset.
            if (MapUtils.isNotEmpty(orgId2NameMap) && orgId2NameMap.containsKey(classInfo.getOpenBranchSchoolId())) {
                simpleInfoDto.setBranchSchoolName(orgId2NameMap.get(classInfo.getOpenBranchSchoolId()));
            }
            Long courseId = classId2CourseId.get(classInfo.getId());
            if (courseId != null) {
                Long productId = courseId2ProductIdMap.get(courseId);
                if (productId != null) {
                    Long provinceOfficeNodeId = productId2ProvinceOfficeNodeId.get(productId);
                    if (provinceOfficeNodeId != null) {
                        simpleInfoDto.setProvinceOfficeNodeName(provinceOfficeNodeId2NameMap.get(provinceOfficeNodeId));
                    }
                }
            }
            // A code with no entry in the name map gives a null exam type name.
            simpleInfoDto.setExamTypeName(examTypeCodeNameMap.get(classInfo.getExamTypeCode()));
        }
        return simpleInfoDtos;
    }

    @Override
    public Map<Long, List<Long>> getClassByStuIds(Long bizId, List<Long> stuIds) {
        log.info("getClassByStuIds,bizId:{},stuIds:{}", bizId, stuIds);
        // Each order row adds its class id under its student id; students with no rows are absent
        // from the map.
        List<ClassCourseOrder> list = classCourseOrderMapper.queryByStuIds(bizId, stuIds);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyMap();
        }
        // Collectors.toList keeps repeats, so a student with two order rows for class 9 maps to
        // [9, 9].
        Map<Long, List<Long>> studentToClassMap = list.stream()
                .collect(Collectors.groupingBy(
                        ClassCourseOrder::getStudentId,
                        Collectors.mapping(ClassCourseOrder::getClassId, Collectors.toList())
                ));
        return studentToClassMap;
    }
}
