/*
 * Keeps each business's dorm approval settings as one JSON setting row keyed by building number,
 * and mirrors each building's cleaner list into the dorm cleaner table. addOrMod writes the JSON
 * and then diffs cleaner mobiles per building to insert, update or delete cleaner rows. detail and
 * getDormSettingByBlock read the JSON back through getDormSetting. They pull the checkout, clean
 * and maintain approver arrays with extractIds and rebuild cleaners with getCleaners. detail also
 * turns approver numbers into names through the user service and processManagerIds.
 */
package cn.mirevo.trade.sal.dorm.service.impl;

import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.dal.dorm.entity.DormCleaner;
import cn.mirevo.trade.dal.dorm.mapper.DormCleanerMapper;
import cn.mirevo.trade.sal.dorm.dto.AuditDto;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingAddModReq;
import cn.mirevo.trade.sal.dorm.dto.req.DormSettingReq;
import cn.mirevo.trade.sal.dorm.dto.req.MobileNameReq;
import cn.mirevo.trade.sal.dorm.dto.resp.DormSettingResp;
import cn.mirevo.trade.sal.dorm.service.DormSettingService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.utils.JsonUtil;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmUserService;
import com.kuaike.scrm.common.service.dto.resp.UserSimpleInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 住宿发起修改，添加审批设置
 *
 */
@Service
public class DormSettingServiceImpl implements DormSettingService {

    private static final Logger log = LoggerFactory.getLogger(DormSettingServiceImpl.class);

    /**
     * Parameter name of the setting row; together with bizId it is the lookup key for every read
     * and write in this class.
     */
    public static final String DORM_SETTINGS = "dormSettings";

    @Autowired
    private SettingMapper settingMapper;
    @Autowired
    private DormCleanerMapper dormCleanerMapper;
    @Autowired
    private ScrmUserService scrmUserService;

    @Override
    public void addOrMod(DormSettingAddModReq req) {
        // The business, corp and operator ids all come from the logged-in user, so the setting and
        // cleaner rows written below belong to that user's business.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("dormSettings,req:{},operatorId:{}", req, userInfo.getId());
        // An existing row is reused, so its creation fields stay and only the value and the update
        // audit fields change.
        Setting setting = settingMapper.queryByParamName(userInfo.getBizId(), DORM_SETTINGS);
        Date now = new Date();
        if (setting == null) {
            setting = new Setting();
            setting.setBizId(userInfo.getBizId());
            setting.setCorpId(userInfo.getCorpId());
            setting.setParamName(DORM_SETTINGS);
            // The whole request map is serialized as the value, replacing the earlier JSON rather
            // than merging with it.
            setting.setParamValue(JsonUtil.toStr(req.getParams()));
            setting.setDescription("住宿任务审批人");
            setting.setCreateBy(userInfo.getId());
            setting.setUpdateBy(userInfo.getId());
            setting.setCreateTime(now);
            setting.setUpdateTime(now);
        } else {
            setting.setParamValue(JsonUtil.toStr(req.getParams()));
            setting.setUpdateBy(userInfo.getId());
            setting.setUpdateTime(now);
        }
        settingMapper.insertOrUpdate(setting);

        // 针对各个楼栋的打扫人员处理, 放在dorm_cleaner表中
        Map<String, DormSettingReq> params = req.getParams();
        // Only buildings present in the request are visited here; cleaner rows of buildings absent
        // from the request keep their current state.
        for (Map.Entry<String, DormSettingReq> entry : params.entrySet()) {
            // NumberUtils.toInt gives 0 for a non-numeric key, so key "x" is handled as building 0
            // here, while detail would fail on that same key in Integer.valueOf.
            Integer block = NumberUtils.toInt(entry.getKey());
            DormSettingReq dormSettingAddModReq = entry.getValue();
            List<MobileNameReq> newCleaners = dormSettingAddModReq.getCleaners();

            // 首先处理打扫人员 和 任务所属楼栋
            if (CollectionUtils.isEmpty(newCleaners)) {
                //清除该楼栋在dorm_cleaner表中的记录
                log.info("编辑后的打扫人员手机号集合为空，清除dorm_cleaner表中记录");
                dormCleanerMapper.delByBizId(userInfo.getBizId(), userInfo.getId(), block);
            } else {
                // The two sets give the diff, for example old {a,b} and new {b,c}: c is inserted,
                // a is deleted and b gets its name updated.
                Set<String> oldCleanerMobiles = dormCleanerMapper.queryMobilesByBizId(userInfo.getBizId(), block);
                Set<String> newCleanerMobiles = newCleaners.stream().map(MobileNameReq::getMobile).collect(Collectors.toSet());

                Collection<String> addMobiles = CollectionUtils.subtract(newCleanerMobiles, oldCleanerMobiles);
                Collection<String> delMobiles = CollectionUtils.subtract(oldCleanerMobiles, newCleanerMobiles);
                Collection<String> updateMobiles = CollectionUtils.intersection(newCleanerMobiles, oldCleanerMobiles);

                //以更新请求中name集合为准, newCleaners不为空, 所以下面map不为空
                Map<String, String> mobile2NameMap = newCleaners.stream().collect(Collectors.toMap(MobileNameReq::getMobile, MobileNameReq::getName, (v1,v2) -> v1));

                if (CollectionUtils.isNotEmpty(addMobiles)) {
                    List<DormCleaner> dormCleaners = Lists.newArrayList();
                    for (String mobile : addMobiles) {
                        DormCleaner dormCleaner = new DormCleaner();
                        dormCleaners.add(dormCleaner);
                        dormCleaner.setBizId(userInfo.getBizId());
                        dormCleaner.setMobile(mobile);
                        dormCleaner.setName(mobile2NameMap.get(mobile));

                        // New cleaner rows start as not deleted (0), with create and update audit
                        // fields set to the operator and the current time.
                        dormCleaner.setIsDeleted(NumberUtils.INTEGER_ZERO);
                        dormCleaner.setCreateBy(userInfo.getId());
                        dormCleaner.setUpdateBy(userInfo.getId());
                        dormCleaner.setCreateTime(now);
                        dormCleaner.setUpdateTime(now);
                        dormCleaner.setBlock(block);
                    }
                    dormCleanerMapper.batchInsert(dormCleaners);
                }

                if (CollectionUtils.isNotEmpty(updateMobiles)) {
                    // This builds the same mobile-to-name map as above, with the same
                    // first-name-wins rule for duplicates.
                    Map<String, String> newMobile2NameMap = newCleaners.stream().collect(Collectors.toMap(MobileNameReq::getMobile, MobileNameReq::getName, (v1,v2) -> v1));
                    List<DormCleaner> updateDormCleaners = Lists.newArrayList();
                    for (String mobile : updateMobiles) {
                        // Update rows carry only bizId, mobile, name and updateBy, with no block
                        // or update time; which rows batchUpdate touches depends on how the mapper
                        // matches these fields.
                        DormCleaner dormCleaner = new DormCleaner();
                        updateDormCleaners.add(dormCleaner);

                        dormCleaner.setBizId(userInfo.getBizId());
                        dormCleaner.setMobile(mobile);
                        dormCleaner.setName(newMobile2NameMap.get(mobile));
                        dormCleaner.setUpdateBy(userInfo.getId());
                    }
                    dormCleanerMapper.batchUpdate(updateDormCleaners);
                }

                if (CollectionUtils.isNotEmpty(delMobiles)) {
                    // Passing block limits the removal to this building's rows for the given
                    // mobiles.
                    dormCleanerMapper.delByBizIdAndMobiles(userInfo.getBizId(), delMobiles, userInfo.getId(), block);
                }
            }
        }
    }

