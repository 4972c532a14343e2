/*
 * Tests class export, the scheduled class-opening and reminder-count paths, and the class and
 * student queries on TradeClassService, using classes and orders built by the base fixtures. Each
 * test signs in first, builds its data, then calls services and reads results back through mappers
 * or parsed Excel output. Exports are written into a MockHttpServletResponse and parsed back by
 * the sheet helper, so exported rows are checked with Sheet.getLastRowNum.
 */
package cn.mirevo.trade.teach;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderExtension;
import cn.mirevo.trade.dal.order.mapper.OrderExtensionMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dto.ClassListReq;
import cn.mirevo.trade.dto.ClassQueryReqDto;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.dto.TradeListResp;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.OrderNoReqDto;
import cn.mirevo.trade.service.TradeClassService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import javax.annotation.Resource;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class TeachClassQueryTest extends TeachTestBase {

    @Resource
    private TradeClassService tradeClassService;
    @Resource
    private OrderExtensionMapper orderExtensionMapper;

    /**
     * Parses the captured response body as an xlsx workbook and returns its first sheet;
     * construction fails if the export did not write that format.
     */
    private static Sheet sheet(MockHttpServletResponse response) throws IOException {
        return new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
    }

    @Test
    void classListAndClassOrdersAreExported() throws IOException {
        signIn();
        Fixture f = classWithOrders(2, 1);
        MockHttpServletResponse response = new MockHttpServletResponse();
        classService.export(TeachClassManageTest.listReq(), new MockHttpServletRequest(), response);
        Sheet sheet = sheet(response);
        // getLastRowNum is zero-based, so 1 means exactly one row after row 0, and cell 1 of that
        // row must carry the fixture class's name.
        assertEquals(1, sheet.getLastRowNum());
        assertEquals(f.classInfo.getClassName(), sheet.getRow(1).getCell(1).getStringCellValue());

        ClassOrderReqDto orderReq = new ClassOrderReqDto();
        orderReq.setClassCode(f.classInfo.getClassCode());
        response = new MockHttpServletResponse();
        classService.exportClassOrder(orderReq, new MockHttpServletRequest(), response);
        // Last row index 2 means two rows follow row 0 for this class's orders.
        assertEquals(2, sheet(response).getLastRowNum());

        ClassListReqDto batch = TeachClassManageTest.listReq();
        // The batch request is narrowed to the one class code, so it must produce the same row
        // count as the single-class export above.
        batch.setClassCodes(Sets.newHashSet(f.classInfo.getClassCode()));
        response = new MockHttpServletResponse();
        classService.batchExportClassOrder(batch, new MockHttpServletRequest(), response);
        assertEquals(2, sheet(response).getLastRowNum());
    }

    @Test
    void dueClassesAreOpenedAndOpenCourseRemindsCounted() {
        signIn();
        // The two fixtures differ only in their second argument; the assertions below show
        // remindOpenClass sets the first class to status 1 and leaves the second at 2.
        Fixture due = classWithOrders(1, -1);
        Fixture later = classWithOrders(0, 3);
        classService.remindOpenClass();
        assertEquals(Integer.valueOf(1), classInfoMapper.selectByPrimaryKey(due.classInfo.getId()).getStatus());
        assertEquals(Integer.valueOf(2), classInfoMapper.selectByPrimaryKey(later.classInfo.getId()).getStatus());

        // batchOpenClass runs after remindOpenClass and must also leave the later class at status
        // 2.
        classService.batchOpenClass();
        assertEquals(Integer.valueOf(2), classInfoMapper.selectByPrimaryKey(later.classInfo.getId()).getStatus());

        OrderNoReqDto orderNos = new OrderNoReqDto();
        // One real order number mixed with one that matches no order; the unknown number must not
        // make the call fail.
        orderNos.setOrderNos(Lists.newArrayList(due.orders.get(0).getOrderNo(), "NO-SUCH-ORDER"));
        classService.recordOpenCourseCount(orderNos);
        // Sent twice with the same list, so the real order ends with one extension row whose count
        // is 2: each call adds one to the count rather than inserting another row.
        classService.recordOpenCourseCount(orderNos);
        List<OrderExtension> extensions = orderExtensionMapper.queryListByOrderIds(Collections.singleton(due.orders.get(0).getId()));
        assertEquals(1, extensions.size());
        assertEquals(Integer.valueOf(2), extensions.get(0).getOpenCourseRemindCount());
    }

    @Test
    void otherServicesQueryClassesAndTheirStudents() {
        CurrentUserInfo user = signIn();
        Fixture f = classWithOrders(2, 1);
        ClassInfo classInfo = f.classInfo;
        Long bizId = user.getBizId();
        Order order = f.orders.get(0);

        // Filters by biz, user and exact class name, reading page 1 with 10 rows per page.
        ClassListReq listReq = new ClassListReq();
        listReq.setBizId(bizId);
        listReq.setUserId(user.getId());
        listReq.setClassName(classInfo.getClassName());
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(10);
        listReq.setPageDto(pageDto);
        TradeListResp list = tradeClassService.list(listReq);
        assertEquals(classInfo.getClassCode(), list.getList().get(0).getClassCode());
        // The page count of 1 shows the name filter matched only the fixture class.
        assertEquals(Integer.valueOf(1), list.getPageDto().getCount());
        assertEquals(Sets.newHashSet(classInfo.getId()), tradeClassService.getClassIdSet(listReq));

        ClassQueryReqDto query = new ClassQueryReqDto();
        query.setBizId(bizId);
        // An empty supervisor set plus the student id must still find the class through the
        // student's order.
        query.setSupervisorId(Collections.emptySet());
        query.setStudentId(order.getStudentId());
        assertEquals(Sets.newHashSet(classInfo.getId()), tradeClassService.getClassIds(query));
        assertEquals(classInfo.getClassName(),
                tradeClassService.getClassSimpleInfoByIds(bizId, Collections.singleton(classInfo.getId())).get(0).getClassName());

        assertEquals(Lists.newArrayList(classInfo.getId()), tradeClassService.queryClassIdByStudentId(bizId, order.getStudentId()));
        assertEquals(Lists.newArrayList(classInfo.getId()),
                tradeClassService.getClassByStuIds(bizId, Lists.newArrayList(order.getStudentId())).get(order.getStudentId()));
        // With a null third argument, both students of the class are returned.
        assertEquals(2, tradeClassService.getStuInfoByClassId(bizId, classInfo.getId(), null).size());
        StudentQueryReq stuReq = new StudentQueryReq();
        stuReq.setBizId(bizId);
        stuReq.setClassId(classInfo.getId());
        // Searching the class's students by the order's mobile returns that order's student first.
        stuReq.setQuery(order.getMobile());
        assertEquals(order.getStudentId(), tradeClassService.getStuInfoByClassId(stuReq).getStuInfoDtoList().get(0).getId());

        List<Long> classIds = Lists.newArrayList(classInfo.getId());
        assertEquals(2, tradeClassService.getStuIdsByClassIds(bizId, classIds).size());
        assertEquals(2, tradeClassService.getStuIdsByClassCodes(bizId, Lists.newArrayList(classInfo.getClassCode())).size());
        assertEquals(2, tradeClassService.getStuIdsByBizId(bizId).size());
        PageDto stuPage = new PageDto();
        stuPage.setPageNum(2);
        stuPage.setPageSize(1);
        // Page 2 with page size 1 over two students returns one id, and the call writes the total
        // of 2 back into stuPage's count.
        assertEquals(1, tradeClassService.getStuIdsByClassIdsPageDto(bizId, classIds, null, stuPage).getStudentIds().size());
        assertEquals(Integer.valueOf(2), stuPage.getCount());

        assertEquals(classInfo.getClassCode(), tradeClassService.getNumById(classIds).get(classInfo.getId()));
        assertEquals(classInfo.getId(), tradeClassService.getIdByNum(Lists.newArrayList(classInfo.getClassCode())).get(classInfo.getClassCode()));
        // A name that matches no class makes list return null, not an empty response; getNumById
        // on an empty id list returns an empty result.
        listReq.setClassName("NO-SUCH-CLASS");
        assertNull(tradeClassService.list(listReq));
        assertTrue(tradeClassService.getNumById(Collections.emptyList()).isEmpty());
    }
}
