/*
 * Serializable result holding a sales id and name, a sales node id and name, classId and stuId;
 * Lombok @Data generates the accessors.
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;

import lombok.Data;

/**
 *  基础服务-获取当前登录学管信息返回
 */
@Data
public class RpcSalesInfoRespDto implements Serializable {
    private Long salesId;
    private String salesName;
    private Long salesNodeId;
    private String salesNodeName;
    private Long classId;
    private Long stuId;
}
