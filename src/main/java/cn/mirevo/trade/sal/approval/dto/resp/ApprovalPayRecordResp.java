/*
 * Plain data holder for one fund transaction of a transfer batch, with identifiers, commit and
 * trade times, amounts and counterparty details, and Lombok @Data generates getters, setters,
 * equals and toString.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import lombok.Data;

import java.util.Date;

/**
 * 转账批次资金交易表
 *
 */

@Data
public class ApprovalPayRecordResp  {

    private String bizTransNum;

    private String appId;

    private String corpId;

    private String spNo;

    private String cardNo;

    private String acSrlNo;

    private String bizNo;

    private String transNum;

    private Date commitTime;

    private Date tradeTime;

    private String tradeName;

    private String tradeInOutFlag;

    /**
     * Both amounts are kept as text, so any arithmetic must parse them first.
     */
    private String tradeAmt;

    private String balAmt;

    private String oppositeName;

    private String oppositeCardNo;

    private String oppositeOrgName;

    private String tradeRemark;

    private Integer fetchFileStatus;

    private String fileUrl;

    private String boNo;

    private Date createTime;


}
