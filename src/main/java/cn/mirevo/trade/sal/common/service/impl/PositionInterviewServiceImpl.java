/*
 * Manages interview-list records for the current user's corporation: batch upserts, paged listing,
 * edits, deletes, lookup by student, and two spreadsheet imports. Most entry points read the
 * logged-in user through baseValidate and pass that user's corp id to their queries. Both imports
 * walk the first sheet row by row, write a message into an extra error column for each rejected
 * row, collect the valid rows as PositionInterviewDto objects and hand them to add, which merges
 * them with stored records by a composite key. The scored import also clears stored records per
 * recruit code, computes ranks, defend types and score gaps in calcRankAndDiffScore, and moves
 * class orders of unlisted students to quit status through batchExitClass.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.common.enums.OnClassStatusEnum;
import cn.mirevo.trade.common.enums.PositionDefendTypeEnum;
import cn.mirevo.trade.common.utils.IdGen;
import cn.mirevo.trade.dal.common.dto.PositionQueryParam;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.order.dto.OrderIdStudentIdDto;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.sal.common.req.PositionDelReqDto;
import cn.mirevo.trade.sal.common.req.PositionImportReqDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewAddDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewListReqDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewModReqDto;
import cn.mirevo.trade.sal.common.req.QueryPositionInterviewByStudentReqDto;
import cn.mirevo.trade.sal.common.resp.PositionImportRespDto;
import cn.mirevo.trade.sal.common.resp.PositionInterviewListRespDto;
import cn.mirevo.trade.sal.common.service.PositionInterviewService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.perm.service.UserRoleCommonService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PositionInterviewServiceImpl implements PositionInterviewService {

    private static final Logger log = LoggerFactory.getLogger(PositionInterviewServiceImpl.class);

    @Autowired
    private PositionInterviewMapper positionInterviewMapper;
    @Autowired
    private ExamTypeMapper examTypeMapper;
    /**
     * Supplies the num of each new record; list returns num as the record id and mod looks records
     * up by it.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private PositionMapper positionMapper;
    /**
     * Gives the ids of users the current user may manage, which list adds to its query filter.
     */
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    /**
     * This mapper and the student, class order and product mappers below are used only by
     * batchExitClass to find and quit class orders.
     */
    @Autowired
    private OrderCourseMapper orderCourseMapper;
    @Autowired
    private StudentMapper studentMapper;
    @Autowired
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Autowired
    private ProductMapper productMapper;

    /**
     * Upserts a batch of interview rows for one exam type and period. After validating the request
     * and checking that the exam type exists in the corp, it loads every stored row for that corp,
     * type and period and keys them with the five-part buildKey. Each incoming row then either
     * updates the matched record or becomes a new record. Rows repeated within one request are not
     * merged here; both import methods drop such repeats before calling.
     */
    @Override
    public void add(PositionInterviewAddDto reqDto) {
        log.info("add: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        //参数校验
        reqDto.validate();
        String examTypeCode = reqDto.getExamTypeCode();
        String examPeriod = reqDto.getExamPeriod();

        //验证考试类型是否存在
        ExamType examType = examTypeMapper.selectByCorpIdAndCode(corpId, examTypeCode);
        if (examType == null) {
            log.warn("add: 考试类型不存在，条件：corpId:{}, examTypeCode:{}", corpId, examTypeCode);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "考试类型不存在");
        }

        PositionQueryParam param = new PositionQueryParam();
        param.setCorpId(corpId);
        param.setExamTypeCode(examTypeCode);
        param.setExamPeriod(examPeriod);

        //根据条件查询已存在的进面职位数据
        List<PositionInterview> existPositionList = positionInterviewMapper.queryListByCondition(param);
        // The merge function keeps the later record when two stored rows share a key, so at most
        // one stored row per key is updated.
        Map<String, PositionInterview> existPositionMap = existPositionList.stream()
            .collect(Collectors.toMap(it -> buildKey(it.getCorpId(), it.getExamTypeCode(),
                it.getExamPeriod(), it.getRecruitCode(), it.getAdmissionNumber()),
                a -> a, (k1, k2) -> k2));

        List<PositionInterview> insertList = Lists.newArrayList();
        List<PositionInterview> updateList = Lists.newArrayList();
        List<PositionInterviewDto> positionInfoDtos = reqDto.getPositionInterviewDtoList();
        for(PositionInterviewDto infoDto : positionInfoDtos) {
            // Built from the request and the current user, so it matches a stored row only when
            // all five parts are equal; for example corp c1, type T, period P, code R1 and
            // admission A9 give c1_T_P_R1_A9.
            String uniqueKey = buildKey(corpId, examTypeCode, examPeriod,
                infoDto.getRecruitCode(), infoDto.getAdmissionNumber());
            if (existPositionMap.containsKey(uniqueKey)) {
                //更新已存在的数据
                PositionInterview existPosition = existPositionMap.get(uniqueKey);
                updatePositionInterview(existPosition, currentUserInfo, infoDto);
                updateList.add(existPosition);
            } else {
                //插入新数据
                PositionInterview newPosition = buildPositionInterview(examType.getExamTypeCode(),
                    examPeriod, currentUserInfo, infoDto);
                insertList.add(newPosition);
            }
        }

        //批量操作数据库
        if (CollectionUtils.isNotEmpty(insertList)) {
            positionInterviewMapper.batchInsert(insertList);
        }
        if (CollectionUtils.isNotEmpty(updateList)) {
            positionInterviewMapper.batchUpdate(updateList);
        }
    }


    @Override
    public List<PositionInterviewListRespDto> list(PositionInterviewListReqDto reqDto) {
        log.info("list: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("list: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        //参数校验
        reqDto.validate();

        PositionQueryParam param = new PositionQueryParam();
        // Copies same-named request properties into the query; corp id and manage user ids are set
        // afterwards, so values copied from the request cannot replace them.
        BeanUtils.copyProperties(reqDto, param);
        param.setCorpId(corpId);
        //查询当前用户可管理的员工
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        param.setManageUserIds(manageUserIds);

        //根据查询条件查询进面名单
        List<PositionInterview> positionInterviewList = positionInterviewMapper.queryListByCondition(param);
        // An empty result returns before the count query, so the page object keeps whatever count
        // it already had.
        if (CollectionUtils.isEmpty(positionInterviewList)) {
            log.info("list: 根据条件查询不到进面职位，corpId:{}, reqDto:{}", corpId, reqDto);
            return Collections.emptyList();
        }

        // The count uses the same param as the page query, so both see the same filters;
        // curPageCount is the number of rows on this page.
        if (reqDto.getPageDto() != null) {
            int count = positionInterviewMapper.queryCountByCondition(param);
            reqDto.getPageDto().setCount(count);
            reqDto.getPageDto().setCurPageCount(positionInterviewList.size());
        }

        //获取考试类型名称
        Set<String> examTypeCodes = positionInterviewList.stream()
            .map(PositionInterview::getExamTypeCode).collect(Collectors.toSet());
        // One call fetches names for the distinct codes on this page; a code with no name leaves
        // the response's exam type name null.
        Map<String, String> examTypeCode2NameMap =
            examTypeMapper.queryCodeAndName(corpId, examTypeCodes);

        //封装返回结果
        return buildList(positionInterviewList, examTypeCode2NameMap);
    }

    /**
     * Maps stored records to response rows one to one, in query order. The response id is the
     * record's num, the value mod passes to queryByCorpAndNum.
     */
    private List<PositionInterviewListRespDto> buildList(List<PositionInterview> positionInterviewList, Map<String, String> examTypeCode2NameMap) {
        List<PositionInterviewListRespDto> respDtos = Lists.newArrayList();
        for (PositionInterview positionInterview : positionInterviewList) {
            PositionInterviewListRespDto respDto = new PositionInterviewListRespDto();
            String examTypeCode = positionInterview.getExamTypeCode();
            respDto.setId(positionInterview.getNum());
            respDto.setExamTypeCode(examTypeCode);
            respDto.setExamTypeName(examTypeCode2NameMap.get(examTypeCode));
            respDto.setExamPeriod(positionInterview.getExamPeriod());
            respDto.setAgency(positionInterview.getAgency());
            respDto.setRecruitAgency(positionInterview.getRecruitAgency());
            respDto.setPositionName(positionInterview.getPositionName());
            respDto.setRecruitCode(positionInterview.getRecruitCode());
            respDto.setRecruitCount(positionInterview.getRecruitCount());
            respDto.setAdmissionNumber(positionInterview.getAdmissionNumber());
            respDto.setCandidateName(positionInterview.getCandidateName());
            respDto.setWrittenScore(positionInterview.getWrittenScore());
            respDto.setLowestScore(positionInterview.getLowestScore());
            respDto.setExamRank(positionInterview.getExamRank());
            respDto.setRemark(positionInterview.getRemark());
            respDto.setDiffScore(positionInterview.getDiffScore());
            respDto.setDefendType(positionInterview.getDefendType());
            // The defend type text is filled only when a type is stored; records inserted by the
            // no-score import have none.
            if (positionInterview.getDefendType() != null) {
                respDto.setDefendTypeStr(PositionDefendTypeEnum.get(positionInterview.getDefendType()).getDesc());
            }
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Reads the logged-in user and fails fast with Guava's IllegalArgumentException when the user,
     * its biz id or its corp id is null. The user id itself is not checked.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo!=null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId()!=null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(currentUserInfo.getCorpId()!=null, "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * Joins the five parts with underscores; a null part becomes the text null, so rows with null
     * in the same place still produce equal keys.
     */
    private String buildKey(String corpId, String examTypeCode, String examPeriod, String code,
        String admissionNumber) {
        return corpId + "_" + examTypeCode + "_" + examPeriod + "_" + code + "_" + admissionNumber;
    }

    /**
     * Creates a new record from a request row plus the exam type and period shared by the batch.
     * It stamps a fresh num from idGen, the user's biz and corp ids, the creator and updater, and
     * sets the deleted flag to zero. Rank, diff score and defend type are copied as given, which
     * is how values computed by calcRankAndDiffScore reach the insert.
     */
    private PositionInterview buildPositionInterview(String examTypeCode, String examPeriod, CurrentUserInfo userInfo,
        PositionInterviewDto infoDto) {
        PositionInterview positionInterview = new PositionInterview();
        positionInterview.setExamTypeCode(examTypeCode);
        positionInterview.setExamPeriod(examPeriod);
        positionInterview.setAgency(infoDto.getAgency());
        positionInterview.setRecruitAgency(infoDto.getRecruitAgency());
        positionInterview.setPositionName(infoDto.getPositionName());
        positionInterview.setRecruitCode(infoDto.getRecruitCode());
        positionInterview.setRecruitCount(infoDto.getRecruitCount());
        positionInterview.setAdmissionNumber(infoDto.getAdmissionNumber());
        positionInterview.setCandidateName(infoDto.getCandidateName());
        positionInterview.setWrittenScore(infoDto.getWrittenScore());
        positionInterview.setLowestScore(infoDto.getLowestScore());
        positionInterview.setExamRank(infoDto.getExamRank());
        positionInterview.setRemark(infoDto.getRemark());

        positionInterview.setNum(idGen.getNum());
        positionInterview.setBizId(userInfo.getBizId());
        positionInterview.setCorpId(userInfo.getCorpId());
        positionInterview.setCreateBy(userInfo.getId());
        positionInterview.setCreateTime(new Date());
        positionInterview.setUpdateBy(userInfo.getId());
        positionInterview.setUpdateTime(new Date());
        positionInterview.setDiffScore(infoDto.getDiffScore());
        positionInterview.setDefendType(infoDto.getDefendType());
        positionInterview.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return positionInterview;
    }

    /**
     * Overwrites the editable fields of a stored record in place and stamps the updater and time;
     * the record is the same object add then passes to batchUpdate. Recruit code, exam type and
     * period stay as stored because they are part of the match key.
     */
    private void updatePositionInterview(PositionInterview positionInterview,
        CurrentUserInfo userInfo, PositionInterviewDto infoDto) {
        positionInterview.setAgency(infoDto.getAgency());
        positionInterview.setRecruitAgency(infoDto.getRecruitAgency());
        positionInterview.setPositionName(infoDto.getPositionName());
        positionInterview.setRecruitCount(infoDto.getRecruitCount());
        positionInterview.setAdmissionNumber(infoDto.getAdmissionNumber());
        positionInterview.setCandidateName(infoDto.getCandidateName());
        positionInterview.setWrittenScore(infoDto.getWrittenScore());
        positionInterview.setLowestScore(infoDto.getLowestScore());
        positionInterview.setExamRank(infoDto.getExamRank());
        positionInterview.setRemark(infoDto.getRemark());

        positionInterview.setUpdateBy(userInfo.getId());
        positionInterview.setUpdateTime(new Date());
    }

    @Transactional
    @Override
    public PositionImportRespDto handleHasScoreTemplate(Workbook workbook, PositionImportReqDto reqDto) {
        // 获取第一个sheet页
        Sheet sheet = workbook.getSheetAt(0);
        // 获取表头
        Row headerRow = sheet.getRow(0);
        // 获取总行数
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        // 设置错误信息表头
        int errorColumn = PositionServiceImpl.HEADER_INTERVIEW_HAS_SCORE.length;
        // The error column sits right after the template's header columns, and every rejected row
        // gets its message in this same column of the caller's workbook.
        headerRow.createCell(errorColumn).setCellValue("错误信息");
        CurrentUserInfo currentUserInfo = baseValidate();

        PositionImportRespDto importRespDto = new PositionImportRespDto();
        // Holds the recruit code and admission number pairs already accepted from this file.
        Set<String> recruitCodeAndNumberSet = Sets.newHashSet();
        List<PositionInterviewDto> positionInterviewDtoList = Lists.newArrayList();
        int duplicateCount = 0;
        int invalidateCount = 0;
        // Counts every physical row except the header; physical rows are the rows that exist in
        // the sheet, so blank gaps between rows are not counted.
        int totalCount = physicalNumberOfRows - 1;

        String agency = "";
        String recruitAgency = "";
        String positionName = "";
        String recruitCode = "";
        String recruitCount = "";
        String admissionNumber = "";
        String candidateName = "";
        String writtenScore = "";
        String diffScore = "";
        String examRank = "";
        String remark = "";

        // 从第二行开始读取数据
        for (int i = 0, dataStartRow = 0; i < totalCount; ) {
            dataStartRow++;
            Row row = sheet.getRow(dataStartRow);
            if (Objects.isNull(row)) {
                continue;
            }
            // 机构
            agency = "";
            recruitAgency = "";
            Cell cell = row.getCell(0);
            if (cell != null) {
                // Forcing string type makes numeric cells readable as text, so a code typed as the
                // number 12345 is read as the string 12345 instead of making getStringCellValue
                // fail.
                cell.setCellType(CellType.STRING);
                agency= cell.getStringCellValue();
                // Optional text columns fail only on length, and blank or missing cells are
                // accepted; the cap of 256 characters is the same for every text column in both
                // templates.
                if (StringUtils.isNotBlank(agency) && agency.length() > 256) {
                    row.createCell(errorColumn).setCellValue("机构填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }

            // 招录机关
            cell = row.getCell(1);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                recruitAgency= cell.getStringCellValue();
                if (StringUtils.isNotBlank(recruitAgency) && recruitAgency.length() > 256) {
                    row.createCell(errorColumn).setCellValue("招录机关填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }

            // 职位名称
            cell = row.getCell(2);
            // From this column on, a required cell is rejected both when it is missing and when
            // its value is blank, with a different message for each case.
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

            // 职位代码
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

            // 招录人数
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
            // The value must parse as a non-negative int: 3 passes, while -1 or 2.5 rejects the
            // row with the same message.
            int recruitCountInt = 0;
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

            // 准考证号码
            cell = row.getCell(5);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("准考证号未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            admissionNumber = cell.getStringCellValue();
            if (StringUtils.isBlank(admissionNumber) || admissionNumber.length() > 256) {
                row.createCell(errorColumn).setCellValue("准考证号填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }

            // 考生姓名
            cell = row.getCell(6);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("考生姓名未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            candidateName = cell.getStringCellValue();
            if (StringUtils.isBlank(candidateName) || candidateName.length() > 256) {
                row.createCell(errorColumn).setCellValue("考生姓名填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }

            // 笔试成绩
            cell = row.getCell(7);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("笔试成绩未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            writtenScore = cell.getStringCellValue();
            if (StringUtils.isBlank(writtenScore)) {
                row.createCell(errorColumn).setCellValue("笔试成绩填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }
            // Scores are stored as longs scaled by 10000 and truncated, so 87.5 becomes 875000.
            // Blank, unparseable or negative input rejects the row.
            Long writtenScoreLong = null;
            try {
                float tempScore = Float.parseFloat(writtenScore);
                //将tempScore乘以1W转换为Long
                writtenScoreLong = (long) (tempScore * 10000);
                if (writtenScoreLong < 0) {
                    row.createCell(errorColumn).setCellValue("笔试成绩填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            } catch (NumberFormatException e) {
                row.createCell(errorColumn).setCellValue("笔试成绩填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }

            // 排名
            cell = row.getCell(8);
            // Rank is optional, but when present it must be a non-negative int.
            // calcRankAndDiffScore later replaces the rank of every accepted row.
            Integer examRankInt = null;
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                examRank = cell.getStringCellValue();
                if (StringUtils.isNotBlank(examRank)) {
                    try {
                        examRankInt = Integer.parseInt(examRank);
                        if (examRankInt < 0) {
                            row.createCell(errorColumn).setCellValue("排名填写不符合规范");
                            invalidateCount++;
                            i++;
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        row.createCell(errorColumn).setCellValue("排名填写不符合规范");
                        invalidateCount++;
                        i++;
                        continue;
                    }
                }
            }

            // 分差
            cell = row.getCell(9);
            // Diff score is optional and scaled like the written score; a value given here is
            // kept, because calcRankAndDiffScore fills only null diff scores.
            Long diffScoreLong = null;
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                diffScore = cell.getStringCellValue();
                if (StringUtils.isNotBlank(diffScore)) {
                    try {
                        float tempScore = Float.parseFloat(diffScore);
                        //将tempScore乘以1W转换为Long
                        diffScoreLong = (long) (tempScore * 10000);
                        if (diffScoreLong < 0) {
                            row.createCell(errorColumn).setCellValue("分差填写不符合规范");
                            invalidateCount++;
                            i++;
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        row.createCell(errorColumn).setCellValue("分差填写不符合规范");
                        invalidateCount++;
                        i++;
                        continue;
                    }
                }
            }

            // 备注
            remark = "";
            cell = row.getCell(10);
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

            // 重复数据
            String key = buildKey(recruitCode, admissionNumber);
            if (recruitCodeAndNumberSet.contains(key)) {
                duplicateCount++;
                row.createCell(errorColumn).setCellValue("招录代码和准考证号重复");
                i++;
                continue;
            }
            recruitCodeAndNumberSet.add(key);

            PositionInterviewDto positionInterviewDto = new PositionInterviewDto();
            positionInterviewDto.setAgency(agency);
            positionInterviewDto.setRecruitAgency(recruitAgency);
            positionInterviewDto.setPositionName(positionName);
            positionInterviewDto.setRecruitCode(recruitCode);
            positionInterviewDto.setRecruitCount(recruitCountInt);
            positionInterviewDto.setAdmissionNumber(admissionNumber);
            positionInterviewDto.setCandidateName(candidateName);
            positionInterviewDto.setWrittenScore(writtenScoreLong);
            positionInterviewDto.setExamRank(examRankInt);
            positionInterviewDto.setRemark(remark);
            positionInterviewDto.setDiffScore(diffScoreLong);
            positionInterviewDtoList.add(positionInterviewDto);
            i++;
        }
        // Each counted row is exactly one of invalid, duplicate or accepted, so the accepted count
        // is the total minus the other two.
        importRespDto.setInvalidCount(invalidateCount);
        importRespDto.setDuplicateCount(duplicateCount);
        importRespDto.setTotalCount(totalCount);

        // When no row is valid, nothing is deleted, recalculated or saved, but the counts are
        // still returned.
        if (CollectionUtils.isNotEmpty(positionInterviewDtoList)) {
            //导入进面名单时，按职位代码计算排名和分差
            //同时退出未进面学员的班级
            if (CollectionUtils.isNotEmpty(positionInterviewDtoList)) {
                if (CollectionUtils.isNotEmpty(positionInterviewDtoList)) {
                    // Grouping by recruit code means ranks, defend types and gaps are computed
                    // only among candidates for the same position.
                    Map<String, List<PositionInterviewDto>> groupedByRecruitCode = positionInterviewDtoList.stream()
                        .collect(Collectors.groupingBy(PositionInterviewDto::getRecruitCode));
                    for (List<PositionInterviewDto> group : groupedByRecruitCode.values()) {
                        // Runs before add, so rows this mapper removes for the recruit code are
                        // not found by add's lookup, and the group's rows are inserted with fresh
                        // nums.
                        positionInterviewMapper.deleteByExamPeriodAndRecruitCode(currentUserInfo.getCorpId(),
                            reqDto.getExamTypeCode(), reqDto.getExamPeriod(),
                            group.get(0).getRecruitCode());
                        // Changes the group's DTOs in place; they are the same objects held in
                        // positionInterviewDtoList, so the computed values reach add.
                        calcRankAndDiffScore(group, reqDto.getExamTypeCode());
                        //更新班级订单状态
                        List<String> studentNames = group.stream().map(PositionInterviewDto::getCandidateName)
                            .collect(Collectors.toList());
                        batchExitClass(currentUserInfo.getCorpId(), group.get(0).getRecruitCode(),
                            reqDto.getExamPeriod(), studentNames);
                    }
                }
            }

            PositionInterviewAddDto addDto = new PositionInterviewAddDto();
            addDto.setExamTypeCode(reqDto.getExamTypeCode());
            addDto.setExamPeriod(reqDto.getExamPeriod());
            addDto.setPositionInterviewDtoList(positionInterviewDtoList);
            // Reuses add for the final write, so the import goes through the same exam type check
            // and key matching as a direct call.
            add(addDto);
        }
        return importRespDto;
    }

    /**
     * Computes rank, defend type and diff score for one recruit code group. Rows are sorted by
     * written score, highest first, and ranked so that ties share a rank and the next distinct
     * score skips ahead. A row whose rank is within its recruit count is defend and any other row
     * is comeback. A defend row's gap is its score minus the highest comeback score; a comeback
     * row's gap is the last defend score met in sorted order minus its own score.
     */
    private void calcRankAndDiffScore(List<PositionInterviewDto> group, String examTypeCode) {
        Long firstComeBackScore = 0L;
        Long lastDefendScore = 0L;
        //计算排名，根据笔试成绩计算
        group.sort((a, b) -> Long.compare(b.getWrittenScore(), a.getWrittenScore()));
        // Competition ranking: scores 900000, 850000, 850000 and 800000 get ranks 1, 2, 2 and 4,
        // because each new distinct score takes its position m + 1.
        int currentRank = 1;
        for (int m = 0; m < group.size(); m++) {
            PositionInterviewDto current = group.get(m);
            // 如果当前元素的成绩和前一个元素的成绩不同，则更新排名
            if (m > 0 && !current.getWrittenScore().equals(group.get(m - 1).getWrittenScore())) {
                currentRank = m + 1;
            }
            current.setExamRank(currentRank);
        }
        //更新防回，根据排名判断
        for (int j = 0; j < group.size(); j++) {
            PositionInterviewDto dto = group.get(j);
            if (dto.getExamRank() <= dto.getRecruitCount()) {
                dto.setDefendType(PositionDefendTypeEnum.DEFEND.getValue());
                lastDefendScore = dto.getWrittenScore();
            } else {
                // Zero stands for not yet set, so the first comeback row in descending order,
                // which has the highest comeback score, is the one kept. With no comeback rows it
                // stays 0, and each defend row's gap equals its own score.
                if (firstComeBackScore == 0) {
                    firstComeBackScore = dto.getWrittenScore();
                }
                dto.setDefendType(PositionDefendTypeEnum.COMEBACK.getValue());
            }
        }
        //计算分差，根据笔试信息和防回判断
        for (int n = 0; n < group.size(); n++) {
            PositionInterviewDto dto = group.get(n);
            if (dto.getDiffScore() == null) {
                if (dto.getExamRank() <= dto.getRecruitCount()) {
                    lastDefendScore = dto.getWrittenScore();
                    dto.setDiffScore(dto.getWrittenScore() - firstComeBackScore);
                } else {
                    dto.setDiffScore(lastDefendScore - dto.getWrittenScore());
                }
                // For exam type SZ, each newly computed gap is scaled by two thirds with long
                // division, so 100000 becomes 66666 and 50000 becomes 33333.
                if (examTypeCode.equals("SZ")) {
                    dto.setDiffScore(dto.getDiffScore() * 2 / 3);
                }
            }
        }
    }

    /**
     * Recomputes ranks, defend types and gaps for every stored record of one fixed exam period and
     * exam type in the corp, one recruit code at a time. Records are copied to DTOs by matching
     * property names, recalculated, copied back into new entities and batch updated. Stored diff
     * scores that are not null are kept, as in calcRankAndDiffScore.
     */
    @Override
    public void fixRankAndDiffScore() {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("fixRankAndDiffScore: userId:{}", currentUserInfo.getId());
        List<PositionInterview> positionInterview = positionInterviewMapper
            .queryByExamPeriodAndExamType(currentUserInfo.getCorpId(), "2025", "SK");
        log.info("fixRankAndDiffScore: positionInterviewSize:{}", positionInterview.size());
        // Returns without any writes when no record matches.
        if (CollectionUtils.isEmpty(positionInterview)) {
            return;
        }
        Map<String, List<PositionInterview>> positionInterviewMap =
            positionInterview.stream().collect(Collectors.groupingBy(PositionInterview::getRecruitCode));
        for (Map.Entry<String, List<PositionInterview>> entry : positionInterviewMap.entrySet()) {
            log.info("fixRankAndDiffScore: recruitCode:{}", entry.getKey());
            List<PositionInterview> list = entry.getValue();
            List<PositionInterviewDto> group  = list.stream().map(item -> {
                PositionInterviewDto dto = new PositionInterviewDto();
                BeanUtils.copyProperties(item, dto);
                return dto;
            }).collect(Collectors.toList());
            // Passes the same fixed type code as the query, so the SZ two-thirds scaling never
            // applies here.
            calcRankAndDiffScore(group, "SK");
            // The new entities receive only the properties the DTO has under the same names, and
            // these entities, not the loaded records, are what batchUpdate receives.
            List<PositionInterview> updateList = group.stream().map(item -> {
                PositionInterview target = new PositionInterview();
                BeanUtils.copyProperties(item, target);
                return target;
            }).collect(Collectors.toList());
            log.info("fixRankAndDiffScore update:{}", entry.getKey());
            positionInterviewMapper.batchUpdate(updateList);
        }

    }

    /**
     * Sets class orders to quit status for students enrolled under a position who are missing from
     * the imported name list. It finds the position by recruit code and period, loads the
     * position's order, student and product ids, resolves student names and product type codes,
     * and picks orders whose student name is not in studentNames and whose product type code is M.
     * Matching is by name, so students who share a name are treated alike.
     */
    public void  batchExitClass(String corpId, String recruitCode, String examPeriod,  List<String> studentNames) {
        log.info("import interview position batchExitClass,corpId:{},recruitCode:{},examPeriod:{},studentNames:{}",
            corpId, recruitCode, examPeriod, studentNames);
        Position position = positionMapper.queryByRecruitCodeAndExamPeriod(corpId, recruitCode, examPeriod);
        // Without a position for this recruit code and period there are no orders to check, so
        // nothing changes.
        if (position == null) {
            log.info("import interview position batchExitClass,position not found,corpId:{},recruitCode:{}",
                corpId, recruitCode);
            return;
        }
        List<OrderIdStudentIdDto> orderIdsStudentIds = orderCourseMapper.queryOrderIdsByExamPeriodAndPositionId(corpId, examPeriod,
            position.getId());
        log.info("import interview position batchExitClass: orderIdsStudentIds:{}", orderIdsStudentIds);
        List<Long> studentIds = orderIdsStudentIds.stream().map(OrderIdStudentIdDto::getStudentId).collect(Collectors.toList());
        Set<Long> porductIds = orderIdsStudentIds.stream().map(OrderIdStudentIdDto::getProductId).collect(Collectors.toSet());

        List<Product> productList = productMapper.selectByIds(corpId, porductIds);
        // When two products share an id, the first type code is kept; student names below follow
        // the same rule.
        Map<Long, String> productId2ProductTypeCodeMap = productList.stream().collect(Collectors.toMap(Product::getId,
            Product::getProductTypeCode, (productType1, productType2) -> productType1));

        List<Student> studentList = studentMapper.selectByIds(studentIds);
        Map<Long, String> studentId2NameMap = studentList.stream().collect(Collectors.toMap(Student::getId,
            Student::getStudentName, (studentName1, studentName2) -> studentName1));

        List<Long> needExitOrderIds = Lists.newArrayList();
        orderIdsStudentIds.forEach(orderIdStudentIdDto -> {
            String studentName = studentId2NameMap.get(orderIdStudentIdDto.getStudentId());
            String productTypeCode = productId2ProductTypeCodeMap.get(orderIdStudentIdDto.getProductId());
            // A student or product that was not found maps to null. A null name counts as absent
            // from the list, but a null type code never equals M, so such orders are left alone.
            if (!studentNames.contains(studentName) && "M".equals(productTypeCode)) {
                needExitOrderIds.add(orderIdStudentIdDto.getOrderId());
            }
        });
        log.info("batchExitClass: needExitOrderIds:{}", needExitOrderIds);

        // The status update runs only when at least one order qualifies.
        if (!CollectionUtils.isEmpty(needExitOrderIds)) {
            classCourseOrderMapper.updateClassOrderStatusByOrderIds(corpId, OnClassStatusEnum.QUIT_CLASS.getValue(),
                needExitOrderIds);
        }

    }

    /**
     * Imports the template without written scores, using the same row walk, counters and error
     * column as handleHasScoreTemplate. Column 7 holds the lowest interview score, scaled by
     * 10000, and column 9 the remark; this template has no diff score column. Valid rows go
     * straight to add, with no per-recruit-code delete, ranking or class exit, so ranks stay as
     * read from the file.
     */
    @Override
    public PositionImportRespDto handleNoScoreTemplate(Workbook workbook, PositionImportReqDto reqDto) {
        // 获取第一个sheet页
        Sheet sheet = workbook.getSheetAt(0);
        // 获取表头
        Row headerRow = sheet.getRow(0);
        // 获取总行数
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        // 设置错误信息表头
        int errorColumn = PositionServiceImpl.HEADER_INTERVIEW_NO_SCORE.length;
        headerRow.createCell(errorColumn).setCellValue("错误信息");

        PositionImportRespDto importRespDto = new PositionImportRespDto();
        Set<String> recruitCodeAndNumSet = Sets.newHashSet();
        List<PositionInterviewDto> positionInterviewDtoList = Lists.newArrayList();
        int duplicateCount = 0;
        int invalidateCount = 0;
        int totalCount = physicalNumberOfRows - 1;

        String agency = "";
        String recruitAgency = "";
        String positionName = "";
        String recruitCode = "";
        String recruitCount = "";
        String candidateName = "";
        String lowestScore = "";
        String examRank = "";
        String remark = "";
        // 从第二行开始读取数据
        for (int i = 0, dataStartRow = 0; i < totalCount; ) {
            dataStartRow++;
            Row row = sheet.getRow(dataStartRow);
            if (Objects.isNull(row)) {
                continue;
            }
            // 机构
            agency = "";
            recruitAgency = "";
            Cell cell = row.getCell(0);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                agency= cell.getStringCellValue();
                if (StringUtils.isNotBlank(agency) && agency.length() > 256) {
                    row.createCell(errorColumn).setCellValue("机构填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }

            // 招录机关
            cell = row.getCell(1);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                recruitAgency= cell.getStringCellValue();
                if (StringUtils.isNotBlank(recruitAgency) && recruitAgency.length() > 256) {
                    row.createCell(errorColumn).setCellValue("招录机关填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            }

            // 职位名称
            cell = row.getCell(2);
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

            // 职位代码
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

            // 招录人数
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

            // 准考证号码
            cell = row.getCell(5);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("准考证号未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            String admissionNumber = cell.getStringCellValue();
            if (StringUtils.isBlank(admissionNumber) || admissionNumber.length() > 256) {
                row.createCell(errorColumn).setCellValue("准考证号填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }

            // 考生姓名
            cell = row.getCell(6);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("考生姓名未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            candidateName = cell.getStringCellValue();
            if (StringUtils.isBlank(candidateName) || candidateName.length() > 256) {
                row.createCell(errorColumn).setCellValue("考生姓名填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }

            // 进面最低分
            cell = row.getCell(7);
            if (Objects.isNull(cell)) {
                row.createCell(errorColumn).setCellValue("进面最低分数未填写");
                invalidateCount++;
                i++;
                continue;
            }
            cell.setCellType(CellType.STRING);
            lowestScore = cell.getStringCellValue();
            if (StringUtils.isBlank(lowestScore)) {
                row.createCell(errorColumn).setCellValue("进面最低分数填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }
            // Scaled by 10000 and truncated, so 120.5 becomes 1205000; negative values reject the
            // row.
            Long lowestScoreLong = null;
            try {
                float tempScore = Float.parseFloat(lowestScore);
                //将tempScore乘以1W转换为Long
                lowestScoreLong = (long) (tempScore * 10000);
                if (lowestScoreLong < 0) {
                    row.createCell(errorColumn).setCellValue("进面最低分数填写不符合规范");
                    invalidateCount++;
                    i++;
                    continue;
                }
            } catch (NumberFormatException e) {
                row.createCell(errorColumn).setCellValue("笔试成绩填写不符合规范");
                invalidateCount++;
                i++;
                continue;
            }

            // 排名
            cell = row.getCell(8);
            Integer examRankInt = null;
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                examRank = cell.getStringCellValue();
                if (StringUtils.isNotBlank(examRank)) {
                    try {
                        examRankInt = Integer.parseInt(examRank);
                        if (examRankInt < 0) {
                            row.createCell(errorColumn).setCellValue("排名填写不符合规范");
                            invalidateCount++;
                            i++;
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        row.createCell(errorColumn).setCellValue("排名填写不符合规范");
                        invalidateCount++;
                        i++;
                        continue;
                    }
                }
            }

            // 备注
            remark = "";
            cell = row.getCell(9);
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

            // 重复数据
            String key = buildKey(recruitCode, admissionNumber);
            if (recruitCodeAndNumSet.contains(key)) {
                duplicateCount++;
                row.createCell(errorColumn).setCellValue("招录代码和准考证号重复");
                i++;
                continue;
            }
            recruitCodeAndNumSet.add(key);

            PositionInterviewDto positionInterviewDto = new PositionInterviewDto();
            positionInterviewDto.setAgency(agency);
            positionInterviewDto.setRecruitAgency(recruitAgency);
            positionInterviewDto.setPositionName(positionName);
            positionInterviewDto.setRecruitCode(recruitCode);
            positionInterviewDto.setRecruitCount(recruitCountInt);
            positionInterviewDto.setAdmissionNumber(admissionNumber);
            positionInterviewDto.setCandidateName(candidateName);
            positionInterviewDto.setLowestScore(lowestScoreLong);
            positionInterviewDto.setExamRank(examRankInt);
            positionInterviewDto.setRemark(remark);
            positionInterviewDtoList.add(positionInterviewDto);

            i++;
        }
        importRespDto.setInvalidCount(invalidateCount);
        importRespDto.setDuplicateCount(duplicateCount);
        importRespDto.setTotalCount(totalCount);

        // With no valid rows nothing is written; in this import, the current user is checked only
        // when add runs.
        if (CollectionUtils.isNotEmpty(positionInterviewDtoList)) {
            PositionInterviewAddDto addDto = new PositionInterviewAddDto();
            addDto.setExamTypeCode(reqDto.getExamTypeCode());
            addDto.setExamPeriod(reqDto.getExamPeriod());
            addDto.setPositionInterviewDtoList(positionInterviewDtoList);
            add(addDto);
        }
        return importRespDto;

    }

    /**
     * Two-part key used to spot repeats inside one import file; it is separate from the five-part
     * key that add matches against stored rows.
     */
    private String buildKey(String recruitCode, String admissionNumber) {
        return recruitCode + "_" + admissionNumber;
    }

    /**
     * After request validation, passes the requested ids, the corp id and the user id to a single
     * batch delete call.
     */
    @Override
    public void del(PositionDelReqDto reqDto) {
        log.info("del: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("del: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        //参数校验
        reqDto.validate();
        //删除进面名单
        positionInterviewMapper.batchDelete(corpId, userId, reqDto.getIds());
    }

    /**
     * Looks up the record by corp and num, which is the id that list returns, and applies the
     * request's changes through updatePosition, given the record and the current user. It then
     * writes the whole row by primary key. A missing record raises a PARAM_ERROR business
     * exception.
     */
    @Override
    public void mod(PositionInterviewModReqDto reqDto) {
        log.info("mod: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("mod: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        //参数校验
        reqDto.validate();
        //查询进面名单
        PositionInterview existPosition = positionInterviewMapper.queryByCorpAndNum(corpId, reqDto.getId());
        if (existPosition == null) {
            log.info("mod: 进面名单不存在，corpId:{}, id:{}", corpId, reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "进面名单不存在");
        }
        //更新进面名单
        reqDto.updatePosition(existPosition, currentUserInfo);
        positionInterviewMapper.updateByPrimaryKey(existPosition);
    }

    /**
     * Finds one record by corp, recruit code, student name and exam period. The request is
     * validated before the user check. When nothing matches, an empty response object is returned
     * rather than null; otherwise same-named properties are copied, and the defend type text is
     * added when a type is stored.
     */
    @Override
    public PositionInterviewListRespDto queryInterviewByStudent(QueryPositionInterviewByStudentReqDto reqDto) {
        reqDto.validate();
        log.info("queryInterviewByCorpStudent: reqDto:{}", reqDto);
        CurrentUserInfo currentUserInfo = baseValidate();

        PositionInterview positionInterview = positionInterviewMapper.queryByCorpAndRecruitCodeAndStudentNameAndPeriod(currentUserInfo.getCorpId(),
            reqDto.getRecruitCode(), reqDto.getStudentName(), reqDto.getExamPeriod());
        PositionInterviewListRespDto respDto = new PositionInterviewListRespDto();
        if (positionInterview != null) {
            BeanUtils.copyProperties(positionInterview, respDto);
            if (positionInterview.getDefendType() != null) {
                respDto.setDefendTypeStr(PositionDefendTypeEnum.get(positionInterview.getDefendType()).getDesc());
            }
        }
        return respDto;
    }
}
