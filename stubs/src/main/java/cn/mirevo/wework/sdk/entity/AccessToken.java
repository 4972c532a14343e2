// Stand-in for the WeCom server API SDK (cn.mirevo.wework.sdk): an access token as answered by gettoken.
package cn.mirevo.wework.sdk.entity;

import lombok.Data;

@Data
public class AccessToken {

    /**
     * WeCom access_token
     */
    private String accessToken;

    /**
     * Seconds the token stays valid (WeCom expires_in).
     */
    private Integer expiresIn;
}
