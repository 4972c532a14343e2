/*
 * Manages exam positions for the logged-in user's corporation. It covers single upsert, edit,
 * delete and paged listing, lookups by student mobile or order history, cascading option lists for
 * an entry form, and spreadsheet import. Most operations call baseValidate to get the corp from
 * the login and pass that corp to each mapper call; the entry-form lookups instead resolve the
 * corp from the user number in the request. Import runs importExcel → create → parseExcel, which
 * checks the header, picks one of three templates and either parses position rows here (ending in
 * batchAdd) or hands the workbook to PositionInterviewService. Per-row errors are written into the
 * workbook, which is then saved, uploaded and returned as a file URL.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.common.enums.PositionTemplateType;
import cn.mirevo.trade.common.utils.AliyunOssUtils;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.common.dto.PositionQueryParam;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.product.mapper.ProductPositionMapper;
import cn.mirevo.trade.sal.common.req.EntryFormRecruitCodeQueryReqDto;
import cn.mirevo.trade.sal.common.req.EntryFormReqDto;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.common.req.PositionAddReqDto;
import cn.mirevo.trade.sal.common.req.PositionBatchAddReqDto;
import cn.mirevo.trade.sal.common.req.PositionDelReqDto;
import cn.mirevo.trade.sal.common.req.PositionImportReqDto;
import cn.mirevo.trade.sal.common.req.PositionInfoDto;
import cn.mirevo.trade.sal.common.req.PositionListReqDto;
import cn.mirevo.trade.sal.common.req.PositionModReqDto;
import cn.mirevo.trade.sal.common.req.StudentHistoryPositionReqDto;
import cn.mirevo.trade.sal.common.resp.PositionImportRespDto;
import cn.mirevo.trade.sal.common.resp.PositionListRespDto;
import cn.mirevo.trade.sal.common.service.PositionInterviewService;
import cn.mirevo.trade.sal.common.service.PositionService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.poifs.filesystem.DocumentFactoryHelper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class PositionServiceImpl implements PositionService {


    private static final Logger log = LoggerFactory.getLogger(PositionServiceImpl.class);

    @Autowired
    private PositionMapper positionMapper;
    @Autowired
    private ScrmUserService scrmUserService;
    @Autowired
    private ExamTypeMapper examTypeMapper;
    @Autowired
    private PositionInterviewService positionInterviewService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private OrderCourseMapper orderCourseMapper;
    @Autowired
    private ProductPositionMapper productPositionMapper;
    @Autowired
    private ProductMapper productMapper;


    // 表头的行数, 默认为1
    public static final int HEADER_ROWS = 1;
    // 单次最多导入五千条记录
    private static final int MAX_ROWS = 5000;

    /**
     * Column order of the position template; handlePositionTemplate reads cells by index in this
     * order, and its length (13) is also the index of the error column added on import.
     */
    private static final String[] HEADER_POSITION =
            {"机构名称", "招录机关", "职位名称", "职位代码", "招录人数", "岗位所在地区",
                    "学历", "学位", "专业", "政治面貌", "报名招录比", "进面最低分数线", "备注"};

    /**
     * Interview template with written scores; getTemplateType tells it apart from the no-score
     * template by the title at index 7.
     */
    protected static final String[] HEADER_INTERVIEW_HAS_SCORE =
            {"机构名称", "招录机关", "职位名称", "职位代码", "招录人数", "准考证号", "姓名", "笔试成绩", "排名", "分差",
                    "备注"};

    /**
     * Interview template without scores; it shares its titles at indexes 0 to 6 with the has-score
     * template and differs at index 7.
     */
    protected static final String[] HEADER_INTERVIEW_NO_SCORE =
            {"机构名称", "招录机关", "职位名称", "职位代码", "招录人数", "准考证号", "姓名", "进面最低分数", "排名", "备注"};

    /**
     * Relative to the process working directory; result files are written here only until they are
     * uploaded, then deleted.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/position";

    @Autowired
    private StudentMapper studentMapper;
    @Autowired
    private OrderMapper orderMapper;

    /**
     * Parses the upload and lets parseExcel write counts and per-row error messages into the same
     * workbook. It then saves that workbook under a millisecond-timestamp name, uploads it under
     * the current user's corp and returns the counts with the uploaded URL. A BusinessException is
     * rethrown with its message kept; any other failure, including an unrecognised file format,
     * becomes the generic import error. The local copy is deleted in finally whether or not the
     * upload succeeded.
     */
    @Override
    public PositionImportRespDto importExcel(InputStream inp, PositionImportReqDto reqDto) {
        OutputStream outputStream = null;
        File importFile = null;
        PositionImportRespDto positionImportRespDto;
        try {
            Workbook workbook = create(inp);
            positionImportRespDto = parseExcel(workbook, reqDto);
            // mkdirs also creates missing parent directories, so the first import on a fresh
            // working directory still works.
            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // SimpleDateFormat is not thread-safe, so a new one is built per call instead of
            // sharing a static instance.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String fileName = IMPORT_FILE_DIR + "/" + simpleDateFormat.format(new Date()) + "_职位导入结果.xlsx";
            importFile = new File(fileName);
            outputStream = new FileOutputStream(importFile);
            workbook.write(outputStream);
            // Closed before uploading so the whole workbook is flushed to disk before
            // AliyunOssUtils reads the file.
            outputStream.close();
            String fileUrl = AliyunOssUtils.uploadFile(LoginUtils.getCurrentUser().getCorpId(), importFile,
                    importFile.getName());
            positionImportRespDto.setFileUrl(fileUrl);
        } catch (Exception e) {
            log.error("importExcel: 职位导入异常， e: ", e);
            // Business errors from parsing (wrong sheet count, too many rows, bad header) keep
            // their message so the user sees the exact reason.
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件异常");
        } finally {
            if (importFile != null && importFile.exists()) {
                if (importFile.delete()) {
                    log.info("文件:{}删除成功", importFile.getAbsolutePath());
                } else {
                    log.info("文件:{}删除失败", importFile.getAbsolutePath());
                }
            }
        }
        return positionImportRespDto;
    }

    /**
     * Edits the position whose num equals reqDto.getId() in the caller's corp. Unlike add, it
     * never inserts and does not re-check the exam type, and it writes with updateByPrimaryKey
     * instead of the selective variant.
     */
    @Override
    public void mod(PositionModReqDto reqDto) {
        log.info("mod: reqDto:{}", reqDto);
        // 基本校验
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("mod: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // dto 校验
        reqDto.validate();

        // 条件查询需要更新的数据
        Position existPosition = positionMapper.queryByCorpAndNum(corpId, reqDto.getId());
        // An id from another corp is not found either, because the query is scoped by corpId.
        if (existPosition == null) {
            log.info("mod: 职位不存在，corpId:{}, id:{}", corpId, reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "职位不存在");
        }
        // bean 复制
        reqDto.updatePosition(existPosition, currentUserInfo);
        positionMapper.updateByPrimaryKey(existPosition);
    }

    /**
     * Upserts one position keyed by corp, exam type code, exam period and recruit code. The exam
     * type must exist for the corp first. A new position gets a fresh num from idGen; an existing
     * one keeps its num and is updated selectively.
     */
    @Override
    public void add(PositionAddReqDto reqDto) {
        log.info("add: reqDto:{}", reqDto);
        // 基本校验
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // dto 校验
        reqDto.validate();

        // 条件查询是否存在
        String examTypeCode = reqDto.getExamTypeCode();
        String examPeriod = reqDto.getExamPeriod();
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, examTypeCode);
        if (examType == null) {
            log.warn("add: 考试类型不存在，条件：corpId:{}, examTypeCode:{}", corpId, examTypeCode);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "考试类型不存在");
        }

        // The same four values that buildKey joins in batchAdd, so single and batch saves treat
        // the same rows as existing.
        Position existPosition = positionMapper.queryByExamTypeAndCode(corpId, examTypeCode,
                examPeriod, reqDto.getRecruitCode());
        if (existPosition == null) {
            String num = idGen.getNum();
            // 不存在，则新增保存
            Position newPosition = reqDto.toPosition(currentUserInfo, num);
            positionMapper.insertSelective(newPosition);
        } else {
            // 已经存在，则更新
            reqDto.updatePosition(existPosition, currentUserInfo);
            positionMapper.updateByPrimaryKeySelective(existPosition);
        }
    }

    /**
     * Lists positions matching the request in the caller's corp, then enriches each page row with
     * its exam type name, signup count and creator and updater names. Each of these comes from one
     * batched lookup rather than per row.
     */
    @Override
    public List<PositionListRespDto> list(PositionListReqDto reqDto) {
        log.info("list: reqDto:{}", reqDto);
        // 基本校验
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // dto 校验
        reqDto.validate();
        // 构造查询条件
        PositionQueryParam param = new PositionQueryParam();
        BeanUtils.copyProperties(reqDto, param);
        param.setCorpId(corpId);
        // 查询列表
        List<Position> positionList = positionMapper.queryListByCondition(param);
        // An empty result returns before the count query, so an empty page leaves the page counts
        // as the caller set them.
        if (CollectionUtils.isEmpty(positionList)) {
            log.info("list: 根据条件查询不到职位，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }
        // The total count runs only when paging is requested; curPageCount is the size of the rows
        // actually returned.
        if (reqDto.getPageDto() != null) {
            int count = positionMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(positionList.size());
        }

        // 查询考试类型
        Set<String> examTypeCodes =
                positionList.stream().map(Position::getExamTypeCode).collect(Collectors.toSet());
        Map<String, String> examTypeCode2NameMap = examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        // 查询课程订单数量
        Set<Long> positionIds = positionList.stream().map(Position::getId).collect(Collectors.toSet());
        Map<Long, Integer> positionSignUpCountMap =
                orderCourseMapper.queryOrderCountByPositionIds(corpId, positionIds);

        // 查询创建人、修改人姓名
        Set<Long> userIds = Sets.newHashSet();
        userIds.addAll(positionList.stream().map(Position::getCreateBy).collect(Collectors.toSet()));
        userIds.addAll(positionList.stream().map(Position::getUpdateBy).collect(Collectors.toSet()));
        Map<Long, String> userId2NameMap = scrmUserService.getNameByIds(userIds);
        // 组装结果
        return buildList(positionList, userId2NameMap, examTypeCode2NameMap, positionSignUpCountMap);
    }

    /**
     * 根据手机号，查询学生的招录代码对应的职位
     *
     * @param reqDto 请求参数
     * @return 职位
     */
    @Override
    public PositionListRespDto getPositionByMobile(MobileReqDto reqDto) {
        reqDto.validateParams();
        log.info("getPositionByMobile: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        // 查询学生
        Student student = studentMapper.selectByCorpIdAndMobile(corpId, reqDto.getMobile());
        if (student == null || StringUtils.isBlank(student.getRecruitCode())) {
            log.info("getPositionByMobile: 根据手机号查询不到学生，corpId:{}, reqDto:{}", corpId, reqDto);
            return null;
        }

        PositionListRespDto respDto = new PositionListRespDto();
        String recruitCode = student.getRecruitCode();
        Position position = positionMapper.queryByRecruitCode(corpId, recruitCode);
        return buildRositionListRespDto(position);
    }

    /**
     * Copies matching properties, replaces id with num and fills examTypeName using the position's
     * own corp id. It leaves examTypeName unset when the code is blank and returns null for a null
     * position, so callers can pass mapper results straight in.
     */
    private PositionListRespDto buildRositionListRespDto(Position position) {
        PositionListRespDto respDto = new PositionListRespDto();
        if (position != null){
            BeanUtils.copyProperties(position, respDto);
            respDto.setId(position.getNum());
            if (StringUtils.isNotBlank(position.getExamTypeCode())){
                // 查询考试类型名称
                Set<String> examTypeCodes = Sets.newHashSet(position.getExamTypeCode());
                Map<String, String> examTypeCode2NameMap =
                        examTypeMapper.queryCodeAndName(position.getCorpId(), examTypeCodes);
                respDto.setExamTypeName(examTypeCode2NameMap.get(position.getExamTypeCode()));
            }

            return respDto;
        }
        return null;
    }

    /**
     * 根据手机号、考试类型、考试时间，查询学生最近一次报名的职位
     *
     * @param reqDto 请求参数
     * @return 职位
     */
    @Override
    public PositionListRespDto getStudentHistoryPosition(StudentHistoryPositionReqDto reqDto) {
        log.info("getStudentHistoryPosition: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        // 查询学生
        Student student = studentMapper.selectByCorpIdAndMobile(corpId, reqDto.getMobile());
        if (student == null) {
            log.info("getStudentHistoryPosition: 根据手机号查询不到学生，corpId:{}, reqDto:{}", corpId, reqDto);
            return null;
        }
        List<Long> widthPositionOrderIds = orderMapper.selectWithPositionOrderIdsByStudentId(corpId, student.getId());
        log.info("getStudentHistoryPosition widthPositionOrderIds: {}", widthPositionOrderIds);
        // Stops before the order-course and product queries when the student has no order with a
        // position.
        if (CollectionUtils.isEmpty(widthPositionOrderIds)) {
            return null;
        }
        List<OrderCourse> orderCourseList = orderCourseMapper.queryListByCorpIdAndOrderIds(corpId, widthPositionOrderIds);
        // Reversed so the loop checks the mapper's last rows first; the first match in that order
        // wins. Example: courses A, B, C where B and C match gives C.
        Collections.reverse(orderCourseList);
        Set<Long> productIds =
                orderCourseList.stream().map(OrderCourse::getProductId).collect(Collectors.toSet());
        List<Product> products = productMapper.selectByIds(corpId, productIds);
        // Collectors.toMap has no merge function here, so a product id returned twice would throw
        // IllegalStateException; selectByIds is expected to return each id once.
        Map<Long, Product> productId2ProductMap =
                products.stream().collect(Collectors.toMap(Product::getId, product1 -> product1));
        OrderCourse resultOrderCourse = null;
        for (OrderCourse orderCourse : orderCourseList) {
            Product product = productId2ProductMap.get(orderCourse.getProductId());
            // Courses whose product was not returned are skipped rather than failing.
            if (product != null && product.getExamTypeCode().equals(reqDto.getExamTypeCode())
                    && product.getExamPeriod().equals(reqDto.getExamPeriod())) {
                resultOrderCourse = orderCourse;
                break;
            }
        }
        if (resultOrderCourse == null) {
            return null;
        }
        // positionId on the order course is the database id, hence selectById rather than a num
        // lookup.
        Position position = positionMapper.selectById(corpId, resultOrderCourse.getPositionId());
        return buildRositionListRespDto(position);
    }

    /**
     * Saves many positions for one exam type and period after checking that the type exists. It
     * loads the stored positions for corp, type and period, keys them with buildKey, then sorts
     * each incoming entry into an update of the stored row or an insert with a fresh num. With
     * rollbackFor Exception, calls through the Spring proxy roll back both batch writes if either
     * throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchAdd(PositionBatchAddReqDto reqDto) {
        log.info("batchAdd: reqDto:{}", reqDto);
        // 基本校验
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("batchAdd: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // dto 校验
        reqDto.validate();

        // 条件查询是否存在
        String examTypeCode = reqDto.getExamTypeCode();
        String examPeriod = reqDto.getExamPeriod();
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, examTypeCode);
        if (examType == null) {
            log.warn("batchAdd: 考试类型不存在，条件：corpId:{}, examTypeCode:{}", corpId, examTypeCode);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "考试类型不存在");
        }
        // 条件查询列表
        PositionQueryParam param = new PositionQueryParam();
        param.setExamTypeCode(examTypeCode);
        param.setExamPeriod(examPeriod);
        param.setCorpId(corpId);
        List<Position> existPositionList = positionMapper.queryListByCondition(param);
        // If stored rows share a key, the merge keeps the later one instead of throwing on the
        // duplicate key.
        Map<String, Position> existPositionMap = existPositionList.stream().collect(Collectors.toMap(it ->
                buildKey(it.getCorpId(), it.getExamTypeCode(), it.getExamPeriod(), it.getRecruitCode())
                , a -> a, (k1, k2) -> k2));
        List<Position> insertList = Lists.newArrayList();
        List<Position> updateList = Lists.newArrayList();
        List<PositionInfoDto> positionInfoDtos = reqDto.getPositionInfoList();
        // Incoming entries are matched only against stored rows, not against each other;
        // handlePositionTemplate drops repeated recruit codes before calling.
        for (PositionInfoDto infoDto : positionInfoDtos) {
            // Built from the request's corp, type and period, which equal those of every stored
            // row loaded above, so equal recruit codes give equal keys. Example: corp "c1", type
            // "t", period "p", code "001" gives "c1_t_p_001" on both sides.
            String uniqueKey = buildKey(corpId, examTypeCode, examPeriod, infoDto.getRecruitCode());
            if (existPositionMap.containsKey(uniqueKey)) {
                Position existPosition = existPositionMap.get(uniqueKey);
                infoDto.updatePosition(existPosition, currentUserInfo);
                updateList.add(existPosition);
            } else {
                Position newPosition = infoDto.toPosition(examTypeCode, examPeriod, idGen.getNum(), currentUserInfo);
                insertList.add(newPosition);
            }
        }
        // Each batch call is made only when its list is non-empty.
        if (CollectionUtils.isNotEmpty(insertList)) {
            positionMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            positionMapper.batchUpdate(updateList);
        }
    }

    /**
     * Deletes the given ids within the caller's corp, passing the current user id to the mapper
     * along with them.
     */
    @Override
    public void del(PositionDelReqDto reqDto) {
        log.info("del: reqDto:{}", reqDto);
        // 基本校验
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("del: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // dto 校验
        reqDto.validate();
        positionMapper.batchDelete(corpId, userId, reqDto.getIds());
    }

    /**
     * Checks the login, the dto and that the exam type exists for the corp, without reading any
     * file.
     */
    @Override
    public void checkImportReqDto(PositionImportReqDto reqDto) {
        log.info("checkImportReqDto: reqDto:{}", reqDto);
        // 基本校验
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("checkImportReqDto: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);
        // dto 校验
        reqDto.validate();

        String examTypeCode = reqDto.getExamTypeCode();
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, examTypeCode);
        if (examType == null) {
            log.warn("checkImportReqDto: 考试类型不存在，条件：corpId:{}, examTypeCode:{}", corpId, examTypeCode);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "考试类型不存在");
        }
    }

    /**
     * Looks up by database id within the corp; a missing position fails Assert.notNull with
     * IllegalArgumentException. The response is filled the same way as one row of buildList, with
     * id replaced by num.
     */
    @Override
    public PositionListRespDto getPositionInfo(Long id) {
        CurrentUserInfo currentUserInfo = baseValidate();
        String corpId = currentUserInfo.getCorpId();
        Position position = positionMapper.selectById(corpId, id);
        Assert.notNull(position, "职位未找到");
        // 查询考试类型
        Map<String, String> examTypeCode2NameMap =
                examTypeMapper.queryCodeAndName(corpId, Collections.singleton(position.getExamTypeCode()));
        // 查询课程订单数量
        Map<Long, Integer> positionSignUpCountMap =
                orderCourseMapper.queryOrderCountByPositionIds(corpId, Collections.singleton(position.getId()));
        // 查询创建人、修改人姓名
        Map<Long, String> userId2NameMap = scrmUserService.getNameByIds(Lists.newArrayList(position.getCreateBy(),
                position.getUpdateBy()));
        PositionListRespDto respDto = new PositionListRespDto();
        String examTypeCode = position.getExamTypeCode();
        BeanUtils.copyProperties(position, respDto);
        respDto.setId(position.getNum());
        respDto.setExamTypeName(examTypeCode2NameMap.get(examTypeCode));
        respDto.setSignUpCount(positionSignUpCountMap.get(position.getId()));
        respDto.setCreatorName(userId2NameMap.get(position.getCreateBy()));
        respDto.setUpdaterName(userId2NameMap.get(position.getUpdateBy()));
        return respDto;
    }

    /**
     * Entry-form lookups take the corp from the user found by reqDto.getUserNum(), not from the
     * login, and throw PARAM_ERROR when that user is unknown. This one returns distinct recruit
     * areas for the exam period and type; null and empty strings are dropped, while strings of
     * spaces pass isEmpty and are kept.
     */
    @Override
    public Set<String> getPositionRecruitAreaList(EntryFormReqDto reqDto) {
        log.info("getPositionRecruitAreaList: reqDto:{}", reqDto);
        // 基本校验
        reqDto.validate();
        UserInfo userInfo = scrmUserService.getUserInfoByNum(reqDto.getUserNum());
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户不存在");
        }
        log.info("getPositionRecruitAreaList corpId: {}, user: {}", userInfo.getCorpId(), userInfo.getNum());
        return positionMapper.selectRecruitAreaByExamPeriodAndExamTypeCode(userInfo.getCorpId(),
                reqDto.getExamPeriod(), reqDto.getExamTypeCode()).stream().filter(item -> item != null && !item.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Next step of the cascade: agencies for the period and type, narrowed by the chosen recruit
     * area, filtered and de-duplicated like the areas.
     */
    @Override
    public Set<String> getPositionAgencyList(EntryFormReqDto reqDto) {
        log.info("getPositionAgencyList: reqDto:{}", reqDto);
        // 基本校验
        reqDto.validate();
        UserInfo userInfo = scrmUserService.getUserInfoByNum(reqDto.getUserNum());
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户不存在");
        }
        return positionMapper.selectAgencyByExamPeriodAndExamTypeCode(userInfo.getCorpId(),
                reqDto.getExamPeriod(), reqDto.getExamTypeCode(), reqDto.getRecruitArea()).stream().filter(item -> item != null && !item.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Recruit agencies narrowed by both recruit area and agency.
     */
    @Override
    public Set<String> getPositionRecruitAgencyList(EntryFormReqDto reqDto) {
        log.info("getPositionRecruitAngencyList: reqDto:{}", reqDto);
        // 基本校验
        reqDto.validate();
        UserInfo userInfo = scrmUserService.getUserInfoByNum(reqDto.getUserNum());
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户不存在");
        }
        return positionMapper.selectRecruitAgencyByExamPeriodAndExamTypeCode(userInfo.getCorpId(),
                reqDto.getExamPeriod(), reqDto.getExamTypeCode(), reqDto.getRecruitArea(), reqDto.getAgency()).stream().filter(item -> item != null && !item.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Position names narrowed by recruit area, recruit agency and agency.
     */
    @Override
    public Set<String> getPositionNameList(EntryFormReqDto reqDto) {
        log.info("getPositionNameList: reqDto:{}", reqDto);
        // 基本校验
        reqDto.validate();
        UserInfo userInfo = scrmUserService.getUserInfoByNum(reqDto.getUserNum());
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户不存在");
        }
        return positionMapper.selectNameByExamPeriodAndExamTypeCode(userInfo.getCorpId(),
                reqDto.getExamPeriod(), reqDto.getExamTypeCode(), reqDto.getRecruitArea(), reqDto.getRecruitAgency(), reqDto.getAgency()).stream().filter(item -> item != null && !item.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Last step of the cascade: recruit codes for the chosen filters. On top of the dto's own
     * validation it requires a non-blank position name, because codes are listed per position.
     */
    @Override
    public Set<String> getRecruitCodeList(EntryFormReqDto reqDto) {
        log.info("getRecruitCodeList: reqDto:{}", reqDto);
        reqDto.validate();
        UserInfo userInfo = scrmUserService.getUserInfoByNum(reqDto.getUserNum());
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户不存在");
        }
        if (StringUtils.isBlank(reqDto.getPositionName())) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "职位名称不能为空");
        }
        return positionMapper.selectRecruitCodeByExamPeriodAndExamTypeCode(userInfo.getCorpId(),
                reqDto.getExamPeriod(), reqDto.getExamTypeCode(), reqDto.getRecruitArea(), reqDto.getRecruitAgency(),
                reqDto.getPositionName(), reqDto.getAgency()).stream().filter(item -> item != null && !item.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Resolves the corp from the user number and fetches the position chosen by
     * queryLastestByRecruitCode, returning null when none exists. Unlike the other builders it
     * does not overwrite id with num, so id keeps whatever BeanUtils.copyProperties copied.
     */
    @Override
    public PositionListRespDto queryByRecruitCode(EntryFormRecruitCodeQueryReqDto reqDto) {
        log.info("queryByRecruitCode: reqDto:{}", reqDto);
        reqDto.validate();
        UserInfo userInfo = scrmUserService.getUserInfoByNum(reqDto.getUserNum());
        if (userInfo == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户不存在");
        }
        String corpId = userInfo.getCorpId();
        Position position = positionMapper.queryLastestByRecruitCode(corpId, reqDto.getRecruitCode());
        if (position == null) {
            return null;
        }
        Set<String> examTypeCodes = Sets.newHashSet(position.getExamTypeCode());
        Map<String, String> examTypeCode2NameMap =
                examTypeMapper.queryCodeAndName(corpId, examTypeCodes);
        PositionListRespDto respDto = new PositionListRespDto();
        BeanUtils.copyProperties(position, respDto);
        respDto.setExamTypeName(examTypeCode2NameMap.get(position.getExamTypeCode()));
        return respDto;
    }

    /**
     * 组装结果
     *
     * @param positionList           职位列表
     * @param userId2NameMap         用户id到用户姓名映射
     * @param examTypeCode2NameMap   考试类型编码到考试类型名称映射
     * @param positionSignUpCountMap 职位id到报名数量映射
     * @return 结果
     */
    private List<PositionListRespDto> buildList(List<Position> positionList,
                                                Map<Long, String> userId2NameMap, Map<String, String> examTypeCode2NameMap,
                                                Map<Long, Integer> positionSignUpCountMap) {
        List<PositionListRespDto> respDtos = Lists.newArrayList();
        for (Position position : positionList) {
            PositionListRespDto respDto = new PositionListRespDto();
            String examTypeCode = position.getExamTypeCode();
            BeanUtils.copyProperties(position, respDto);
            respDto.setId(position.getNum());
            respDto.setExamTypeName(examTypeCode2NameMap.get(examTypeCode));
            respDto.setSignUpCount(positionSignUpCountMap.get(position.getId()));
            respDto.setCreatorName(userId2NameMap.get(position.getCreateBy()));
            respDto.setUpdaterName(userId2NameMap.get(position.getUpdateBy()));
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * 基本校验
     *
     * @return 当前登录用户信息
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(currentUserInfo.getCorpId() != null, "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * 解析excel
     *
     * @param workbook excel 工作簿
     * @param reqDto   请求参数
     * @return 解析结果
     */
    private PositionImportRespDto parseExcel(Workbook workbook, PositionImportReqDto reqDto) {
        int numberOfSheets = workbook.getNumberOfSheets();
        if (numberOfSheets != 1) {
            log.warn("excel文件sheet页数为:{}", numberOfSheets);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中sheet页数不为1");
        }
        Sheet sheet = workbook.getSheetAt(0);
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        // Physical rows include the header, hence minus one. Example: 5001 physical rows means
        // 5000 data rows and is accepted; 5002 is rejected.
        if ((physicalNumberOfRows - 1) > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - 1);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
        }
        Row headerRow = sheet.getRow(0);
        PositionTemplateType templateType = getTemplateType(headerRow, reqDto);
        if (templateType == null) {
            log.warn("导入模板类型不合法");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入模板类型不合法");
        }

        // Counted before handlePositionTemplate adds its error-column title at index 13, so that
        // extra header cell never trips the column limit in checkColumn.
        int columnCount = sheet.getRow(0).getPhysicalNumberOfCells();
        checkColumn(headerRow, templateType, columnCount);
        PositionImportRespDto respDto = new PositionImportRespDto();
        // getTemplateType returns only the three constants handled here, so respDto is always
        // replaced by a handler result.
        switch (templateType) {
            case POSITION:
                respDto = handlePositionTemplate(workbook, reqDto);
                break;
            case INTERVIEW_HAS_SCORE:
                respDto = positionInterviewService.handleHasScoreTemplate(workbook, reqDto);
                break;
            case INTERVIEW_NO_SCORE:
                respDto = positionInterviewService.handleNoScoreTemplate(workbook, reqDto);
                break;
            default:
                break;
        }
        return respDto;
    }

    /**
     * Reads each data row in HEADER_POSITION column order and stops at the first failing field,
     * writing its message into the error column and counting the row invalid. A valid row whose
     * recruit code is new becomes a PositionInfoDto; a repeat is marked and counted as a
     * duplicate. The counts go into the response, and accepted rows are saved through batchAdd
     * with the request's exam type and period.
     */
    private PositionImportRespDto handlePositionTemplate(Workbook workbook, PositionImportReqDto reqDto) {
        Sheet sheet = workbook.getSheetAt(0);
        Row headerRow = sheet.getRow(0);
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        int errorColumn = HEADER_POSITION.length;
        // Titles the error column so the uploaded result file shows which rows failed and why.
        headerRow.createCell(errorColumn).setCellValue("错误信息");
        PositionImportRespDto importRespDto = new PositionImportRespDto();
        Set<String> recruitCodes = Sets.newHashSet();
        List<PositionInfoDto> importResultDtos = Lists.newArrayList();
        int duplicateCount = 0;
        int invalidateCount = 0;
        // Covers every data row present, valid or not. Example: a header plus 10 rows with 2
        // invalid and 1 duplicate gives total 10, invalid 2, duplicate 1 and 7 rows saved.
        int totalCount = physicalNumberOfRows - 1;
        String agency = "";
        String recruitAgency = "";
        String positionName = "";
        String recruitCode = "";
        String recruitCount = "";
        String recruitArea = "";
        String education = "";
        String degree = "";
        String major = "";
        String politicalStatus = "";
        String recruitRate = "";
        String lowestScore = "";
        String remark = "";


        // i counts rows actually present, while dataStartRow walks sheet indexes from 1. Physical
        // rows exclude missing ones, so a null row advances only dataStartRow. Example: data rows
        // at indexes 1 and 3 give totalCount 2, and the loop visits 1, skips 2, then stops after
        // 3.
        int i = 0;
        int dataStartRow = 0;
        while (i < totalCount) {
            dataStartRow++;
            Row row = sheet.getRow(dataStartRow);
            if (Objects.isNull(row)) {
                continue;
            }
            // Optional text fields are reset for each row so a missing cell does not inherit the
            // previous row's value. Required fields are always reassigned before use, and remark
            // is reset further down.
            agency = recruitAgency = recruitArea = education = degree = major = politicalStatus = StringUtils.EMPTY;
            Cell cell = row.getCell(0);
            if (cell != null) {
                // Forcing STRING lets a numeric cell, such as a code typed as a number, be read as
                // text instead of making getStringCellValue throw.
                cell.setCellType(CellType.STRING);
                agency = cell.getStringCellValue();
                // Optional fields may be empty and fail only when too long: 256 characters for
                // agency, recruit agency, name, code and remark; 128 for area, education, degree
                // and political status; 512 for major.
                if (StringUtils.isNotBlank(agency) && agency.length() > 256) {
                    row.createCell(errorColumn).setCellValue("机构填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }
            cell = row.getCell(1);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                recruitAgency = cell.getStringCellValue();
                if (StringUtils.isNotBlank(recruitAgency) && recruitAgency.length() > 256) {
                    row.createCell(errorColumn).setCellValue("招录机关填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }

            cell = row.getCell(2);
            // Name and code are required: a missing cell or a blank value both mark the row
            // invalid.
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("职位名称未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            positionName = cell.getStringCellValue();
            if (StringUtils.isBlank(positionName) || positionName.length() > 256) {
                row.createCell(errorColumn).setCellValue("职位名称填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }
            cell = row.getCell(3);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("职位代码未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            recruitCode = cell.getStringCellValue();
            if (StringUtils.isBlank(recruitCode) || recruitCode.length() > 256) {
                row.createCell(errorColumn).setCellValue("职位代码填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }
            cell = row.getCell(4);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("招录人数未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            recruitCount = cell.getStringCellValue();
            if (StringUtils.isBlank(recruitCount)) {
                row.createCell(errorColumn).setCellValue("招录人数未填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }
            int recruitCountInt = 0;
            // Must parse as a non-negative int; zero is accepted. Example: "3" passes, while "-1"
            // and "3.5" fail with the same message.
            try {
                recruitCountInt = Integer.parseInt(recruitCount);
                if (recruitCountInt < 0) {
                    row.createCell(errorColumn).setCellValue("招录人数未填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            } catch (NumberFormatException e) {
                row.createCell(errorColumn).setCellValue("招录人数未填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }
            cell = row.getCell(5);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                recruitArea = cell.getStringCellValue();
                if (StringUtils.isNotBlank(recruitArea) && recruitArea.length() > 128) {
                    row.createCell(errorColumn).setCellValue("岗位所在地区填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }
            cell = row.getCell(6);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                education = cell.getStringCellValue();
                if (StringUtils.isNotBlank(education) && education.length() > 128) {
                    row.createCell(errorColumn).setCellValue(
                            "学历填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }
            cell = row.getCell(7);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                degree = cell.getStringCellValue();
                if (StringUtils.isNotBlank(degree) && degree.length() > 128) {
                    row.createCell(errorColumn).setCellValue(
                            "学位填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }
            cell = row.getCell(8);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                major = cell.getStringCellValue();
                if (StringUtils.isNotBlank(major) && major.length() > 512) {
                    row.createCell(errorColumn).setCellValue("专业填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }
            cell = row.getCell(9);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                politicalStatus = cell.getStringCellValue();
                if (StringUtils.isNotBlank(politicalStatus) && politicalStatus.length() > 128) {
                    row.createCell(errorColumn).setCellValue("政治面貌填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }

            cell = row.getCell(10);
            // Defaults to 1 when the cell is missing or blank; otherwise it must be an int of at
            // least 1, so "0" fails.
            int recruitRateInt = 1;
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                recruitRate = cell.getStringCellValue();
                if (StringUtils.isNotBlank(recruitRate)) {
                    try {
                        recruitRateInt = Integer.parseInt(recruitRate);
                        if (recruitRateInt < 1) {
                            row.createCell(errorColumn).setCellValue("报名招录比填写不符合规范");
                            invalidateCount++;
                            i++;
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        row.createCell(errorColumn).setCellValue("报名招录比填写不符合规范");
                        invalidateCount++;
                        i++;
                        continue;
                    }
                }
            }

            cell = row.getCell(11);
            Long lowestScoreLong = null;
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                lowestScore = cell.getStringCellValue();
                if (StringUtils.isNotBlank(lowestScore)) {
                    try {
                        float tempScore = Float.parseFloat(lowestScore);
                        // Stored scaled by 10000 and truncated to a long. Example: "85.5" becomes
                        // 855000. A blank cell leaves it null, and a negative result fails the
                        // row.
                        lowestScoreLong = (long) (tempScore * 10000);
                        if (lowestScoreLong < 0L) {
                            row.createCell(errorColumn).setCellValue("进面最低分数线填写不符合规范");
                            invalidateCount++;
                            i++;
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        row.createCell(errorColumn).setCellValue("进面最低分数线填写不符合规范");
                        invalidateCount++;
                        i++;
                        continue;
                    }
                }
            }

            // Reset here rather than at the top of the row, like the other optional fields, so a
            // row without a remark cell saves an empty remark.
            remark = StringUtils.EMPTY;
            cell = row.getCell(12);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                remark = cell.getStringCellValue();
                if (StringUtils.isNotBlank(remark) && remark.length() > 256) {
                    row.createCell(errorColumn).setCellValue("备注填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }
            // The first row with a recruit code in the file is kept; later rows with the same
            // exact text are marked and counted as duplicates, not as invalid, and are not saved.
            if (recruitCodes.contains(recruitCode)) {
                duplicateCount++;
                row.createCell(errorColumn).setCellValue("招录代码重复");
            } else {
                recruitCodes.add(recruitCode);
                PositionInfoDto positionInfoDto = new PositionInfoDto();
                positionInfoDto.setAgency(agency);
                positionInfoDto.setRecruitAgency(recruitAgency);
                positionInfoDto.setPositionName(positionName);
                positionInfoDto.setRecruitCode(recruitCode);
                positionInfoDto.setRecruitArea(recruitArea);
                positionInfoDto.setRecruitCount(recruitCountInt);
                positionInfoDto.setEducation(education);
                positionInfoDto.setDegree(degree);
                positionInfoDto.setMajor(major);
                positionInfoDto.setPoliticalStatus(politicalStatus);
                positionInfoDto.setRecruitRate(recruitRateInt);
                positionInfoDto.setLowestScore(lowestScoreLong);
                positionInfoDto.setRemark(remark);
                importResultDtos.add(positionInfoDto);
            }
            i++;
        }
        importRespDto.setInvalidCount(invalidateCount);
        importRespDto.setDuplicateCount(duplicateCount);
        importRespDto.setTotalCount(totalCount);

        // 保存数据库
        if (CollectionUtils.isNotEmpty(importResultDtos)) {
            log.info("handlePositionTemplate: 新增职位数：{}", importResultDtos.size());
            PositionBatchAddReqDto positionBatchAddReqDto = new PositionBatchAddReqDto();
            positionBatchAddReqDto.setExamTypeCode(reqDto.getExamTypeCode());
            positionBatchAddReqDto.setExamPeriod(reqDto.getExamPeriod());
            positionBatchAddReqDto.setPositionInfoList(importResultDtos);
            // 保存到DB
            batchAdd(positionBatchAddReqDto);
        }
        return importRespDto;
    }

    /**
     * 根据导入请求参数与模板中的表头判断是导入的是什么模板
     *
     * @param headerRow 表头
     * @param reqDto    请求参数
     * @return 模板类型
     */
    private PositionTemplateType getTemplateType(Row headerRow, PositionImportReqDto reqDto) {
        int importType = reqDto.getImportType();
        String fiveCellStr = headerRow.getCell(5).getStringCellValue();
        if (HEADER_POSITION[5].equals(fiveCellStr) && importType == PositionTemplateType.POSITION.getValue()) {
            return PositionTemplateType.POSITION;
        } else if (HEADER_INTERVIEW_HAS_SCORE[5].equals(fiveCellStr)) {
            String sevenCellStr = headerRow.getCell(7).getStringCellValue();
            if (HEADER_INTERVIEW_HAS_SCORE[7].equals(sevenCellStr) && importType == PositionTemplateType.INTERVIEW_HAS_SCORE.getValue()) {
                return PositionTemplateType.INTERVIEW_HAS_SCORE;
            } else if (HEADER_INTERVIEW_NO_SCORE[7].equals(sevenCellStr) && importType == PositionTemplateType.INTERVIEW_NO_SCORE.getValue()) {
                return PositionTemplateType.INTERVIEW_NO_SCORE;
            }
        }

        return null;
    }

    /**
     * 检验excel模板“格式”
     * 将表头各列与模板默认表头进行比较
     *
     * @param headerRow    表头
     * @param templateType 模板类型
     * @param columnCount  导入总列数
     */
    private void checkColumn(Row headerRow, PositionTemplateType templateType, int columnCount) {
        String[] headerStrArr = getHeaderByType(templateType);
        if (columnCount > headerStrArr.length) {
            log.warn("excel模板不符合规范，超过了指定列数, columnCount:{}", columnCount);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel模板不符合规范");
        }
        for (int i = 0, length = headerStrArr.length; i < length; i++) {
            String cellStr = headerRow.getCell(i).getStringCellValue();
            String headerStr = headerStrArr[i];
            if (!headerStr.equals(cellStr)) {
                log.warn("不符合规范列标题为:{}", headerStr);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        "不符合规范的列标题【" + headerStr + "】");
            }
        }
    }

    /**
     * Maps each template to its header array; any other value yields an empty array.
     */
    private String[] getHeaderByType(PositionTemplateType templateType) {
        String[] headerStrArr = new String[0];
        switch (templateType) {
            case POSITION:
                headerStrArr = HEADER_POSITION;
                break;
            case INTERVIEW_HAS_SCORE:
                headerStrArr = HEADER_INTERVIEW_HAS_SCORE;
                break;
            case INTERVIEW_NO_SCORE:
                headerStrArr = HEADER_INTERVIEW_NO_SCORE;
                break;
            default:
                break;
        }
        return headerStrArr;
    }

    /**
     * Detects the format from the leading bytes: OLE2 (.xls) builds an HSSFWorkbook and OOXML
     * (.xlsx) an XSSFWorkbook. Anything else throws IllegalArgumentException, which importExcel
     * reports as the generic import error.
     */
    private static Workbook create(InputStream inp) throws IOException, InvalidFormatException {
        // The header checks peek at the first bytes and then reset the stream, so it must support
        // mark; wrapping keeps those bytes available for the workbook parser.
        if (!inp.markSupported()) {
            inp = new BufferedInputStream(inp);
        }
        if (POIFSFileSystem.hasPOIFSHeader(inp)) {
            return new HSSFWorkbook(inp);
        }
        if (DocumentFactoryHelper.hasOOXMLHeader(inp)) {
            return new XSSFWorkbook(OPCPackage.open(inp));
        }
        throw new IllegalArgumentException("Your InputStream " +
                "was neither an OLE2 stream, nor an OOXML stream");
    }

    /**
     * Joins the four parts with underscores into the identity used to match incoming positions
     * against stored ones. Example: "c1", "t", "p", "001" gives "c1_t_p_001".
     */
    private String buildKey(String corpId, String examTypeCode, String examPeriod, String code) {
        return corpId + "_" + examTypeCode + "_" + examPeriod + "_" + code;
    }

    /**
     * Returns 0 without querying when the corp is blank or the id is null; otherwise it returns
     * the mapper's order count for that position.
     */
    private int getOrderCountByPositionId(String corpId, Long positionId) {
        if (StringUtils.isNotBlank(corpId) && positionId != null) {
            return orderCourseMapper.queryOrderCountByPositionId(corpId, positionId);
        }
        return 0;
    }

}
