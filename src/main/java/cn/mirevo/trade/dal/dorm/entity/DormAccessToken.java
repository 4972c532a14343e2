/*
 * Maps dorm_access_token, which stores an access token and refresh token pair with an expiry time
 * for each scienerAccountId and bizId. It also has creator and update columns.
 */
package cn.mirevo.trade.dal.dorm.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "dorm_access_token")
public class DormAccessToken {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "sciener_account_id")
    private Long scienerAccountId;

    @Column(name = "access_token")
    private String accessToken;

    @Column(name = "refresh_token")
    private String refreshToken;

    /**
     * Stored as a point in time (java.util.Date), not as a number of seconds from issue, so
     * readers compare it with a clock time.
     */
    @Column(name = "expires_time")
    private Date expiresTime;

    @Column(name = "biz_id")
    private Long bizId;

    @Column(name = "create_by")
    private Long createBy;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_by")
    private Long updateBy;

    @Column(name = "update_time")
    private Date updateTime;
}
