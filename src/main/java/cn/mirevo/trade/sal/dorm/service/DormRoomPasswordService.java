/*
 * Declares saving a customer's lock password for a room with entry and leave times, which returns
 * a Long id, and deleting a password by id.
 */
package cn.mirevo.trade.sal.dorm.service;

import java.util.Date;

public interface DormRoomPasswordService {

    /**
     * 用于正常流程的录入密码（学生入住、转宿）
     */
    Long addSaveCustomerPassword(Long roomId, Integer lockType, String pwd, Date customerEnterTime, Date customerLeaveTime, Long customerId);

    /**
     * 删除密码
     */
    void delPassword(Long passwordId);
}
