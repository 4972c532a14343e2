/*
 * Serializable carrier pairing a corpId with a batch of SalesInfoReqDto entries.
 */
package cn.mirevo.trade.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 *  基础服务-获取学管信息请求
 */
@Data
public class RpcSalesInfoReqDto implements Serializable {
    private String corpId;
    List<SalesInfoReqDto> reqList;
}
