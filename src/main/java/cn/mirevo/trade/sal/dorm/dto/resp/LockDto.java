package cn.mirevo.trade.sal.dorm.dto.resp;

import java.util.Date;

import lombok.Data;

/**
 * @description 网络锁DTO
 */
@Data
public class LockDto {
    /**
     * 锁 ID
     */
    private Integer lockId;
    /**
     * 锁名称（锁的唯一标识）
     */
    private String lockName;
    /**
     * 锁的别名
     */
    private String lockAlias;
    /**
     * 锁的 mac 地址
     */
    private String lockMac;
    /**
     * 锁的电量（1-100）
     */
    private Integer electricQuantity;
    /**
     * 锁的特征值。该字段如果不为空，要么写入公钥，要么同时写入公钥和私钥
     */
    private String featureValue;
    /**
     * 是否有网关，0-无 1-有
     */
    private Integer hasGateway;
    /**
     * 锁的 data
     */
    private String lockData;
    /**
     * 锁分组 ID
     */
    private Integer groupId;
    /**
     * 锁分组名称
     */
    private String groupName;
    /**
     * 修改时间（YYYY-MM-dd HH:mm:ss）
     */
    private Date date;
}
