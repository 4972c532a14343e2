/*
 * Carries one supervisor's numeric employee id and name, with Lombok-generated accessors.
 */
package cn.mirevo.trade.sal.teaching.info.dto.resp;

import lombok.Data;

@Data
public class SupervisorInfoResp {
    /**
     * 督课员工工号
     */
    private Long supervisorId;

    /**
     * 督课员工名
     */
    private String supervisorName;
}
