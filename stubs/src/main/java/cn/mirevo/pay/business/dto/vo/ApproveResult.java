// Stand-in for the payment service client (cn.mirevo.pay.business): body of an audit-reject pay event (Jackson).
package cn.mirevo.pay.business.dto.vo;

import lombok.Data;

@Data
public class ApproveResult {

    private String remark;
}
