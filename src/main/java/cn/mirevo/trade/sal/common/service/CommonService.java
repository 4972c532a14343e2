package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.dal.common.entity.BankAccount;
import cn.mirevo.trade.sal.common.req.BankAccountListReqDto;
import cn.mirevo.trade.sal.common.req.BizIdAndCorpIdDto;

import java.util.List;

/**
 * 公共业务
 *
 */

public interface CommonService {

    /**
     * 初始化校区角色
     *
     * @param reqDto
     */
    void initTradeSystemRoles(BizIdAndCorpIdDto reqDto);

    /**
     * 是否需要脱敏
     *
     * @param bizId
     * @return
     */
    boolean isNeedMaskMobile(Long bizId);

    /**
     * 开户银行列表
     *
     * @param reqDto
     * @return
     */
    List<BankAccount> listBankAccount(BankAccountListReqDto reqDto);
}
