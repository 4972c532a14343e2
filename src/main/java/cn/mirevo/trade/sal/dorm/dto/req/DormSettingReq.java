/*
 * Carries dorm settings to save: employee-number sets for the checkout, repair and
 * cleaning-schedule managers, plus cleaner entries.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class DormSettingReq {

    /**
     * 退宿管理人员员工号集合
     */
    private Set<String> checkoutManagerIds;

    /**
     * 报修管理人员员工号集合
     */
    private Set<String> maintainManagerIds;

    /**
     * 保洁排班管理人员员工号集合
     */
    private Set<String> cleanManagerIds;

    /**
     * 保洁人员
     */
    private List<MobileNameReq> cleaners;

}
