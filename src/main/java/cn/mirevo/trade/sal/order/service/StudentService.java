/*
 * Declares student operations: lookup by mobile, creating and editing students, pushing them to
 * CRM and the customer side, and handling customer verify status. OrderServiceImpl.add calls
 * handleOrderStudent only when the incoming StudentDto has no id, and uses the returned id. detail
 * calls getStudentInfo with the order's student id. checkStudentInfoIsMod returns a Pair of a
 * Student and a Boolean.
 */
package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.dal.order.entity.Student;
import cn.mirevo.trade.sal.common.req.MobileReqDto;
import cn.mirevo.trade.sal.order.dto.StudentDto;
import cn.mirevo.trade.sal.order.req.StudentAddDto;
import cn.mirevo.trade.sal.order.req.StudentModReqDto;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.dto.resp.CustomerVerifyStatusDto;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 学员
 */
public interface StudentService {

    StudentDto getInfoByMobile(MobileReqDto reqDto);

    Student addAndGetStudent(StudentDto studentDto, Long userId, String corpId, Long bizId);

    boolean syncToCrm(Student student, CurrentUserInfo userInfo);

    Long handleOrderStudent(String corpId, Long bizId, StudentDto studentDto, Long userId);

    StudentDto getStudentInfo(Long studentId);

    Pair<Student, Boolean> checkStudentInfoIsMod(StudentDto studentDto, CurrentUserInfo userInfo);

    void registerFddAmount(Long studentId);

    void handleCustomerVerifyStatus(CustomerVerifyStatusDto statusDto);

    void addInfo(StudentModReqDto reqDto);

    void add(StudentAddDto reqDto);

    void syncToCustomer(Long bizId, boolean syncEvent);
}
