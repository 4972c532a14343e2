// Stand-in for the payment service client (cn.mirevo.pay.business): body of a wrong-account transfer event (Jackson).
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

@Data
public class TransWrongAccountDto {

    private TransChannelResult transChannelResult;

    /**
     * What the transfer channel answered.
     */
    @Data
    public static class TransChannelResult {

        private String thirdPartMsg;
    }
}
