package cn.mirevo.trade.sal.order.service;

import cn.mirevo.trade.common.dto.StrIdDto;
import cn.mirevo.trade.sal.order.req.AbandonContractReqDto;
import cn.mirevo.trade.sal.order.req.ContractCommonReqDto;
import cn.mirevo.trade.sal.order.req.GetUrlReqDto;
import cn.mirevo.trade.sal.order.req.TransferProtocolDto;
import cn.mirevo.trade.sal.order.resp.OrderContractRespDto;
import cn.mirevo.trade.sal.order.resp.OrderContractUrlRespDto;
import cn.mirevo.trade.sal.order.resp.SmsRespDto;
import com.kuaike.scrm.common.service.dto.resp.ContractStatusDto;

import java.util.List;

/**
 * 订单合同（电子签约）
 */
public interface OrderContractService {

    /**
     * 合同短信列表
     */
    List<SmsRespDto> smsList(StrIdDto reqDto);

    /**
     * 发送签约短信
     */
    void sendSignSms(ContractCommonReqDto reqDto);

    /**
     * 获取已生成的签约链接
     */
    OrderContractUrlRespDto getContractUrl(ContractCommonReqDto reqDto);

    /**
     * 生成签约链接
     */
    OrderContractUrlRespDto generateContractUrl(ContractCommonReqDto reqDto);

    /**
     * 学员端根据短信获取合同预览/签署/下载链接
     */
    OrderContractUrlRespDto getUrl(GetUrlReqDto reqDto);

    /**
     * 废除合同（发起企微审批）
     */
    void abandonContract(AbandonContractReqDto reqDto);

    /**
     * 企微审批结果
     */
    void updateApproveStatus(String corpId, String spNo, Integer spStatus);

    /**
     * 合同列表
     */
    List<OrderContractRespDto> contractList(ContractCommonReqDto reqDto);

    /**
     * 合同转移到新订单
     */
    void transferProtocol(TransferProtocolDto reqDto);

    /**
     * 合同签署状态回调
     */
    void handleContractStatus(ContractStatusDto statusDto);
}
