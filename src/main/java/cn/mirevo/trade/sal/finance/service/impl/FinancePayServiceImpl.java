/*
 * Reads the payout channel type that the current user's merchant has configured in the settings
 * table and returns it as an integer. The merchant comes from the logged-in user, so a call needs
 * a login context.
 */
package cn.mirevo.trade.sal.finance.service.impl;

import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.sal.finance.service.FinancePayService;

import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @desc: 财务相关用到的公共配置
 */
@Service
public class FinancePayServiceImpl implements FinancePayService {
    private static final Logger log = LoggerFactory.getLogger(FinancePayServiceImpl.class);
    @Autowired
    private SettingMapper settingMapper;

    @Override
    public Integer getPayTransChannelType() {
        // The bizId of the logged-in user selects which merchant's setting row is read.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Setting setting = settingMapper.queryByParamName(userInfo.getBizId(),
                "payTransChannelType");
        // A merchant without this setting fails with a business error instead of getting null
        // back.
        if (setting == null) {
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "该商户没有配置打款类型");
        }
        // The stored value is text; a null or non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(setting.getParamValue());

    }

}
