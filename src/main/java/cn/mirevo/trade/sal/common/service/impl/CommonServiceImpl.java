/*
 * Three unrelated helpers share this service: seeding the trading system's built-in roles for a
 * corporation, deciding whether mobile numbers are masked for a business, and listing bank
 * accounts with optional paging. Role seeding hands a fixed map of role name to department type to
 * ScrmRoleService. Masking reads a per-business setting. Bank listing queries by an optional bank
 * name and fills page totals on the caller's PageDto.
 */
package cn.mirevo.trade.sal.common.service.impl;

import cn.mirevo.trade.common.enums.OrgTypeEnum;
import cn.mirevo.trade.dal.common.entity.BankAccount;
import cn.mirevo.trade.dal.common.entity.Setting;
import cn.mirevo.trade.dal.common.mapper.BankAccountMapper;
import cn.mirevo.trade.dal.common.mapper.SettingMapper;
import cn.mirevo.trade.sal.common.req.BankAccountListReqDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;
import cn.mirevo.trade.sal.common.service.CommonService;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.service.ScrmRoleService;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonServiceImpl implements CommonService {

    private static final Logger log = LoggerFactory.getLogger(CommonServiceImpl.class);

    /**
     * 校区是否脱敏手机号的设置名，值为 0 时不脱敏，未设置时默认脱敏
     */
    private static final String NEED_MASK_MOBILE_SETTING_NAME = "isNeedMaskMobile";

    /**
     * 交易系统内置角色：角色名 -> 部门类型（总部/分校）
     */
    private static final Map<String, Integer> TRADE_SYSTEM_ROLES = ImmutableMap.<String, Integer>builder()
        .put("课程顾问（分校）", OrgTypeEnum.BRANCH_SCHOOL.getValue())
        .put("招生主管", OrgTypeEnum.BRANCH_SCHOOL.getValue())
        .put("分校校长", OrgTypeEnum.BRANCH_SCHOOL.getValue())
        .put("课程顾问（总部）", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("课程顾问（内勤岗）", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("课程主管", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("营销主管", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("营销总监", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("产品专员", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("产品主管", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("产品总监", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("项目负责人", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("教务主管", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("教学主管", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("教学专员", OrgTypeEnum.HEAD_OFFICE.getValue())
        .put("总部财务", OrgTypeEnum.HEAD_OFFICE.getValue())
        .build();

    @Autowired
    private SettingMapper settingMapper;
    @Autowired
    private BankAccountMapper bankAccountMapper;
    @Autowired
    private ScrmRoleService scrmRoleService;

    @Override
    public void initTradeSystemRoles(BizIdAndCorpIdDto reqDto) {
        log.info("initTradeSystemRoles,reqDto:{}", reqDto);
        // Both ids are checked before the role service is called, so a missing id creates no
        // roles.
        Preconditions.checkArgument(reqDto.getBizId() != null, "bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getCorpId()), "企业id不能为空");
        scrmRoleService.initSystemRoles(reqDto.getBizId(), reqDto.getCorpId(), TRADE_SYSTEM_ROLES);
    }

    @Override
    public boolean isNeedMaskMobile(Long bizId) {
        // 根据bizId获取校验是否脱敏标签,默认为是
        if (bizId == null) {
            // With no business id there is no setting to read, so the masking default applies.
            return true;
        }
        Setting setting = settingMapper.queryByParamName(bizId, NEED_MASK_MOBILE_SETTING_NAME);
        if (setting == null || StringUtils.isBlank(setting.getParamValue())) {
            return true;
        }
        String value = setting.getParamValue().trim();
        // Only "0" or "false" in any letter case turns masking off. For example, " False " trims
        // to a value that disables masking, while "1" or "no" keep it on.
        return !"0".equals(value) && !"false".equalsIgnoreCase(value);
    }

    @Override
    public List<BankAccount> listBankAccount(BankAccountListReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("listBankAccount,params:{}, operatorId:{}", reqDto, currentUserInfo.getId());
        // Blank or whitespace-only names become null, and this one value feeds both the list query
        // and the count query so the two agree.
        String bankName = StringUtils.trimToNull(reqDto.getBankName());
        List<BankAccount> bankAccounts = bankAccountMapper.queryListByBankName(bankName, reqDto.getPageDto());
        // Totals are filled only when paging was requested: count is the full number of matches
        // and curPageCount is the number of rows on this page.
        if (Objects.nonNull(reqDto.getPageDto())) {
            reqDto.getPageDto().setCount(bankAccountMapper.queryCountByBankName(bankName));
            reqDto.getPageDto().setCurPageCount(bankAccounts.size());
        }
        return bankAccounts;
    }
}
