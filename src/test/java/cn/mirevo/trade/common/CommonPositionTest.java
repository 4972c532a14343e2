/*
 * Tests PositionService and PositionInterviewService across positions, written-test interview
 * lists and entry-form lookups, mostly for exam type SK and period 2025. signInWithExamType stores
 * the SK exam type that the services look up. The static builders fill in the requests, and excel
 * writes rows to a real .xlsx file for importExcel, where import type 1, 2 or 3 goes with the
 * position, scored or no-score header array. Import tests call CommonUploadTest.startAliyun before
 * importExcel, and one of them downloads the returned result file. Scores are stored as integers
 * scaled by 10000, so 120.5 in a sheet reads back as 1_205_000.
 */
package cn.mirevo.trade.common;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.common.enums.PositionDefendTypeEnum;
import cn.mirevo.trade.dal.common.entity.ExamType;
import cn.mirevo.trade.dal.common.entity.Position;
import cn.mirevo.trade.dal.common.entity.PositionInterview;
import cn.mirevo.trade.dal.common.mapper.ExamTypeMapper;
import cn.mirevo.trade.dal.common.mapper.PositionInterviewMapper;
import cn.mirevo.trade.dal.common.mapper.PositionMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.OrderCourseMapper;
import cn.mirevo.trade.dal.order.mapper.OrderMapper;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.product.entity.Product;
import cn.mirevo.trade.dal.product.mapper.ProductMapper;
import cn.mirevo.trade.sal.common.req.EntryFormRecruitCodeQueryReqDto;
import cn.mirevo.trade.sal.common.req.EntryFormReqDto;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.common.req.PositionAddReqDto;
import cn.mirevo.trade.sal.common.req.PositionBatchAddReqDto;
import cn.mirevo.trade.sal.common.req.PositionDelReqDto;
import cn.mirevo.trade.sal.common.req.PositionImportReqDto;
import cn.mirevo.trade.sal.common.req.PositionInfoDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewAddDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewListReqDto;
import cn.mirevo.trade.sal.common.req.PositionInterviewModReqDto;
import cn.mirevo.trade.sal.common.req.PositionListReqDto;
import cn.mirevo.trade.sal.common.req.PositionModReqDto;
import cn.mirevo.trade.sal.common.req.QueryPositionInterviewByStudentReqDto;
import cn.mirevo.trade.sal.common.req.StudentHistoryPositionReqDto;
import cn.mirevo.trade.sal.common.resp.PositionImportRespDto;
import cn.mirevo.trade.sal.common.resp.PositionInterviewListRespDto;
import cn.mirevo.trade.sal.common.resp.PositionListRespDto;
import cn.mirevo.trade.sal.common.service.PositionInterviewService;
import cn.mirevo.trade.sal.common.service.PositionService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.core.env.Environment;

