// Stand-in for the customer center client (cn.mirevo.customer.center): what happened in a customer event.
package cn.mirevo.customer.center.dto.req.event;

import lombok.Data;

import java.util.Date;

@Data
public class EventData {

    private String orderNo;

    private String contactId;

    private String userName;

    private String orderType;

    private Long orderAmount;

    private Date createTime;

    private Long payAmount;

    private Date payTime;

    private String payChannelName;

    private String refundNo;

    private Long refundAmount;

    private Date refundTime;

    private String refundTypeDesc;

    private String mobile;

    private String name;

    private Boolean newMobile;

    private EventModule module;
}
