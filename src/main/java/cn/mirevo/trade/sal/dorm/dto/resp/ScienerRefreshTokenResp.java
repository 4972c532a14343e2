/*
 * Maps the lock platform's refresh-token response with the same fields as the access-token
 * response; equality skips the inherited errCode, while toString shows it.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 科技侠刷新access_token响应
 */
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@Data
public class ScienerRefreshTokenResp extends ScienerBaseResp {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    /**
     * 有效期(秒)
     */
    @JsonProperty("expires_in")
    private Integer expireIn;
}