import javax.annotation.Resource;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class CommonPositionTest {

    /**
     * Header rows of the three import templates, with data rows following the same column order;
     * importExcel refuses a sheet whose header does not fit the import type, as the end of the
     * interview import test shows.
     */
    private static final String[] POSITION_HEADER = {"机构名称", "招录机关", "职位名称", "职位代码", "招录人数", "岗位所在地区",
        "学历", "学位", "专业", "政治面貌", "报名招录比", "进面最低分数线", "备注"};
    private static final String[] SCORE_HEADER = {"机构名称", "招录机关", "职位名称", "职位代码", "招录人数", "准考证号", "姓名",
        "笔试成绩", "排名", "分差", "备注"};
    private static final String[] NO_SCORE_HEADER = {"机构名称", "招录机关", "职位名称", "职位代码", "招录人数", "准考证号", "姓名",
        "进面最低分数", "排名", "备注"};

    @Resource
    private PositionService positionService;
    @Resource
    private PositionInterviewService positionInterviewService;
    @Resource
    private ExamTypeMapper examTypeMapper;
    @Resource
    private PositionMapper positionMapper;
    @Resource
    private PositionInterviewMapper positionInterviewMapper;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private OrderMapper orderMapper;
    @Resource
    private OrderCourseMapper orderCourseMapper;
    @Resource
    private ProductMapper productMapper;
    @Resource
    private Environment env;

    /**
     * Positions, products and imports all name exam type SK, and adding a position fails while SK
     * is missing, so most tests sign in through here.
     */
    private CurrentUserInfo signInWithExamType() {
        CurrentUserInfo user = CommonReferenceDataTest.signIn();
        ExamType examType = new ExamType();
        examType.setCorpId(user.getCorpId());
        examType.setExamTypeCode("SK");
        examType.setExamTypeName("省考");
        examTypeMapper.insert(examType);
        return user;
    }

    /**
     * recruitRate is fixed at 3, so the expected maxSaleCount is recruitCount times 3: a count of
     * 2 gives 6 and a count of 4 gives 12.
     */
    private static PositionAddReqDto position(String recruitCode, String area, int recruitCount) {
        PositionAddReqDto req = new PositionAddReqDto();
        req.setExamTypeCode("SK");
        req.setExamPeriod("2025");
        req.setAgency("税务局");
        req.setRecruitAgency("市税务局");
        req.setPositionName("科员" + recruitCode);
        req.setRecruitCode(recruitCode);
        req.setRecruitArea(area);
        req.setRecruitCount(recruitCount);
        req.setRecruitRate(3);
        return req;
    }

    private static PageDto page() {
        PageDto page = new PageDto();
        page.setPageNum(1);
        page.setPageSize(20);
        return page;
    }

    /**
     * Writes the rows to an .xlsx file and opens it as a plain file stream (no mark), as an upload's stream is read.
     */
    private static InputStream excel(String[] header, String[]... rows) throws Exception {
        File file = File.createTempFile("position-import", ".xlsx");
        // The temp file is removed when the JVM exits, not when the returned stream is closed.
        file.deleteOnExit();
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            // Row 0 is the header and data rows start at row 1, so row 3 of a result sheet is the
            // third data row.
            String[][] all = new String[rows.length + 1][];
            all[0] = header;
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    // A null leaves the cell absent while "" writes an empty text cell, and a row
                    // shorter than the header leaves its trailing cells absent; the empty-column
                    // test depends on both.
                    if (all[r][c] != null) {
                        row.createCell(c).setCellValue(all[r][c]);
                    }
                }
            }
            workbook.write(out);
        }
        // The workbook and file writer are closed before the file is reopened, so the stream sees
        // the complete file.
        return new FileInputStream(file);
    }

    private static PositionImportReqDto importReq(int importType) {
        PositionImportReqDto req = new PositionImportReqDto();
        req.setExamTypeCode("SK");
        req.setExamPeriod("2025");
        req.setImportType(importType);
        return req;
    }

    /**
     * Returns the first page of 20 interview entries for period 2025; callers assert on the order
     * the service returns.
     */
    private List<PositionInterviewListRespDto> interviews() {
        PositionInterviewListReqDto req = new PositionInterviewListReqDto();
        req.setExamPeriod("2025");
        req.setPageDto(page());
        return positionInterviewService.list(req);
    }

    @Test
    void positionsAreAddedBatchAddedEditedListedAndDeleted() {
        CurrentUserInfo user = signInWithExamType();
        positionService.add(position("R1", "北京", 2));
        // Same recruit code and period as the first add, so this updates R1's area instead of
        // adding a row; with the batch-added R2 the total below is 2.
        positionService.add(position("R1", "上海", 2));
        PositionBatchAddReqDto batch = new PositionBatchAddReqDto();
        batch.setExamTypeCode("SK");
        batch.setExamPeriod("2025");
        PositionInfoDto info = new PositionInfoDto();
        info.setPositionName("科员R2");
        info.setRecruitCode("R2");
        info.setRecruitCount(1);
        info.setRecruitRate(5);
        batch.setPositionInfoList(Collections.singletonList(info));
        positionService.batchAdd(batch);

        PositionListReqDto query = new PositionListReqDto();
        query.setPageDto(page());
        List<PositionListRespDto> list = positionService.list(query);
        // list writes the total into the request's PageDto.
        assertEquals(Integer.valueOf(2), query.getPageDto().getCount());
        PositionListRespDto r1 = list.stream().filter(p -> "R1".equals(p.getRecruitCode())).findFirst().get();
        assertEquals("上海", r1.getRecruitArea(), "the same recruit code updates the position");
        // 6 = recruitCount 2 × recruitRate 3.
        assertEquals(Integer.valueOf(6), r1.getMaxSaleCount());
        assertEquals("省考", r1.getExamTypeName());
        assertEquals(user.getName(), r1.getCreatorName());

        PositionModReqDto mod = new PositionModReqDto();
        // Fills the mod request from an add request with area 天津 and count 4; the id is the value
        // list returned, which queryByCorpAndNum resolves as the position num.
        BeanUtils.copyProperties(position("R1", "天津", 4), mod);
        mod.setId(r1.getId());
        positionService.mod(mod);
        Position stored = positionMapper.queryByCorpAndNum(user.getCorpId(), r1.getId());
        assertEquals("天津", stored.getRecruitArea());
        // getPositionInfo takes the database id, unlike mod; 12 = 4 × 3.
        assertEquals(Integer.valueOf(12), positionService.getPositionInfo(stored.getId()).getMaxSaleCount());

        PositionDelReqDto del = new PositionDelReqDto();
        // del takes database ids.
        del.setIds(Lists.newArrayList(stored.getId()));
        positionService.del(del);
        assertEquals(Collections.singletonList("R2"), positionService.list(new PositionListReqDto()).stream()
                .map(PositionListRespDto::getRecruitCode).collect(Collectors.toList()));
    }

    @Test
    void positionRulesRefuseUnknownExamTypesAndPositions() {
        // Signed in without the SK exam type, so adding an SK position must fail.
        CommonReferenceDataTest.signIn();
        assertThrows(BusinessException.class, () -> positionService.add(position("R1", "北京", 1)), "exam type unknown");
        signInWithExamType();
        // A negative recruit count fails with IllegalArgumentException rather than
        // BusinessException.
        PositionAddReqDto bad = position("R1", "北京", -1);
        assertThrows(IllegalArgumentException.class, () -> positionService.add(bad));
        PositionModReqDto mod = new PositionModReqDto();
        BeanUtils.copyProperties(position("R1", "北京", 1), mod);
        // An id that matches no position num makes mod fail.
        mod.setId("no-such-num");
        assertThrows(BusinessException.class, () -> positionService.mod(mod));
    }

    @Test
    void positionsAndInterviewListsAreImportedFromExcel() throws Exception {
        // Starts the upload side that importExcel's result file goes through; the file URL is
        // downloaded further down.
        CommonUploadTest.startAliyun(env);
        CurrentUserInfo user = signInWithExamType();
        // Three rows: a full R1, a repeated R1 counted as a duplicate, and R9 whose recruit count
        // 多人 is not a number, counted as invalid; all three count toward the total.
        PositionImportRespDto positions = positionService.importExcel(excel(POSITION_HEADER,
                new String[] {"税务局", "市税务局", "科员", "R1", "1", "北京", "本科", "学士", "法学", "党员", "3", "120.5", ""},
                new String[] {"税务局", "市税务局", "科员", "R1", "1", "北京"},
                new String[] {"税务局", "市税务局", "科员", "R9", "多人"}), importReq(1));
        assertEquals(Integer.valueOf(3), positions.getTotalCount());
        assertEquals(Integer.valueOf(1), positions.getInvalidCount());
        assertEquals(Integer.valueOf(1), positions.getDuplicateCount());
        Position r1 = positionMapper.queryByRecruitCodeAndExamPeriod(user.getCorpId(), "R1", "2025");
        // The lowest score 120.5 is stored as 1_205_000, and maxSaleCount is recruit count 1 × the
        // 报名招录比 value 3.
        assertEquals(Long.valueOf(1_205_000L), r1.getLowestScore());
        assertEquals(Integer.valueOf(3), r1.getMaxSaleCount());
        try (Workbook result = new XSSFWorkbook(CommonUploadTest.download(positions.getFileUrl()))) {
            // The result sheet puts the reason in column 13, right after the 13 header columns, on
            // row 3, which is the R9 row.
            assertEquals("招录人数未填写不符合规范", result.getSheetAt(0).getRow(3).getCell(13).getStringCellValue());
        }

        PositionImportRespDto scores = positionService.importExcel(excel(SCORE_HEADER,
                new String[] {"税务局", "市税务局", "科员", "R1", "1", "A001", "张三", "130.5"},
                new String[] {"税务局", "市税务局", "科员", "R1", "1", "A002", "李四", "128"},
                new String[] {"税务局", "市税务局", "科员", "R1", "1", "A003", "王五", "131"}), importReq(2));
        assertEquals(Integer.valueOf(0), scores.getInvalidCount());
        List<PositionInterviewListRespDto> list = interviews();
        // Ordered by written score: 131, 130.5, 128.
        assertEquals(Lists.newArrayList("王五", "张三", "李四"),
                list.stream().map(PositionInterviewListRespDto::getCandidateName).collect(Collectors.toList()));
        // R1 has one place, so the top entry is DEFEND and the second is COMEBACK.
        assertEquals(Integer.valueOf(PositionDefendTypeEnum.DEFEND.getValue()), list.get(0).getDefendType());
        assertEquals(Integer.valueOf(PositionDefendTypeEnum.COMEBACK.getValue()), list.get(1).getDefendType());
        // The top entry's diff is its lead over the next entry (131 − 130.5 = 0.5 → 5_000); the
        // others' diff is their gap to the top entry (0.5 → 5_000, 3 → 30_000).
        assertEquals(Lists.newArrayList(5_000L, 5_000L, 30_000L),
                list.stream().map(PositionInterviewListRespDto::getDiffScore).collect(Collectors.toList()));
    }

    /**
     * 未填的选填列不沿用上一行的值；分差留空的进面名单行照常导入
     */
    @Test
    void importedRowsKeepTheirOwnEmptyColumns() throws Exception {
        CommonUploadTest.startAliyun(env);
        CurrentUserInfo user = signInWithExamType();
        // The second row leaves agency and recruit agency null and ends after the recruit count,
        // so those cells and every later cell are absent.
        positionService.importExcel(excel(POSITION_HEADER,
                new String[] {"税务局", "市税务局", "科员", "R1", "1", "北京", "本科", "学士", "法学", "党员"},
                new String[] {null, null, "科员", "R2", "1"}), importReq(1));
        Position r2 = positionMapper.queryByRecruitCodeAndExamPeriod(user.getCorpId(), "R2", "2025");
        // R2 gets empty strings, not R1's 税务局, 北京 and 本科.
        assertEquals("", r2.getAgency());
        assertEquals("", r2.getRecruitArea());
        assertEquals("", r2.getEducation());

        // The first row writes empty rank and diff cells; the second row's null agency must not
        // take 税务局 from the first row.
        PositionImportRespDto scores = positionService.importExcel(excel(SCORE_HEADER,
                new String[] {"税务局", "市税务局", "科员", "R2", "1", "A001", "张三", "130", "", ""},
                new String[] {null, null, "科员", "R2", "1", "A002", "李四", "128"}), importReq(2));
        assertEquals(Integer.valueOf(0), scores.getInvalidCount());
        // Listed by score, with 张三 at 130 before 李四 at 128.
        assertEquals(Lists.newArrayList("税务局", ""), interviews().stream()
                .map(PositionInterviewListRespDto::getAgency).collect(Collectors.toList()));
    }

    @Test
    void interviewImportRulesReplaceListsAndRefuseWrongTemplates() throws Exception {
        CommonUploadTest.startAliyun(env);
        signInWithExamType();
        // Seeds R1's list with two candidates, which the next import replaces.
        positionService.importExcel(excel(SCORE_HEADER,
                new String[] {"", "", "科员", "R1", "1", "A001", "张三", "130"},
                new String[] {"", "", "科员", "R1", "1", "A002", "李四", "120"}), importReq(2));
        // The repeated A009 row counts as a duplicate and the text score 分数 as invalid, so only 赵六
        // is kept.
        PositionImportRespDto again = positionService.importExcel(excel(SCORE_HEADER,
                new String[] {"", "", "科员", "R1", "1", "A009", "赵六", "125"},
                new String[] {"", "", "科员", "R1", "1", "A009", "赵六", "125"},
                new String[] {"", "", "科员", "R1", "1", "A010", "孙七", "分数"}), importReq(2));
        assertEquals(Integer.valueOf(1), again.getDuplicateCount());
        assertEquals(Integer.valueOf(1), again.getInvalidCount());
        assertEquals(Lists.newArrayList("赵六"), interviews().stream()
                .map(PositionInterviewListRespDto::getCandidateName).collect(Collectors.toList()), "a new list replaces the old");

        // Import type 3 uses the no-score header: the eighth column is the lowest interview score
        // (125 → 1_250_000) and the ninth is the rank.
        positionService.importExcel(excel(NO_SCORE_HEADER,
                new String[] {"", "", "科员", "R2", "2", "B001", "周八", "125", "2"}), importReq(3));
        PositionInterviewListRespDto noScore = interviews().stream()
                .filter(i -> "R2".equals(i.getRecruitCode())).findFirst().get();
        assertEquals(Long.valueOf(1_250_000L), noScore.getLowestScore());
        assertEquals(Integer.valueOf(2), noScore.getExamRank());
        assertNull(noScore.getWrittenScore());

        // A sheet with the position template is refused under import type 2.
        assertThrows(BusinessException.class, () -> positionService.importExcel(excel(POSITION_HEADER,
                new String[] {"", "", "科员", "R3", "1"}), importReq(2)), "template does not match the import type");
        // Cloned, so renaming the position-name column does not change SCORE_HEADER for other
        // tests.
        String[] badHeader = SCORE_HEADER.clone();
        badHeader[2] = "岗位";
        assertThrows(BusinessException.class, () -> positionService.importExcel(excel(badHeader,
                new String[] {"", "", "科员", "R3", "1", "C001", "吴九", "100"}), importReq(2)));
    }

    @Test
    void studentsAndEntryFormsLookUpPositions() {
        CurrentUserInfo user = signInWithExamType();
        positionService.add(position("R1", "北京", 1));
        PositionAddReqDto other = position("R2", "上海", 1);
        other.setAgency("海关");
        positionService.add(other);
        Position r1 = positionMapper.queryByRecruitCodeAndExamPeriod(user.getCorpId(), "R1", "2025");

        // A mobile that differs per run, so the lookups below match only this student.
        String mobile = "139" + (System.nanoTime() % 100_000_000L);
        Student student = new Student();
        student.setBizId(user.getBizId());
        student.setCorpId(user.getCorpId());
        student.setStudentName("张三");
        student.setMobile(mobile);
        // The student's own recruit code is R2, while the order course below ties the student to
        // R1, so the mobile lookup and the history lookup return different positions.
        student.setRecruitCode("R2");
        studentMapper.insertSelective(student);
        Product product = new Product();
        product.setBizId(user.getBizId());
        product.setCorpId(user.getCorpId());
        product.setExamTypeCode("SK");
        product.setExamPeriod("2025");
        productMapper.insertSelective(product);
        Order order = new Order();
        order.setBizId(user.getBizId());
        order.setCorpId(user.getCorpId());
        order.setOrderNo("PO" + System.nanoTime());
        order.setStudentId(student.getId());
        order.setCreateTime(new Date());
        orderMapper.insertSelective(order);
        OrderCourse orderCourse = new OrderCourse();
        orderCourse.setBizId(user.getBizId());
        orderCourse.setCorpId(user.getCorpId());
        orderCourse.setOrderId(order.getId());
        orderCourse.setProductId(product.getId());
        // Links the order to R1 by database id; the history lookup and R1's signUpCount of 1 below
        // reach R1 only through this row.
        orderCourse.setPositionId(r1.getId());
        orderCourseMapper.insertSelective(orderCourse);

        MobileReqDto byMobile = new MobileReqDto();
        byMobile.setMobile(mobile);
        assertEquals("R2", positionService.getPositionByMobile(byMobile).getRecruitCode());
        StudentHistoryPositionReqDto history = new StudentHistoryPositionReqDto();
        history.setMobile(mobile);
        history.setExamTypeCode("SK");
        history.setExamPeriod("2025");
        PositionListRespDto applied = positionService.getStudentHistoryPosition(history);
        // The history response's id is the position num, not the database id.
        assertEquals(r1.getNum(), applied.getId());
        assertEquals("省考", applied.getExamTypeName());
        PositionListReqDto list = new PositionListReqDto();
        list.setRecruitCode("R1");
        assertEquals(Integer.valueOf(1), positionService.list(list).get(0).getSignUpCount());

        EntryFormReqDto form = new EntryFormReqDto();
        form.setExamTypeCode("SK");
        form.setExamPeriod("2025");
        form.setUserNum(user.getNum());
        // The entry-form lookups are scoped by user num, and each field set on the form narrows
        // the next lookup: area 上海 leaves only R2, with agency 海关.
        assertEquals(Sets.newHashSet("北京", "上海"), positionService.getPositionRecruitAreaList(form));
        form.setRecruitArea("上海");
        assertEquals(Sets.newHashSet("海关"), positionService.getPositionAgencyList(form));
        assertEquals(Sets.newHashSet("市税务局"), positionService.getPositionRecruitAgencyList(form));
        assertEquals(Sets.newHashSet("科员R2"), positionService.getPositionNameList(form));
        form.setPositionName("科员R2");
        assertEquals(Sets.newHashSet("R2"), positionService.getRecruitCodeList(form));
        EntryFormRecruitCodeQueryReqDto byCode = new EntryFormRecruitCodeQueryReqDto();
        byCode.setUserNum(user.getNum());
        byCode.setRecruitCode("R1");
        assertEquals("北京", positionService.queryByRecruitCode(byCode).getRecruitArea());

        // A user num that matches no user is refused.
        form.setUserNum("someone-else");
        assertThrows(BusinessException.class, () -> positionService.getPositionRecruitAreaList(form));
    }

    @Test
    void interviewListsAreAddedEditedQueriedRerankedAndDeleted() {
        CurrentUserInfo user = signInWithExamType();
        PositionInterviewAddDto add = new PositionInterviewAddDto();
        add.setExamTypeCode("SK");
        add.setExamPeriod("2025");
        // Written scores are passed already scaled: 120 and 130.
        add.setPositionInterviewDtoList(Lists.newArrayList(interview("A001", "张三", 1_200_000L),
                interview("A002", "李四", 1_300_000L)));
        positionInterviewService.add(add);
        List<PositionInterviewListRespDto> list = interviews();
        assertEquals(2, list.size());

        PositionInterviewListRespDto zhang = list.stream().filter(i -> "张三".equals(i.getCandidateName())).findFirst().get();
        PositionInterviewModReqDto mod = new PositionInterviewModReqDto();
        mod.setId(zhang.getId());
        mod.setPositionName("科员");
        mod.setRecruitCount(1);
        mod.setCandidateName("张三");
        mod.setWrittenScore(1_400_000L);
        mod.setRemark("复核");
        // Raising 张三 to 1_400_000 puts 张三 above 李四's 1_300_000.
        positionInterviewService.mod(mod);

        // fixRankAndDiffScore recomputes ranks and diffs from the stored scores before the lookup
        // below.
        positionInterviewService.fixRankAndDiffScore();
        QueryPositionInterviewByStudentReqDto byStudent = new QueryPositionInterviewByStudentReqDto();
        byStudent.setExamPeriod("2025");
        byStudent.setStudentName("张三");
        byStudent.setRecruitCode("R1");
        PositionInterviewListRespDto found = positionInterviewService.queryInterviewByStudent(byStudent);
        assertEquals("复核", found.getRemark());
        assertEquals(Integer.valueOf(1), found.getExamRank(), "re-ranked by the edited score");
        // 100_000 = 1_400_000 − 1_300_000, the top entry's lead over the next.
        assertEquals(Long.valueOf(100_000L), found.getDiffScore());
        assertEquals("守擂", found.getDefendTypeStr());

        PositionDelReqDto del = new PositionDelReqDto();
        // The id from list is the entry's num, while del takes database ids, so
        // positionInterviewIdOf maps it.
        del.setIds(Lists.newArrayList(positionInterviewIdOf(user, zhang.getId())));
        positionInterviewService.del(del);
        assertEquals(Lists.newArrayList("李四"), interviews().stream()
                .map(PositionInterviewListRespDto::getCandidateName).collect(Collectors.toList()));
    }

    /**
     * An interview list import leaves another company's list with the same exam period and position code in place.
     */
    @Test
    void interviewImportKeepsOtherCompaniesLists() throws Exception {
        CommonUploadTest.startAliyun(env);
        // A recruit code unique to this run, so no other data shares it.
        String recruitCode = "R" + System.nanoTime();
        // The first sign-in owns the list that must survive.
        CurrentUserInfo other = signInWithExamType();
        PositionInterviewDto otherInterview = interview("A001", "张三", 1_300_000L);
        otherInterview.setRecruitCode(recruitCode);
        PositionInterviewAddDto add = new PositionInterviewAddDto();
        add.setExamTypeCode("SK");
        add.setExamPeriod("2025");
        add.setPositionInterviewDtoList(Lists.newArrayList(otherInterview));
        positionInterviewService.add(add);

        // Signs in again and imports a list for the same period and recruit code.
        signInWithExamType();
        positionService.importExcel(excel(SCORE_HEADER,
                new String[] {"", "", "科员", recruitCode, "1", "B001", "李四", "120"}), importReq(2));
        // Reads the first user's corp straight through the mapper; its 张三 entry must still be
        // there after the import.
        assertEquals(Lists.newArrayList("张三"), positionInterviewMapper.queryByExamPeriodAndExamType(
                other.getCorpId(), "2025", "SK").stream().map(PositionInterview::getCandidateName)
                .collect(Collectors.toList()));
    }

    /**
     * Resolves an interview num to its database id within the user's corp.
     */
    private Long positionInterviewIdOf(CurrentUserInfo user, String num) {
        return positionInterviewMapper.queryByCorpAndNum(user.getCorpId(), num).getId();
    }

    /**
     * Builds an R1 entry with one place; writtenScore is in stored units, scaled by 10000.
     */
    private static PositionInterviewDto interview(String admissionNumber, String name, long writtenScore) {
        PositionInterviewDto dto = new PositionInterviewDto();
        dto.setPositionName("科员");
        dto.setRecruitCode("R1");
        dto.setRecruitCount(1);
        dto.setAdmissionNumber(admissionNumber);
        dto.setCandidateName(name);
        dto.setWrittenScore(writtenScore);
        return dto;
    }
}
