// Stand-in for the payment service client (cn.mirevo.pay.business): query of the bank transfer records of a corp.
package cn.mirevo.pay.business.dto.request;

import com.kuaike.common.sqlbuilder.dto.PageDto;
import lombok.Data;

import java.util.Date;

@Data
public class WsTransRecordListReq {

    private String corpId;

    private PageDto pageDto;

    private String appId;

    private String bizTransNum;

    private Integer businessType;

    private Date tradeStartDate;

    private Date tradeEndDate;
}
