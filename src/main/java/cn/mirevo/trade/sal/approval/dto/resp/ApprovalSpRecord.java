/*
 * Holds one approval step: its status code and description, the approver attribute, the SDK's raw
 * details, and a parallel ApprovalSpRecordDetail list.
 */
package cn.mirevo.trade.sal.approval.dto.resp;

import cn.mirevo.wework.sdk.entity.oa.Detail;
import lombok.Data;

import java.util.List;

@Data
public class ApprovalSpRecord {

    private String               spStatusDesc;
    private Integer              spStatus;
    private Integer              approverAttr;
    private List<Detail>         details;
    private List<ApprovalSpRecordDetail> approvalSpRecordDetail;

}
