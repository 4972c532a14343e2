/*
 * Tests how orders get into and out of classes. Manual placement, transfer, import and record
 * edits are checked through the class service, and the order_join_class Kafka topic is read back
 * through joinMessages. Automatic joining and quitting are driven by calling autoIntoClass and
 * autoQuitClass directly. Placement rules are checked for unpaid orders, courses whose group
 * requires full payment, full classes and classes that have ended. Listing is checked with paging,
 * student search and stay-day repair. inClass reads only records still in class, which is how the
 * tests see that a transfer or quit took effect.
 */
package cn.mirevo.trade.teach;

import cn.mirevo.trade.TradeTest;
import cn.mirevo.trade.dal.course.entity.Cgroup;
import cn.mirevo.trade.dal.course.entity.CgroupCourse;
import cn.mirevo.trade.dal.course.mapper.CgroupCourseMapper;
import cn.mirevo.trade.dal.course.mapper.CgroupMapper;
import cn.mirevo.trade.dal.order.entity.Order;
import cn.mirevo.trade.dal.order.entity.OrderCourse;
import cn.mirevo.trade.dal.teaching.entity.ClassCourseOrder;
import cn.mirevo.trade.dal.teaching.entity.ClassInfo;
import cn.mirevo.trade.dal.teaching.mapper.ClassCourseOrderMapper;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassCourseOrderListReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassIntoReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ClassTransferReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ImportClassOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.req.ModClassCourseOrderReqDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderDetailRespDto;
import cn.mirevo.trade.sal.teaching.info.dto.resp.ClassOrderListRespDto;
import cn.mirevo.trade.sal.teaching.info.service.ClassCourseOrderService;
import com.google.common.collect.Lists;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.common.sqlbuilder.dto.PageDto;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import javax.annotation.Resource;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TradeTest
class TeachClassPlacementTest extends TeachTestBase {

    /**
     * Reads in-class records straight from the table, to check the effect of each service call.
     */
    @Resource
    private ClassCourseOrderMapper classCourseOrderMapper;
    @Resource
    private ClassCourseOrderService classCourseOrderService;
    @Resource
    private CgroupMapper cgroupMapper;
    @Resource
    private CgroupCourseMapper cgroupCourseMapper;
    /**
     * The in-process broker that joinMessages reads the join messages from.
     */
    @Resource
    private EmbeddedKafkaBroker embeddedKafka;

    /**
     * Returns only records still in class for the signed-in corp. Transferred or quit records drop
     * out, so an empty list means the order has left.
     */
    private List<ClassCourseOrder> inClass(ClassInfo classInfo) {
        return classCourseOrderMapper.queryInClassListByCorpAndClassId(user().getCorpId(), classInfo.getId());
    }

    /**
     * A further class on the fixture's course and stage, used as a transfer or import target.
     */
    private ClassInfo otherClass(Fixture f) {
        return addClass(classReq(f.course, f.stage));
    }

