// Stand-in for the payment service client (cn.mirevo.pay.business): result of a call: success flag, message and data.
package cn.mirevo.pay.business.dto.response;

import lombok.Data;

@Data
public class BaseResponse<T> {

    private boolean success;

    private String msg;

    private T data;
}
