/*
 * Declares dorm settings access: adding or updating settings, a detail map keyed by Integer, and
 * reading settings for one block. Block settings come either as a fastjson JSONObject or as a
 * single entry chosen by an Integer key.
 */
package cn.mirevo.trade.sal.dorm.service;

import cn.mirevo.trade.sal.dorm.dto.req.DormSettingAddModReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormSettingResp;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface DormSettingService {

    void addOrMod(DormSettingAddModReq req);

    Map<Integer, DormSettingResp> detail();

    JSONObject getDormSetting(Long blockId);

    DormSettingReq getDormSettingByBlock(Long blockId, Integer key);
}
