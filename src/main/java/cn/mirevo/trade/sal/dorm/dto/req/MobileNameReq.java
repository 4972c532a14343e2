/*
 * Holds a cleaner's mobile number and name, with no validation of either.
 */
package cn.mirevo.trade.sal.dorm.dto.req;

import lombok.Data;

/**
 * 保洁人员(手机号+姓名)
 */
@Data
public class MobileNameReq {

    private String mobile;

    private String name;
}
