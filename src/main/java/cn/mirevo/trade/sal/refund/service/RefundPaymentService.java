package cn.mirevo.trade.sal.refund.service;

import cn.mirevo.trade.sal.refund.dto.RefundOrTransDto;
import cn.mirevo.trade.sal.refund.dto.resp.PaymentDetailRespDto;

import java.util.List;

/**
 * 退款、转账
 *
 */
public interface RefundPaymentService {

    /**
     * 退款、转账
     * @param reqDto
     */
    void refundOrTrans(RefundOrTransDto reqDto, String requestId);

    /**
     * 转账
     * @param reqDto
     * @param requestId
     */
    void trans(RefundOrTransDto reqDto, String requestId);

    /**
     * 查询打款流水
     * @param bizId
     * @param type
     * @param orgId
     * @return
     */
    List<PaymentDetailRespDto> selectList(String bizId, Integer type, Long orgId);

    /**
     * 更新转账账号信息
     * @param transNo
     * @param loginName
     * @param payeeName
     * @param payeeAccount
     * @param transAccount
     * @param transType
     * @param openBank
     * @param billNum
     * @param orgId
     * @param userId
     */
    void updateTransAccountInfo(String transNo, String loginName, String payeeName, 
            String payeeAccount, String transAccount,
            Integer transType, String openBank, Long billNum, Long orgId,
            String userId);
}
