/*
 * Holds a Long bizId and String corpId; Lombok @Data generates the accessors.
 */
package cn.mirevo.trade.sal.common.req;

import lombok.Data;

@Data
public class BizIdAndCorpIdDto {

    private Long bizId;

    private String corpId;
}
