/*
 * Protocol code and the corporation's own name for it, as returned by simpleList.
 */
package cn.mirevo.trade.sal.common.resp;

import lombok.Data;

@Data
public class SimpleProtocolRespDto {

    /**
     * 协议编码
     */
    private String protocolCode;

    /**
     * 协议名称
     */
    private String name;
}
