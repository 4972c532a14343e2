/*
 * Carries a set of corp ids, which the Set holds without duplicates, plus a token.
 */
package cn.mirevo.trade.sal.finance.dto.req;

import java.util.Set;

import lombok.Data;

@Data
public class CarryExtraFeeReqDto {
    private Set<String> corpIds;
    private String token;
}
