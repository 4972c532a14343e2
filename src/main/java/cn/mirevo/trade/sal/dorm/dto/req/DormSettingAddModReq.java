package cn.mirevo.trade.sal.dorm.dto.req;

import java.util.Map;

import lombok.Data;

/**
 * 住宿设置新增/修改请求
 */
@Data
public class DormSettingAddModReq {

    /**
     * key: 楼栋号
     */
    private Map<String, DormSettingReq> params;
}
