package cn.mirevo.trade.sal.common.service;

import cn.mirevo.trade.sal.common.req.SetCorpSecretReq;
import cn.mirevo.trade.sal.common.resp.GetCorpTokenCfg;

/**
 * 设置审批权限
 *
 */
public interface SettingApproveService {

    /**
     * 设置审批权限
     *
     * @param req req
     * @return 是否设置成功
     */
    boolean set(SetCorpSecretReq req);


    /**
     * 查询审批权限
     *
     * @return 查询审批权限
     */
    GetCorpTokenCfg detail();


    /**
     * 随机生成AESKey
     *
     * @return 随机生成加密串
     */
    String rndAESKey();


    /**
     * 随机生成token
     *
     * @return 随机生成token
     */
    String rndToken();
}
