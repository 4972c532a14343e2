/*
 * Returns a dormitory base's id and display name to callers.
 */
package cn.mirevo.trade.sal.dorm.dto.resp;

import lombok.Data;

/**
 * 宿舍基地
 */
@Data
public class DormBaseRespDto {

    private Long id;

    /**
     * 基地名称
     */
    private String name;
}