    /** The order-join-class messages published so far. */
    private List<String> joinMessages() {
        // Each call uses a new consumer group with auto-commit off. Because consumerProps sets the
        // reset policy to earliest, every call sees all messages published so far, not just those
        // since the last call.
        Map<String, Object> props = KafkaTestUtils.consumerProps("teach-" + next(), "false", embeddedKafka);
        List<String> values = new ArrayList<>();
        try (Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(),
                new StringDeserializer()).createConsumer()) {
            embeddedKafka.consumeFromAnEmbeddedTopic(consumer, "order_join_class");
            // getRecords waits up to 3000 ms for records; try-with-resources closes the consumer
            // afterwards.
            for (ConsumerRecord<String, String> record : KafkaTestUtils.getRecords(consumer, 3000)) {
                values.add(record.value());
            }
        }
        return values;
    }

    @Test
    void ordersArePutIntoTransferredImportedAndEdited() {
        signIn();
        Fixture f = classWithOrders(0, 1);
        ClassInfo classA = f.classInfo;
        Order order = paidOrder(f.course, f.stage.getSubjectUnitStageId());

        ClassIntoReqDto into = new ClassIntoReqDto();
        into.setClassCode(classA.getClassCode());
        into.setOrderNoList(Lists.newArrayList(order.getOrderNo()));
        // The order is placed by order number. The class service also publishes a join message,
        // which is checked just below.
        classService.intoClass(into);
        List<ClassCourseOrder> inA = inClass(classA);
        assertEquals(1, inA.size());
        assertEquals(order.getStudentId(), inA.get(0).getStudentId());
        // The message is matched as raw JSON text: it must contain "classId": followed by class
        // A's id, and the student id somewhere. Renaming the field or changing its number format
        // breaks the check.
        String joined = "\"classId\":" + classA.getId();
        assertTrue(joinMessages().stream().anyMatch(m -> m.contains(joined) && m.contains(String.valueOf(order.getStudentId()))));

        // 转班：原班级记录改为已转班，目标班级沿用入班时间
        ClassInfo classB = otherClass(f);
        ClassTransferReqDto transfer = new ClassTransferReqDto();
        transfer.setClassCode(classA.getClassCode());
        transfer.setTargetClassCode(classB.getClassCode());
        // The transfer names records by their num, not by their id.
        transfer.setClassCourseOrderIdList(Lists.newArrayList(inA.get(0).getNum()));
        classService.transferClass(transfer);
        assertTrue(inClass(classA).isEmpty());
        ClassCourseOrder inB = inClass(classB).get(0);
        assertEquals(order.getId(), inB.getOrderId());
        // Join times are compared in whole seconds, after dividing milliseconds by 1000.
        // Sub-second differences are ignored; for example, 1000001 and 1000999 both give 1000.
        assertEquals(inA.get(0).getJoinClassTime().getTime() / 1000, inB.getJoinClassTime().getTime() / 1000);
        // The source record is kept with on-class status 3 rather than deleted, which is why
        // inClass(classA) is empty.
        assertEquals(Integer.valueOf(3), classCourseOrderMapper.selectByPrimaryKey(inA.get(0).getId()).getOnClassStatus());

        // 导入：把 B 的在班订单导入 C
        ClassInfo classC = otherClass(f);
        ImportClassOrderReqDto importReq = new ImportClassOrderReqDto();
        importReq.setFromNum(classB.getClassCode());
        importReq.setToNum(classC.getClassCode());
        // Import takes class B's in-class order into class C by code. Class B's record is still
        // edited afterwards through inB's num.
        classService.importClassOrder(importReq);
        assertEquals(order.getId(), inClass(classC).get(0).getOrderId());

        ModClassCourseOrderReqDto mod = new ModClassCourseOrderReqDto();
        mod.setNum(inB.getNum());
        mod.setStayDay(3f);
        // Setting on-class status 4 is expected to stamp a quit time on the record as well.
        mod.setOnClassStatus(4);
        classService.modClassCourseOrder(mod);
        ClassCourseOrder edited = classCourseOrderMapper.selectByPrimaryKey(inB.getId());
        assertEquals(Float.valueOf(3f), edited.getStayDay());
        assertEquals(Integer.valueOf(4), edited.getOnClassStatus());
        assertNotNull(edited.getQuitClassTime());
    }

    @Test
    void paidOrderJoinsByItselfAndRefundedOrderQuits() {
        signIn();
        Fixture f = classWithOrders(0, 1);
        Order order = paidOrder(f.course, f.stage.getSubjectUnitStageId());
        OrderCourse orderCourse = orderCourseMapper.selectByOrderId(order.getCorpId(), order.getId());
        // autoIntoClass is called directly with the order and its order course, and the new record
        // points to that order course.
        classService.autoIntoClass(order, orderCourse);
        List<ClassCourseOrder> joined = inClass(f.classInfo);
        assertEquals(1, joined.size());
        assertEquals(orderCourse.getId(), joined.get(0).getOrderCourseId());

        // Refund status 5 is set only on the in-memory order passed to autoQuitClass; the order
        // row itself is not updated.
        order.setRefundStatus(5);
        classService.autoQuitClass(order.getCorpId(), -1L, 5, Collections.singleton(order.getId()), order, true);
        assertTrue(inClass(f.classInfo).isEmpty());
        // The quit record stays in the table with on-class status 4, so inClass no longer returns
        // it.
        assertEquals(Integer.valueOf(4), classCourseOrderMapper.selectByPrimaryKey(joined.get(0).getId()).getOnClassStatus());
    }

    @Test
    void placementRulesRefuse() {
        signIn();
        Fixture f = classWithOrders(0, 1);
        ClassInfo classInfo = f.classInfo;
        // 未付清的订单不能手动入班
        Order unpaid = paidOrder(f.course, f.stage.getSubjectUnitStageId());
        // Changing pay status and paid amount on the row makes the order unpaid, so intoClass
        // finds no order it can place and throws.
        unpaid.setPayStatus(4);
        unpaid.setPaidAmount(1L);
        orderMapper.updateByPrimaryKey(unpaid);
        ClassIntoReqDto into = new ClassIntoReqDto();
        into.setClassCode(classInfo.getClassCode());
        into.setOrderNoList(Lists.newArrayList(unpaid.getOrderNo()));
        assertEquals("无可入班订单", assertThrows(BusinessException.class, () -> classService.intoClass(into)).getMessage());

        // 课程组要求全款时，未付清的订单不自动入班
        Cgroup cgroup = new Cgroup();
        cgroup.setBizId(user().getBizId());
        cgroup.setCorpId(user().getCorpId());
        cgroup.setFrontMoney(0L);
        cgroup.setIsFullPayRequired(1);
        cgroup.setMaxSaleCount(0);
        cgroupMapper.insertSelective(cgroup);
        CgroupCourse cgroupCourse = new CgroupCourse();
        cgroupCourse.setBizId(user().getBizId());
        cgroupCourse.setCorpId(user().getCorpId());
        cgroupCourse.setCgroupId(cgroup.getId());
        cgroupCourse.setCourseId(f.course.getId());
        cgroupCourseMapper.insertSelective(cgroupCourse);
        classService.autoIntoClass(unpaid, orderCourseMapper.selectByOrderId(unpaid.getCorpId(), unpaid.getId()));
        assertTrue(inClass(classInfo).isEmpty());

        // 满班后不能再入班
        classInfo.setFullCount(1);
        classInfoMapper.updateByPrimaryKey(classInfo);
        Order paid = paidOrder(f.course, f.stage.getSubjectUnitStageId());
        into.setOrderNoList(Lists.newArrayList(paid.getOrderNo()));
        classService.intoClass(into);
        Order another = paidOrder(f.course, f.stage.getSubjectUnitStageId());
        into.setOrderNoList(Lists.newArrayList(another.getOrderNo()));
        assertEquals("已经满班，无法再入班", assertThrows(BusinessException.class, () -> classService.intoClass(into)).getMessage());

        // 占位转课：结课后不退班
        classInfo.setEndDate(new Date(System.currentTimeMillis() - DAY));
        classInfoMapper.updateByPrimaryKey(classInfo);
        classService.autoQuitClass(paid.getCorpId(), -1L, 3, Lists.newArrayList(paid.getId()), paid, false);
        assertEquals(1, inClass(classInfo).size());
    }

    @Test
    void classOrdersAndStudentsAreListed() {
        signIn();
        // The class holds three orders, so page 2 of size 2 holds only the third row. The service
        // writes the total count back into the same PageDto.
        Fixture f = classWithOrders(3, 1);
        ClassOrderReqDto req = new ClassOrderReqDto();
        req.setClassCode(f.classInfo.getClassCode());
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(2);
        pageDto.setPageSize(2);
        req.setPageDto(pageDto);
        ClassOrderDetailRespDto detail = classService.detailForClassOrder(req);
        assertEquals(Integer.valueOf(3), pageDto.getCount());
        assertEquals(1, detail.getClassOrderList().size());
        ClassOrderListRespDto row = detail.getClassOrderList().get(0);
        assertEquals("在班", row.getOnClassStatusDesc());
        assertEquals("未入住", row.getDormResideStatusDesc());

        Order order = f.orders.get(1);
        // With paging removed and a filter on one student's mobile, only that student's order
        // comes back.
        req.setPageDto(null);
        req.setStudentQuery(order.getMobile());
        List<ClassOrderListRespDto> found = classService.detailForClassOrder(req).getClassOrderList();
        assertEquals(1, found.size());
        assertEquals(order.getOrderNo(), found.get(0).getOrderNo());
        // phoneBatchId is only checked to return something for the same filter.
        assertNotNull(classService.phoneBatchId(req));

        ClassCourseOrderListReqDto byOrder = new ClassCourseOrderListReqDto();
        byOrder.setOrderNo(order.getOrderNo());
        // Lookup by order number returns the order's class records, and the first must name this
        // class.
        assertEquals(f.classInfo.getClassCode(), classCourseOrderService.queryClassCourseOrderList(byOrder).get(0).getClassCode());

        ClassCourseOrder record = classCourseOrderMapper.queryClassCourseOrderListByOrderId(order.getCorpId(), order.getId()).get(0);
        // The stay day is zeroed on the row directly. fixClassCourseOrderStayDay must then put
        // back 10 for this fixture's class.
        record.setStayDay(0f);
        classCourseOrderMapper.updateByPrimaryKey(record);
        classCourseOrderService.fixClassCourseOrderStayDay();
        assertEquals(Float.valueOf(10f), classCourseOrderMapper.selectByPrimaryKey(record.getId()).getStayDay());
    }
}