    @Override
    public Map<Integer, DormSettingResp> detail() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Setting setting = settingMapper.queryByParamName(userInfo.getBizId(), DORM_SETTINGS);
        if (setting == null) {
            log.info("商户bizId:{}还未配置", userInfo.getBizId());
            return null;
        } else {
            Map<Integer, DormSettingResp> respMap = Maps.newHashMap();

            // 返回体的获取: 先获取总的dormSettings, 然后根据key, 去循环每一级获取值
            JSONObject jsonObject = getDormSetting(userInfo.getBizId());

            // Each top-level key is a building number, and its value must be a JSON object holding
            // the approver arrays and cleaners.
            for (String key : jsonObject.keySet()) {
                // 用户编号集合
                Set<String> userNums = Sets.newHashSet();

                // 结算任务审批人编号
                Set<String> checkoutManagerIds = Sets.newHashSet();
                // 清洁任务审批人编号
                Set<String> cleanManagerIds = Sets.newHashSet();
                // 维修任务审批人编号
                Set<String> maintainManagerIds = Sets.newHashSet();

                JSONObject data = jsonObject.getJSONObject(key);
                //1. 结算管理员
                extractIds(data, "checkoutManagerIds", userNums, checkoutManagerIds);
                //2. 清洁管理员
                extractIds(data, "cleanManagerIds", userNums, cleanManagerIds);
                //3. 维修管理员
                extractIds(data, "maintainManagerIds", userNums, maintainManagerIds);
                // It stays empty when a building has no approvers, so processManagerIds below
                // returns early for each role.
                Map<String, String> userNum2NameMap = Maps.newHashMap();
                // 获取响应的用户名称信息
                if (CollectionUtils.isNotEmpty(userNums)) {
                    // One user lookup per building covers all three roles, because userNums merges
                    // their ids. Collectors.toMap without a merge function throws
                    // IllegalStateException if the service returns the same num twice.
                    List<UserSimpleInfo> userId2NameMap = scrmUserService.getUserInfoByNums(userNums);
                    userNum2NameMap = userId2NameMap.stream().collect(Collectors.toMap(UserSimpleInfo::getNum, UserSimpleInfo::getName));
                }

                // 针对各个任务类型的审批人处理
                DormSettingResp resp = new DormSettingResp();
                // 结算任务的设置
                processManagerIds(userNum2NameMap, checkoutManagerIds, resp::setCheckoutManagers);

                // 维修任务的设置
                processManagerIds(userNum2NameMap, maintainManagerIds, resp::setMaintainManagers);

                // 清理任务的设置
                processManagerIds(userNum2NameMap, cleanManagerIds, resp::setCleanManagers);

                JSONArray cleanersObject = data.getJSONArray("cleaners");
                List<MobileNameReq> cleaners = this.getCleaners(cleanersObject);
                resp.setCleaners(cleaners);
                // Integer.valueOf throws NumberFormatException on a non-numeric key.
                respMap.put(Integer.valueOf(key), resp);
            }
            return respMap;
        }
    }

    /**
     * A null array yields an empty list. Each element must be a JSON object, and a missing mobile
     * or name becomes null.
     */
    private List<MobileNameReq> getCleaners(JSONArray cleanersObject) {
        List<MobileNameReq> cleaners = new ArrayList<>();
        for (int i = 0; cleanersObject != null && i < cleanersObject.size(); i++) {
            JSONObject cleaner = cleanersObject.getJSONObject(i);
            MobileNameReq mobileNameReq = new MobileNameReq();
            mobileNameReq.setMobile(cleaner.getString("mobile"));
            mobileNameReq.setName(cleaner.getString("name"));
            cleaners.add(mobileNameReq);
        }
        return cleaners;
    }

    @Override
    public JSONObject getDormSetting(Long bizId) {
        log.info("getDormSetting,bizId:{}", bizId);
        Setting setting = settingMapper.queryByParamName(bizId, DORM_SETTINGS);
        if (setting == null || StringUtils.isBlank(setting.getParamValue())) {
            return JSONObject.parseObject("{}");
        }
        JSONObject jsonObject = JSONObject.parseObject(setting.getParamValue());

        return jsonObject;
    }


    @Override
    public DormSettingReq getDormSettingByBlock(Long bizId, Integer block) {
        log.info("getDormSettingByBlock,bizId:{},block:{}", bizId, block);


        // 先获取总的dormSettings, 再取该楼栋的配置
        JSONObject jsonObject = getDormSetting(bizId);

        // Keys are stored as strings, so building 7 is looked up as "7".
        JSONObject data = jsonObject.getJSONObject(block.toString());
        DormSettingReq dormSetting = new DormSettingReq();
        if (data == null) {
            return dormSetting;
        }

        // 用户编号集合
        Set<String> userNums = Sets.newHashSet();

        // 结算任务审批人编号
        Set<String> checkoutManagerIds = Sets.newHashSet();
        // 清洁任务审批人编号
        Set<String> cleanManagerIds = Sets.newHashSet();
        // 维修任务审批人编号
        Set<String> maintainManagerIds = Sets.newHashSet();

        //1. 结算管理员
        extractIds(data, "checkoutManagerIds", userNums, checkoutManagerIds);
        //2. 清洁管理员
        extractIds(data, "cleanManagerIds", userNums, cleanManagerIds);
        //3. 维修管理员
        extractIds(data, "maintainManagerIds", userNums, maintainManagerIds);

        JSONArray cleanersObject = data.getJSONArray("cleaners");
        List<MobileNameReq> cleaners = this.getCleaners(cleanersObject);

        dormSetting.setCheckoutManagerIds(checkoutManagerIds);
        dormSetting.setCleanManagerIds(cleanManagerIds);
        dormSetting.setMaintainManagerIds(maintainManagerIds);
        dormSetting.setCleaners(cleaners);
        return dormSetting;
    }

    /**
     * Each number found in the name map becomes an AuditDto pairing the number with its name, and
     * the list is handed to the given setter only when it is non-empty. For example, {u1,u2} with
     * only u1 known gives one AuditDto for u1.
     */
    private void processManagerIds(Map<String, String> userNum2NameMap, Set<String> userNums, Consumer<List<AuditDto>> setterMethod) {
        if (CollectionUtils.isEmpty(userNums)) {
            return;
        }
        List<AuditDto> managers = userNums.stream()
                .filter(userNum2NameMap::containsKey)
                .map(userNum -> new AuditDto(userNum, userNum2NameMap.get(userNum)))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(managers)) {
            setterMethod.accept(managers);
        } else {
            log.warn("有效用户列表为空，输入userNums：{}", userNums);
        }
    }

    /**
     * Each element is cast to String, so numeric ids stored in the JSON throw ClassCastException.
     * Each id goes both into the shared set used for the name lookup and into the set for its own
     * role.
     */
    private void extractIds(JSONObject data, String key, Set<String> userNums, Set<String> managerIds) {
        JSONArray ids = data.getJSONArray(key);
        if (CollectionUtils.isNotEmpty(ids)) {
            for (Object id : ids) {
                String managerId = (String) id;
                userNums.add(managerId);
                managerIds.add(managerId);
            }
        }
    }
}
