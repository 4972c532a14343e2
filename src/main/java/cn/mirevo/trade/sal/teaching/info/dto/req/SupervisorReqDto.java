/*
 * Holds a supervisor name and a business id as Lombok data.
 */
package cn.mirevo.trade.sal.teaching.info.dto.req;

import lombok.Data;

@Data
public class SupervisorReqDto {

    private String supervisorName;

    private Long bizId;
}
