/*
 * Response object holding dormitory settings: three lists of approval administrators, for
 * checkout, maintenance and cleaning, and one list of cleaning staff that reuses the request type
 * MobileNameReq.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import cn.mirevo.trade.sal.dorm.dto.AuditDto;
import cn.mirevo.trade.sal.dorm.dto.req.MobileNameReq;
import lombok.Data;

import java.util.List;

@Data
public class DormSettingResp {

    /**
     * 离宿审批管理员 (审核管理员)
     */
    private List<AuditDto> checkoutManagers;
    /**
     * 维修报修管理员 (审核管理员)
     */
    private List<AuditDto> maintainManagers;

    /**
     * 保洁管理员配置 (审核管理员)
     */
    private List<AuditDto> cleanManagers;

    /**
     * 保洁人员配置
     */
    private List<MobileNameReq> cleaners;
}
