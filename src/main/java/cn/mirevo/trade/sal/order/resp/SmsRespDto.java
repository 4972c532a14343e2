/*
 * Returns one contract SMS with its text, send time, sender and delivery status.
 */
package cn.mirevo.trade.sal.order.resp;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * 合同短信
 */
@Data
public class SmsRespDto {

    @ApiModelProperty(value = "短信内容")
    private String content;

    @ApiModelProperty(value = "发送时间")
    private Date createTime;

    @ApiModelProperty(value = "发送人")
    private String creatorName;

    @ApiModelProperty(value = "发送状态 0：发送中 1：成功 2：失败")
    private Integer status;
    /**
     * Readable label for status, carried beside the code.
     */
    private String statusDesc;
}
