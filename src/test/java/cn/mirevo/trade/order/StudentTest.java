/*
 * Tests the staff-side StudentService and the TradeStudentService used by other services, against
 * the database. The first test looks students up by mobile, where a customer known only to the CRM
 * is copied into a local student row, and adds a student on behalf of a salesman identified by
 * number. The second test inserts or updates a student by mobile and WeChat ids, looks it up by
 * each id, by number and by class, unbinds it, and checks the required fields. The data is built
 * from fresh mobiles and ids plus the signed-in user's business and corp.
 */
package cn.mirevo.trade.order;

import cn.mirevo.crm.common.service.dto.req.CrmCustomerReq;
import cn.mirevo.crm.common.service.CrmCustomerService;
import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.dal.order.mapper.StudentMapper;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.dto.StuInfoDto;
import cn.mirevo.trade.dto.StudentInfoReqDto;
import cn.mirevo.trade.dto.StudentInfoRespDto;
import cn.mirevo.trade.dto.StudentQueryReq;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.StudentAddDto;
import cn.mirevo.trade.sal.order.service.StudentService;
import cn.mirevo.trade.service.TradeStudentService;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import com.kuaike.common.exception.BusinessException;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class StudentTest extends OrderTestBase {

    @Resource
    private StudentService studentService;
    @Resource
    private TradeStudentService tradeStudentService;
    @Resource
    private StudentMapper studentMapper;
    @Resource
    private CrmCustomerService crmCustomerService;
    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;

    /**
     * Wraps a mobile in the request type that getInfoByMobile takes.
     */
    private static MobileReqDto mobile(String mobile) {
        MobileReqDto reqDto = new MobileReqDto();
        reqDto.setMobile(mobile);
        return reqDto;
    }

    /**
     * A student looked up by mobile (unknown; known to CRM only, then taken in locally), and a
     * student added for the signed-in salesman known by number, once only.
     */
    @Test
    void lookUpAndAdd() {
        // An unknown mobile returns null, not an exception.
        assertNull(studentService.getInfoByMobile(mobile(freshMobile())));

        String crmMobile = freshMobile();
        CrmCustomerReq customer = new CrmCustomerReq();
        customer.setBizId(user.getBizId());
        customer.setMobile(crmMobile);
        customer.setName("王小明");
        customer.setGender(1);
        // The customer exists only in the CRM. The first lookup finds it there and inserts a local
        // student carrying the CRM customer number, which the mapper query below then finds.
        crmCustomerService.add(customer);
        StudentDto found = studentService.getInfoByMobile(mobile(crmMobile));
        assertEquals("王小明", found.getName());
        Student local = studentMapper.selectByCorpIdAndMobile(user.getCorpId(), crmMobile);
        assertEquals("王小明", local.getStudentName());
        assertFalse(local.getCustomerNum().isEmpty());
        // A second lookup, with the local row now in place, still returns the same name.
        assertEquals("王小明", studentService.getInfoByMobile(mobile(crmMobile)).getName());

        // add resolves the salesman by the number in addDto.user, so the signed-in user gets a
        // fresh number first.
        user.setNum("U" + fresh());
        StudentAddDto addDto = new StudentAddDto();
        addDto.setUser(user.getNum());
        addDto.setName("李四");
        addDto.setMobile(freshMobile());
        addDto.setGender(2);
        addDto.setEmergencyContact("");
        studentService.add(addDto);
        Student added = studentMapper.selectByCorpIdAndMobile(user.getCorpId(), addDto.getMobile());
        assertEquals("李四", added.getStudentName());
        // A student created through add is stored with isSyncToCrm set to 1.
        assertEquals(Integer.valueOf(1), added.getIsSyncToCrm());

        // Adding the same mobile again is refused with a message containing "mobile already
        // exists". A fresh mobile with the unknown salesman number "nobody" is refused as well.
        BusinessException again = assertThrows(BusinessException.class, () -> studentService.add(addDto));
        assertTrue(again.getMessage().contains("手机号已存在"), again.getMessage());
        addDto.setUser("nobody");
        addDto.setMobile(freshMobile());
        assertThrows(BusinessException.class, () -> studentService.add(addDto));
    }

    /**
     * Another service registers a student by mobile and WeChat ids, finds it by each id, number and
     * class, and unbinds it; bizId and mobile are required.
     */
    @Test
    void rpcStudent() {
        StudentInfoReqDto req = new StudentInfoReqDto();
        req.setBizId(user.getBizId());
        req.setCorpId(user.getCorpId());
        req.setMobile(freshMobile());
        req.setOfficialOpenId("oo-" + fresh());
        req.setUnionId("un-" + fresh());
        req.setOpenId("op-" + fresh());
        // A new mobile inserts a row, and insertOrUpdate reports 1.
        StudentInfoRespDto created = tradeStudentService.insertOrUpdateStudentInfo(req);
        assertEquals(Integer.valueOf(1), created.getInsertOrUpdate());
        assertEquals(created.getId(), tradeStudentService.getStudentInfoByOpenId(user.getBizId(), req.getOpenId()).getId());
        // The same mobile with a new open id updates that row instead: insertOrUpdate reports 0,
        // and the new open id now resolves to the original id.
        req.setOpenId("op-" + fresh());
        assertEquals(Integer.valueOf(0), tradeStudentService.insertOrUpdateStudentInfo(req).getInsertOrUpdate());

        Long id = created.getId();
        assertEquals(id, tradeStudentService.getStudentInfoByOpenId(user.getBizId(), req.getOpenId()).getId());
        assertEquals(id, tradeStudentService.getStudentInfoByOfficialOpenId(user.getBizId(), req.getOfficialOpenId()).getId());
        assertEquals(id, tradeStudentService.getStudentInfoByUnionId(user.getBizId(), req.getUnionId()).getId());
        List<StuInfoDto> infos = tradeStudentService.getStuInfoByIds(Collections.singletonList(id));
        assertEquals(req.getMobile(), infos.get(0).getMobile());
        // getNumById and getIdByNum are inverse maps: the number returned for the id maps back to
        // the same id.
        String num = tradeStudentService.getNumById(Collections.singletonList(id)).get(id);
        assertNotNull(num);
        assertEquals(id, tradeStudentService.getIdByNum(Collections.singletonList(num)).get(num));
        assertEquals(Collections.singleton(id), tradeStudentService.getStudentIds(user.getBizId(), req.getMobile()));

        // A class-course-order row under a fresh class id lets queryStudentInfo find the student
        // by class id together with the mobile as query text.
        ClassCourseOrder inClass = new ClassCourseOrder();
        inClass.setBizId(user.getBizId());
        inClass.setCorpId(user.getCorpId());
        inClass.setClassId(fresh());
        inClass.setStudentId(id);
        inClass.setIsDeleted(0);
        classCourseOrderMapper.insertSelective(inClass);
        StudentQueryReq queryReq = new StudentQueryReq();
        queryReq.setBizId(user.getBizId());
        queryReq.setClassId(inClass.getClassId());
        queryReq.setQuery(req.getMobile());
        assertEquals(Collections.singletonList(id), tradeStudentService.queryStudentInfo(queryReq));

        // Unbinding by corp and mobile clears the WeChat ids, so the lookups by union id and by
        // open id return null afterwards.
        tradeStudentService.unbindByMobile(user.getCorpId(), req.getMobile());
        assertNull(tradeStudentService.getStudentInfoByUnionId(user.getBizId(), req.getUnionId()));
        assertNull(tradeStudentService.getStudentInfoByOpenId(user.getBizId(), req.getOpenId()));

        // bizId and mobile are each required. A request missing either one is refused with
        // BusinessException.
        StudentInfoReqDto noMobile = new StudentInfoReqDto();
        noMobile.setBizId(user.getBizId());
        assertThrows(BusinessException.class, () -> tradeStudentService.insertOrUpdateStudentInfo(noMobile));
        noMobile.setBizId(null);
        noMobile.setMobile(freshMobile());
        assertThrows(BusinessException.class, () -> tradeStudentService.insertOrUpdateStudentInfo(noMobile));
    }
}
